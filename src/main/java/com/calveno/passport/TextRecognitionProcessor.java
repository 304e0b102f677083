/*
 * Runs ML Kit Latin text recognition on NV21 camera frames and looks for machine-readable zone
 * lines: passport TD3 (two 44-character lines) and ID card TD1 (three 30-character lines). process
 * drops any frame that arrives while an earlier one is still being recognized, then hands an
 * InputImage to detectInVisionImage. Its success callback passes every recognized line through
 * filterScannedText, which cleans the text, counts matching readings per MRZ line across frames
 * and records each line's box with a match flag. It then asks the view to redraw. Once every line
 * of one format has a reading seen at least three times, the most frequent readings go to the
 * listener joined by newlines, and all counts are reset.
 */
package com.calveno.passport;

import android.graphics.Rect;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.view.View;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public class TextRecognitionProcessor {
    private static final String TAG = TextRecognitionProcessor.class.getName();
    public static final String PASSPORT_TD_3_LINE_1_REGEX = "^(P[A-Z0-9<]{1})([A-Z]{3})([A-Z0-9<]{39})$";
    public static final String PASSPORT_TD_3_LINE_2_REGEX = "^([A-Z0-9<]{9})([0-9]{1})([A-Z]{3})([0-9]{6})([0-9]{1})([M|F|X|<]{1})([0-9]{6})([0-9]{1})([A-Z0-9<]{14})([0-9<]{1})([0-9]{1})$";
    public static final String ID_CARD_TD_1_LINE_1_REGEX = "^([A|C|I][A-Z0-9<]{1})([A-Z]{3})([A-Z0-9<]{9}[0-9][A-Z0-9<]{15})$";
    public static final String ID_CARD_TD_1_LINE_2_REGEX = "^([0-9]{6})([0-9]{1})([M|F|X|<]{1})([0-9]{6})([0-9]{1})([A-Z]{3})([A-Z0-9<]{11})([0-9]{1})$";
    public static final String ID_CARD_TD_1_LINE_3_REGEX = "^([A-Z0-9<]{30})$";

    Pattern patternIDCardTD1Line1;
    Pattern patternIDCardTD1Line2;
    Pattern patternIDCardTD1Line3;

    /**
     * Set to true once a frame has been submitted, and reset by that frame's success or failure
     * callback. process returns early while it is true.
     */
    private final AtomicBoolean shouldThrottle = new AtomicBoolean(false);

    Pattern patternPassportTD3Line1;
    Pattern patternPassportTD3Line2;

    /**
     * Copies of the last submitted frame's region and full size, read back through the getters
     * below.
     */
    Rect processImageRect;
    Size originalImageSize;

    View view;
    /**
     * Rebuilt on each successful frame: cleared, then given one entry per recognized line with its
     * bounding box and whether it matched an MRZ pattern.
     */
    List<Pair<Rect, Boolean>> textRects = new ArrayList<Pair<Rect, Boolean>>();

    /**
     * Vote tallies for each MRZ line, keyed by cleaned line text, with the number of times that
     * exact text was read. They carry over across frames until a result is reported.
     */
    HashMap<String, Integer> td3_1map  = new HashMap<String, Integer>();
    HashMap<String, Integer> td3_2map  = new HashMap<String, Integer>();
    HashMap<String, Integer> td1_1map  = new HashMap<String, Integer>();
    HashMap<String, Integer> td1_2map  = new HashMap<String, Integer>();
    HashMap<String, Integer> td1_3map  = new HashMap<String, Integer>();

    private final TextRecognizer textRecognizer;

    /**
     * onSuccess receives the joined MRZ lines and onError receives recognizer failures. An
     * exception thrown from onSuccess is caught in finishScanning.
     */
    public interface ResultListener{
        void onSuccess(String string);

        void onError(Exception ex);
    }

    private ResultListener resultListener;

    public TextRecognitionProcessor(ResultListener listener) {
        this.resultListener = listener;
        textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

        patternIDCardTD1Line1 = Pattern.compile(ID_CARD_TD_1_LINE_1_REGEX);
        patternIDCardTD1Line2 = Pattern.compile(ID_CARD_TD_1_LINE_2_REGEX);
        patternIDCardTD1Line3 = Pattern.compile(ID_CARD_TD_1_LINE_3_REGEX);

        patternPassportTD3Line1 = Pattern.compile(PASSPORT_TD_3_LINE_1_REGEX);
        patternPassportTD3Line2 = Pattern.compile(PASSPORT_TD_3_LINE_2_REGEX);
    }

    /**
     * Releases the ML Kit recognizer client.
     */
    public void stop(){
        textRecognizer.close();
    }

    public List<Pair<Rect, Boolean>> getTextRects(){
        // Returns a snapshot, so a later clear and refill of textRects does not change a list
        // already handed out.
        return new ArrayList<Pair<Rect, Boolean>>(textRects);
    }

    public boolean isBusy(){
        return (shouldThrottle.get());
    }

    /**
     * data must hold an NV21 image of processImage's width and height. rotation is passed to ML
     * Kit, and view is redrawn after each successful frame.
     */
    public void process (ByteBuffer data, Rect processImage, Size originalSize, int rotation, int orientation, View view) throws MlKitException {
        // Do not process an image until processor is free
        if (shouldThrottle.get()) return;

        // Probably need to store the image width and height to scale the detected area correctly
        originalImageSize = new Size(originalSize.getWidth(), originalSize.getHeight());
        processImageRect = new Rect(processImage);
        this.view = view;

        InputImage visionImage =
                InputImage.fromByteBuffer(
                        data,
                        processImage.width(),
                        processImage.height(),
                        rotation,
                        InputImage.IMAGE_FORMAT_NV21);

        detectInVisionImage(visionImage, visionImage.getWidth(), visionImage.getHeight(), rotation);
    }

    protected Task<Text> detectInImage(InputImage image) {
        return textRecognizer.process(image);
    }

    public Size getOriginalImageSize(){return originalImageSize;}
    public Rect getProcessImageRect(){return processImageRect;}

    protected void onSuccess(Text results, int imageWidth, int imageHeight, int rotation) {
        // Getting all text boxes from the processed image frame.

        List<Text.TextBlock> blocks = results.getTextBlocks();
        // Cleared before the loop, so the boxes always come from the current frame only.
        textRects.clear();
        for(int i = 0; i < blocks.size(); i++) {
            List<Text.Line> lines = blocks.get(i).getLines();

            // Check every found line if it matches the filters
            for(int j = 0; j < lines.size(); j++){
                Text.Line line = lines.get(j);
                filterScannedText(line.getText(), line.getBoundingBox());
            }
        }
        // postInvalidate queues a redraw of the view that reads getTextRects, and it may be called
        // from any thread.
        view.postInvalidate();
    }

    private void filterScannedText(String testScannedText, Rect lineBounds){
        boolean validLine = false;
        // Spaces are removed because OCR tends to split an MRZ line into words. The guillemet '«'
        // is mapped to '<', since runs of fillers may be read as that character.
        testScannedText = testScannedText.replaceAll(" ", "");
        testScannedText = testScannedText.replaceAll("\u00AB", "<");

        // Only cleaned text of exactly 30 or 44 characters is tested. For example, a 44-character
        // line is never tried against the TD1 patterns.
        if(testScannedText.length() == 30){
            // Check for ID card Type 1 format
            if(patternIDCardTD1Line1.matcher(testScannedText).find()){
                validLine = true;
                int found = td1_1map.getOrDefault(testScannedText, 0);
                td1_1map.put(testScannedText, found + 1);
            }

            else if(patternIDCardTD1Line2.matcher(testScannedText).find()){
                validLine = true;
                int found = td1_2map.getOrDefault(testScannedText, 0);
                td1_2map.put(testScannedText, found + 1);
            }

            else if(patternIDCardTD1Line3.matcher(testScannedText).find()){
                validLine = true;
                int found = td1_3map.getOrDefault(testScannedText, 0);
                td1_3map.put(testScannedText, found + 1);
            }

            // Once every line has been seen at least 3 times, report the most frequent reading of each
            if(validLine){
                // Finds the reading with the highest count, which max ends up holding. On a tie,
                // the first entry in HashMap iteration order wins.
                int max = 0;
                String best1 = null;
                for (Map.Entry<String, Integer> entry : td1_1map.entrySet()) {
                    if(entry.getValue() > max){
                        max = entry.getValue();
                        best1 = entry.getKey();
                    }
                }
                if(max >= 3){
                    int max2 = 0;
                    String best2 = null;
                    for (Map.Entry<String, Integer> entry : td1_2map.entrySet()) {
                        if(entry.getValue() > max2){
                            max2 = entry.getValue();
                            best2 = entry.getKey();
                        }
                    }
                    if(max2 >= 3){
                        int max3 = 0;
                        String best3 = null;
                        for (Map.Entry<String, Integer> entry : td1_3map.entrySet()) {
                            if(entry.getValue() > max3){
                                max3 = entry.getValue();
                                best3 = entry.getKey();
                            }
                        }
                        if(max3 >= 3) {
                            // The result keeps MRZ order: best1 + "\n" + best2 + "\n" + best3.
                            finishScanning(best1 + "\n" + best2 + "\n" + best3);
                            // All five tallies are cleared, passport ones included, so the next
                            // scan of either type starts from zero. finishScanning swallows
                            // listener exceptions, so this clearing runs even when the listener
                            // rejects the result.
                            td3_1map.clear();
                            td3_2map.clear();
                            td1_1map.clear();
                            td1_2map.clear();
                            td1_3map.clear();
                        }
                    }
                }
            }
        }
        else if(testScannedText.length() == 44){
            // Check for passport Type 3 format
            if(patternPassportTD3Line1.matcher(testScannedText).find()){
                validLine = true;
                int found = td3_1map.getOrDefault(testScannedText, 0);
                td3_1map.put(testScannedText, found + 1);
            }

            else if(patternPassportTD3Line2.matcher(testScannedText).find()){
                validLine = true;
                int found = td3_2map.getOrDefault(testScannedText, 0);
                td3_2map.put(testScannedText, found + 1);
            }

            if(validLine){
                int max = 0;
                String best1 = null;
                for (Map.Entry<String, Integer> entry : td3_1map.entrySet()) {
                    if(entry.getValue() > max){
                        max = entry.getValue();
                        best1 = entry.getKey();
                    }
                }
                if(max >= 3){
                    int max2 = 0;
                    String best2 = null;
                    for (Map.Entry<String, Integer> entry : td3_2map.entrySet()) {
                        if(entry.getValue() > max2){
                            max2 = entry.getValue();
                            best2 = entry.getKey();
                        }
                    }
                    if(max2 >= 3){
                        finishScanning(best1 + "\n" + best2);

                        td3_1map.clear();
                        td3_2map.clear();
                        td1_1map.clear();
                        td1_2map.clear();
                        td1_3map.clear();
                    }
                }
            }
        }
        // Record every line's bounds and whether it matched an MRZ pattern
        textRects.add(Pair.create(lineBounds, validLine));
    }

    /**
     * Returns the index of the first element in which the pattern finds a match, or -1 if none
     * does, including for an empty list.
     */
    int findInParts(ArrayList<String> parts, Pattern pattern){
        int i = 0;
        for(String text: parts){
            if(pattern.matcher(text).find()){
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Logs the failure and forwards the exception to the listener.
     */
    protected void onFailure(Exception e) {
        Log.w(TAG, "Text detection failed." + e);
        resultListener.onError(e);
    }

    private void detectInVisionImage(
            InputImage image, final int width, final int height, final int rotation) {
        detectInImage(image)
                .addOnSuccessListener(
                        new OnSuccessListener<Text>() {
                            @Override
                            public void onSuccess(Text results) {
                                TextRecognitionProcessor.this.onSuccess(results, width, height, rotation);
                                // The throttle is released only after onSuccess has finished, so
                                // no new frame is accepted while textRects is being rebuilt.
                                shouldThrottle.set(false);
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                shouldThrottle.set(false);
                                TextRecognitionProcessor.this.onFailure(e);
                            }
                        });
        // Begin throttling until this frame of input has been processed, either in onSuccess or
        // onFailure.
        shouldThrottle.set(true);
    }

    /**
     * The listener's exception is caught and logged, so the tally clearing that follows the call
     * in filterScannedText still runs.
     */
    private void finishScanning(String lastResult){
        try{
            resultListener.onSuccess(lastResult);
        }catch (Exception e){
            // if the listener rejects the result, ignore it and continue scanning
            Log.d(TAG, "MRZ DATA is not valid");
        }
    }
}
