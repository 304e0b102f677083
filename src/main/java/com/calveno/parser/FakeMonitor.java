/*
 * Counts how many scans were flagged fake, both for the running session (in memory) and overall
 * (persisted through BCS_App preferences), and decides after each scan whether the fake rates stay
 * under their limits. getInstance lazily creates one shared instance, and its constructor restores
 * the overall counters. update is meant to be called once per scan; it returns true only while
 * both rates are acceptable.
 */
package com.calveno.parser;

import com.calveno.BCS_App;

public class FakeMonitor {

    //--------------------------------------------------------------------------------------------
    // Members

    static FakeMonitor monitor = null;
    int sessiontotal = 0;
    int sessionfake = 0;
    int overallfake = 0;
    int overalltotal = 0;
    int percentage = 0;

    //--------------------------------------------------------------------------------------------
    // Constructor and initialization.

    FakeMonitor() {
        overallfake = BCS_App.getIntPreferences("overallfake");
        overalltotal = BCS_App.getIntPreferences("overalltotal");
    }

    //--------------------------------------------------------------------------------------------
    // Singleton operations

    public static FakeMonitor getInstance()
    {
        if (monitor == null) {
            monitor = new FakeMonitor();
        }
        return monitor;
    }

    //--------------------------------------------------------------------------------------------
    // Methods

    public boolean update(boolean fake)
    {
        sessiontotal++;
        if (fake) {
            sessionfake++;
        }
        // sessiontotal is incremented first, so the division never sees zero; integer division
        // truncates, e.g. 3 fakes in 7 scans gives 300 / 7 = 42.
        percentage = sessionfake * 100 / sessiontotal;

        String id2 = BCS_App.getUserId_2();

        //Increment overall counters based on primary ids.
        if ( id2 != null && id2.length() == 32) {
            // The allowed session percentage loosens as the session grows: for the first five
            // scans it stays 0, so a single fake fails the check; with 12 scans it is 45; from 20
            // scans on it is 30.
            int crossover = 0;
            if (sessiontotal > 5) {
                if (sessiontotal < 10) {
                    crossover = 50;
                } else if (sessiontotal < 15) {
                    crossover = 45;
                } else if (sessiontotal < 20) {
                    crossover = 40;
                } else {
                    crossover = 30;
                }
            }
            if (fake) {
                overallfake++;
            }
            overalltotal++;
            int overallpercentage = overallfake * 100 / overalltotal;
            // Both overall counters are saved after every counted scan, so the constructor
            // restores them in the next run.
            BCS_App.savePreferences("overallfake", overallfake);
            BCS_App.savePreferences("overalltotal", overalltotal);

            // Either limit fails the scan, e.g. 31 fakes out of 100 overall gives 31, which is
            // above 30, even if the session rate is 0.
            if (percentage > crossover || overallpercentage > 30) {
                return false;
            }
        } else
        {
            // Without a 32-character second user id the overall counters are not touched, though
            // the session counters above already were, and the result is always false.
            return false;
        }
        return true;
    }

}
