// Stand-in for the Zebra Scanner Control SDK's BarCodeView (vendor device SDK, not served): a plain solid view in place
// of the pairing barcode; the pairing data it stands for is its content description.
package com.zebra.scannercontrol;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class BarCodeView extends View {
    private int width;
    private int height;

    public BarCodeView(Context context, String pairingData) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setContentDescription(pairingData);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
