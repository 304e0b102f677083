/*
 * Runs an admin passcode prompt and a reset flow. Typing enables the Continue button once the
 * field holds at least four characters. Continue checks the text with the shared
 * AdminPasscodeManager. On a match it tells the registered PasscodeAcceptedListener and hides the
 * keyboard; otherwise it shows the status text. The forgot-passcode link asks for confirmation,
 * then dims the form while removeAdminPasscode runs. A non-cancelable result dialog restores the
 * form when its OK button is pressed.
 */
package com.calveno.adminpasscode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calveno.R;
import com.calveno.TabBaseFragment;
import com.calveno.model.AdminPasscodeManager;

public class AdminPasscodeLoginFragment extends TabBaseFragment {

    private View view;
    private Context context;
    private AdminPasscodeManager apm;
    /**
     * Must be set through setOnPasscodeAcceptedListener before a correct passcode is submitted,
     * because the Continue handler calls it without a null check.
     */
    private PasscodeAcceptedListener listener;

    private TextView tvStatus, tvForgotPasscode;
    private Button btnContinue;
    private EditText etPasscode;
    private ProgressBar pbWaiting;
    private View viewMain;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_passcode_fragment_layout, container, false);
        // Both the passcode check and the reset call go through this one instance, so they act on
        // the same passcode state.
        apm = AdminPasscodeManager.getInstance();

        btnContinue = view.findViewById(R.id.btnContinue);
        tvStatus = view.findViewById(R.id.tvStatus);
        etPasscode = view.findViewById(R.id.etPasscode);
        pbWaiting = view.findViewById(R.id.progressBar7);
        tvForgotPasscode = view.findViewById(R.id.tvForgotPasscode);
        viewMain = view.findViewById(R.id.layoutMain);


        etPasscode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button tracks the current length: "123" leaves it disabled, and "1234" or
                // longer enables it, so no passcode shorter than four characters can be submitted.
                btnContinue.setEnabled(s.length()>=4);
                // Any edit hides the wrong-passcode message left by an earlier failed attempt.
                tvStatus.setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a match reaches the listener, and always with true; a mismatch just reveals
                // tvStatus and leaves the field as typed.
                if (apm.isAdminPasscode(etPasscode.getText().toString())) {
                    listener.OnPasscodeAccepted(true);
                    // Dismiss Keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The token of the passcode field's window identifies which window's soft
                    // keyboard to close.
                    imm.hideSoftInputFromWindow(etPasscode.getWindowToken(), 0);
                } else {
                    tvStatus.setVisibility(View.VISIBLE);
                }
            }
        });

        tvForgotPasscode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(getActivity());
                confirmBuilder.setMessage("Are you sure you want to reset the Admin Passcode from this account?")
                        .setTitle("Reset Admin Passcode Confirmation")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Hiding Continue and disabling the field keeps a passcode from
                                // being submitted while the reset request is still pending.
                                viewMain.setAlpha(0.4f);
                                btnContinue.setVisibility(View.GONE);
                                etPasscode.setEnabled(false);
                                pbWaiting.setVisibility(View.VISIBLE);

                                // One builder is created before the request, and whichever
                                // callback fires fills it in, so both outcomes show the same kind
                                // of dialog.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                apm.removeAdminPasscode(new AdminPasscodeManager.AdminApiCompletion(){

                                    @Override
                                    public void OnSuccess(String response) {
                                        // Non-cancelable so OK is the only way out, and OK is what
                                        // restores the dimmed, disabled form.
                                        builder.setTitle(null)
                                                .setMessage(response)
                                                .setCancelable(false)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                        viewMain.setAlpha(1.0f);
                                                        btnContinue.setVisibility(View.VISIBLE);
                                                        etPasscode.setEnabled(true);
                                                        pbWaiting.setVisibility(View.GONE);
                                                    }
                                                });
                                        AlertDialog resultDialog = builder.create();
                                        resultDialog.show();
                                    }

                                    @Override
                                    public void OnError(int code, String msg, Throwable error) {
                                        // Only msg reaches the user; code and error are not shown.
                                        builder.setTitle(null)
                                                .setMessage(msg)
                                                .setCancelable(false)
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                        viewMain.setAlpha(1.0f);
                                                        btnContinue.setVisibility(View.VISIBLE);
                                                        etPasscode.setEnabled(true);
                                                        pbWaiting.setVisibility(View.GONE);
                                                    }
                                                });
                                        AlertDialog resultDialog = builder.create();
                                        resultDialog.show();
                                    }
                                });
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            // Choosing No only closes the dialog and leaves the form as it was.
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
                // Create the AlertDialog object and show it


                AlertDialog confirmDialog = confirmBuilder.create();
                confirmDialog.show();
            }
        });

        // Each time the view is created, the field gets focus and the keyboard is forced open, so
        // the user can type the passcode at once.
        etPasscode.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);



        return view;
    }


    /**
     * The listener is held until replaced, and the field is reused by every later successful
     * Continue click.
     */
    public void setOnPasscodeAcceptedListener(PasscodeAcceptedListener listener) {
        this.listener = listener;
    }
    /**
     * In the shown code this callback only ever receives true.
     */
    public interface PasscodeAcceptedListener{
        void OnPasscodeAccepted(boolean isAccepted);
    }
}
