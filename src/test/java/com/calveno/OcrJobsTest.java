/*
 * Drives passport-mode scanning end to end on Robolectric and checks the repeat rule
 * TextRecognitionProcessor applies before it reports an MRZ. frame() renders MRZ lines onto a
 * white bitmap and turns the result into NV21 bytes. The first test pushes these frames through
 * the shadowed camera's preview callback on CameraScannerActivity, then reads the record and the
 * mini card it produces. The second test hands the frames straight to a processor. The MRZ texts
 * come from ParserJobsTest, so both classes check the same fixtures.
 */
package com.calveno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Size;
import android.view.View;
import android.widget.TextView;


import com.calveno.model.ScanRecord2;
import com.calveno.passport.TextRecognitionProcessor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A passport's or ID card's MRZ read by the camera in passport mode (the ML Kit stand-in hands frames to
 * Tesseract), and the TextRecognitionProcessor rules it rests on. Frames are drawn here as a camera would see
 * the document: grey NV21 images.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = OcrJobsTest.PhoneCamera.class)
public class OcrJobsTest {
    /**
     * Each fixture is split into the lines frame() draws: two lines of 44 characters for TD3,
     * three lines of 30 for TD1.
     */
    static final String[] TD3 = ParserJobsTest.TD3.split("\n");
    static final String[] TD1 = ParserJobsTest.TD1.split("\n");

    /** A phone's back camera: Robolectric's camera, offering a phone's 1280x960 preview size as well. */
    @Implements(android.hardware.Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        @Override
        @Implementation
        protected android.hardware.Camera.Parameters getParameters() {
            android.hardware.Camera.Parameters parameters = super.getParameters();
            // The check on the flattened size list means 1280x960 is added once, however often the
            // parameters are read.
            if (!parameters.get("preview-size-values").contains("1280x960")) {
                shadowOf(parameters).addSupportedPreviewSize(1280, 960);
            }
            return parameters;
        }
    }

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    /** An NV21 frame of width x height: dark MRZ lines on white at (x, y) of the frame, upside down if asked. */
    static byte[] frame(int width, int height, Rect at, boolean upsideDown, String... lines) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (upsideDown) {
            // Rotating about the rect's own centre keeps the flipped text inside that same
            // rectangle.
            canvas.rotate(180, at.exactCenterX(), at.exactCenterY());
        }
        // one character a cell, as the MRZ's OCR-B font sets them
        float cell = at.width() / (lines[0].length() + 4f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(cell * 1.5f);
        for (int i = 0; i < lines.length; i++) {
            // Baselines sit 2.4 cells apart. Two lines are offset 0 and +2.4 cells from centerY;
            // three lines are offset -1.2, +1.2 and +3.6 cells.
            float y = at.centerY() + (i - (lines.length - 2) / 2f) * cell * 2.4f;
            for (int j = 0; j < lines[i].length(); j++) {
                canvas.drawText(lines[i].substring(j, j + 1), at.left + (j + 2.5f) * cell, y, paint);
            }
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // NV21 is a full luma plane followed by interleaved chroma of half that size, hence
        // width*height*3/2 bytes. A value of 128 in every chroma byte means no colour.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int i = 0; i < pixels.length; i++) {
            // The image is black on white, so the red channel equals the grey level and serves as
            // luma.
            nv21[i] = (byte) Color.red(pixels[i]);
        }
        return nv21;
    }

    @Test
    public void passportModeReadsTheMrzOfPassportAndCardIntoTheRecord() throws Exception {
        MainActivity main = AppStartTest.launch();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        StandIns.waitFor(() -> BCS_App.getLongPreferences("lastonline") > 0, 20);
        BCS_App.savePreferences(Constants.preview_res, "1280x960");     // the scan resolution setting
        main.findViewById(R.id.scan_with_camera_tv).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraScannerActivity.class.getName(), next.getComponent().getClassName());
        CameraScannerActivity camera = Robolectric.buildActivity(CameraScannerActivity.class, next).setup().get();
        SimpleScannerCustomView view = camera.findViewById(R.id.zxscan);
        StandIns.waitFor(() -> view.getFramingRect() != null, 5);
        View card = camera.findViewById(R.id.miniDetailsLayout);

        // Both documents go through one camera screen. Each round re-enters passport mode and
        // hides the mini card, so the card becoming visible signals only that round's result.
        for (String[] mrz : new String[][] {TD3, TD1}) {
            camera.findViewById(R.id.tvPassport).performClick();
            assertEquals(View.VISIBLE, camera.findViewById(R.id.tvPassportMode).getVisibility());
            card.setVisibility(View.GONE);
            // Frames are drawn at the current preview size so their length matches what the
            // preview callback delivers.
            android.hardware.Camera.Size size = view.mCamera.getParameters().getPreviewSize();
            // the first frame shows where the camera looks for the MRZ (the band it crops); the document is held there
            shadowOf(view.mCamera).invokePreviewCallback(frame(size.width, size.height, new Rect(0, 0, 8, 8), false, "<"));
            StandIns.waitFor(() -> !view.textRecognizer.isBusy(), 10);
            byte[] document = frame(size.width, size.height, view.clipRect, true, mrz);
            // More than one frame is needed because the processor reports a text only after
            // repeated readings (see the second test). Eight frames leave room for misreads, and
            // the recognizer goes idle between frames.
            for (int i = 0; i < 8 && card.getVisibility() != View.VISIBLE; i++) {
                shadowOf(view.mCamera).invokePreviewCallback(document);
                StandIns.waitFor(() -> !view.textRecognizer.isBusy(), 10);
            }
            StandIns.waitFor(() -> card.getVisibility() == View.VISIBLE, 15);
            // Showing a record ends passport mode, which is why each round clicks tvPassport
            // again.
            assertEquals(View.GONE, camera.findViewById(R.id.tvPassportMode).getVisibility());
            ScanRecord2 r = camera.scanRecord;
            String name = ((TextView) camera.findViewById(R.id.mininame)).getText().toString();
            // A reference comparison works here because mrz iterates the very arrays TD3 and TD1.
            if (mrz == TD3) {
                ParserJobsTest.assertHolder(r, "ANNA MARIE KATE", "PETERSEN WARD", "03-15-1985", "09-21-2045", ParserJobsTest.age(1985, 3, 15), "C47X21985");
                assertEquals("PETERSEN WARD, ANNA MARIE KATE", name);
            } else {
                ParserJobsTest.assertHolder(r, "DAVE JAMES", "WALKER", "07-04-1992", "04-12-2045", ParserJobsTest.age(1992, 7, 4), "D23145892");
                assertEquals("WALKER, DAVE JAMES", name);
            }
            assertEquals(String.valueOf(r.getAge()), ((TextView) camera.findViewById(R.id.miniage)).getText().toString());
            Thread.sleep(3100);     // the camera screen takes one record each 3 s
        }
    }

    @Test
    public void aReadingCountsOnlyWhenItsLinesHaveMrzLengthsAndRepeatThreeTimes() throws Exception {
        // A one-element array lets the listener store the report. It is cleared after every frame,
        // so each assertion sees only that frame's report.
        String[] results = new String[1];
        TextRecognitionProcessor processor = new TextRecognitionProcessor(new TextRecognitionProcessor.ResultListener() {
            @Override
            public void onSuccess(String mrz) {
                results[0] = mrz;
            }

            @Override
            public void onError(Exception ex) {
            }
        });
        View view = new View(RuntimeEnvironment.getApplication());
        Rect all = new Rect(0, 0, 960, 288);
        String[] shortLine = {TD3[0].substring(1), TD3[1]};     // 43 characters: no TD3 line
        // The short frames keep TD3's second line intact. They show that a first line of the wrong
        // length blocks a report even while the other line keeps repeating, and that TD3's count
        // survives the frames in between.
        String[][] frames = {TD3, TD3, shortLine, shortLine, shortLine, TD3, TD1, TD1, TD1};
        for (int i = 0; i < frames.length; i++) {
            processor.process(ByteBuffer.wrap(frame(960, 288, all, false, frames[i])), all, new Size(960, 288), 0, 0, view);
            StandIns.waitFor(() -> !processor.isBusy(), 10);
            // the passport's first line is seen the third time in the sixth frame; the card's lines in the ninth
            assertEquals(i == 5 ? ParserJobsTest.TD3 : i == 8 ? ParserJobsTest.TD1 : null, results[0]);
            results[0] = null;
        }
        processor.stop();
    }
}
