/*
 * Collects a new admin passcode typed twice and either changes the existing passcode through
 * AdminPasscodeManager or, when none exists yet, hands it to AdminEmailFragment so that the
 * passcode is set up together with an admin email. A shared watcher enables Continue only for
 * matching entries of four to six characters. The update path locks the inputs behind a progress
 * bar until an alert reports the asynchronous result.
 */
package com.calveno.adminpasscode;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calveno.BCS_App;
import com.calveno.R;
import com.calveno.TabBaseFragment;
import com.calveno.model.AdminPasscodeManager;

public class AdminPasscodeFragment extends TabBaseFragment {

    EditText etPasscode1, etPasscode2;
    TextView tvError;
    Button btnContinue;
    ProgressBar pbWaiting;

    TextWatcher twPasscode;
    AdminPasscodeManager apm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.admin_passcode_set_fragment_layout, container, false);

        tvError = view.findViewById(R.id.tvError);
        etPasscode1 = view.findViewById(R.id.etPasscode1);
        etPasscode2 = view.findViewById(R.id.etPasscode2);
        btnContinue = view.findViewById(R.id.btnContinue);
        apm = AdminPasscodeManager.getInstance();
        pbWaiting = view.findViewById(R.id.progressBar5);

        // handle continue button for set and update

        twPasscode = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String passcode1 = etPasscode1.getText().toString();
                String passcode2 = etPasscode2.getText().toString();
                boolean equal = passcode1.equals(passcode2);
                // Both entries must be 4 to 6 characters long and equal: '1234' twice enables
                // Continue, '123' twice keeps it disabled without an error, and '12345' against
                // '1234' disables it and shows the error, since the error line reflects only a
                // mismatch.
                boolean enableButton = ( passcode2.length() < 4 || passcode2.length() > 6 || passcode1.length() < 4 || passcode1.length() > 6 ) ? false : equal;
                btnContinue.setEnabled(enableButton);
                tvError.setVisibility((equal) ? View.GONE : View.VISIBLE);
            }
        };

        etPasscode1.addTextChangedListener(twPasscode);
        etPasscode2.addTextChangedListener(twPasscode);

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an existing passcode it is updated here; otherwise no request is made here,
                // and setup happens in AdminEmailFragment once an email is chosen.
                if (apm.hasAdminPasscode()) {
                    etPasscode1.setEnabled(false);
                    etPasscode2.setEnabled(false);
                    btnContinue.setVisibility(View.GONE);
                    pbWaiting.setVisibility(View.VISIBLE);

                    apm.updateAdminPasscode(etPasscode1.getText().toString(), new AdminPasscodeManager.AdminApiCompletion() {
                        @Override
                        public void OnSuccess(String response) {
                            BCS_App.alert(getActivity(),
                                    "Change Admin Passcode",
                                    response,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Pops one entry, while the setup path through
                                            // AdminEmailFragment pops two on success.
                                            getFragmentManager().popBackStack();
                                        }
                                    });
                        }

                        @Override
                        public void OnError(int i, String response, Throwable t) {
                            BCS_App.alert(getActivity(),
                                    "Change Admin Passcode",
                                    "Error: " + response,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Undoes the lock set before the request so the user
                                            // can try again.
                                            etPasscode1.setEnabled(true);
                                            etPasscode2.setEnabled(true);
                                            btnContinue.setVisibility(View.VISIBLE);
                                            pbWaiting.setVisibility(View.GONE);
                                        }
                                    });
                        }
                    });
                } else {
                    AdminEmailFragment frag = new AdminEmailFragment();
                    frag.setTabBarLayoutParam(tabBarLayout, "tabAdminEmailFrag");
                    // The passcode is kept by the new fragment until its Continue sends it with
                    // the chosen email.
                    frag.setPasscode(etPasscode1.getText().toString());
                    // Uses the tabBarLayout field inherited from TabBaseFragment, the same one
                    // passed to the new fragment above.
                    tabBarLayout.startFragment(frag, true);
                }
            }
        });
        return view;
    }


}
