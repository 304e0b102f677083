/*
 * Stand-in for me.dm7.barcodescanner.core.ViewFinderView (dm7 barcode scanner core, not served):
 * a view over the camera preview that masks everything outside a centred frame, marks the
 * frame's corners and draws a laser line across it. Subclasses recompute the frame in
 * updateFramingRect and may draw it their own way.
 */
package me.dm7.barcodescanner.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

public class ViewFinderView extends View implements IViewFinder {

    private Rect mFramingRect;

    protected final Paint mFinderMaskPaint = new Paint();
    protected final Paint mBorderPaint = new Paint();
    protected final Paint mLaserPaint = new Paint();
    protected int mBorderLineLength;
    protected boolean mSquareViewFinder;

    public ViewFinderView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        mFinderMaskPaint.setColor(0x60000000);
        mBorderPaint.setColor(0xFF4CAF50);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(4 * density);
        mLaserPaint.setColor(0xFFE53935);
        mLaserPaint.setStyle(Paint.Style.FILL);
        mBorderLineLength = (int) (30 * density);
    }

    public void setSquareViewFinder(boolean set) {
        mSquareViewFinder = set;
    }

    public Rect getFramingRect() {
        return mFramingRect;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateFramingRect();
    }

    /**
     * A square of 5/8 of the shorter side, or else a 4:3 frame of 3/4 of the width (portrait) or
     * 5/8 of the height (landscape), centred in the view.
     */
    public synchronized void updateFramingRect() {
        int width;
        int height;
        if (mSquareViewFinder) {
            width = height = Math.min(getWidth(), getHeight()) * 5 / 8;
        } else if (DisplayUtils.getScreenOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT) {
            width = getWidth() * 3 / 4;
            height = width * 3 / 4;
        } else {
            height = getHeight() * 5 / 8;
            width = height * 4 / 3;
        }
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        mFramingRect = new Rect(left, top, left + width, top + height);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect r = mFramingRect;
        if (r == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, r.top, mFinderMaskPaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, mFinderMaskPaint);
        canvas.drawRect(r.right, r.top, width, r.bottom, mFinderMaskPaint);
        canvas.drawRect(0, r.bottom, width, height, mFinderMaskPaint);

        // Each corner mark runs mBorderLineLength along both edges that meet there.
        int len = mBorderLineLength;
        int[][] corners = {{r.left, r.top, 1, 1}, {r.right, r.top, -1, 1},
                {r.left, r.bottom, 1, -1}, {r.right, r.bottom, -1, -1}};
        Path path = new Path();
        for (int[] c : corners) {
            path.moveTo(c[0], c[1] + c[3] * len);
            path.lineTo(c[0], c[1]);
            path.lineTo(c[0] + c[2] * len, c[1]);
        }
        canvas.drawPath(path, mBorderPaint);

        int middle = r.centerY();
        canvas.drawRect(r.left + 2, middle - 1, r.right - 1, middle + 2, mLaserPaint);
    }
}
