/*
 * Reacts to each scan record shown in the detail view: it raises ban/VIP and custom-list alert
 * dialogs, sounds a good or bad beep on the connected scanner or through a local MediaPlayer,
 * counts admitted patrons in preferences and in a Firebase node, drives the scanner LED through a
 * timed pattern, warns about repeat scans and runs the questionnaire. The Firebase reference is
 * built in onCreateView. The busy flag spans showScanRecord until the questionnaire is dismissed,
 * and the activity reads it through isBusy to drop barcodes meanwhile. LED patterns run on a Timer
 * whose ticks are posted to a Handler.
 */
package com.calveno;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calveno.dynamicfeaturemodules.ZebraScannerInterface;
import com.calveno.model.BanVipListManager;
import com.calveno.model.BanVipRecord;
import com.calveno.model.CustomListManager;
import com.calveno.model.CustomListRecord;
import com.calveno.util.DialogUtil;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Formatter;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ZebraScanDetailFragment extends ScanDetailFragment {

    /**
     * Firebase node holding the current headcount as a string. It is null until onCreateView runs,
     * and while it is null IncrementHeadCount only updates preferences.
     */
    DatabaseReference fb_headcount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The path segments are the config root, the user id and the venue id, giving one counter
        // node per user and venue.
        String url = new Formatter(Locale.ENGLISH).format("https://your-firebase-project.firebaseio.com/%s/users/%s/venues/%s/current_headcount",
                "bcs_config", BCS_App.getUserId_2(), BCS_App.getVenueId()).toString();

        fb_headcount = FirebaseDatabase.getInstance().getReferenceFromUrl(url);

        return super.onCreateView(inflater, container, savedInstanceState);
    }
    /**
     * Formats the earlier scan time shown in the multi-scan alert as abbreviated month, day, year
     * and 24-hour time.
     */
    DateFormat dateTimeFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");

    /**
     * Player for the last local beep, kept so the next scan can stop and release it before a new
     * one is created.
     */
    MediaPlayer mp = null;

    /**
     * True from the start of showScanRecord until the questionnaire callback runs, or until the
     * method ends when no questions are configured.
     */
    boolean busy = false;

    public boolean isBusy() {
        return busy;
    }

    @Override
    void showScanRecord() {
        // A null record leaves busy untouched and shows nothing.
        if (scanRecord == null)
            return;

        // Set before the base display and the dialogs, so barcodes that arrive meanwhile are
        // ignored by the activity.
        busy = true;
        super.showScanRecord();

        // Ban and VIP share one dialog, and the list record's banned flag picks its title.
        if (scanRecord.isBan() || scanRecord.isVip()) {
            BanVipRecord rec = BanVipListManager.getInstance().getRecord(scanRecord);
            BanVipDialog dlg = new BanVipDialog();
            if (rec.banned)
                dlg.title = "Banned Patron Alert";
            else
                dlg.title = "VIP Patron Alert";
            dlg.showDialog(getActivity(), this, rec, false);
        }

        // shouldAlert gives the custom-list entry matching this scan, or null when none matches.
        // The dialog is kept in groupsDlg, and its OK and Cancel callbacks take no action.
        CustomListRecord ref_rec = CustomListManager.getInstance().shouldAlert(scanRecord);
        if (ref_rec != null) {
            GroupsMemberDlg dlg = groupsDlg = new GroupsMemberDlg();
            dlg.showDialog(getActivity(), launcher, ref_rec, new GroupsMemberDlg.GroupsDlgResult() {
                @Override
                public void OnOk_Groups(CustomListRecord rec) {

                }

                @Override
                public void OnCancel_Groups(CustomListRecord rec) {

                }
            });
        }

        if (BCS_App.getBoolPreferences("beep_upon_scan")) {

            // Any of bad, warnings, underage or banned gives the bad sound; a VIP or expired
            // record alone still gets the good one.
            boolean BadBeep = scanRecord.isBad() || scanRecord.hasWarnings()  || scanRecord.isUnderage() || scanRecord.isBan();

            // A connected scanner plays its own good or bad beep; otherwise the device plays a raw
            // sound resource.
            if (BCS_App.connectedToZebraScanner())
                BCS_App.getZebraHandler().beepScanner(BCS_App.getZebraScannerSdkId(), BadBeep);
            else {
                // stop and release any previous beep before playing a new one
                try {
                    // The previous player is stopped and released before mp is replaced. Any
                    // exception while creating or starting the sound is swallowed, so the rest of
                    // the scan handling still runs.
                    if (mp != null) {
                        if (mp.isPlaying())
                            mp.stop();
                        mp.release();
                    }
                    // Local sound priority: bad beats birthday, and birthday beats the normal good
                    // beep.
                    if (BadBeep)
                        mp = MediaPlayer.create(getActivity(), R.raw.badbeep);
                    else {
                        if (scanRecord.isBirthday())
                            mp = MediaPlayer.create(getActivity(), R.raw.bday);
                        else
                            mp = MediaPlayer.create(getActivity(), R.raw.goodbeep);
                    }
                    mp.start();
                }
                catch(Exception ex) {
                }
            }
        }

        // Only scans that are not banned, underage, bad or expired add to the headcount; records
        // with warnings, VIPs and repeat scans still count.
        if (!(scanRecord.isBan() || scanRecord.isUnderage() || scanRecord.isBad() || scanRecord.isExpired())) {
            IncrementHeadCount();
        }

        // LED feedback applies only to a connected scanner. Precedence is bad (solid red),
        // underage (fast red flash), expired (solid yellow), repeat scan (green/red alternation),
        // and otherwise solid green.
        if (BCS_App.connectedToZebraScanner()) {
            int[] pattern = null;
            if (scanRecord.isBad())
                pattern = LedSolidRed;
            else if (scanRecord.isUnderage())
                pattern = FastFlashRed;
            else if (scanRecord.isExpired())
                pattern = LedSolidYellow;
            else if (scanRecord.isMultiScan()) {
                pattern = FlashGreenRed;
            } else
                pattern = LedSolidGreen;

            // A ban or VIP match overrides the choice above: flashing red when banned, flashing
            // green otherwise.
            if (scanRecord.isBan() || scanRecord.isVip()) {
                BanVipRecord rec = BanVipListManager.getInstance().getRecord(scanRecord);
                if (rec.banned)
                    pattern = FlashingRed;
                else
                    pattern = FlashingGreen;
            }

            if (pattern != null)
                startTimer(pattern);
        }

        // The repeat-scan alert names the configured window through minutesToHourString and the
        // time of the earlier scan. Dismiss does nothing else.
        if (scanRecord.isMultiScan()) {

            int minutes = BCS_App.getMultiScanMinutes();
            String date_string = dateTimeFormat.format(scanRecord.getLastScanDate());

            DialogUtil.showDialogOK(getActivity(), "Local Multi-Scan Alert", "This ID has been scanned already within the past " + ScanAlertFragment.minutesToHourString(minutes) + " at " + date_string + ".",
                    0, "Dismiss", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
        }

        // With questions configured, busy stays true until the questionnaire's click callback
        // clears it; otherwise it is cleared at once.
        if (BCS_App.getQuestions().size() > 0)
        {
            DoQuestionnaire dlg = new DoQuestionnaire(getActivity(), scanRecord);
            dlg.doQuestionnaire((dialogInterface, which) -> busy = false);
        }
        else
            busy = false;
    }

    /**
     * Reads the stored count, adds one, saves it and mirrors it to Firebase as a string. For
     * example, a stored 17 becomes 18 in preferences and "18" in the node. Returns the new count.
     */
    protected int IncrementHeadCount() {
        // increment local and firebase headcount
        int headcount = BCS_App.getIntPreferences("current_headcount");
        headcount++;

        BCS_App.savePreferences("current_headcount", headcount);

        if (fb_headcount != null)
            fb_headcount.setValue(""+headcount);

        return headcount;
    }

    Timer timer;
    TimerTask timerTask;

    //we are going to use a handler to be able to run in our TimerTask
    final Handler handler = new Handler();
    /**
     * Pattern state stepped by the timer task. index is 0 or 2 into ledArray, waiting_count is the
     * ticks left in the current state, and total_ticks counts down the whole run.
     */
    int[] ledArray;
    int index, waiting_count, total_ticks;

    /**
     * Cancels any running pattern first, so a new scan restarts the LED sequence instead of two
     * timers interleaving.
     */
    public void startTimer(int[] _ledArray) {
        //set a new Timer
        stoptimertask(null);
        timer = new Timer();

        // LED pattern chosen from the scan result
        ledArray = _ledArray;
        index = 0;
        waiting_count = 0;
        // With 42 ticks at 250 ms, the first tick fires at once and the last comes 41 periods
        // later, about 10.25 seconds in, when the LED is switched off.
        total_ticks = 42;    // bit over 10 seconds

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, the TimerTask runs immediately and then every 250ms
        timer.schedule(timerTask, 0, 250);
    }

    //stops the timer
    public void stoptimertask(View v) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * it initializes the timer task
     */
    public void initializeTimerTask() {

        index = 0;
        // Each Timer tick runs on the Timer's own thread and only posts the LED step to the
        // handler, so the counters change on the handler's thread.
        timerTask = new TimerTask() {
            public void run() {

                //use a handler to run the LED step on the main thread
                handler.post(new Runnable() {
                    public void run() {

                        // count down the overall duration of the pattern
                        total_ticks--;

                        // When the overall budget runs out, the red LED is switched off and the
                        // timer is cancelled, whatever pattern was playing.
                        if (total_ticks == 0) {
                            int scanner_id = BCS_App.getZebraScannerSdkId();
                            String buf = buildLedControlString(scanner_id, ZebraScannerInterface.LED_STATE.RMD_ATTR_VALUE_ACTION_LED_RED_OFF.value);
                            executeCommand(ZebraScannerInterface.DCSSDK_COMMAND_OPCODE.DCSSDK_SET_ACTION, buf, null, scanner_id);
                            stoptimertask(null);
                        }
                        else {
                            // adjust according to state in our array
                            if (waiting_count == 0) {
                                int scanner_id = BCS_App.getZebraScannerSdkId();
                                String buf = buildLedControlString(scanner_id, ledArray[index]);

                                if (index == 0) {
                                    waiting_count = ledArray[1];
                                    index = 2;
                                } else {
                                    index = 0;
                                    waiting_count = ledArray[3];
                                }
                                executeCommand(ZebraScannerInterface.DCSSDK_COMMAND_OPCODE.DCSSDK_SET_ACTION, buf, null, scanner_id);
                            }
                            else {
                                waiting_count--;
                            }
                        }
                    }
                });
            }
        };
    }

    // LED verbage: {first state, ticks to hold, second state, ticks to hold, repeat count}
    int[] LedSolidYellow = {ZebraScannerInterface.LED_STATE.RMD_ATTR_VALUE_ACTION_LED_OTHER_ON.value, 40, ZebraScannerInterface.LED_STATE.RMD_ATTR_VALUE_ACTION_LED_OTHER_OFF.value, 0, 1};

    /**
     * Solid patterns hold the on state for 40 ticks, so the 42-tick run ends before their off
     * state at element 2 is ever sent.
     */
    int[] LedSolidRed   = {ZebraScannerInterface.LED_STATE.RMD_ATTR_VALUE_ACTION_LED_RED_ON.value, 40, ZebraScannerInterface.LED_STATE.RMD_ATTR_VALUE_ACTION_LED_RED_OFF.value, 0, 1};
    int[] LedSolidGreen = {ZebraScannerInterface.LED_STATE.RMD_ATTR_VALUE_ACTION_LED_GREEN_ON.value, 40, ZebraScannerInterface.LED_STATE.RMD_ATTR_VALUE_ACTION_LED_GREEN_OFF.value, 0, 1};

    /**
     * Flashing patterns hold each state for 2 extra ticks. FlashGreenRed alternates green-on with
     * red-on rather than switching off.
     */
    int[] FlashingRed   = {ZebraScannerInterface.LED_STATE.RMD_ATTR_VALUE_ACTION_LED_RED_ON.value, 2, ZebraScannerInterface.LED_STATE.RMD_ATTR_VALUE_ACTION_LED_RED_OFF.value, 2, 5};
    int[] FlashingGreen = {ZebraScannerInterface.LED_STATE.RMD_ATTR_VALUE_ACTION_LED_GREEN_ON.value, 2, ZebraScannerInterface.LED_STATE.RMD_ATTR_VALUE_ACTION_LED_GREEN_OFF.value, 2, 5};
    int[] FlashGreenRed = {ZebraScannerInterface.LED_STATE.RMD_ATTR_VALUE_ACTION_LED_GREEN_ON.value, 2, ZebraScannerInterface.LED_STATE.RMD_ATTR_VALUE_ACTION_LED_RED_ON.value, 2, 5};

    /**
     * Fast patterns hold each state for one extra tick, so on and off each last 500 ms.
     */
    int[] FastFlashGreen = {ZebraScannerInterface.LED_STATE.RMD_ATTR_VALUE_ACTION_LED_GREEN_ON.value, 1, ZebraScannerInterface.LED_STATE.RMD_ATTR_VALUE_ACTION_LED_GREEN_OFF.value, 1, 10};
    int[] FastFlashRed = {ZebraScannerInterface.LED_STATE.RMD_ATTR_VALUE_ACTION_LED_RED_ON.value, 1, ZebraScannerInterface.LED_STATE.RMD_ATTR_VALUE_ACTION_LED_RED_OFF.value, 1, 10};


    /**
     * Returns the scanner handler's result for the opcode's ordinal and the XML arguments, or
     * false when no scanner is connected.
     */
    public boolean executeCommand(ZebraScannerInterface.DCSSDK_COMMAND_OPCODE opcode, String inXML, StringBuilder outXML, int scannerID) {
        if (BCS_App.connectedToZebraScanner()) {
            return BCS_App.getZebraHandler().executeCommand(scannerID, opcode.ordinal(), inXML);
        }
        return false;
    }

    /**
     * Wraps the scanner id and one integer in the inArgs XML: for id 3 and value v it yields
     * <inArgs><scannerID>3</scannerID><cmdArgs><arg-int>v</arg-int></cmdArgs></inArgs>.
     */
    String buildLedControlString(int scanner_id, int ledControl) {
        return "<inArgs>" + "<scannerID>" + scanner_id + "</scannerID>" + "<cmdArgs>" + "<arg-int>" + ledControl + "</arg-int>"
                + "</cmdArgs>" + "</inArgs>";
    }

    @Override
    public void onPause() {
        // Scanning is suspended through BCS_App while the fragment is paused, and onResume resumes
        // it, each after the base class call.
        super.onPause();
        BCS_App.suspendTC21Scanner();
    }

    @Override
    public void onResume() {
        super.onResume();
        BCS_App.resumeTC21Scanner();
    }

    /**
     * Background task that hands its first string argument to its own executeCommand, which
     * shadows the fragment's method and returns false after the connection check.
     */
    private class MyAsyncTask extends AsyncTask<String, Integer, Boolean> {
        int scannerId;
        ZebraScannerInterface.DCSSDK_COMMAND_OPCODE opcode;
        StringBuilder outXML;

        public MyAsyncTask(int scannerId, ZebraScannerInterface.DCSSDK_COMMAND_OPCODE opcode, StringBuilder outXML) {
            this.scannerId = scannerId;
            this.opcode = opcode;
            this.outXML = outXML;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return executeCommand(opcode, strings[0], outXML, scannerId);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }

        public boolean executeCommand(ZebraScannerInterface.DCSSDK_COMMAND_OPCODE opcode, String inXML, StringBuilder outXML, int scannerID) {
            BCS_App.connectedToZebraScanner();
            return false;
        }
    }
}
