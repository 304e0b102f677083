/*
 * Robolectric tests that launch MainActivity, open the Settings tab's admin settings and drive its
 * preview size, delete-after and multi-scan screens by clicking views and tapping wheels. After
 * each action they run the main looper, then check which fragment holds the content container, the
 * tab bar's visibility and the values saved in BCS_App preferences. The helpers at the end share
 * one pattern, act then idle, so that fragment transactions and click handlers have finished
 * before any assertion reads the screen.
 */
package com.calveno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calveno.adminpasscode.AdminSettingsFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import kankan.wheel.widget.WheelView;

/**
 * Sub-screens of the Settings tab through TabBaseFragment and the tab bar: the admin settings rows open their
 * screens with the tab bar hidden and back brings it back; the preview size, delete-after and multi-scan choices.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsSubScreensTest {
    /**
     * Runs once for the class; StandIns.start returns at once if its process exists or port 9000
     * already accepts a connection.
     */
    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    @Test
    public void previewSizeIsChosenOnItsScreenAndBackShowsTheTabBar() throws Exception {
        MainActivity main = adminSettings();
        View tabs = main.findViewById(R.id.tab_container);
        // The admin settings screen hides the tab bar, and the last check in this test shows that
        // going back restores it.
        assertEquals(View.GONE, tabs.getVisibility());

        click(main, R.id.tvScanResolution);
        assertTrue(content(main) instanceof CameraPreviewResolutionFragment);
        assertEquals("Automatic", text(main, R.id.tvCurrentPreviewRes));
        ListView sizes = main.findViewById(R.id.lvPreviewRes);
        assertEquals("640x480", sizes.getAdapter().getItem(1));      // the back camera's sizes
        // Choosing a row only updates the current-size label; nothing is stored until submit.
        shadowOf(sizes).performItemClick(1);
        assertEquals("640x480", text(main, R.id.tvCurrentPreviewRes));
        // Submit both saves the preference and returns to AdminSettingsFragment, as the next two
        // checks show.
        click(main, R.id.submit_button);
        assertEquals("640x480", BCS_App.getPreferences(Constants.preview_res));
        assertTrue(content(main) instanceof AdminSettingsFragment);

        main.onBackPressed();
        // Back is handled through a fragment transaction, so the looper must run before the
        // content fragment changes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(main) instanceof Settings2Fragment);
        assertEquals(View.VISIBLE, tabs.getVisibility());
    }

    @Test
    public void wheelsReportTheDeleteAfterDaysAndTheMultiScanMinutes() throws Exception {
        MainActivity main = adminSettings();

        click(main, R.id.tvDeleteScans);
        assertTrue(content(main) instanceof DeleteScansAfterFragment);
        // turn starts from item 0, so seven taps move from Never to 7 Days.
        turn(main.findViewById(R.id.duration_wheel2), 7);                   // Never, 1 .. 6, 7 Days
        click(main, R.id.submit_button);
        assertEquals(7, BCS_App.getIntPreferences(Constants.DELETE_SCAN_AFTER_DAYS));
        assertEquals("Delete Local Scans after 7 days", text(main, R.id.tvDeleteScans));

        click(main, R.id.tvMultiscanMode);
        assertTrue(content(main) instanceof ScanAlertFragment);
        // Two taps reach 2 Hours, and the minutes field shows 2 × 60 = 120.
        turn(main.findViewById(R.id.duration_wheel), 2);                    // None, 1 Hour, 2 Hours
        assertEquals("120", text(main, R.id.editMinutes));
        click(main, R.id.submit_button);
        assertEquals(120, BCS_App.getMultiScanMinutes());

        click(main, R.id.tvMultiscanMode);
        // With the custom switch on, the wheel is hidden and the typed minutes are what submit
        // stores.
        click(main, R.id.switchCustom);
        assertEquals(View.GONE, main.findViewById(R.id.duration_wheel).getVisibility());
        ((EditText) main.findViewById(R.id.editMinutes)).setText("45");
        assertEquals("45 Minutes", text(main, R.id.tvCustomDesc));
        click(main, R.id.submit_button);
        assertEquals(45, BCS_App.getMultiScanMinutes());
    }

    /**
     * Another screen over the multi-scan screen (as a Zebra scanner's scan detail opens on any screen), then back:
     * the same screen's wheel still ends at 48 Hours.
     */
    @Test
    public void multiScanWheelComesBackWithItsHoursOnce() throws Exception {
        MainActivity main = adminSettings();
        // 48 × 60 = 2880 minutes, which the screen must show as wheel item 48.
        BCS_App.saveMultiScanMinutes(48 * 60);
        click(main, R.id.tvMultiscanMode);
        Object alert = content(main);
        AgeSettingFragment over = new AgeSettingFragment();
        over.setTabBarLayoutParam(TabBaseFragment.tabBarLayout, "AgeSettingFragment");
        // The true flag pushes the fragment over the multi-scan screen, so back can return to it.
        TabBaseFragment.tabBarLayout.startFragment(over, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(over, content(main));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame requires the same fragment instance to come back, not a recreated one.
        assertSame(alert, content(main));

        WheelView wheel = main.findViewById(R.id.duration_wheel);
        assertEquals(48, wheel.getCurrentItem());
        long now = SystemClock.uptimeMillis();
        // This is the same tap that turn uses: touching near the wheel's bottom edge normally
        // advances one item.
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() - 2;     // one item down, past the last
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        // Item 48 is the last, so the tap must leave it there; the restored wheel has not gained
        // extra items.
        assertEquals(48, wheel.getCurrentItem());
        click(main, R.id.submit_button);
        assertEquals(48 * 60, BCS_App.getMultiScanMinutes());
    }

    /** The Settings tab, then its admin settings row (no admin passcode on a new scanner). */
    static MainActivity adminSettings() throws Exception {
        // AppStartTest.launch gives a started activity; the Settings tab is tab_5_ll.
        MainActivity main = AppStartTest.launch();
        click(main, R.id.tab_5_ll);
        assertTrue(content(main) instanceof Settings2Fragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_container).getVisibility());
        click(main, R.id.tvAdminSettings);
        assertTrue(content(main) instanceof AdminSettingsFragment);
        return main;
    }

    /** Taps below the wheel's middle band, one item each. */
    static void turn(WheelView wheel, int items) {
        // Each down/up pair 20 ms apart counts as a tap, not a drag.
        for (int i = 0; i < items; i++) {
            long now = SystemClock.uptimeMillis();
            float x = wheel.getWidth() / 2f, y = wheel.getHeight() - 2;
            wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        }
        // The check assumes the wheel started at item 0, with one item per tap.
        assertEquals(items, wheel.getCurrentItem());
    }

    static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // performClick posts work such as fragment commits; idling runs it before the caller
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object content(MainActivity main) {
        // Whatever fragment currently fills content_fragment; it is null if nothing is attached.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
