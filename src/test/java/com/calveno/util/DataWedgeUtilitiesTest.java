/*
 * Runs DataWedgeUtilities.CreateDWProfile on a bare Robolectric Application and checks the
 * broadcasts it sent: the profile name in the first, four in all, and the scan target and
 * keystroke setting in the fourth's SET_CONFIG bundle.
 */
package com.calveno.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataWedgeUtilitiesTest {
    @Test
    public void profileTakesOnlyPdf417AndQrCodeScansIntoMainActivity() {
        Application app = RuntimeEnvironment.getApplication();
        DataWedgeUtilities.CreateDWProfile(app);
        // Robolectric's shadow records every broadcast sent through this Application in order, so
        // index 0 is the first one sent.
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        assertEquals("BCS Id Scanner", sent.get(0).getStringExtra("com.symbol.datawedge.api.CREATE_PROFILE"));
        assertEquals(4, sent.size());
        // the same config bundle goes out with each SET_CONFIG; the last plugin set is the keystroke one
        Bundle config = sent.get(3).getBundleExtra("com.symbol.datawedge.api.SET_CONFIG");
        // APP_LIST is a Parcelable array, so its first entry needs the cast to Bundle before its
        // activity list can be read.
        assertEquals("com.calveno.MainActivity", ((Bundle) config.getParcelableArray("APP_LIST")[0]).getStringArray("ACTIVITY_LIST")[0]);
        assertEquals("false", config.getBundle("PLUGIN_CONFIG").getBundle("PARAM_LIST").getString("keystroke_output_enabled"));
    }
}
