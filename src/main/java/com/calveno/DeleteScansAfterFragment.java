/*
 * Shows a wheel of day counts for how long scans are kept and starts it on the value stored under
 * DELETE_SCAN_AFTER_DAYS. On submit it passes the chosen number of days to a DaysListener and pops
 * itself off the back stack. The listener must be set through setDaysListener before submit does
 * anything, and the fragment itself never writes the preference.
 */
package com.calveno;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class DeleteScansAfterFragment extends TabBaseFragment {

    private Context context;
    private Button submitAlertBtn;
    private DaysListener daysListener;
    private int defaultValue;
    /**
     * Every label except Never is a number, one space and a unit; both the preselection and the
     * submit parsing rely on that shape.
     */
    private String[] days = new String[]{"Never","1 Day","2 Days","3 Days","4 Days",
            "5 Days","6 Days","7 Days","10 Days","15 Days","20 Days","25 Days","30 days",
            "45 Days","60 Days","90 Days","120 Days","180 Days","365 Days"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.delete_scans_after_layout, container, false);

        context = v.getContext();
        BCS_App application = (BCS_App) getActivity().getApplication();

        submitAlertBtn = v.findViewById(R.id.submit_button);

        String deleteScansAfterDays = String.valueOf(BCS_App.getIntPreferences(Constants.DELETE_SCAN_AFTER_DAYS));
        // The trailing space stops a prefix match on a longer number: a stored 12 becomes "12 ",
        // which does not match "120 Days". With no exact label, defaultValue stays 0, so the wheel
        // starts on Never.
        deleteScansAfterDays += " ";
        for (int i = 0; i < days.length; i++) {
            if (days[i].startsWith(deleteScansAfterDays)) {
                defaultValue = i;
                break;
            }
        }

        final WheelView daysWheel = v.findViewById(R.id.duration_wheel2);
        OnWheelChangedListener changedListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
            }
        };

        submitAlertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (daysListener != null) {
                    // "Never" has no number and maps to 0
                    int days_after = 0;
                    String[] currentDayString = days[daysWheel.getCurrentItem()].split(" ");
                    // Numbered labels split into two parts, so "45 Days" gives 45.
                    if (currentDayString.length == 2){
                        days_after = Integer.parseInt(currentDayString[0]);
                    }
                    daysListener.onDaysChanged(days_after);

                    // Leaving is tied to the listener: with no listener set, the button does
                    // nothing.
                    getFragmentManager().popBackStack();
                }
            }
        });

        DaysAdapter adapter = new DaysAdapter(context, days, defaultValue);
        daysWheel.setViewAdapter(adapter);
        daysWheel.setCurrentItem(defaultValue);
        daysWheel.addChangingListener(changedListener);

        return v;
    }

    public void setDaysListener(DaysListener listener) {
        this.daysListener = listener;
    }

    /**
     * Colors the row whose index equals the stored default, so that row stays marked while the
     * wheel turns.
     */
    private class DaysAdapter extends ArrayWheelAdapter<String> {
        int currentItem;
        int currentValue;

        public DaysAdapter(Context context, String[] items, int current) {
            super(context, items);

            currentValue = current;
            setTextSize(18);
        }

        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);

            if (currentItem == currentValue) {
                view.setTextColor(0xFF0000F0);
            }
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // The index is recorded before the superclass builds the row, so that
            // configureTextView can compare it with currentValue.
            currentItem = index;
            return super.getItem(index, cachedView, parent);
        }
    }

    public interface DaysListener {
        void onDaysChanged(int days);
    }
}
