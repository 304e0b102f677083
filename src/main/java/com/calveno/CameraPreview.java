package com.calveno;

import android.content.Context;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The surface of MyBarcodeScannerView that shows the camera's preview, stretched over the whole
 * view. The preview runs while a camera is set and the surface exists.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreview";

    /**
     * Aspect ratios as long side over short side: cam_ratio of the camera's preview size,
     * scr_ration of this view (of the screen until the view has a size).
     */
    public float cam_ratio = 1f;
    public float scr_ration;

    private Camera mCamera;
    private boolean mSurfaceReady;
    private boolean mPreviewing;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        scr_ration = ratio(metrics.widthPixels, metrics.heightPixels);
    }

    static float ratio(int a, int b) {
        return (float) Math.max(a, b) / Math.max(1, Math.min(a, b));
    }

    /**
     * Stops the preview of the camera set before, if any. The preview size must be set on the
     * camera already.
     */
    void setCamera(Camera camera) {
        stopPreview();
        mCamera = camera;
        if (camera != null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            cam_ratio = ratio(size.width, size.height);
        }
    }

    /**
     * Starts the preview unless it runs already; before the surface exists it starts from
     * surfaceCreated.
     */
    void startPreview() {
        if (mCamera == null || !mSurfaceReady || mPreviewing) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
            mPreviewing = true;
        } catch (IOException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    void stopPreview() {
        if (mCamera != null && mPreviewing) {
            mCamera.stopPreview();
        }
        mPreviewing = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scr_ration = ratio(w, h);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
        mSurfaceReady = false;
    }
}
