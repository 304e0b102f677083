/*
 * Replaces the scanner's default viewfinder with one that draws a dimming mask, corner borders, a
 * pulsing vertical laser and, in passport mode, outlines around the text lines reported by the
 * text recognizer. Each outline is drawn green or red depending on its Boolean flag.
 * updateFramingRect stores the frame with its x and y swapped, and getViewFinderRect swaps them
 * back before the mask, border and laser are drawn. The two outline paints belong to the outer
 * view but are created in the inner view's constructor. drawLaser schedules the next redraw of the
 * frame area every 80 ms, which keeps onDraw running.
 */
package com.calveno;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.Size;

import java.util.List;

import me.dm7.barcodescanner.core.DisplayUtils;
import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;

public class SimpleScannerCustomView extends MyZXingScannerView
{
    @Override
    protected IViewFinder createViewFinderView(Context context) {
        // The base scanner view calls this to create its viewfinder, so every instance gets the
        // custom drawing below.
        return new SimpleScannerCustomView.CustomViewFinderView(context);
    }

    public SimpleScannerCustomView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SimpleScannerCustomView(Context context) {
        super(context);
    }

    /**
     * These are the stroke paints for text-line outlines: green for lines whose flag is true, red
     * otherwise. Both are set up in the CustomViewFinderView constructor.
     */
    Paint redPaint;
    Paint greenPaint;

    class CustomViewFinderView extends ViewFinderView {
        /**
         * The laser alpha rises from 0 to 255 and falls back over 8 steps. At one step per 80 ms
         * frame, one pulse takes 640 ms.
         */
        private final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};
        private static final long ANIMATION_DELAY = 80l;
        private int scannerAlpha;

        /**
         * In portrait, the frame uses this fraction of the view width, and the next constant is
         * applied to the view height.
         */
        private static final float PORTRAIT_WIDTH_RATIO = 0.66f; // rotated
        private static final float PORTRAIT_WIDTH_HEIGHT_RATIO = 0.75f; // rotated
        private static final float LANDSCAPE_WIDTH_RATIO = 0.8f; // correct
        private static final float LANDSCAPE_HEIGHT_RATIO = 0.8f; // correct

        private static final int MIN_DIMENSION_DIFF = 50;

        private static final float SQUARE_DIMENSION_RATIO = 0f;

        /**
         * This margin is added around the frame when the laser invalidates its area, so the border
         * lines just outside the frame are repainted too.
         */
        private static final int POINT_SIZE = 10;

        public CustomViewFinderView(Context context) {
            super(context);

            // A non-square frame makes updateFramingRect take its orientation-based ratio
            // branches.
            setSquareViewFinder(false);

            redPaint = new Paint();
            redPaint.setColor(getResources().getColor(R.color.textrect_bad));
            redPaint.setStyle(Paint.Style.STROKE);
            redPaint.setStrokeWidth(2.0f);
            redPaint.setAntiAlias(true);
            greenPaint = new Paint();
            greenPaint.setColor(getResources().getColor(R.color.textrect_valid));
            greenPaint.setStyle(Paint.Style.STROKE);
            greenPaint.setStrokeWidth(2.0f);
            greenPaint.setAntiAlias(true);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Nothing is drawn until a framing rect has been computed.
            if (mFramingRect == null) {
                return;
            }
            drawViewFinderMask(canvas);
            drawViewFinderBorder(canvas);
            drawLaser(canvas);
            // text locator
            drawTextRecognitionFrames(canvas);
        }

        Rect getViewFinderRect()
        {
            // This swaps the stored coordinates back. For a stored (160,184,1600,896) it returns
            // left 184, top 160, right 896, bottom 1600.
            Rect rotatedFramingRect = new Rect (
                    mFramingRect.top,
                    mFramingRect.left,
                    mFramingRect.top + mFramingRect.height(),
                    mFramingRect.left + mFramingRect.width());
            return rotatedFramingRect;
        }

        public void drawViewFinderMask(Canvas canvas) {
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            Rect framingRect = getViewFinderRect();

            // The four bands are: full width above the frame, left of it, right of it, and full
            // width below it. The side bands end at bottom+1, where the lower band starts, so the
            // frame's own pixels stay unmasked.
            canvas.drawRect(0, 0, width, framingRect.top, mFinderMaskPaint);
            canvas.drawRect(0, framingRect.top, framingRect.left, framingRect.bottom + 1, mFinderMaskPaint);
            canvas.drawRect(framingRect.right + 1, framingRect.top, width, framingRect.bottom + 1, mFinderMaskPaint);
            canvas.drawRect(0, framingRect.bottom + 1, width, height, mFinderMaskPaint);
        }

        /**
         * This returns the stored, swapped rect, not the drawn one. Its right field is therefore
         * the frame's bottom on screen.
         */
        public Rect getmFramingRect()
        {
            return mFramingRect;
        }

        public void drawViewFinderBorder(Canvas canvas) {
            Rect framingRect = getViewFinderRect();
            // Top left corner
            canvas.drawLine(framingRect.left - 1, framingRect.top - 1, framingRect.left - 1, framingRect.top - 1 + mBorderLineLength, mBorderPaint);
            // Each corner is two lines of mBorderLineLength drawn one pixel outside the frame
            // edge.
            canvas.drawLine(framingRect.left - 1, framingRect.top - 1, framingRect.left - 1 + mBorderLineLength, framingRect.top - 1, mBorderPaint);

            // Bottom left corner
            canvas.drawLine(framingRect.left - 1, framingRect.bottom + 1, framingRect.left - 1, framingRect.bottom + 1 - mBorderLineLength, mBorderPaint);
            canvas.drawLine(framingRect.left - 1, framingRect.bottom + 1, framingRect.left - 1 + mBorderLineLength, framingRect.bottom + 1, mBorderPaint);

            // Top right corner
            canvas.drawLine(framingRect.right + 1, framingRect.top - 1, framingRect.right + 1, framingRect.top - 1 + mBorderLineLength, mBorderPaint);
            canvas.drawLine(framingRect.right + 1, framingRect.top - 1, framingRect.right + 1 - mBorderLineLength, framingRect.top - 1, mBorderPaint);

            // Bottom right corner
            canvas.drawLine(framingRect.right + 1, framingRect.bottom + 1, framingRect.right + 1, framingRect.bottom + 1 - mBorderLineLength, mBorderPaint);
            canvas.drawLine(framingRect.right + 1, framingRect.bottom + 1, framingRect.right + 1 - mBorderLineLength, framingRect.bottom + 1, mBorderPaint);
        }

        public void drawTextRecognitionFrames(Canvas canvas)
        {
            // null check
            if (textRecognizer == null || !passportMode) return;

            // get text rects from  text recognizer
            List<Pair<Rect, Boolean>> textRects = textRecognizer.getTextRects();
            // An empty list draws nothing, and the image size is then never read.
            if (textRects.size() == 0) return;

            // get camera image size
            Size imageSize = textRecognizer.getOriginalImageSize();

            // displaying size
            Size displaySize = new Size(this.getWidth(), this.getHeight());

            // screen orientation
            int currentScreenOrientation = DisplayUtils.getScreenOrientation(getContext());

            // calculated Framing Rect
            Rect frRect = getmFramingRect();

            // Find out which is BIGGER - image or displaying
            if (mPreview.cam_ratio <= mPreview.scr_ration) // camera image has smaller ratio
            {
                // When the camera ratio is no larger than the screen ratio, the scale is display
                // height over image width. Image rows map to screen x and image columns to screen
                // y.
                float image_to_display_ratio = (float)displaySize.getHeight()/imageSize.getWidth();
                // Because the stored rect is swapped, top plus height/2 is the horizontal centre
                // of the drawn frame. In a 1080-wide portrait view with a 712-wide frame, this is
                // 184 + 356 = 540.
                int frameMiddle = mFramingRect.top + mFramingRect.height() /2; // Y coordinate of middle

                // draw rect for every text line
                for (Pair<Rect, Boolean> p : textRects) {
                    Rect textRect = p.first;
                    int bar_width = Math.abs(textRect.left - textRect.right);
                    int bar_ht = Math.abs(textRect.top - textRect.bottom);

                    // Screen x grows from the frame centre by the scaled image row. Screen y is
                    // measured upward from frRect.right, the frame's on-screen bottom. For
                    // example, a ratio of 1.5 with top 20 and left 100 gives topX = 540 + 30 = 570
                    // and topY = 1600 - 150 = 1450.
                    float topX = frameMiddle + image_to_display_ratio*(textRect.top);
                    float topY = frRect.right - image_to_display_ratio*(textRect.left);
                    float bottomX = topX + image_to_display_ratio*bar_ht;
                    float bottomY = topY - image_to_display_ratio*bar_width;

                    RectF oval = new RectF(topX, topY, bottomX, bottomY);
                    canvas.drawRect(oval, (p.second) ? greenPaint : redPaint);
                }
            }
            else
                {
                    // Otherwise the scale is display width over image height. Here x is measured
                    // from the view's horizontal centre instead of the frame's, and the sizes are
                    // scaled before being truncated to int.
                    float image_to_display_ratio = (float)displaySize.getWidth()/imageSize.getHeight();

                // draw rect for every text line
                for (Pair<Rect, Boolean> p : textRects) {
                    Rect textRect = p.first;
                    int bar_width = (int) (image_to_display_ratio * (textRect.width()));
                    int bar_ht = (int) (image_to_display_ratio * (textRect.height()));

                    float topX = getWidth()/2 + image_to_display_ratio*(textRect.top);
                    float topY = frRect.right - image_to_display_ratio*(textRect.left);
                    float bottomX = topX + bar_ht;
                    float bottomY = topY - bar_width;

                    // bottomY is smaller than topY, so it is passed as the rect's top.
                    RectF oval = new RectF(topX, bottomY, bottomX, topY);
                    canvas.drawRect(oval, (p.second) ? greenPaint : redPaint);
                }
            }
        }

        public void drawLaser(Canvas canvas) {
            Rect framingRect = getViewFinderRect();
            int width = framingRect.width();
            int height = framingRect.height();

            // The alpha index advances once per draw and wraps at the array length through the
            // modulo.
            mLaserPaint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
            scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
            int middle = framingRect.width() / 2 + framingRect.left;
            // The laser is a 3-pixel-wide vertical bar in the frame's horizontal middle, inset one
            // pixel at the top and bottom.
            canvas.drawRect(middle-1, framingRect.top+1, middle + 2, framingRect.bottom - 1, mLaserPaint);

            // Only the frame plus the POINT_SIZE margin is invalidated after 80 ms. That redraw
            // calls onDraw again, which calls this method, so the laser keeps pulsing.
            postInvalidateDelayed(ANIMATION_DELAY,
                    framingRect.left - POINT_SIZE,
                    framingRect.top - POINT_SIZE,
                    framingRect.right + POINT_SIZE,
                    framingRect.bottom + POINT_SIZE);
        }

        int found = 0;

        @Override
        protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld)
        {
            // The frame is recomputed from the new width and height on every size change.
            updateFramingRect();
        }

        /**
         * Rotates pt about c by the given degrees and writes the result back into pt, truncating
         * toward zero. For example, (10,0) rotated 90 degrees about (0,0) becomes (0,10).
         */
        Point rotatePoint(Point pt, Point c, int degrees){
            double angle = degrees * Math.PI / 180; // angle in radian
            double x = pt.x - c.x;
            double y = pt.y - c.y;

            double cos = Math.cos(angle);
            double sin = Math.sin(angle);

            double x2 = cos * x - sin * y;
            double y2 = sin * x + cos * y;
            x2 = x2 + c.x;
            y2 = y2 + c.y;
            pt.x= (int)x2;
            pt.y= (int)y2;
            return pt;
        }

        @Override
        public synchronized void updateFramingRect()
        {
            Point viewResolution = new Point(getWidth(), getHeight());
            int width;
            int height;
            int orientation = DisplayUtils.getScreenOrientation(getContext());

            if(mSquareViewFinder) {
                if(orientation != Configuration.ORIENTATION_PORTRAIT) {
                    height = (int)(getHeight() * SQUARE_DIMENSION_RATIO);
                    width = height;
                } else {
                    width = (int)(getWidth() * SQUARE_DIMENSION_RATIO);
                    height = width;
                }
            } else {
                // Landscape uses 80% of each side. Portrait and any other orientation use the
                // portrait ratios.
                if(orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    width = (int)(getWidth() * LANDSCAPE_WIDTH_RATIO);
                    height = (int)(getHeight() * LANDSCAPE_HEIGHT_RATIO);
                } else {
                    int testWidth = getWidth();
                    int testHeight = getHeight();

                    width = (int) (testWidth * PORTRAIT_WIDTH_RATIO);
                    height = (int) (testHeight * PORTRAIT_WIDTH_HEIGHT_RATIO);
                }
            }
            // the frame is stored rotated: x/y offsets are swapped
            int leftOffset = (viewResolution.y - height) / 3;
            // The vertical spare space is split one third above the frame, and the horizontal
            // spare is split evenly. In a 1080x1920 portrait view: width 712, height 1440,
            // leftOffset (1920-1440)/3 = 160, topOffset (1080-712)/2 = 184.
            int topOffset = (viewResolution.x - width) / 2;

            // The result is stored with width and height swapped, so this gives
            // (160,184,1600,896), which getViewFinderRect turns back into the on-screen frame.
            mFramingRect = new Rect(leftOffset, topOffset, leftOffset + height, topOffset + width);
        }

    }
}
