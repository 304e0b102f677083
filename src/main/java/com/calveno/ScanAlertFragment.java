/*
 * Lets the user choose the multi-scan alert interval in minutes, either from a wheel of whole-hour
 * presets or as a custom minute count. onCreateView builds the preset list and looks up the
 * current value from BCS_App.getMultiScanMinutes. That lookup decides whether the wheel or the
 * custom field is shown. The wheel and the text field are kept in step through listeners. Submit
 * passes the chosen minutes to the listener set by sethourlyAlertListner and pops the fragment;
 * with no listener set, the tap does nothing. minutesToHourString turns minute counts into the
 * text shown under the custom field.
 */
package com.calveno;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class ScanAlertFragment extends TabBaseFragment {

    private Context context;
    TextView tvCustomDesc;
    WheelView alertHourWheel;
    private HourlyAlertListener hourlyAlertListener;
    /**
     * Wheel index of the stored setting; it stays 0 ("None") when the stored minutes match no
     * preset.
     */
    private int defaultValue;
    private Button submitAlertBtn;
    private EditText etMinutes;
    private Switch swCustom;
    /**
     * Label and minutes pairs; a pair's list index is also its position on the wheel.
     */
    List<Pair<String, Integer>> lst = new ArrayList<>();

    public interface HourlyAlertListener {
        void onHourChanged(int minutes);
    }

    public ScanAlertFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scan_alert_fragment_layout, container, false);

        // Initially build something like this ArrayList("None", "1 Hour", "2 Hours", ...)
        lst.clear();
        lst.add(Pair.create("None", 0));
        lst.add(Pair.create("1 Hour", 60));
        // Together with the two entries above this gives 49 entries, so position i always holds i
        // * 60 minutes (position 0 holds 0).
        for (int i = 2; i <= 48; i++){
            Pair<String, Integer> p = Pair.create(String.format("%d Hours", i), i * 60);
            lst.add(p);
        }

        context = view.getContext();
        BCS_App application = (BCS_App) getActivity().getApplication();
        submitAlertBtn = view.findViewById(R.id.submit_button);

        int min = BCS_App.getMultiScanMinutes();

        // If nothing matches, index ends equal to lst.size(); e.g. 90 minutes matches no preset,
        // so index becomes 49 and custom mode is chosen.
        int index = 0;
        for (Pair<String, Integer> p : lst) {
            if (p.second == min) {
                defaultValue = index;
                break;
            }
            index++;
        }

        alertHourWheel = view.findViewById(R.id.duration_wheel);
        etMinutes = view.findViewById(R.id.editMinutes);
        swCustom = view.findViewById(R.id.switchCustom);
        tvCustomDesc = view.findViewById(R.id.tvCustomDesc);

        // The field and description always start from the stored minutes, even when the wheel is
        // shown.
        etMinutes.setText(String.valueOf(min));
        tvCustomDesc.setText(minutesToHourString(min));
        if (index == lst.size()) {  //Current multiscan value is not in STANDARD list so make it custom
            swCustom.setChecked(true);
            alertHourWheel.setVisibility(View.GONE);
        } else {
            swCustom.setChecked(false);
            etMinutes.setVisibility(View.GONE);
            tvCustomDesc.setVisibility(View.GONE);
        }

        final OnWheelChangedListener listener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Relies on position i holding i * 60 minutes, so position 3 writes "180"; the
                // text watcher then refreshes the description.
                etMinutes.setText(String.valueOf(newValue * 60));
            }
        };

        swCustom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only visibility changes here; both the wheel position and the typed minutes are
                // kept, so switching back and forth loses neither.
                if (b) {
                    swCustom.setChecked(true);
                    alertHourWheel.setVisibility(View.GONE);
                    etMinutes.setVisibility(View.VISIBLE);
                    tvCustomDesc.setVisibility(View.VISIBLE);
                } else {
                    swCustom.setChecked(false);
                    etMinutes.setVisibility(View.GONE);
                    tvCustomDesc.setVisibility(View.GONE);
                    alertHourWheel.setVisibility(View.VISIBLE);
                }
            }
        });

        submitAlertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hourlyAlertListener != null) {
                    // Starts from the wheel preset. In custom mode a non-empty field overrides it,
                    // and an empty field falls back to the wheel value.
                    int minutes = lst.get(alertHourWheel.getCurrentItem()).second;
                    if (swCustom.isChecked()) {
                        String strMinutes = etMinutes.getText().toString();
                        if (strMinutes != null && strMinutes.length() > 0)
                            minutes = Integer.parseInt(strMinutes);
                    }
                    hourlyAlertListener.onHourChanged(minutes);
                    // The new value is reported before the fragment is popped.
                    getFragmentManager().popBackStack();
                }
            }
        });

        etMinutes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String strValue = editable.toString();
                int value = 0;
                // Empty text counts as 0, which the description shows as "Never".
                if (strValue != null && strValue.length() > 0) {
                    value = Integer.parseInt(strValue);
                }

                tvCustomDesc.setText(minutesToHourString(value));
            }
        });

        // Wheel labels in the same order as lst, so wheel positions index straight back into it.
        String[] wheelArray = new String[lst.size()];
        index = 0;
        for (Pair<String, Integer> p : lst) wheelArray[index++] = p.first;

        alertHourWheel.setViewAdapter(new HourlyAdapter(context, wheelArray, defaultValue));

        alertHourWheel.setCurrentItem(defaultValue);
        // The changing listener is added after setCurrentItem, so setting the initial position
        // does not overwrite the minutes shown in the field.
        alertHourWheel.addChangingListener(listener);

        return view;
    }

    public void sethourlyAlertListner(HourlyAlertListener hourlyAlertListener) {
        this.hourlyAlertListener = hourlyAlertListener;
    }

    private class HourlyAdapter extends ArrayWheelAdapter<String> {
        /**
         * currentValue is the position to highlight; currentItem is the position whose view is
         * being built right now.
         */
        int currentValue;
        int currentItem;

        public HourlyAdapter(Context context, String[] items, int current) {
            super(context, items);
            this.currentValue = current;

            this.setTextSize(16);
        }

        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);
            if (this.currentItem == currentValue) {
                // This fixed text color marks the entry matching the stored setting.
                view.setTextColor(0xFF0000F0);
            }
            view.setTypeface(Typeface.SANS_SERIF);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // The index is recorded before super builds the view, so configureTextView, called
            // during that build, can compare it with currentValue.
            this.currentItem = index;

            return super.getItem(index, cachedView, parent);
        }
    }

    /**
     * Worked values: 0 gives "Never", 60 "1 Hour", 120 "2 Hours", 45 "45 Minutes", 75 "1 Hour, 15
     * Minutes", 135 "2 Hours, 15 Minutes".
     */
    public static String minutesToHourString(int min) {
        if (min == 0) return "Never";
        if (min == 60) return "1 Hour";
        int hours = min / 60;
        int minutes = min % 60;
        if (minutes == 0) return String.format("%d Hours", hours);
        if (hours == 0) return String.format("%d Minutes", minutes);
        if (hours == 1) return String.format("%d Hour, %d Minutes", hours, minutes);

        return String.format("%d Hours, %d Minutes", hours, minutes);
    }
}
