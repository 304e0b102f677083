/*
 * Stand-in for com.github.chrisbanes.photoview.PhotoView (PhotoView library, not served): an
 * ImageView that fits its picture into the view, zooms with a pinch (up to 4x) or a double tap
 * (2x, and back), and pans a zoomed picture by dragging.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    /**
     * This is the pinch limit, and it cannot be changed; PhotoView's default maximum scale is 3,
     * and it can be set.
     */
    private static final float MAX_SCALE = 4f;

    private Matrix mFit;                 // picture fitted into the view
    private Matrix mZoom;                // the user's zoom and pan on top of it
    private float mScale = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFit = new Matrix();
        mZoom = new Matrix();
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1f / mScale, Math.min(detector.getScaleFactor(), MAX_SCALE / mScale));
                mScale *= factor;
                mZoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // This toggles between 1x and 2x, where PhotoView steps through its minimum,
                // medium and maximum scales.
                if (mScale > 1f) {
                    mZoom.reset();
                    mScale = 1f;
                } else {
                    mZoom.postScale(2f, 2f, e.getX(), e.getY());
                    mScale = 2f;
                }
                applyMatrix();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mScale > 1f) {
                    // This pans with no bound, so the picture can leave the view; PhotoView keeps
                    // a zoomed picture's edges within the view and also flings.
                    mZoom.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also reached from ImageView's constructor, before this view's fields are set.
        if (mZoom != null) {
            mZoom.reset();
            mScale = 1f;
            fitPicture();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitPicture();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    private void fitPicture() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        mFit.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        applyMatrix();
    }

    private void applyMatrix() {
        Matrix m = new Matrix(mFit);
        m.postConcat(mZoom);
        setImageMatrix(m);
    }
}
