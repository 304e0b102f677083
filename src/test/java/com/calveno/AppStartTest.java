package com.calveno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app as Android starts it (BCS_App, then the launcher SplashScreenActivity) reaches the main screen.
 * Run alone (tools/start.sh) it is the program's start: it leaves target/start/screen.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    /** Starts the launcher, follows it to MainActivity and waits until the sign-in has finished loading. */
    static MainActivity launch() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Runs main-looper tasks that fall due within the next 1.1 s of simulated time. The poll
        // below then covers the work that depends on the network.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // after a database push, once the push has answered
        StandIns.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 20);
        // getNextStartedActivity consumes the intent that peek only looked at. It is reused to
        // build MainActivity, so MainActivity gets whatever extras the splash set.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        StandIns.waitFor(() -> main.findViewById(R.id.spinner).getVisibility() == View.GONE, 20);
        return main;
    }

    @Test
    public void launcherReachesTheScannerTab() throws Exception {
        MainActivity main = launch();
        StandIns.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_fragment) instanceof ScannerFragment, 10);
        // Two more simulated seconds let the tab's posted work settle before the texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View root = main.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen texts: " + texts);
        // Requires more than five texts and uses the full list as the failure message, so a blank
        // or half-built screen fails visibly.
        assertTrue(texts.toString(), texts.size() > 5);
        screenshot(root, new File("target/start/screen.png"));
    }

    static void collectTexts(View v, List<String> out) {
        // A hidden or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    static void screenshot(View root, File file) throws Exception {
        // Uses the decor view's laid-out size. The native graphics mode makes draw produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target/start folder if needed. The quality value 100 is ignored for PNG,
        // which is lossless.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
