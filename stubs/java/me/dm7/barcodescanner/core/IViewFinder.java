/*
 * Stand-in for me.dm7.barcodescanner.core.IViewFinder (dm7 barcode scanner core, not served):
 * the view finder drawn over the camera preview, with the members this app calls.
 */
package me.dm7.barcodescanner.core;

import android.graphics.Rect;

public interface IViewFinder {

    void setSquareViewFinder(boolean set);

    /** The frame in view coordinates, or null before the view has a size. */
    Rect getFramingRect();
}
