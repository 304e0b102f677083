/*
 * Feeds camera preview frames to one of three paths and hands the outcome to a single registered
 * ResultHandler. onPreviewFrame either captures the whole frame as a JPEG when mSavePhoto is set,
 * or decodes PDF417 or QR codes with ZXing inside the framing rectangle, or, in passportMode,
 * crops, rotates and sends a strip of the frame to a TextRecognitionProcessor. Both recognizers
 * need the same text on two consecutive reads, tracked in lastBarcode. Delivering a result nulls
 * mResultHandler, so later frames are dropped until a new handler is set. Frames that deliver
 * nothing re-arm the one-shot preview callback.
 */
package com.calveno;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;

import com.calveno.passport.TextRecognitionProcessor;
import com.google.mlkit.common.MlKitException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class MyZXingScannerView extends MyBarcodeScannerView {
    /**
     * Default decode formats, used whenever setFormats has not been called or was given null.
     */
    public static final List<BarcodeFormat> ALL_FORMATS = new ArrayList<>();

    static {
        ALL_FORMATS.add(BarcodeFormat.PDF_417);
        ALL_FORMATS.add(BarcodeFormat.QR_CODE);
    }

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private static final String TAG = "ZXingScannerView";
    /**
     * Rebuilt by initMultiFormatReader in both constructors and in setFormats, so its hints track
     * getFormats().
     */
    private MultiFormatReader mMultiFormatReader;
    private List<BarcodeFormat> mFormats;
    private ResultHandler mResultHandler;
    /**
     * Framing rectangle in view pixels; it must be set before frames are processed, since
     * calcFramingRect and the passport crop both copy it with new Rect.
     */
    Rect mFramingRect = null;

    public MyZXingScannerView(Context context) {
        super(context);
        initMultiFormatReader();
    }

    public MyZXingScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initMultiFormatReader();
    }

    public void setFormats(List<BarcodeFormat> formats) {
        mFormats = formats;
        initMultiFormatReader();
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    public Collection<BarcodeFormat> getFormats() {
        if (mFormats == null) {
            return ALL_FORMATS;
        }
        return mFormats;
    }

    /**
     * Builds a fresh reader whose POSSIBLE_FORMATS hint limits decoding to getFormats().
     */
    private void initMultiFormatReader() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, getFormats());
        mMultiFormatReader = new MultiFormatReader();
        mMultiFormatReader.setHints(hints);
    }


    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // Without a handler the frame is dropped and the one-shot callback is not re-armed, so no
        // more frames arrive until a handler is set and the callback is installed again.
        if (mResultHandler == null) {
            return;
        }

        Result rawResult;
        PlanarYUVLuminanceSource source;
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            final int format = parameters.getPreviewFormat();

            final int width = size.width;
            final int height = size.height;

            // The flag is cleared at once so only this frame is captured, and the early return
            // leaves the preview callback unarmed.
            if (mSavePhoto) {
                mSavePhoto = false;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {

                    @Override
                    public void run() {
                        Result result = null;
                        ResultHandler resultHandler = mResultHandler;
                        // Taking and clearing the handler here makes any later frame return early
                        // at the null check.
                        mResultHandler = null;

                        YuvImage yuvimage= new YuvImage(data, parameters.getPreviewFormat(), width, height, null);

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        yuvimage.compressToJpeg(new Rect(0, 0, width, height), 100, baos); // Where 100 is the quality of the generated jpeg
                        byte[] jpegArray = baos.toByteArray();
                        // The frame geometry travels in the result points: the first holds preview
                        // width and height, the second holds the preview format code in x. The
                        // result text is PHOTO and its format is AZTEC.
                        ResultPoint[] points = new ResultPoint[2];
                        points[0] = new ResultPoint(width, height);
                        points[1] = new ResultPoint(format, 0);
                        result = new Result("PHOTO", jpegArray, points, BarcodeFormat.AZTEC);
                        if (resultHandler != null) {
                            resultHandler.handleResult(result);
                        }


                    }
                };
                mainHandler.post(myRunnable);
                return;
            }

            if (!passportMode) {
                // Crops to the framing rectangle mapped into preview coordinates; null means there
                // was no rectangle or the crop did not fit, and decoding is skipped.
                source = buildLuminanceSource(data, width, height);

                if (source != null) {
                    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                    try {
                        rawResult = mMultiFormatReader.decodeWithState(bitmap);
                    } catch (ReaderException e) {
                        rawResult = null;
                    } catch (NullPointerException e) {
                        Log.d("Debug", "DEbug2");
                        rawResult = null;
                    } catch (ArrayIndexOutOfBoundsException e) {
                        Log.d("Debug", "DEbug3");
                        rawResult = null;
                    } catch (Exception e) {
                        Log.d("Debug", "DEbug4");

                        rawResult = null;
                    } finally {
                        // reset clears the state kept by decodeWithState so the next attempt
                        // starts fresh.
                        mMultiFormatReader.reset();
                    }

                    if (rawResult == null) {
                        // A second pass on the inverted image catches light codes printed on dark
                        // backgrounds.
                        LuminanceSource invertedSource = source.invert();
                        bitmap = new BinaryBitmap(new HybridBinarizer(invertedSource));
                        try {
                            rawResult = mMultiFormatReader.decodeWithState(bitmap);
                        } catch (NotFoundException e) {
                            // continue
                        } finally {
                            mMultiFormatReader.reset();
                        }
                    }


                } else {
                    rawResult = null;
                }

                if (rawResult != null) {
                    // A decode only counts when it repeats the previous decoded text. For reads A
                    // then A, the first stores A and drops its result, and the second matches,
                    // clears lastBarcode and is delivered. For A, B, B, the first B replaces A and
                    // the second B is delivered. Frames with no decode leave lastBarcode as it is.
                    if (rawResult != null && lastBarcode.length() == rawResult.getText().length() && lastBarcode.equals(rawResult.getText())) {
                        lastBarcode = "";
                    } else {
                        lastBarcode = rawResult.getText();

                        rawResult = null;
                    }
                }


                if (rawResult != null) {
                    // Clearing the handler before calling it means one scan yields one result, and
                    // the callback is not re-armed.
                    ResultHandler tmpResultHandler = mResultHandler;
                    mResultHandler = null;

                    if (tmpResultHandler != null) {
                        tmpResultHandler.handleResult(rawResult);
                    }
                } else {
                    camera.setOneShotPreviewCallback(this);
                }
            } else {

                // Created on the first passport frame only; its listener captures that frame's
                // width, height and format, and every later passport result reuses them.
                if (textRecognizer == null) {
                    textRecognizer = new TextRecognitionProcessor(new TextRecognitionProcessor.ResultListener() {
                        @Override
                        public void onSuccess(String rawResult2) {
                            // Same confirmation rule as the barcode path: lastMatchCount starts at
                            // 0, so the first repeat of identical text already passes the check.
                            if (rawResult2 != null && lastBarcode.length() == rawResult2.length() && lastBarcode.equals(rawResult2)) {
                                lastMatchCount++;
                                if (lastMatchCount>= 0) {
                                    lastBarcode = "";

                                    ResultPoint[] points = new ResultPoint[2];
                                    points[0] = new ResultPoint(width, height);
                                    points[1] = new ResultPoint(format, 0);
                                    Result result = new Result(rawResult2, rawResult2.getBytes(), points, BarcodeFormat.AZTEC);

                                    ResultHandler tmpResultHandler = mResultHandler;
                                    mResultHandler = null;

                                    if (tmpResultHandler != null) {
                                        tmpResultHandler.handleResult(result);
                                    }

                                    // After a delivered read, passportMode is turned off so later
                                    // frames take the barcode path.
                                    passportMode = false;
                                    lastMatchCount = 0;
                                }
                            } else {
                                lastBarcode = rawResult2;
                                lastMatchCount = 0;

                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.e("TP", "TP Error");

                        }
                    });
                }



                // Frames that arrive while a recognition is running skip OCR but still re-arm the
                // callback below.
                if (!textRecognizer.isBusy()) {
                    // Maps the framing rectangle from view pixels into preview pixels, and picks
                    // the axis mapping by comparing the camera and screen aspect ratios.
                    Rect tpRect = new Rect(mFramingRect);
                    int sHeight = getHeight();
                    int sWidth = getWidth();
                    float scaleHW, scaleWH;
                    if (mPreview.cam_ratio <= mPreview.scr_ration) {
                        // Example: a view height of 1920 and a preview width of 1280 give scaleHW
                        // 1.5, so a left edge at view x 300 becomes preview x 200. The top is
                        // first shifted by the scaled preview height minus the view width, and the
                        // strip is half the framing height tall.
                        scaleHW = (float) sHeight / width;
                        tpRect.left = (int) (tpRect.left / scaleHW);
                        int heightref = (int) (height * scaleHW);
                        tpRect.top += (int) ((heightref - sWidth) );
                        tpRect.top = (int) (tpRect.top /scaleHW);
                        tpRect.right = (int) (tpRect.right / scaleHW);
                        int w = (int) (mFramingRect.height() / scaleHW/2);
                        tpRect.bottom = tpRect.top + w;
                    } else {
                        scaleWH = (float) sWidth / height;
                        tpRect.left = (int) (tpRect.left/scaleWH);
                        tpRect.right = (int) (tpRect.right/scaleWH);
                        // In this branch the strip ends at the middle preview row and reaches
                        // upward by half the framing height, scaled down.
                        tpRect.bottom = (int)(height / 2.0);
                        int h = (int) (mFramingRect.height() / 2.0F / (scaleWH));
                        tpRect.top = tpRect.bottom-h;
                    }
                    // NV21 stores one chroma pair per 2 by 2 block, so each edge is rounded up to
                    // an even value; clipImageToRect and rotateNV21 rely on even offsets and
                    // sizes.
                    if (tpRect.left%2 != 0) tpRect.left++;
                    if (tpRect.top% 2 != 0) tpRect.top++;

                    if (tpRect.right%2 != 0) tpRect.right++;
                    if (tpRect.bottom % 2 != 0) tpRect.bottom++;
                    byte[] clippedRotIm = clipImageToRect(data, width, height, tpRect);
                    // clipRect keeps the preview-space crop used for this frame.
                    clipRect = new Rect(tpRect);


                    byte[] rotImage = new byte[clippedRotIm.length];
                    // A 180 degree turn keeps width and height, so the output buffer has the same
                    // size as the crop.
                    rotateNV21(clippedRotIm, rotImage, tpRect.width(), tpRect.height(), 180);

                    saved++;
                    // Only the tenth passport frame sent to OCR is written to testclip.jpg,
                    // because saved only ever counts up.
                    if (saved == 10) {
                        String fname = "testclip.jpg";
                        SaveImage(fname, rotImage, tpRect.width(), tpRect.height(), ImageFormat.NV21);
                        Log.i("TP", "saved image");
                    }

                    // The processor receives the rotated crop together with its rectangle and the
                    // full preview size.
                    textRecognizer.process(ByteBuffer.wrap(rotImage), tpRect, new Size(width, height), 0, 0, this);
                }

                camera.setOneShotPreviewCallback(this);

            }
        } catch (RuntimeException e) {
            // Runtime failures anywhere in frame handling are logged and swallowed here.
            Log.e(TAG, e.toString(), e);
        } catch (MlKitException e) {
            // MlKitException is checked, so it is wrapped to keep the callback signature
            // unchanged.
            throw new RuntimeException(e);
        }
    }

    public void resumeCameraPreview2(ResultHandler resultHandler) {
        Log.e(TAG, "resumeCameraPreview2");

        // The handler is set before the preview restarts, since onPreviewFrame drops frames while
        // it is null.
        mResultHandler = resultHandler;
        super.startCameraPreview(this);
    }

    public Rect getFramingRect() {
        return mFramingRect;
    }

    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview(width, height);
        if (rect == null) {
            return null;
        }
        // Go ahead and assume it's YUV rather than die.
        PlanarYUVLuminanceSource source = null;
        try {
            // The final false means no horizontal flip. A crop that does not fit inside the frame
            // makes the constructor throw, which is logged and yields null.
            source = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
        } catch (Exception e) {
            Log.d("ZXingScanner", e.getMessage());
        }
        return source;
    }

    private Rect mFramingRectInPreview;
    private Paint redPaint;
    protected Rect clipRect;
    protected TextRecognitionProcessor textRecognizer;
    boolean mSavePhoto = false;
    boolean mSavePhotoAllowed = false;
    boolean passportMode = false;
    String lastBarcode = "";
    int lastMatchCount = 0;
    int saved = 0;
    int frame = 0;
    @Override
    public synchronized Rect getFramingRectInPreview(int previewWidth, int previewHeight) {
        // Computed once from the first preview size and cached, so later calls with other sizes
        // get the same rectangle.
        if (mFramingRectInPreview == null) {
            mFramingRectInPreview = calcFramingRect(previewWidth, previewHeight);
        }
        return mFramingRectInPreview;
    }

    /**
     * x values are divided by view height over preview width, and y values by view width over
     * preview height. Example: a 540 by 960 view with a 1920 by 1080 preview gives both scales
     * 0.5, so a framing rectangle (100, 200, 400, 500) becomes (200, 400, 800, 1000).
     */
    Rect calcFramingRect(int width, int height) {
        int sWidth = getWidth();
        int sHeight = getHeight();

        Rect finalRect = new Rect(mFramingRect);
        float scaleHW = (float) sHeight / width;
        float scaleWH = (float) sWidth / height;
        int top = (int) (finalRect.top / scaleWH);


        int left = (int) (finalRect.left / scaleHW);
        int w = (int) (finalRect.width() / scaleHW);
        int h = (int) (finalRect.height() / scaleWH);

        return new Rect(left, top, left + w, top + h);
    }

    /**
     * Copies the rectangle out of a w by h NV21 frame into a new NV21 buffer: r by bot luma bytes,
     * then bot/2 rows of r interleaved chroma bytes. Example: a 640 by 480 frame cut at (100, 40,
     * 300, 140) gives a 30000-byte buffer whose chroma is read from source offset 320100.
     */
    byte[] clipImageToRect(byte[] data, int w, int h, Rect rect) {
        int left = (rect.left * 2) / 2;
        int top = (rect.top * 2) / 2;
        int r = (rect.right - rect.left) * 2 / 2;
        int bot = (rect.bottom - rect.top) * 2 / 2;

        if ((r != rect.width()) || (bot != rect.height()))
            Log.e("TP", "crop image size is not compatible with YUV format");

        byte[] croppedYuv = new byte[r * bot +r*bot/2];
        int offset = top * w + left;
        // Chroma row k serves luma rows 2k and 2k+1, so the read starts top/2 rows into the chroma
        // plane, which lines up only when top and left are even.
        int chromaTop =  w * h + top*w / 2;
        int offset2 = chromaTop  + left;
        int dst_offset = 0;
        // Chroma rows are written after the cropped luma plane
        int dst_offset2 = r * bot;
        // A copy that runs past either buffer is logged, and the partly filled buffer is still
        // returned.
        try{
        for (int i = top; i < rect.bottom; i++) {
            System.arraycopy(data, offset, croppedYuv, dst_offset, r);
            offset += w;
            dst_offset += r;
            // One chroma row is copied per even source row, which gives bot/2 rows when top is
            // even.
            if ((i&1) ==0){
                System.arraycopy(data, offset2, croppedYuv, dst_offset2, r);
                offset2 += w;
                dst_offset2 += r;
            }
        }
        } catch (Exception e) {
            Log.e("TP", "ah nuts");
        }
        return croppedYuv;
    }

    /**
     * Rewrites an NV21 image pixel by pixel for a rotation of 90, 180 or 270; any other value
     * copies it unchanged. For 180 both flips apply, so with width 4 and height 2 the destination
     * pixel (0, 0) takes source pixel (3, 1).
     */
    public static void rotateNV21(byte[] source, byte[] destination, int width, int height, int rotation) {
        boolean swap = rotation == 90 || rotation == 270;
        boolean yflip = rotation == 90 || rotation == 180;
        boolean xflip = rotation == 270 || rotation == 180;

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Source coordinates for this destination pixel
                int sx;
                int sy;
                if (swap) {
                    sx = width * y / height;
                    sy = height * x / width;
                } else {
                    sx = x;
                    sy = y;
                }
                if (yflip) {
                    sy = height - sy - 1;
                }
                if (xflip) {
                    sx = width - sx - 1;
                }
                destination[width * y + x] = source[width * sy + sx];
                // Interleaved chroma plane follows the luma plane
                int uvsize = width * height;
                int halfWidth = width >> 1;
                // Each pixel also copies the chroma pair of its 2 by 2 block, so every pair is
                // written four times with the same values. Width and height must be even for these
                // indices to stay in the chroma plane.
                int uvSrc = ((sy >> 1) * halfWidth + (sx >> 1)) * 2 + uvsize;
                int uvDst = uvsize + (halfWidth * (y >> 1) + (x >> 1)) * 2;
                destination[uvDst] = source[uvSrc];
                destination[uvDst + 1] = source[uvSrc + 1];
            }
        }
    }

    void SaveImage(byte[] image, int w, int h, int format) {
        String fname = "test_jpg.jpg";
        SaveImage(fname, image, w,h,format);
    }
    /**
     * Compresses the image to JPEG at quality 50 and writes it into the app's private files
     * directory, replacing any file with that name; failures are only printed.
     */
    void SaveImage(String fname, byte[] image, int w, int h, int format) {
        YuvImage yuvImage = new YuvImage(image, format, w, h, null);

        // Convert to Jpeg
        Rect rect = new Rect(0, 0, w, h);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(rect, 50, outputStream);

        // Save to storage
        try {
            Context context = BCS_App.getAppContext();
            File appFilesDir = context.getFilesDir();
            String appFilesDirStr = appFilesDir.getAbsolutePath();

            FileOutputStream fos = new FileOutputStream(appFilesDirStr  + "/" + fname);
            fos.write(outputStream.toByteArray());
            fos.flush();
            fos.close();
            System.out.println("Saved preview image data");
        } catch (FileNotFoundException e) {
            System.out.println("Saving to file failed");
        } catch (IOException e) {
            System.out.println("Saving to file failed");
        }
    }
}
