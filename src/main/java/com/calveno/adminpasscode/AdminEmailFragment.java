/*
 * Lets the user choose the admin email, either the registration email from preferences or another
 * address typed twice, and submits it through AdminPasscodeManager. The radio selection drives
 * configForAccountEmail and configForOtherEmail, which fill the fields and lock or unlock them,
 * and a shared watcher keeps Continue enabled only while a typed address is valid and both entries
 * match. Continue either updates only the email, when a passcode exists or email confirmation is
 * pending, or sets up the admin passcode together with the email, using the passcode handed in
 * through setPasscode. Both requests are asynchronous and report their result in an alert.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calveno.BCS_App;
import com.calveno.R;
import com.calveno.TabBaseFragment;
import com.calveno.model.AdminPasscodeManager;

import java.util.regex.Pattern;

public class AdminEmailFragment extends TabBaseFragment {

    RadioGroup radioGroup;
    RadioButton radioAccountEmail, radioOtherEmail;
    EditText etEmail1, etEmail2;
    TextView tvError, tvConfirmEmail;
    Button btnContinue;
    ProgressBar pbWaiting;
    AdminPasscodeManager apm;

    /**
     * Set through setPasscode by AdminPasscodeFragment; when it is null or empty and only the
     * email is not being updated, Continue reports that no passcode is configured.
     */
    String passcode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.admin_email_set_fragment_layout, container, false);

        apm = AdminPasscodeManager.getInstance();

        radioAccountEmail = view.findViewById(R.id.radioAccountEmail);
        radioOtherEmail = view.findViewById(R.id.radioOtherEmail);
        etEmail1 = view.findViewById(R.id.etEmail1);
        etEmail2 = view.findViewById(R.id.etEmail2);
        tvError = view.findViewById(R.id.tvError);
        btnContinue = view.findViewById(R.id.btnContinue);
        pbWaiting = view.findViewById(R.id.progressBar6);
        tvConfirmEmail = view.findViewById(R.id.tvConfirmEmail);

        // The account email is preselected only when it equals the current admin email. These
        // calls run before the watcher is attached, so their setText calls do not trigger it.
        String acc_email = BCS_App.getPreferences("registration_email");
        if (acc_email.equals(apm.getAdminEmail())) {
            radioAccountEmail.setChecked(true);
            configForAccountEmail();
        } else {
            radioOtherEmail.setChecked(true);
            configForOtherEmail();
        }

        radioAccountEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only the newly checked button reacts, so each switch of the radio group
                // reconfigures the fields once.
                if (b) {
                    configForAccountEmail();
                }
            }
        });

        radioOtherEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    configForOtherEmail();
                }
            }
        });

        // Shared by both fields, so an edit in either one rechecks the pair.
        TextWatcher emailWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // In other-email mode the button needs equal text in both fields and a valid
                // format in the first; the error line reports only a mismatch, so a matching but
                // malformed address disables the button without showing it.
                if (radioOtherEmail.isChecked()) {
                    String text1 = etEmail1.getText().toString();
                    String text2 = etEmail2.getText().toString();

                    boolean text1_equals_text2 = text1.equals(text2);
                    boolean validEmail = isValidEmail(text1);
                    boolean enableButton = text1_equals_text2 && validEmail;

                    btnContinue.setEnabled(enableButton);
                    tvError.setVisibility((text1_equals_text2) ? View.GONE : View.VISIBLE);
                } else {
                    // In account-email mode both fields come from preferences, so no check is
                    // made.
                    tvError.setVisibility(View.GONE);
                    btnContinue.setEnabled(true);
                }
            }
        };
        etEmail1.addTextChangedListener(emailWatcher);
        etEmail2.addTextChangedListener(emailWatcher);

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Email-only update when a passcode already exists or the admin email still needs
                // confirmation.
                if (apm.hasAdminPasscode() || apm.adminEmailCofirmationNeeded()) {
                    // update email address only
                    etEmail1.setEnabled(false);
                    // Inputs are locked and the button swapped for the progress bar while the
                    // request runs; the error handler undoes this.
                    etEmail2.setEnabled(false);
                    etEmail2.setVisibility(View.GONE);
                    btnContinue.setVisibility(View.GONE);
                    tvConfirmEmail.setVisibility(View.GONE);
                    pbWaiting.setVisibility(View.VISIBLE);

                    apm.updateAdminEmail(etEmail1.getText().toString(), new AdminPasscodeManager.AdminApiCompletion() {
                        @Override
                        public void OnSuccess(String response) {
                            BCS_App.alert(getActivity(),
                                    "Change Admin Email",
                                    response,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Pops two back-stack entries, not just this fragment.
                                            getActivity().getSupportFragmentManager().popBackStack();
                                            getActivity().getSupportFragmentManager().popBackStack();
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
                                            // Restoring through the mode's config method
                                            // re-enables and re-shows exactly the fields that mode
                                            // uses, since the lock above disabled the first field
                                            // and hid the second.
                                            if (radioAccountEmail.isChecked()) {
                                                configForAccountEmail();
                                            } else {
                                                configForOtherEmail();
                                            }

                                            btnContinue.setVisibility(View.VISIBLE);
                                            pbWaiting.setVisibility(View.GONE);
                                        }
                                    });
                        }
                    });
                } else if (passcode != null && passcode.length() > 0) {
                    // Passcode and email go together in a single setup request.
                    apm.setupAdminPasscode(passcode, etEmail1.getText().toString(), new AdminPasscodeManager.AdminApiCompletion() {
                        @Override
                        public void OnSuccess(String response) {
                            BCS_App.alert(getActivity(),
                                    "Admin Passcode Setup",
                                    response,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            getActivity().getSupportFragmentManager().popBackStack();
                                            getActivity().getSupportFragmentManager().popBackStack();
                                        }
                                    });
                        }

                        @Override
                        public void OnError(int i, String response, Throwable t) {
                            BCS_App.alert(getActivity(),
                                    "Admin Passcode Setup",
                                    "Error: " + response,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if (radioAccountEmail.isChecked()) {
                                                configForAccountEmail();
                                            } else {
                                                configForOtherEmail();
                                            }

                                            btnContinue.setVisibility(View.VISIBLE);
                                            pbWaiting.setVisibility(View.GONE);
                                        }
                                    });
                        }
                    });


                } else {
                    // Reached when no passcode exists, no confirmation is pending and setPasscode
                    // gave no non-empty value; the alert has no click handler.
                    BCS_App.alert(getActivity(),
                            "Passcode Error",
                            "There is no passcode configured.",
                            null);
                }

            }
        });
        return view;

    }

    private boolean isValidEmail(String email) {
        // The pattern is compiled on each call. The local part allows letters, digits, underscore,
        // hyphen and plus in its first part, with further dot-separated parts that exclude plus;
        // the domain must end in a dot and at least two letters, so for a domain a.b.cd, 'a' takes
        // the first group, '.b' the repeated group and '.cd' the final one, while a domain with no
        // dot fails.
        String emailRegex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        Pattern pattern = Pattern.compile(emailRegex);

        return pattern.matcher(email).matches();
    }

    void configForAccountEmail() {
        // Both fields get the registration email so the pair matches; the first field is locked,
        // and Continue is enabled without a format check.
        String acc_email = BCS_App.getPreferences("registration_email");
        etEmail1.setText(acc_email);
        etEmail2.setText(acc_email);
        etEmail1.setEnabled(false);
        etEmail2.setVisibility(View.GONE);
        tvConfirmEmail.setVisibility(View.GONE);

        btnContinue.setEnabled(true);
    }

    void configForOtherEmail() {
        // Both fields start from the current admin email. Once the watcher is attached each
        // setText fires it, and the first call may briefly see unequal fields until the second
        // field is filled too.
        String adminEmail = apm.getAdminEmail();
        etEmail1.setText(adminEmail);
        etEmail2.setText(adminEmail);
        etEmail1.setEnabled(true);
        etEmail2.setEnabled(true);
        etEmail1.setVisibility(View.VISIBLE);
        etEmail2.setVisibility(View.VISIBLE);
        tvConfirmEmail.setVisibility(View.VISIBLE);

        // Both fields hold the same text, so only its format decides, as in the watcher.
        btnContinue.setEnabled(isValidEmail(etEmail1.getText().toString()));
    }

    void setPasscode(String passcode) {
        // Needs only to happen before Continue is pressed, since only the click handler reads the
        // field.
        this.passcode = passcode;
    }

}
