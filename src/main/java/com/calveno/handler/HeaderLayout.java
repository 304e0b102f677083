/*
 * Wraps four header controls found in a given view and lets the caller attach click listeners and
 * label texts to them, with each call also deciding whether a control is shown. setListeners can
 * make a control visible again, but setTextResource only ever hides one. So setListeners has to
 * run first if a RES_NONE in setTextResource is meant to keep that control hidden.
 */
package com.calveno.handler;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.calveno.R;

public class HeaderLayout {

    /**
     * Sentinel for setTextResource that hides a button instead of setting its text.
     */
    public static final int RES_NONE = -1;

    private Button banTv;
    private Button vipTv;
    private Button detailTv;
    TextView closeTv;

    /**
     * The ids must exist in the given view; findViewById returns null otherwise, and the later
     * calls on that field would throw NullPointerException.
     */
    public HeaderLayout(View view) {
        banTv = view.findViewById(R.id.ban_tv);
        vipTv = view.findViewById(R.id.vip_tv);
        detailTv = view.findViewById(R.id.details_tv);
        closeTv = view.findViewById(R.id.close_tv);
    }

    /**
     * Each listener decides its control's visibility: non-null shows the control and attaches the
     * listener, while null hides it with GONE and leaves any earlier listener in place.
     */
    public void setListeners(View.OnClickListener banListener,
                             View.OnClickListener vipListener,
                             View.OnClickListener detailListener,
                             View.OnClickListener closeListener) {
        if (banListener != null) {
            banTv.setVisibility(View.VISIBLE);
            banTv.setOnClickListener(banListener);
        } else {
            banTv.setVisibility(View.GONE);
        }

        if (vipListener != null) {
            vipTv.setVisibility(View.VISIBLE);
            vipTv.setOnClickListener(vipListener);
        } else {
            vipTv.setVisibility(View.GONE);
        }

        if (detailListener != null) {
            detailTv.setVisibility(View.VISIBLE);
            detailTv.setOnClickListener(detailListener);
        } else {
            detailTv.setVisibility(View.GONE);
        }

        if (closeListener != null) {
            closeTv.setVisibility(View.VISIBLE);
            closeTv.setOnClickListener(closeListener);
        } else {
            closeTv.setVisibility(View.GONE);
        }
    }

    /**
     * Parameter order here is ban, detail, vip, close, unlike setListeners (ban, vip, detail,
     * close). A real resource sets the text but never makes a hidden control visible.
     */
    public void setTextResource(@StringRes int banRes, @StringRes int detailRes, @StringRes int vipRes, @StringRes int closeRes) {

        if (banRes != RES_NONE) {
            banTv.setText(banRes);
        } else {
            banTv.setVisibility(View.GONE);
        }

        if (detailRes != RES_NONE) {
            detailTv.setText(detailRes);
        } else {
            detailTv.setVisibility(View.GONE);
        }

        if (vipRes != RES_NONE) {
            vipTv.setText(vipRes);
        } else {
            vipTv.setVisibility(View.GONE);
        }

        if (closeRes != RES_NONE) {
            closeTv.setText(closeRes);
        } else {
            closeTv.setVisibility(View.GONE);
        }
    }
}
