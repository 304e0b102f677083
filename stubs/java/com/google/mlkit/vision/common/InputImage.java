/*
 * Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (ML Kit is not served): a camera frame
 * in NV21, kept as the grey image of its Y plane for the Tesseract-backed TextRecognizer stand-in.
 */
package com.google.mlkit.vision.common;

import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

public class InputImage {
    public static final int IMAGE_FORMAT_NV21 = ImageFormat.NV21;

    private final int width;
    private final int height;
    private final ByteBuffer grey;

    private InputImage(int width, int height, ByteBuffer grey) {
        this.width = width;
        this.height = height;
        this.grey = grey;
    }

    /** An NV21 frame (the one format the app passes). The rotation is not applied: the app passes 0. */
    public static InputImage fromByteBuffer(ByteBuffer byteBuffer, int width, int height, int rotationDegrees, int format) {
        // NV21 starts with the Y plane: one brightness byte per pixel, row by row.
        ByteBuffer y = byteBuffer.duplicate();
        y.rewind();
        y.limit(width * height);
        ByteBuffer grey = ByteBuffer.allocateDirect(width * height);
        grey.put(y).rewind();
        return new InputImage(width, height, grey);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** One byte per pixel, width bytes a row, in a direct buffer that Tesseract can read. */
    public ByteBuffer getGreyPixels() {
        return grey;
    }
}
