/*
 * Runs the configured questionnaire for one scan as a series of dialog pages, one page for each
 * question group, and saves all answers together after the last page. The current page lives in
 * the static group field: Next validates the page, copies its answers into the answers map,
 * increments group and calls doQuestionnaire again, while Back decrements it and rebuilds the
 * earlier page. Controls are found again through ids computed by questioncontrolId, so building
 * and reading a page must use the same group and order. Only finishing the last page writes
 * through DBHelper; cancelling reports BUTTON_NEGATIVE to the caller's listener and saves nothing.
 */
package com.calveno;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.calveno.model.ScanRecord2;
import com.calveno.model.questionaire.Question;
import com.calveno.server.DBHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DoQuestionnaire {

    static String TAG = "DoQuestionnaire";
    Context context;
    ScanRecord2 scanRecord;
    /**
     * This is static, so every instance shares the current page. Going back decrements it, and
     * only finishing the last page or cancelling sets it back to 1.
     */
    static int group = 1;
    /**
     * Each group gets a block of 100 ids above QUESTION_ID_BASE, and each order takes two ids, so
     * orders 0 to 49 fit in one block; order 50 of group 1 would give 22700, the same as order 0
     * of group 2.
     */
    static int GROUP_ID_BASE = 100;
    static int QUESTION_ID_BASE = 22500;
    /**
     * Collects answers by question id across all pages, so going back and pressing Next again
     * overwrites the earlier entries instead of adding new ones; emptied only after the last page.
     */
    Map<Integer, String> answers = new HashMap<>();

    public DoQuestionnaire(Context context, ScanRecord2 scanRecord) {
        this.context = context;
        this.scanRecord = scanRecord;
    }

    /**
     * Example: group 2, order 3 gives 22500 + 200 + 6 = 22706 for the label and 22707 for its
     * input. Order 0 with labelControl true is the page's error label.
     */
    private int questioncontrolId(int group, int order, boolean labelControl)
    {
        int id = 0;
        // label ids are even, the input control of the same question uses the next odd id
        id = QUESTION_ID_BASE + (group * GROUP_ID_BASE) + (order * 2);
        if (!labelControl) id++;
        return id;
    }

    /**
     * Builds and shows the page for the current value of group, then returns without waiting; all
     * further steps happen in the button handlers. postUpdate is called once when the
     * questionnaire ends, with BUTTON_POSITIVE after saving or BUTTON_NEGATIVE on cancel.
     */
    public void doQuestionnaire(DialogInterface.OnClickListener postUpdate) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert));

        final LinearLayout layout = new LinearLayout(context);

        layout.setOrientation(LinearLayout.VERTICAL);

        layout.setPadding(10, 40, 10, 10);

        int q;
        // The question list must keep each group's questions together; the loops below take only
        // the first run of the current group.
        List<Question> questions = BCS_App.getQuestions();
        // skip to the first question of the current group
        for (q = 0; q < questions.size() && questions.get(q).getGroup() != group; q++) {
        }
        // the questions of a group are listed one after another
        for (; q < questions.size() && questions.get(q).getGroup() == group; q++) {
            Question question = questions.get(q);

            EditText ed;

            View controlTypeView = null;//Spinner, Check, Edit
            View labelControl = null;

            final TextView tv = new TextView(context);

            labelControl = tv;
            tv.setId(questioncontrolId(group, question.getOrder(), true));

            if (question.isRequired()) {
                // Required questions are marked with a trailing asterisk; only text-style inputs
                // are checked for being filled in.
                tv.setText(question.getText() + "*");
            } else {
                tv.setText(question.getText());
            }
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            layout.addView(labelControl);

            // The four text-style types share an EditText and differ only in input type; Free Text
            // keeps the default.
            if (question.getType().equals("Free Text") ||
                    question.getType().equals("Email") ||
                    question.getType().equals("Phone Number") ||
                    question.getType().equals("Number")) {
                ed = new EditText(context);
                ed.setSingleLine();
                ed.setId(questioncontrolId(group, question.getOrder(), false));
                controlTypeView = ed;

                String defaultvalue = question.getDefaultvalue();
                if (defaultvalue != null && defaultvalue.length() > 0) {
                    ed.setText(defaultvalue);
                }
                layout.addView(ed);
                if (question.getType().equals("Phone Number")) {
                    ed.setInputType(InputType.TYPE_CLASS_PHONE);
                } else if (question.getType().equals("Email")) {
                    ed.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                } else if (question.getType().equals("Number")) {
                    ed.setInputType(InputType.TYPE_CLASS_NUMBER);
                }

                ed.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // not necessary to implement
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s != null && s.length() > 0) {
                            s.charAt(s.length() - 1);
                        }
                        // clear the error label once the user edits an answer
                        View errorLabelControl = layout.findViewById(questioncontrolId(group, 0, true));
                        if (errorLabelControl instanceof TextView) {
                            TextView tv = (TextView) errorLabelControl;
                            tv.setText("");
                        }
                    }
                });

            } else if (question.getType().equals("Choice")) {
                // A Choice lists question.getChoices() in a spinner, which starts on the first
                // choice unless the default is found.
                Spinner sp = new Spinner(context);
                sp.setId(questioncontrolId(group, question.getOrder(), false));
                controlTypeView = sp;
                layout.addView(sp);

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, question.getChoices());
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sp.setAdapter(spinnerArrayAdapter);

                String defaultvalue = question.getDefaultvalue();
                if (defaultvalue != null && defaultvalue.length() > 0) {
                    // getPosition returns -1 when the default is not one of the choices, and the
                    // selection is then left as it is.
                    int position = spinnerArrayAdapter.getPosition(defaultvalue);
                    if (position >= 0) {
                        sp.setSelection(position);
                    }
                }
            } else if (question.getType().equals("Check")) {
                CheckBox cb = new CheckBox(context);
                cb.setId(questioncontrolId(group, question.getOrder(), false));
                controlTypeView = cb;
                layout.addView(controlTypeView);

                String defaultvalue = question.getDefaultvalue();
                if (defaultvalue != null && defaultvalue.length() > 0) {
                    // The default is lower-cased and trimmed first, so " Yes " or "TRUE" checks
                    // the box; any other text leaves it clear.
                    defaultvalue = defaultvalue.toLowerCase().trim();
                    if (defaultvalue.equals("true") || defaultvalue.equals("1") || defaultvalue.equals("yes") || defaultvalue.equals("on")) {
                        cb.setChecked(true);
                    }
                }
            }
        }

        // Added after every question, so the error text appears at the bottom of the page; both
        // the text watcher and the Next handler find it by the order-0 label id.
        TextView errorLabelControl = new TextView(context);
        errorLabelControl.setId(questioncontrolId(group, 0, true));
        errorLabelControl.setTextColor(Color.RED);
        layout.addView(errorLabelControl);

        dialogBuilder.setView(layout);

        // Only the first page offers Cancel, and later pages show Back; the listeners given here
        // are replaced in onShow.
        if (group == 1) {
            dialogBuilder.setNegativeButton("Cancel", (dialog, whichButton) -> {
                Toast.makeText(context, "back clicked", Toast.LENGTH_SHORT).show();
                dialog.cancel();
            });
        } else {
            dialogBuilder.setNegativeButton("Back", (dialog, whichButton) -> {

            });
        }

        // q equals the list size only when the group just read ran to the end of the list, so the
        // last group gets Done.
        if (q == questions.size()) {
            dialogBuilder.setPositiveButton("Done", (dialog, whichButton) -> {
            });
        } else {
            dialogBuilder.setPositiveButton("Next", (dialog, whichButton) -> {
            });
        }

        AlertDialog dialog = dialogBuilder.create();
        // Taps outside the dialog are ignored, so a page is left only through its buttons or the
        // back key.
        dialog.setCanceledOnTouchOutside(false);
        // The back key cancels the questionnaire on any page: the next one starts at the first
        // page, and the caller is told as for Cancel.
        dialog.setOnCancelListener(d -> {
            group = 1;
            postUpdate.onClick(d, AlertDialog.BUTTON_NEGATIVE);
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                AlertDialog alertDialog = (AlertDialog) dialog;

                // Handlers are set on the buttons themselves once the dialog is shown; unlike
                // builder listeners, these do not close the dialog on their own, so a failed check
                // can keep the page open.
                Button negbtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismissing does not run the cancel listener, so group is changed here
                        // rather than reset.
                        dialog.dismiss();
                        if (group > 1) {
                            group--;
                            // The earlier page is rebuilt from the question defaults, not from the
                            // answers already in the map.
                            doQuestionnaire(postUpdate);
                        } else {
                            postUpdate.onClick(dialog, AlertDialog.BUTTON_NEGATIVE);
                        }
                    }
                });

                Button posbtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                posbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int q;
                        View errorLabelControl;

                        // Same scan as when building: skip to the current group, then walk its
                        // questions.
                        for (q = 0; q < questions.size() && questions.get(q).getGroup() != group; q++) {
                        }
                        for (; q < questions.size() && questions.get(q).getGroup() == group; q++) {
                            Question question = questions.get(q);

                            View controlTypeView = ((AlertDialog) dialog).findViewById(questioncontrolId(group, question.getOrder(), false));
                            // The required check covers text inputs only; Choice and Check
                            // questions are not checked.
                            if (question.isRequired() && (controlTypeView instanceof EditText)) {
                                EditText ed = ((EditText) controlTypeView);
                                String answer = ed.getText().toString();
                                if (answer == null || answer.length() == 0) {
                                    errorLabelControl = ((AlertDialog) dialog).findViewById(questioncontrolId(group, 0, true));
                                    if (errorLabelControl instanceof TextView) {
                                        TextView tv = ((TextView) errorLabelControl);
                                        tv.setText(question.getText() + " is required.");
                                        ed.requestFocus();
                                        return;
                                    }
                                }
                            }
                            // The format is a regular expression that must match the whole answer,
                            // as String.matches requires; an empty answer skips the check, so an
                            // optional field can stay blank.
                            if (question.getFormat() != null && question.getFormat().length() > 0) {
                                EditText ed = ((EditText) controlTypeView);
                                String answer = ed.getText().toString();
                                if (answer != null && answer.length() > 0) {
                                    if (!answer.matches(question.getFormat())) {
                                        errorLabelControl = ((AlertDialog) dialog).findViewById(questioncontrolId(group, 0, true));
                                        if (errorLabelControl instanceof TextView) {
                                            TextView tv = ((TextView) errorLabelControl);
                                            tv.setText(question.getText() + " does not match the required format.");
                                            ed.requestFocus();
                                            return;
                                        }
                                    }
                                }
                            }

                            String type = question.getType();
                            if (type.equals("Phone Number") || type.equals("Email") || type.equals("Free Text") || type.equals("Number")) {
                                EditText ed = ((EditText) controlTypeView);
                                String val = ed.getText().toString();

                                // Text answers are stored as typed, even when empty.
                                answers.put(question.getId(), val);
                            } else if (type.equals("Choice")) {
                                Spinner sp = (Spinner) controlTypeView;
                                String val = sp.getSelectedItem().toString();

                                answers.put(question.getId(), val);
                            } else if (type.equals("Check")) {
                                CheckBox cb = (CheckBox) controlTypeView;
                                String val = (cb.isChecked() ? "TRUE" : "FALSE");

                                answers.put(question.getId(), val);
                            }
                        }

                        group++;
                        // group was already advanced, so the recursive call below builds the next
                        // page.
                        dialog.dismiss();
                        if (q != questions.size()) {
                            doQuestionnaire(postUpdate);
                        } else {
                            // Reset before saving, so the next questionnaire starts on the first
                            // page whether or not the save succeeds.
                            group = 1;

                            try {
                                DBHelper dbh = new DBHelper(context);
                                // All pages' answers are saved in one call, tied to the scan by
                                // its date and md5.
                                dbh.saveAnswer(scanRecord.getScanDate(), scanRecord.getMd5(), answers);
                            } catch (Exception e) {
                                // On failure the error is logged and shown; postUpdate is still
                                // called and the answers are still cleared below.
                                Log.e(TAG, "Error saving answer to DB. " + e.getMessage());
                                BCS_App.alert(context, "Questionnaire Error", "The answers could not be saved. " + e.getMessage(), null);
                            }
                            postUpdate.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                            // Clearing after the callback leaves this instance ready for another
                            // run with an empty map.
                            answers.clear();


                        }
                    }
                });
            }
        });

        dialog.show();
    }

}
