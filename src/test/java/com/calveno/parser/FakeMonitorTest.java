package com.calveno.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calveno.BCS_App;
import com.calveno.server.Firebase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FakeMonitor.update, the fake-ratio gate, fed one parse result after another as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class FakeMonitorTest {

    @Test
    public void gateClosesOnTheSessionAndOverallFakeRatio() {
        FakeMonitor.monitor = null;     // the singleton of an earlier test's app
        BCS_App.savePreferences("user_id", "temp_unregistered");
        assertFalse(FakeMonitor.getInstance().update(false));   // no registered account: closed

        BCS_App.savePreferences("user_id", Firebase.stringToMD5("fake-monitor@example.com"));
        assertTrue(FakeMonitor.getInstance().update(false));
        assertFalse(FakeMonitor.getInstance().update(true));    // any fake in the first five scans
        for (int i = 0; i < 4; i++) {
            FakeMonitor.getInstance().update(false);
        }
        // 1 fake of 8 this session, under the 50% crossover; 1 of 7 overall, under 30%
        assertTrue(FakeMonitor.getInstance().update(false));
        assertEquals(1, BCS_App.getIntPreferences("overallfake"));
        assertEquals(7, BCS_App.getIntPreferences("overalltotal"));

        FakeMonitor.monitor = null;
        for (int i = 0; i < 3; i++) {
            FakeMonitor.getInstance().update(true);
        }
        // a clean new session still starts from the saved overall counts: 4 fakes of 11 is over 30%
        FakeMonitor.monitor = null;
        assertFalse(FakeMonitor.getInstance().update(false));
        assertEquals(11, BCS_App.getIntPreferences("overalltotal"));
    }
}
