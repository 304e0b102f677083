package com.calveno;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.List;

import me.dm7.barcodescanner.core.DisplayUtils;
import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;

/**
 * Camera scanner view: the back camera's preview with a view finder drawn over it. The camera is
 * opened on the main thread, so preview frames reach onPreviewFrame on the main thread. Frames
 * come one at a time: startCameraPreview arms a one-shot callback, and the subclass re-arms it for
 * the next frame. The preview size is the one saved under Constants.preview_res when the camera
 * offers it, and otherwise the size closest to the screen's shape.
 */
public abstract class MyBarcodeScannerView extends FrameLayout implements Camera.PreviewCallback {

    private static final String TAG = "MyBarcodeScannerView";

    Camera mCamera;
    CameraPreview mPreview;
    private IViewFinder mViewFinderView;
    private boolean mFlashState;

    public MyBarcodeScannerView(Context context) {
        super(context);
        init();
    }

    public MyBarcodeScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    private void init() {
        mPreview = new CameraPreview(getContext());
        addView(mPreview);
        mViewFinderView = createViewFinderView(getContext());
        addView((View) mViewFinderView);
    }

    protected IViewFinder createViewFinderView(Context context) {
        return new ViewFinderView(context);
    }

    public void setSquareViewFinder(boolean set) {
        mViewFinderView.setSquareViewFinder(set);
    }

    public void startCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera not available", e);
        }
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
        parameters.setPreviewSize(size.width, size.height);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        if (mFlashState && isFlashSupported(parameters)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        mCamera.setParameters(parameters);
        mCamera.setDisplayOrientation(displayOrientation());
        mPreview.setCamera(mCamera);
        startCameraPreview(this);
    }

    public void stopCamera() {
        if (mCamera != null) {
            mPreview.setCamera(null);
            mCamera.setOneShotPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Arms the callback for the next preview frame and starts the preview if it is not running.
     */
    public void startCameraPreview(Camera.PreviewCallback callback) {
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(callback);
            mPreview.startPreview();
        }
    }

    /**
     * The torch; kept for the next startCamera as well.
     */
    public void setFlash(boolean flag) {
        mFlashState = flag;
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (isFlashSupported(parameters)) {
                parameters.setFlashMode(flag ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
            }
        }
    }

    /**
     * The view finder's frame in preview pixels; the preview is stretched over the view, turned a
     * quarter to the right in portrait. Null before the view finder has a frame.
     */
    public synchronized Rect getFramingRectInPreview(int previewWidth, int previewHeight) {
        Rect rect = mViewFinderView.getFramingRect();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (rect == null || viewWidth == 0 || viewHeight == 0) {
            return null;
        }
        if (DisplayUtils.getScreenOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT) {
            return new Rect(rect.top * previewWidth / viewHeight, (viewWidth - rect.right) * previewHeight / viewWidth,
                    rect.bottom * previewWidth / viewHeight, (viewWidth - rect.left) * previewHeight / viewWidth);
        }
        return new Rect(rect.left * previewWidth / viewWidth, rect.top * previewHeight / viewHeight,
                rect.right * previewWidth / viewWidth, rect.bottom * previewHeight / viewHeight);
    }

    private static boolean isFlashSupported(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * The saved size (as "WIDTHxHEIGHT") when offered; else the size whose shape is closest to the
     * screen's, and among sizes of that shape the one whose long side is closest to the screen's.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        String saved = BCS_App.getPreferences(Constants.preview_res);
        for (Camera.Size size : sizes) {
            if ((size.width + "x" + size.height).equals(saved)) {
                return size;
            }
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float screenRatio = CameraPreview.ratio(metrics.widthPixels, metrics.heightPixels);
        int screenLong = Math.max(metrics.widthPixels, metrics.heightPixels);
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            float diff = Math.abs(CameraPreview.ratio(size.width, size.height) - screenRatio);
            float bestDiff = best == null ? 0 : Math.abs(CameraPreview.ratio(best.width, best.height) - screenRatio);
            if (best == null || diff < bestDiff - 0.01f
                    || diff <= bestDiff + 0.01f && Math.abs(size.width - screenLong) < Math.abs(best.width - screenLong)) {
                best = size;
            }
        }
        return best;
    }

    /**
     * Degrees to turn the back camera's picture to the screen's current rotation.
     */
    private int displayOrientation() {
        int sensor = 90;        // how back cameras are usually mounted, when the camera has no info
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                sensor = info.orientation;
                break;
            }
        }
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        return (sensor - rotation * 90 + 360) % 360;
    }
}
