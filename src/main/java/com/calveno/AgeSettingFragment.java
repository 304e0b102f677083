/*
 * Shows the saved default age in an edit field. On submit it hides the keyboard, leaves the screen
 * by popping the fragment back stack, and stores the trimmed entry under the "default_age"
 * preference.
 */
package com.calveno;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

public class AgeSettingFragment extends TabBaseFragment {

    private Context context;
    private BCS_App bcs_App;
    public EditText ageEt;
    public Button submitAgeBtn;
    private DefaultAgeListner ageListner;

    public interface DefaultAgeListner {
        void onAgeChanged(String newage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.age_setting_fragment_layout, container, false);
        context = view.getContext();
        bcs_App = (BCS_App) getActivity().getApplication();
        ageEt = view.findViewById(R.id.age_et);
        submitAgeBtn = view.findViewById(R.id.submit_button);


        String defage = BCS_App.getPreferences("default_age");
        ageEt.setText(defage);

        submitAgeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is dismissed through the field's window token before the fragment
                // leaves, so it does not stay open over the previous screen.
                imm.hideSoftInputFromWindow(ageEt.getWindowToken(), 0);

                getFragmentManager().popBackStack();


                // The value is read from the held EditText after the pop is requested. It is
                // stored as trimmed text with no numeric check, so an empty or non-numeric entry
                // is saved as typed.
                BCS_App.savePreferences("default_age", ageEt.getText().toString().trim());
            }
        });

        return view;
    }
}
