/*
 * Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognition (ML Kit is not served): makes the
 * Tesseract-backed TextRecognizer.
 */
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
