/*
 * Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizer (ML Kit's on-device models can't run
 * here): reads text with Tesseract (Debian's tesseract-ocr and tesseract-ocr-eng, through tess4j's JNA
 * binding) on a thread of its own, English model, MRZ characters only (A-Z, 0-9, "<"), page segmentation
 * mode 6 (one uniform block of text). Blocks and lines come back as Tesseract segments them.
 */
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.sun.jna.Pointer;

import java.io.Closeable;
import java.nio.IntBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sourceforge.tess4j.ITessAPI.TessBaseAPI;
import net.sourceforge.tess4j.ITessAPI.TessPageIterator;
import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel;
import net.sourceforge.tess4j.ITessAPI.TessPageSegMode;
import net.sourceforge.tess4j.ITessAPI.TessResultIterator;
import net.sourceforge.tess4j.TessAPI;

public class TextRecognizer implements Closeable {
    static final String DATAPATH = "/usr/share/tesseract-ocr/5/tessdata";

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "tesseract");
        thread.setDaemon(true);
        return thread;
    });
    /** Used on the executor's thread only. */
    private TessBaseAPI api;

    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        return Tasks.call(executor, () -> recognize(image));
    }

    @Override
    public void close() {
        executor.execute(() -> {
            if (api != null) TessAPI.INSTANCE.TessBaseAPIDelete(api);
            api = null;
        });
        executor.shutdown();
    }

    private Text recognize(InputImage image) throws MlKitException {
        // The interface mapping binds each function when first called: Debian's Tesseract lacks some newer ones.
        TessAPI tess = TessAPI.INSTANCE;
        if (api == null) {
            api = tess.TessBaseAPICreate();
            if (tess.TessBaseAPIInit3(api, DATAPATH, "eng") != 0) {
                tess.TessBaseAPIDelete(api);
                api = null;
                throw new MlKitException("Tesseract could not load eng from " + DATAPATH);
            }
            tess.TessBaseAPISetPageSegMode(api, TessPageSegMode.PSM_SINGLE_BLOCK);
            // Only these 37 characters can come back, so lower-case letters and other marks in the
            // image never appear in a line, unlike ML Kit's Latin recognizer, which returns any
            // Latin text it reads.
            tess.TessBaseAPISetVariable(api, "tessedit_char_whitelist", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<");
        }
        tess.TessBaseAPISetImage(api, image.getGreyPixels(), image.getWidth(), image.getHeight(), 1, image.getWidth());
        Text text = new Text();
        if (tess.TessBaseAPIRecognize(api, null) != 0) throw new MlKitException("Tesseract could not read the image");
        TessResultIterator ri = tess.TessBaseAPIGetIterator(api);
        if (ri == null) return text;
        TessPageIterator pi = tess.TessResultIteratorGetPageIterator(ri);
        tess.TessPageIteratorBegin(pi);
        Text.TextBlock block = null;
        IntBuffer left = IntBuffer.allocate(1), top = IntBuffer.allocate(1), right = IntBuffer.allocate(1), bottom = IntBuffer.allocate(1);
        do {
            if (tess.TessPageIteratorIsAtBeginningOf(pi, TessPageIteratorLevel.RIL_BLOCK) != 0) block = null;
            Pointer utf8 = tess.TessResultIteratorGetUTF8Text(ri, TessPageIteratorLevel.RIL_TEXTLINE);
            if (utf8 == null) continue;
            String line = utf8.getString(0, "UTF-8").trim();
            tess.TessDeleteText(utf8);
            if (line.isEmpty()) continue;
            tess.TessPageIteratorBoundingBox(pi, TessPageIteratorLevel.RIL_TEXTLINE, left, top, right, bottom);
            if (block == null) {
                block = new Text.TextBlock();
                text.blocks.add(block);
            }
            block.lines.add(new Text.Line(line, new Rect(left.get(0), top.get(0), right.get(0), bottom.get(0))));
        } while (tess.TessPageIteratorNext(pi, TessPageIteratorLevel.RIL_TEXTLINE) != 0);
        tess.TessResultIteratorDelete(ri);
        return text;
    }
}
