/*
 * Runs the main scanning screen. It keeps a locally saved headcount with up, down and reset
 * controls, toggles beep and torch, and emails an encoded preference dump to support. It also
 * decides what the scan button does from the registration state. onCreateView wires the views and
 * starts Firebase Realtime Database listeners; their callbacks write preferences and the static
 * registrationState and scannerEnabled fields, then call setPremiumLabelLogic to redraw. A scan
 * tap runs through the camera permission check, checkTOS and registerAction, which asks
 * registerOrPayAction what to do. Each observe method stores its reference and returns early once
 * it is set, so onResume can repeat them without duplicate listeners.
 */
package com.calveno;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.calveno.bluetooth.BluetoothEventInterface;
import com.calveno.bluetooth.BluetoothManager;
import com.calveno.parser.JSParser;
import com.calveno.util.Base64;
import com.calveno.util.OnlineChangeListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Implements four callback interfaces: the app object reports online and scanner-state changes
 * through them, MainActivity forwards permission results, and the Bluetooth manager reports
 * connections.
 */
public class ScannerFragment extends TabBaseFragment implements OnlineChangeListener, ZebraStateChange, PermissionResultsListener, BluetoothEventInterface {
    /**
     * Root view inflated in onCreateView; OnlineStateChange posts UI work to it when called off
     * the main thread.
     */
    View view;
    /**
     * Set from the view in onCreateView and overwritten by the reset dialog; used for alerts, the
     * terms screen launch in checkTOS and the package lookup in updateScannerInfo.
     */
    Context context;
    TextView textViewHeadCount, tvDebug, tvZebra;
    TextView tvBackend;
    ImageView ivBackend;
    ImageView ivOnline;
    ImageView ivMain;
    TextView tvOnline;
    View layoutReporting;
    ImageButton buttonUp;
    ImageButton buttonDown;
    TextView tvScannerName;
    TextView tvUserEmail;
    TextView tvUserVenue;
    TextView tvLoggedIn;
    TextView textViewTopBanner;
    private TextView txtToday;
    TextView scanButton;
    /**
     * Each fb_ reference stays null until its observe method attaches a listener, and that
     * non-null value is the guard that stops a second listener. fb_headcount is also where
     * syncHeadCount writes.
     */
    DatabaseReference fb_headcount;
    DatabaseReference fb_scanner;
    DatabaseReference fb_subscriptions;
    DatabaseReference fb_scanners_daily_scan_count;
    DatabaseReference fb_jsparser;
    DatabaseReference fb_scannerstatus;
    private TextView txtAction, tvSupport, tvSupportIcon, tvBeep, tvBeepIcon, tvReset, tvResetIcon, tvFlashlight, tvFlashlightIcon;
    private TextView txtBluetoothConnected;
    /**
     * Static, so every instance shares it and it outlives a recreated fragment within the process.
     * Only the subscriptions listener changes it; DeviceDisabled, registerOrPayAction, checkTOS
     * and setPremiumLabelLogic read it.
     */
    private static RegistrationState registrationState = RegistrationState.PREVIEW;

    /**
     * PREVIEW is never blocked and DISABLED always is. Every other state depends on
     * scannerEnabled, which the scanner status listener sets; for example TRIALING with
     * scannerEnabled false returns true.
     */
    public static boolean DeviceDisabled()
    {
        if (registrationState == RegistrationState.PREVIEW) {
            return false;
        }

        if (registrationState == RegistrationState.DISABLED) {
            return true;
        }

        if (!scannerEnabled) {
            return true;
        }

        return false;
    }

    /**
     * Fallback for scans_until_reg when the settings node has no usable value; registerOrPayAction
     * applies the same number as a literal when the saved preference reads 0.
     */
    static final int DEFAULT_SCANS_UNTIL_REG = 5;
    static final String TAG = "ScannerFragment";

    /**
     * Declared in order so each ordinal equals its state number, 0 to 4. The subscriptions
     * listener passes ordinal() to BCS_App, so reordering the constants changes the value stored
     * there.
     */
    public enum RegistrationState {
        PREVIEW(0),
        TRIALING(1),
        SUBSCRIBED(2),
        UNPAID(3),
        DISABLED(4);

        private final int state;

        RegistrationState(int state) {
            this.state = state;
        }
    }

    /**
     * Written only by the scanner status listener. It starts false, so any state other than
     * PREVIEW or DISABLED counts as disabled until that listener delivers a value.
     */
    private static boolean scannerEnabled = false;

    /**
     * Result of registerOrPayAction, which registerAction turns into an activity launch, an alert
     * or nothing. RETURN is given when storage permission is missing or the device is DISABLED,
     * and registerAction does nothing further for it.
     */
    public enum ScanButtonAction
    {
        SCAN,
        REGISTER,
        PAY,
        GO_ONLINE,
        RETURN
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // All views must be found before setPremiumLabelLogic runs at the end, because it touches
        // most of them.
        view = inflater.inflate(R.layout.scanner_fragment_layout, container, false);

        scanButton = view.findViewById(R.id.scan_with_camera_tv);
        // Stays disabled until setPremiumLabelLogic at the end of this method enables it again,
        // unless the state is UNPAID or the device is disabled.
        scanButton.setEnabled(false);

        // Both calls only attach listeners and return at once. Their callbacks later fill the
        // limits, terms version and accepted terms version that the scan path reads.
        updateSettings();
        updateAcceptedTOSVersion();

        textViewHeadCount = view.findViewById(R.id.textHeadCount);
        tvDebug = view.findViewById(R.id.tvDebug);
        tvZebra = view.findViewById(R.id.tvZebra);
        ivMain = view.findViewById(R.id.ivMain);

        // Shows the last saved count at once; the headcount listener replaces it when a remote
        // value arrives.
        setHeadCount(BCS_App.getIntPreferences("current_headcount"));
        final Context activityContext = getActivity();

        tvSupport = view.findViewById(R.id.tvSupport);
        tvSupportIcon = view.findViewById(R.id.tvSupportIcon);
        final View.OnClickListener onCLickSendSupport = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns without sending when permission is not granted; nothing resumes the send
                // afterwards, so the user has to tap again.
                boolean hasPermission = BCS_App.checkStoragePermission(getActivity());
                if (!hasPermission) {
                    return;
                }

                String dataDump = BCS_App.dumpPreferences();

                // encode the data before sending it.
                byte[] raw = dataDump.getBytes();
                // XORing each byte with 0x59 before Base64 encoding means the attachment is not
                // plain text; XORing the decoded bytes with the same constant restores them.
                // getBytes uses the platform default charset.
                for (int i = 0; i < raw.length; i++) {
                    raw[i] = (byte)(raw[i] ^ 0x59);
                    raw[i] &= 0xff;
                }
                dataDump = Base64.encode(raw);

                Context context = BCS_App.getContext();


                // The app-specific external directory can be null when external storage is
                // unavailable; that case skips to the error alert below.
                File extStor = context.getExternalFilesDir(null);
                File log = null;
                boolean bWrote = false;
                FileOutputStream fos = null;
                if (extStor != null && extStor.canWrite()) {
                    // The mkdirs result is not checked; if the folder cannot be made, the
                    // FileOutputStream constructor throws FileNotFoundException and the alert is
                    // shown.
                    File file =new File(extStor.getAbsolutePath()+"/BCS_Data");
                    file.mkdirs();

                    // The file name is fixed, so each send overwrites the previous dump.
                    log = new File(file, "User.properties");

                    try {
                        fos = new FileOutputStream(log);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        BCS_App.alert(BCS_App.getContext(), "File Write Error", "Unable to write temporary file to external storage.", null);
                        return;
                    }

                    try {
                        fos.write(dataDump.getBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        fos.getFD().sync();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // getUriForFile needs a FileProvider registered under the package name plus
                    // .provider whose configured paths cover the BCS_Data folder.
                    Uri uri = FileProvider.getUriForFile(ScannerFragment.this.context, ScannerFragment.this.context.getApplicationContext().getPackageName() + ".provider", log);

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "BCS app question");
                    intent.putExtra(Intent.EXTRA_TEXT, "Please describe your problem.\r\n");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    // This second setType replaces text/plain, so the intent goes out as
                    // message/rfc822, which steers the chooser toward email apps.
                    intent.setType("message/rfc822");

                    Intent chooser = Intent.createChooser(intent, "Send Email");
                    startActivity(chooser);

                    // Set whenever the storage branch gets this far, including when write or sync
                    // threw and was only logged.
                    bWrote = true;
                }

                if (!bWrote) {
                    BCS_App.alert(BCS_App.getContext(), "File Write Error", "Unable to write temporary file to external storage.", null);
                }
            }

        };
        tvSupportIcon.setOnClickListener(onCLickSendSupport);
        tvSupport.setOnClickListener(onCLickSendSupport);


        tvBeep = view.findViewById(R.id.tvBeep);
        tvBeepIcon = view.findViewById(R.id.tvBeepIcon);
        final View.OnClickListener onclickBeep = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag and swaps the glyph to match. onResume reads the same flag
                // again, so the icon stays in step after the fragment returns.
                boolean bBeep = BCS_App.getBoolPreferences("beep_upon_scan");
                bBeep = !bBeep;
                BCS_App.savePreferences("beep_upon_scan", bBeep);

                //To change the character
                tvBeepIcon.setText(bBeep?speaker_on:speaker_mute);
            }
        };
        tvBeep.setOnClickListener(onclickBeep);
        tvBeepIcon.setOnClickListener(onclickBeep);
        boolean beep = BCS_App.getBoolPreferences("beep_upon_scan");
        tvBeepIcon.setText(beep ? speaker_on : speaker_mute);

        tvFlashlight = view.findViewById(R.id.tvFlashlight);
        tvFlashlightIcon = view.findViewById(R.id.tvFlashlightIcon);

        final View.OnClickListener flashlightClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the first camera id the system lists and keeps it in cameraId, so the off
                // branch and onStop switch off the same camera. flashlighton changes only after
                // setTorchMode succeeds, so a failed call leaves state and icon unchanged.
                // setTorchMode throws IllegalArgumentException for a camera without a flash unit,
                // caught here.
                if(flashlighton == false){
                    if(camManager == null){
                        camManager= (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
                    }
                    try {
                        cameraId = camManager.getCameraIdList()[0];
                        camManager.setTorchMode(cameraId, true);
                        flashlighton = true;
                        tvFlashlightIcon.setBackgroundColor(Color.YELLOW);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }else {
                    // camManager is still null only if the on branch never ran in this instance,
                    // so there is no torch to switch off.
                    if (camManager != null) {
                        try {
                            camManager.setTorchMode(cameraId, false);
                            flashlighton = false;
                            tvFlashlightIcon.setBackgroundColor(Color.TRANSPARENT);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        tvFlashlight.setOnClickListener(flashlightClick);
        tvFlashlightIcon.setOnClickListener(flashlightClick);

        txtToday = view.findViewById(R.id.tvToday);

        buttonUp = view.findViewById(R.id.buttonUp);
        buttonUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No bounds are applied, so pressing down at 0 stores -1. Each press saves
                // locally, then pushes the value to the database once fb_headcount exists.
                int newval = getHeadCount() + 1;
                setHeadCount(newval);
                syncHeadCount();
            }
        });

        buttonDown = view.findViewById(R.id.buttonDown);
        buttonDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newval = getHeadCount() - 1;
                setHeadCount(newval);
                syncHeadCount();
            }
        });

        txtAction = view.findViewById(R.id.txtAction);

        txtAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action follows the label text that setPremiumLabelLogic wrote, so these
                // strings must match the ones set there exactly.
                String text = txtAction.getText().toString();
                if (text.equals("Register")) {
                    startActivity(new Intent(activityContext, RegisterEmailActivity.class));
                } else {
                    if (text.equals("Upgrade")) {
                        startActivity(new Intent(activityContext, StripeCheckoutActivity.class));
                    } else {
                        if (text.equals("Account"))
                        {
                            BCS_App.alert(context, "Action Error", "Account Action not completed.", null);
                        }
                    }
                }
            }
        });

        final View.OnClickListener resetClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the view's context at click time for the dialog and also overwrites the
                // context field with it.
                Context resetContext = view.getContext();
                context = resetContext;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Clear Headcount")
                        .setMessage("Do you want to reset the Headcount to zero?")
                        .setCancelable(false)
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {

                            }
                        })
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // Same order as the up and down buttons: save and show zero first,
                                // then push it to the database.
                                setHeadCount(0);
                                syncHeadCount();
                            }
                        });
                builder.create().show();
            }
        };
        tvReset = view.findViewById(R.id.tvReset);
        tvResetIcon = view.findViewById(R.id.tvResetIcon);
        tvReset.setOnClickListener(resetClick);
        tvResetIcon.setOnClickListener(resetClick);

        textViewTopBanner = view.findViewById(R.id.textViewTopBanner);

        context = view.getContext();
        // sets the listener to the member button.
        final ScannerFragment self = this;
        // The fragment registers itself as permission listener before the camera check, so a
        // result that MainActivity forwards reaches onPermissionResult, which continues with
        // checkTOS. When the check already passes, checkTOS runs directly.
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    if (mainActivity != null) {
                        mainActivity.setPermissionListener(self);
                        if (BCS_App.checkCameraPermission(getActivity()))
                        {
                            checkTOS();
                        }
                    }
                } else {
                    BCS_App.alert(getActivity(), "Context Error", "Unknown app Context, " + getActivity().getClass().toString(), null);
                }
            }
        });

        tvUserEmail = view.findViewById(R.id.txtUserEmail);
        tvUserVenue = view.findViewById(R.id.txtVenue);
        tvLoggedIn = view.findViewById(R.id.txtLoggedIn);
        tvScannerName = view.findViewById(R.id.tvScannerName);

        ivOnline = view.findViewById(R.id.ivOnline);
        tvOnline = view.findViewById(R.id.tvOnline);

        ivBackend = view.findViewById(R.id.ivReporting);
        tvBackend = view.findViewById(R.id.tvReporting);
        layoutReporting = view.findViewById(R.id.layoutReporting);

        boolean setlogo = false;
        // The logo preference holds Base64 image bytes. A decode exception, or a null bitmap from
        // bytes that are not an image, falls back to the bundled drawable.
        String logo = BCS_App.getPreferences("logo");
        if (logo != null && logo.length() > 0) {
            try {
                byte[] bytes = Base64.decode(logo);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (bmp != null) {
                    ivMain.setImageBitmap(bmp);
                    setlogo = true;
                }
            } catch (Exception ex) {
                setlogo = false;
            }
        }
        if (!setlogo) {
            ivMain.setImageResource(R.drawable.center);
        }

        txtBluetoothConnected = view.findViewById(R.id.txtBluetoothConnected);
        // Registers for connection events and sets the label from the current state, so it is
        // right before any event arrives; onResume repeats the state check.
        if (BluetoothManager.getInstance(getActivity()) != null) {
            BluetoothManager.getInstance(getActivity()).setEventInterface(this);
            String value = txtBluetoothConnected.getText().toString();
            boolean val = BluetoothManager.getInstance(getActivity()).isConnected();
            txtBluetoothConnected.setVisibility(val ? View.VISIBLE : View.GONE);
        } else {
            txtBluetoothConnected.setVisibility(View.GONE);
        }

        String user = BCS_App.getUserId_2();
        // Only a 32-character user id starts the headcount, daily count and scanner status
        // listeners. The next two calls apply their own checks, and the subscriptions listener can
        // start the status listener later.
        boolean validUserId = user != null && user.length() == 32;

        if (validUserId) {
            observeHeadCount();
            observeDailyScanCount();
            observeScannerStatus();
        }

        observeScannerBranch();

        observeSubscriptions();

        // Draws from whatever preferences and state are already stored; listener callbacks call it
        // again as data arrives.
        setPremiumLabelLogic();

        return view;
    }

    /**
     * Runs at the end of setPremiumLabelLogic. With no registration email it hides email, venue
     * and scanner name, even where that method had just shown them. With an email it sets the
     * venue text but leaves venue visibility as setPremiumLabelLogic chose.
     */
    private void updateUserDetails() {
        String email = BCS_App.getPreferences("registration_email");
        if (email != null && email.length() > 0) {
            tvUserEmail.setText(email);
            tvUserEmail.setVisibility(View.VISIBLE);

            String venue = BCS_App.getPreferences("venueName");
            if (venue != null && venue.length() > 0) {
                tvUserVenue.setText("Venue: " + venue);
            } else {
                tvUserVenue.setText("Venue: Not Set");
            }

            tvScannerName.setVisibility(View.VISIBLE);
            tvScannerName.setText(BCS_App.getScannerName());

        } else {
            tvUserEmail.setVisibility(View.GONE);
            tvUserVenue.setVisibility(View.GONE);
            tvScannerName.setVisibility(View.GONE);

            tvScannerName.setText("");
        }
    }

    /**
     * Carries out the action from registerOrPayAction. Returns true after launching an activity or
     * showing the offline alert. SCAN with startScanner false returns false without launching, as
     * do RETURN and any other case.
     */
    boolean registerAction (Context context, boolean startScanner){
        ScanButtonAction action = ScannerFragment.registerOrPayAction(getActivity());
        switch (action) {
            case SCAN:{
                Intent intent = new Intent(context, CameraScannerActivity.class);
                if (startScanner) {
                    startActivity(intent);
                    return true;
                }
                return false;
            }
            case REGISTER: {
                startActivity(new Intent(context, RegisterEmailActivity.class));
                return true;
            }
            case PAY: {
                startActivity(new Intent(context, StripeCheckoutActivity.class));
                return true;
            }
            case GO_ONLINE: {
                BCS_App.alert(getActivity(), "Not Connected", "This device has not been able to connect to the BCS Server for more than 30 days.\n\nPlease ensure this device is able to connect to the internet at least once every 30 days for continued service.", null);
                return true;
            }
            default:
                return false;
        }
    }
    /**
     * Picks a registration screen from stored flags and ids, checked in order. A missing or
     * temporary user id, or not registered, opens email registration. Registered but not completed
     * opens the unconfirmed screen. Completed but without a real venue id opens it as well.
     */
    void launchRegistrationActivity() {

        boolean regCompleted = BCS_App.getBoolPreferences("registration_completed");
        boolean userRegistered = BCS_App.getBoolPreferences("user_registered");
        String userId = BCS_App.getUserId_2();
        String venueId = BCS_App.getVenueId();

        if (userId == null || userId.length() == 0 || userId.startsWith("temp_") || userRegistered == false) {
            Intent intent = new Intent(getActivity(), RegisterEmailActivity.class);
            startActivity(intent);
            return;
        }

        if (userRegistered && !regCompleted) {
            Intent intent = new Intent(getActivity(), RegisterEmailUnconfirmedActivity.class);
            startActivity(intent);
            return;
        }

        if (userRegistered && regCompleted)
        {
            if (venueId == null || venueId.length() == 0 || venueId.startsWith("temp_")) {
                Intent intent = new Intent(getActivity(), RegisterEmailUnconfirmedActivity.class);
                startActivity(intent);
                return;
            }
        }

        // The earlier returns leave userRegistered and regCompleted both true with a non-empty,
        // non-temporary venue id, so this branch always shows its alert and returns.
        if (regCompleted)
        {
            if (userRegistered)
            {
                if (venueId != null && !venueId.startsWith("temp_"))
                {
                    BCS_App.alert(context, "Registration Error", "Registration already complete, please contact support.", null);
                    return;
                }
            }
        }

        // This shouldn't ever occur.
        BCS_App.alert(context, "Registration Error", "Unknown registration state, please contact support for further help.", null);
        return;
    }

    /**
     * Recomputes the banner, action label, field visibility and scan button from
     * registrationState, scannerEnabled and stored preferences. It first re-enables the scan
     * button so each call decides afresh; only the disabling paths touch the button again.
     */
    void setPremiumLabelLogic() {

        int daily_scan_count_limit = BCS_App.getIntPreferences("daily_scan_count_limit");
        // A stored limit of 0 is treated as unset and shown as 10; the preference itself is not
        // changed.
        if (daily_scan_count_limit == 0) {
            daily_scan_count_limit = 10;
        }

        int scans_today = BCS_App.getIntPreferences("daily_scan_count");

        int scansLeft = BCS_App.getIntPreferences("scans_until_reg");

        boolean userRegistered = BCS_App.getBoolPreferences("user_registered");

        boolean bRegistrationCompleted = BCS_App.getBoolPreferences("registration_completed");

        txtToday.setText(String.valueOf(scans_today));

        boolean enabledButtons = false;

        this.scanButton.setAlpha(1.0f);
        this.scanButton.setAlpha(1.0f);
        this.scanButton.setEnabled(true);

        // The normal branches run only when the state is not DISABLED and is either PREVIEW or has
        // scannerEnabled true; anything else shows Device Disabled. For example SUBSCRIBED with
        // scannerEnabled false shows Device Disabled.
        if (registrationState != RegistrationState.DISABLED && (registrationState == RegistrationState.PREVIEW || scannerEnabled)) {
            // preview mode
            if (registrationState == RegistrationState.PREVIEW || (userRegistered == false || bRegistrationCompleted == false)) {
                textViewTopBanner.setText("Preview Mode");
                enabledButtons = true;
                tvUserEmail.setVisibility(View.GONE);
                tvUserVenue.setVisibility(View.GONE);
            } else {
                // trial mode
                if (registrationState == RegistrationState.TRIALING) {
                    // Clamped so a day over the limit shows zero: a limit of 10 with 12 scans
                    // gives -2, shown as 0 of 10 scans remaining.
                    int scansLeftToday = daily_scan_count_limit - scans_today;
                    if (scansLeftToday < 0)
                        scansLeftToday = 0;

                    textViewTopBanner.setText("Trial Mode"+" - "+scansLeftToday+ " of "+daily_scan_count_limit+" scans remaining today.");
                    enabledButtons = true;
                    tvUserEmail.setVisibility(View.VISIBLE);
                    tvUserVenue.setVisibility(View.VISIBLE);
                    txtAction.setText("Upgrade");
                } else {
                    // registered mode
                    if (registrationState == RegistrationState.SUBSCRIBED) {
                        textViewTopBanner.setText("Subscribed");
                        enabledButtons = false;
                        tvUserEmail.setVisibility(View.VISIBLE);
                        tvUserVenue.setVisibility(View.VISIBLE);
                        txtAction.setText("Account");
                    } else {
                        if (registrationState == RegistrationState.UNPAID) {
                            textViewTopBanner.setText("Account Disabled");
                            enabledButtons = false;
                            tvUserEmail.setVisibility(View.VISIBLE);
                            tvUserVenue.setVisibility(View.VISIBLE);
                            this.scanButton.setAlpha(0.3f);
                            this.scanButton.setEnabled(false);
                        } else {
                            enabledButtons = false;
                            textViewTopBanner.setText("Account Error");
                            tvUserEmail.setVisibility(View.GONE);
                            tvUserVenue.setVisibility(View.GONE);
                            this.scanButton.setAlpha(0.3f);
                            this.scanButton.setEnabled(false);
                        }
                    }
                }
            }
        } else {
            {
                enabledButtons = false;
                textViewTopBanner.setText("Device Disabled\nDevice can be enabled from the Settings, Show Linked Scanners menu.");
                tvUserEmail.setVisibility(View.VISIBLE);
                tvUserVenue.setVisibility(View.VISIBLE);
                this.scanButton.setAlpha(0.3f);
                this.scanButton.setEnabled(false);

                // The label is set even though enabledButtons is false here, so txtAction ends up
                // invisible below.
                if (userRegistered && bRegistrationCompleted)
                {
                    txtAction.setText("Account");
                } else {
                    txtAction.setText("Register");
                }
            }
        }

        // The vertical pop plays on every refresh, including refreshes triggered by listener
        // callbacks.
        popAnimation2(textViewTopBanner);

        updateUserDetails();
        updateZebraState();

        tvDebug.setVisibility(View.GONE);

        // The action link shows only in Preview and Trial. INVISIBLE keeps its space in the
        // layout, unlike GONE.
        if (enabledButtons) {
            txtAction.setVisibility(View.VISIBLE);
        } else {
            txtAction.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows tvZebra when BCS_App.connectedToZebraScanner() is true. Called from
     * setPremiumLabelLogic and from the state-change callback.
     */
    void updateZebraState() {
        if (BCS_App.connectedToZebraScanner()) {
            tvZebra.setVisibility(View.VISIBLE);
        } else {
            tvZebra.setVisibility(View.GONE);
        }
    }

    /**
     * Called by BCS_App while this fragment is registered, which lasts from onResume to onPause.
     */
    @Override
    public void OnZebraStateChange() {

        updateZebraState();
    }

    /**
     * Static, so other classes can call it without an instance; it reads the static
     * registrationState and preferences. Checks run in order: offline too long, subscribed,
     * preview allowance, trial daily limit, disabled, then payment for everything else.
     */
    public static ScanButtonAction registerOrPayAction (Activity activity){
        // check to see if this device has not been online for 30 dayes or more
        // if < 30 days, allow scaning, else disallow scanning.
        final long onlineTimeRestrictionLimitMs = 1000L * 60 * 60 * 24 * 30;
        // The limit is 2,592,000,000 ms, beyond int range, hence the long literal. lastonline is
        // saved by UpdateOnlinStateUI only when online and reporting, so a device that has not
        // reported for over 30 days gets GO_ONLINE whatever its subscription.
        if (new Date().getTime() - BCS_App.getLongPreferences("lastonline") > onlineTimeRestrictionLimitMs)
        {
            return ScanButtonAction.GO_ONLINE;
        }

        if (registrationState == RegistrationState.SUBSCRIBED) {
            return ScanButtonAction.SCAN;
        }

        if (registrationState == RegistrationState.PREVIEW) {

            if (activity instanceof MainActivity)
            {
                MainActivity mainActivity = (MainActivity) activity;
                if (mainActivity != null) {
                    // Hands the tagged fragment to the activity as permission listener so a
                    // storage permission result reaches onPermissionResult; findFragmentByTag
                    // returns null when no fragment has that tag.
                    ScannerFragment fragment = (ScannerFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("sometags");
                    mainActivity.setPermissionListener(fragment);
                }
            }

            // Without storage permission the method returns RETURN and no scan starts.
            boolean hasPermission = BCS_App.checkStoragePermission(activity);
            if (!hasPermission) {
                return ScanButtonAction.RETURN;
            }

            // Copies a bundled raw image into the public Pictures folder as DemoPicture.jpg the
            // first time. Any failure is only logged and does not change the returned action.
            try {
                File file;
                File extStor = activity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                root.mkdirs();
                file = new File(root, "DemoPicture.jpg");

                if (!file.exists()) {
                    InputStream is = activity.getResources().openRawResource(R.raw.ic_launcher);
                    OutputStream os = new FileOutputStream(file);
                    byte[] data = new byte[is.available()];
                    is.read(data);
                    os.write(data);
                    is.close();
                    os.close();
                }
            } catch (Exception e) {
                Log.e("Cipher", "Failed to create preview cipher");
            }

            // A stored 0 counts as unset and becomes 5, the same as DEFAULT_SCANS_UNTIL_REG. With
            // 5 allowed, a total of 4 scans still gives SCAN and 5 gives REGISTER.
            int maxLeft = BCS_App.getIntPreferences("scans_until_reg");
            if (maxLeft == 0) {
                maxLeft = 5;
            }

            int scanCount = BCS_App.GetTotalScanCount();
            if (scanCount >= maxLeft)
            {
                return ScanButtonAction.REGISTER;
            }

            return ScanButtonAction.SCAN;
        }

        // Trial scans are allowed while today's count is at most the limit: with a limit of 10, a
        // count of 10 gives SCAN and 11 gives PAY.
        if (registrationState == RegistrationState.TRIALING) {

            int scansToday = BCS_App.getIntPreferences("daily_scan_count");
            int dailyLimit = BCS_App.getIntPreferences("daily_scan_count_limit");
            if (scansToday <= dailyLimit)
            {
                return ScanButtonAction.SCAN;
            }

            return ScanButtonAction.PAY;
        }
        {
            // A disabled device gets an alert and RETURN here; UNPAID falls through to PAY.
            if (registrationState == RegistrationState.DISABLED)
            {
                BCS_App.alert(BCS_App.getContext(), "Disabled Scanner", "Goto to Setting, Show Linked Scanners and enable this scanner in order to enable scanning with this device.", null);
                return ScanButtonAction.RETURN;
            }
        }

        return ScanButtonAction.PAY;
    }

    /**
     * The saved preference is the source of truth for the count; the TextView only mirrors it.
     */
    protected int getHeadCount() {
        return BCS_App.getIntPreferences("current_headcount");
    }

    /**
     * Stretches only vertically, from 1 to 1.4, about a pivot given in absolute pixels at the
     * bottom-right corner. Repeat count 1 with REVERSE grows for 300 ms and shrinks back for 300
     * ms. Before layout, width and height are 0, which puts the pivot at the top-left.
     */
    private static void popAnimation2(View view) {
        // ScaleAnimation(fromX, toX, fromY, toY, pivotX, pivotY)
        Animation scaler = new ScaleAnimation(1f, 1.0f, 1f, 1.4f, view.getWidth(), view.getHeight());
        scaler.setDuration(300);

        scaler.setRepeatCount(1);
        scaler.setRepeatMode(Animation.REVERSE);
        scaler.setInterpolator(new DecelerateInterpolator());

        view.startAnimation(scaler);
    }
    /**
     * Scales both axes to 1.6 about the centre, in pixels, then reverses, 600 ms in total. It is
     * public and static so other screens can use it.
     */
    public static void popAnimation(View view) {
        // ScaleAnimation(fromX, toX, fromY, toY, pivotX, pivotY)
        Animation scaler = new ScaleAnimation(1f, 1.6f, 1f, 1.6f, view.getWidth()/2, view.getHeight()/2);
        scaler.setDuration(300);

        scaler.setRepeatCount(1);
        scaler.setRepeatMode(Animation.REVERSE);
        scaler.setInterpolator(new DecelerateInterpolator());

        view.startAnimation(scaler);
    }



    /**
     * Updates the display, animates and saves locally, but never writes to the database. That lets
     * the headcount listener call it without echoing a change back; local edits follow it with
     * syncHeadCount.
     */
    protected void setHeadCount(int value) {
        textViewHeadCount.setText("" + value);
        popAnimation(textViewHeadCount);
        BCS_App.savePreferences("current_headcount", value);
    }

    /**
     * Writes the saved count as a string, the type the headcount listener casts to. Does nothing
     * until observeHeadCount has created the reference, so counts changed before that stay local.
     */
    protected void syncHeadCount() {
        int value = getHeadCount();
        if (fb_headcount != null) {
            fb_headcount.setValue(value + "");
        }
    }

    /**
     * Pushes the count once more and swallows any error. It then detaches from online and
     * scanner-state notifications and calls suspendTC21Scanner; onResume reverses each of these.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            syncHeadCount();
        } catch (Exception e) {}
        BCS_App.removeOnlineChangeListener(this);
        BCS_App.setZebraStateChangeListener(null);
        BCS_App.suspendTC21Scanner();
    }

    /**
     * Stamps the scanner record on every resume, then re-runs the observers, which return at once
     * when already attached. observeJSParser starts only here. The beep glyph and Bluetooth label
     * are read again from current state.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateScannerInfo();
        observeScannerBranch();
        observeSubscriptions();
        observeJSParser();

        boolean beep = BCS_App.getBoolPreferences("beep_upon_scan");
        tvBeepIcon.setText(beep ? speaker_on : speaker_mute);

        BCS_App.addOnlineChangeListener(this);
        BCS_App.setZebraStateChangeListener(this);
        BCS_App.resumeTC21Scanner();

        if (BluetoothManager.getInstance(getActivity()) != null) {
            boolean val = BluetoothManager.getInstance(getActivity()).isConnected();
            txtBluetoothConnected.setVisibility(val ? View.VISIBLE : View.GONE);
        } else {
            txtBluetoothConnected.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "OnDestroyCalled");
        super.onDestroy();
    }

    /**
     * Copies the terms version this user accepted into accepted_tos_version, which checkTOS
     * compares with tos_version from settings. A null value saves 0 and keeps listening. The first
     * non-null value removes the listener, so later changes are not seen. Long, Integer or numeric
     * strings are read; an unparseable string saves 0.
     */
    void updateAcceptedTOSVersion() {
        String strUserId = BCS_App.getUserId_2();

        if (TextUtils.isEmpty(strUserId)) {
            return;
        }

        String strRef = new Formatter(Locale.ENGLISH).format("https://scan-db.example/%s/users/%s/tos_accepted_version", "bcs_config", strUserId).toString();
        final DatabaseReference fb = FirebaseDatabase.getInstance().getReferenceFromUrl(strRef);
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Object objValue = dataSnapshot.getValue();

                int nValue = 0;
                if (objValue == null) {
                    BCS_App.savePreferences("accepted_tos_version", nValue);
                    return;
                }

                Object obj = dataSnapshot.getValue();
                if (obj instanceof Long) {
                    Long lValue = (Long) obj;
                    nValue = lValue.intValue();
                } else if (obj instanceof Integer) {
                    nValue = (Integer) obj;
                } else {
                    String strValue = obj.toString();
                    try {
                        nValue = Integer.parseInt(strValue);
                    }
                    catch (Exception ex) {}
                }
                fb.removeEventListener(this);
                BCS_App.savePreferences("accepted_tos_version", nValue);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        fb.addValueEventListener(postListener);
    }

    /**
     * Only for registered users with a user id. Saves the numeric mode, 0 when missing or
     * unparseable, and calls JSParser.setParserUpdated only when it differs from the stored value,
     * for example stored 0 and remote 2.
     */
    void observeJSParser() {
        if (fb_jsparser != null) {
            return;
        }
        boolean userReg = BCS_App.getBoolPreferences("user_registered");
        if (userReg) {

            String strUserId = BCS_App.getUserId_2();
            if (TextUtils.isEmpty(strUserId)) {
                return;
            }

            String strRef = new Formatter(Locale.ENGLISH).format("https://scan-db.example/%s/users/%s/JSParser", "bcs_config", strUserId ).toString();
            fb_jsparser = FirebaseDatabase.getInstance().getReferenceFromUrl(strRef);

            fb_jsparser.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    int oldVal = BCS_App.getIntPreferences("jsparser_mode");

                    Object objValue = dataSnapshot.getValue();

                    int newVal = 0;
                    if (objValue != null) {
                        objValue = dataSnapshot.getValue();
                        if (objValue instanceof Long) {
                            Long lValue = (Long) objValue;
                            newVal = lValue.intValue();
                        } else if (objValue instanceof Integer) {
                            newVal = (Integer) objValue;
                        } else {
                            String strValue = objValue.toString();
                            try {
                                newVal = Integer.parseInt(strValue);
                            } catch (Exception ex) {
                            }
                        }
                    }

                    BCS_App.savePreferences("jsparser_mode", newVal);

                    if (oldVal != newVal) {
                        JSParser.setParserUpdated();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    System.out.println(databaseError.toString());
                }
            });

        }
    }

    /**
     * Listens to this scanner's own record, only for a non-temporary id and only if the stored
     * flag said not registered when attaching. The presence of a user_id child becomes
     * user_registered. observeSubscriptions is then retried, because it returns early while that
     * flag is false.
     */
    void observeScannerBranch() {
        String scannerId = BCS_App.getScannerId();
        if (!scannerId.startsWith("temp_")) {
            if (fb_scanner != null) {
                return;
            }

            boolean userReg = BCS_App.getBoolPreferences("user_registered");
            if (!userReg) {
                String strReference = new Formatter(Locale.ENGLISH).format("https://scan-db.example/%s/scanners/%s", "bcs_config", scannerId).toString();
                fb_scanner = FirebaseDatabase.getInstance().getReferenceFromUrl(strReference);

                fb_scanner.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        boolean registered = dataSnapshot.hasChild("user_id");
                        boolean linked = dataSnapshot.hasChild("user_linked");

                        BCS_App.savePreferences("user_registered", registered);

                        setPremiumLabelLogic();

                        observeSubscriptions();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        System.out.println(databaseError.toString());
                    }
                });
            }
        }
    }

    /**
     * Mirrors the scanner's daily_scan_count into preferences and refreshes the banner. The value
     * passes through toString and Long.valueOf, so 7 and "7" both work. Null, empty and the text
     * null are ignored; a non-numeric value is logged and dropped.
     */
    void observeDailyScanCount() {
        if (fb_scanners_daily_scan_count != null) {
            return;
        }
        String strScannerId = BCS_App.getScannerId();
        Formatter formatter = new Formatter(Locale.ENGLISH);
        Object[] myArray = new Object[]{"bcs_config", strScannerId};
        String strReference = formatter.format("https://scan-db.example/%s/scanners/%s/daily_scan_count", myArray).toString();
        fb_scanners_daily_scan_count = FirebaseDatabase.getInstance().getReferenceFromUrl(strReference);
        fb_scanners_daily_scan_count.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null && !dataSnapshot.getValue().toString().equals("") && !dataSnapshot.getValue().toString().equals("null")) {

                    try {
                        int value = Long.valueOf(dataSnapshot.getValue().toString()).intValue();
                        BCS_App.savePreferences("daily_scan_count", value);

                        setPremiumLabelLogic();
                    } catch(Exception e){
                        Log.e("Alert", "alert2");
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println(databaseError.toString());
            }
        });
    }

    /**
     * Listens to the venue's shared headcount. The value must be a string, the form syncHeadCount
     * writes; a number or null makes the cast or parse throw, and the update is ignored. An
     * accepted value updates the preference and display without writing back.
     */
    void observeHeadCount() {
        if (fb_headcount != null) {
            return;
        }
        String strUserId = BCS_App.getUserId_2();
        String strVenueId = BCS_App.getVenueId();
        Formatter formatter = new Formatter(Locale.ENGLISH);
        Object[] myArray = new Object[]{"bcs_config", strUserId, strVenueId};
        String strReference = formatter.format("https://scan-db.example/%s/users/%s/venues/%s/current_headcount", myArray).toString();
        fb_headcount = FirebaseDatabase.getInstance().getReferenceFromUrl(strReference);
        fb_headcount.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int val = 0;
                try {
                    String strVal = (String) dataSnapshot.getValue();
                    val = Integer.parseInt(strVal);
                    BCS_App.savePreferences("current_headcount", val);
                    setHeadCount(val);
                } catch (Exception e) {
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println(databaseError.toString());
            }
        });
    }

    /**
     * Attaches once, and only for a non-empty user id with user_registered set, to the user's
     * subscription list. Each callback rebuilds product and status pairs from every subscription,
     * derives the registration state and add-on flags, then publishes them.
     */
    void observeSubscriptions() {
        if (fb_subscriptions != null) {
            return;
        }
        String strUserId = BCS_App.getUserId_2();

        if (TextUtils.isEmpty(strUserId)) {
            return;
        }

        boolean userReg = BCS_App.getBoolPreferences("user_registered");
        if (!userReg) {
            return;
        }

        Formatter formatter = new Formatter(Locale.ENGLISH);
        Object[] args = new Object[]{"bcs_config", strUserId};
        String strReference = formatter.format("https://scan-db.example/%s/users/%s/stripe/subscriptions/data", args).toString();
        fb_subscriptions = FirebaseDatabase.getInstance().getReferenceFromUrl(strReference);
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The previous state is kept so the finally block can detect transitions.
                RegistrationState tempRegState = registrationState;

                boolean bPhotos = false;
                boolean bQuestion = false;
                boolean bAddressVerification = false;

                try {
                    // With no subscriptions the state becomes DISABLED. The return still passes
                    // through finally, so that state and all-false add-on flags are published and
                    // the labels redrawn.
                    if (dataSnapshot.getValue() == null) {
                        registrationState = RegistrationState.DISABLED;
                        return;
                    }

                    List<Pair<String, String>> planAndStatus = new ArrayList<>();

                    // Two record shapes are read: a plan child directly on the subscription, or,
                    // when that is absent, plans under items and data. A pair is added only when
                    // both product and status are present.
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        DataSnapshot objPlan = snapshot.child("plan");
                        Object objPlanValue = objPlan.getValue();
                        if (objPlanValue == null) {
                            // newer layout: items.data.[0,1,...].plan.product, each item is recorded
                            DataSnapshot objItems = snapshot.child("items").child("data");

                            String planProduct = null;
                            String planStatus = null;

                            for (DataSnapshot item : objItems.getChildren()) {
                                DataSnapshot plan = item.child("plan");

                                DataSnapshot objItemProduct = plan.child("product");
                                if (objItemProduct.getValue() != null) {
                                    planProduct = objItemProduct.getValue().toString();
                                }

                                DataSnapshot objItemStatus = snapshot.child("status");
                                if (objItemStatus.getValue() != null) {
                                    planStatus = objItemStatus.getValue().toString();
                                }
                                if (planProduct != null && planStatus != null) {
                                    planAndStatus.add(Pair.of(planProduct, planStatus));
                                }
                            }

                        } else {

                            DataSnapshot objItem = objPlan.child("product");
                            String planProduct = null;
                            String planStatus = null;

                            if (objItem.getValue() != null) {
                                planProduct = objItem.getValue().toString();
                            }

                            DataSnapshot objItemStatus = snapshot.child("status");
                            if (objItemStatus.getValue() != null) {
                                planStatus = objItemStatus.getValue().toString();
                            }

                            if (planProduct != null && planStatus != null) {
                                planAndStatus.add(Pair.of(planProduct, planStatus));
                            }
                        }
                    }

                    // Base plan products set the state through convertStringToRegSate, so when
                    // several match, the last in iteration order wins. Add-on products only set
                    // their flag when the status is active.
                    for (Pair<String, String> v : planAndStatus) {

                        String product = v.getKey();
                        String status = v.getValue();

                        if (product.equals("prod_C6H9kL0aR4T09h") || product.equals("prod_BUmfvxsHrKR9Nf")) {
                            // A trialing status without completed local registration maps to
                            // PREVIEW, which can move the state back to PREVIEW.
                            RegistrationState tmp = convertStringToRegSate(status);

                             /*
                            Possible values of subscription statuses

                            if trial -> trialing
                            [active,past_due,unpaid,canceled,incomplete,incomplete_expired,trialing,all]
                            if unpaid -> suspended reg state
                            if cancelled -> in trial mode
                            incomplete means the user's pending payment hasn't gone through yet!
                             */

                            if (!tmp.equals(registrationState)) {
                                registrationState = tmp;
                            }
                        }

                        if (product.equals("prod_IDL8XbwubM5COk")) {
                            if (status.equals("active")) {
                                bPhotos = true;
                            }
                        }
                        if (product.equals("prod_IDLC6Helvkjs1Q")) {
                            if (status.equals("active")) {
                                bQuestion = true;
                            }
                        }
                        if (product.equals("prod_IDLKVBlGXYmVpR")) {
                            if (status.equals("active")) {
                                bAddressVerification = true;
                            }
                        }
                    }

                    // trial accounts get all add-on features
                    if (registrationState == RegistrationState.TRIALING) {
                        bAddressVerification = true;
                        bPhotos = true;
                        bQuestion = true;
                    }
                }
                catch (Exception ex)
                {
                    // Any parsing error is logged, and finally still publishes whatever state and
                    // flags were reached.
                    Log.e("Subscription", "Subscription processing error." , ex);
                }
                finally {
                    // A device that was in PREVIEW starts the scanner status listener, since
                    // scannerEnabled matters only outside PREVIEW; observeScannerStatus returns
                    // early if already attached.
                    if (tempRegState == RegistrationState.PREVIEW) {
                        observeScannerStatus();
                    }
                    BCS_App.setRegistrationState(registrationState.ordinal());
                    BCS_App.setAllowPhotos(bPhotos);
                    BCS_App.setAllowQuestions(bQuestion);
                    BCS_App.setAllowAddressVerification(bAddressVerification);

                    // The parser is flagged only on entering or leaving SUBSCRIBED: TRIALING to
                    // SUBSCRIBED triggers it, TRIALING to UNPAID does not.
                    if (tempRegState != RegistrationState.SUBSCRIBED && registrationState == RegistrationState.SUBSCRIBED
                            || tempRegState == RegistrationState.SUBSCRIBED && registrationState != RegistrationState.SUBSCRIBED) {
                        JSParser.setParserUpdated();
                    }

                    setPremiumLabelLogic();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                Log.d("ScannerFragment", "Update subscription state error.");
            }
        };
        fb_subscriptions.addValueEventListener(postListener);
    }

    /**
     * Matches status case-insensitively. Active becomes SUBSCRIBED; incomplete, incomplete_expired
     * and unpaid become UNPAID; past_due and canceled become TRIALING. Trialing becomes TRIALING
     * only when registered and completed, else PREVIEW; anything else becomes PREVIEW. The initial
     * DISABLED is replaced in every branch.
     */
    RegistrationState convertStringToRegSate(String state) {
        RegistrationState tmpRegState = RegistrationState.DISABLED;

        if (state.equalsIgnoreCase("active")) {
            tmpRegState = RegistrationState.SUBSCRIBED;
        } else if (state.equalsIgnoreCase("incomplete")) {
            tmpRegState = RegistrationState.UNPAID;
        } else if (state.equalsIgnoreCase("incomplete_expired")) {
            tmpRegState = RegistrationState.UNPAID;
        } else if (state.equalsIgnoreCase("past_due")) {
            tmpRegState = RegistrationState.TRIALING;
        } else if (state.equalsIgnoreCase("unpaid")) {
            tmpRegState = RegistrationState.UNPAID;
        } else if (state.equalsIgnoreCase("trialing")) {
            boolean userRegistered = BCS_App.getBoolPreferences("user_registered");
            boolean bRegistrationCompleted = BCS_App.getBoolPreferences("registration_completed");

            if (userRegistered && bRegistrationCompleted)
            {
                tmpRegState = RegistrationState.TRIALING;
            } else {
                tmpRegState = RegistrationState.PREVIEW;
            }
        } else if (state.equalsIgnoreCase("canceled")) {
            tmpRegState = RegistrationState.TRIALING;
        } else {
            tmpRegState = RegistrationState.PREVIEW;
        }

        return tmpRegState;
    }

    /**
     * Torch state kept across clicks, so the off branch and onStop switch off the camera that was
     * switched on.
     */
    boolean flashlighton = false;
    CameraManager camManager;
    String cameraId;
    /**
     * Glyph strings shown in tvBeepIcon, chosen by the beep_upon_scan preference.
     */
    String speaker_mute = "\uD83D\uDD07";
    String speaker_on = "\uD83D\uDD0A";
    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Switches the torch off when the fragment stops so it is not left lit; flashlighton resets
     * only if that call succeeds.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (flashlighton == true) {
            if (camManager != null) {
                try {

                        camManager.setTorchMode(cameraId, false);
                        flashlighton = false;
                        tvFlashlightIcon.setBackgroundColor(Color.TRANSPARENT);

                } catch (CameraAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Listens to the global settings node and copies values into preferences: daily scan limit,
     * upload states, terms version, three feature switches, scans_until_reg and string URLs. The
     * three try blocks are independent, so a failure in the first still lets the scan limit and
     * URLs be read.
     */
    void updateSettings() {
        DatabaseReference fb = FirebaseDatabase.getInstance().getReferenceFromUrl("https://scan-db.example/settings");
        fb.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    int nVal = 0;
                    // A Long, Integer or numeric string is read. Any other type, including a
                    // missing key, gives -1, which leaves the stored limit unchanged.
                    Object val = dataSnapshot.child("daily_scan_count_limit").getValue();
                    if (val instanceof Long) {
                        Long lValue = (Long) val;
                        nVal = (int)(lValue.intValue());
                    } else if (val instanceof Integer) {
                        nVal = (Integer)val;
                    } else if (val instanceof String) {
                        String strValue = (String)val;
                        nVal = Integer.parseInt(strValue);
                    } else {
                        nVal = -1;
                    }

                    if (nVal != -1) {
                        BCS_App.savePreferences("daily_scan_count_limit", (int) nVal);
                    }

                    // Stays null when the key is absent, and null is what gets saved.
                    String uploadstates = null;
                    if (dataSnapshot.hasChild("scanupload_states")) {
                        uploadstates = dataSnapshot.child("scanupload_states").getValue().toString();
                    }

                    Object tosVal = dataSnapshot.child("tos_version").getValue();
                    int tosVersion = 0;
                    if (tosVal instanceof Long) {
                        Long lValue = (Long) tosVal;
                        tosVersion = (int)(lValue.intValue());
                    } else if (tosVal instanceof Integer) {
                        tosVersion = (Integer) tosVal;
                    } else {
                        String strValue = tosVal.toString();
                        try {
                            tosVersion = Integer.parseInt(strValue);
                        } catch(Exception e) {}
                    }

                    BCS_App.savePreferences("uploadstatescans", uploadstates);
                    {
                        BCS_App.savePreferences("tos_version", tosVersion);
                    }

                    // Each switch is true only for a Boolean true or a string that parses as true,
                    // ignoring case; a missing key saves false.
                    if(dataSnapshot.hasChild("enablePhotos")){
                        boolean b = false;
                        try {
                            Object v = dataSnapshot.child("enablePhotos").getValue();
                            if (v instanceof  Boolean) {
                                b = ((Boolean)v).booleanValue();
                            } else {
                                b = Boolean.parseBoolean(v.toString());
                            }
                        } catch (Exception e) {
                            Log.d("blah","boo");
                            b = false;
                        }
                        BCS_App.savePreferences("globalEnablePhotos", b);
                    }
                    else{
                        BCS_App.savePreferences("globalEnablePhotos", false);
                    }

                    if(dataSnapshot.hasChild("enableQuestions")){
                        boolean b = false;
                        try {
                            Object v = dataSnapshot.child("enableQuestions").getValue();
                            if (v instanceof  Boolean) {
                                b = ((Boolean)v).booleanValue();
                            } else {
                                b = Boolean.parseBoolean(v.toString());
                            }
                        } catch (Exception e) {
                        }
                        BCS_App.savePreferences("globalEnableQuestions", b);
                    }
                    else{
                        BCS_App.savePreferences("globalEnableQuestions", false);
                    }

                    if(dataSnapshot.hasChild("enableAddressVerification")){
                        boolean b = false;
                        try {
                            Object v = dataSnapshot.child("enableAddressVerification").getValue();
                            if (v instanceof  Boolean) {
                                b = ((Boolean)v).booleanValue();
                            } else {
                                b = Boolean.parseBoolean(v.toString());
                            }
                        } catch (Exception e) {
                        }
                        BCS_App.savePreferences("globalEnableAddressVerification", b);
                    }
                    else{
                        BCS_App.savePreferences("globalEnableAddressVerification", false);
                    }

                } catch(Exception e) {
                    Log.e(TAG, "Error getting settings values. " + e.toString());
                }

                try { // scans_until_reg
                    int nVal = 0;
                    Object val = dataSnapshot.child("scans_until_reg").getValue();
                    if (val instanceof Long) {
                        Long lValue = (Long) val;
                        nVal = (int)(lValue.intValue());
                    } else if (val instanceof Integer) {
                        nVal = (Integer)val;
                    } else if (val instanceof String) {
                        String strValue = (String)val;
                        nVal = Integer.parseInt(strValue);
                    } else {
                        nVal = -1;
                    }

                    // Missing or unusable values fall back to DEFAULT_SCANS_UNTIL_REG, so the
                    // preference becomes 5 rather than 0.
                    if (nVal == -1) {
                        nVal = DEFAULT_SCANS_UNTIL_REG;
                    }

                    BCS_App.savePreferences("scans_until_reg", (int) nVal);
                } catch (Exception e) {
                    Log.e(TAG, "Error getting settings values for scan limits " + e.toString());
                }

                try {
                    if (dataSnapshot.hasChild("urls")) {
                        Object objURL = dataSnapshot.child("urls");
                        if (objURL instanceof com.google.firebase.database.DataSnapshot) {
                            DataSnapshot dataSnapshotURL = (DataSnapshot)objURL;
                            // Each string child is saved under url. plus its key; non-string
                            // children are skipped.
                            for (DataSnapshot v : dataSnapshotURL.getChildren()) {
                                Object objValue = v.getValue();
                                if (objValue instanceof String) {
                                    String key = v.getKey();
                                    String value = v.getValue().toString();
                                    BCS_App.savePreferences("url." + key, value);
                                }
                            }
                        }

                    }
                } catch(Exception e) {
                    Log.e(TAG, "Error getting URL settings");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println(databaseError.toString());
            }
        });
    }

    /**
     * Merges lastUsed, app_version and total_scan_count into this scanner's record. updateChildren
     * changes only these keys and leaves the rest of the record as is. The timestamp uses the
     * device's default time zone and locale.
     */
    void updateScannerInfo() {
        String scannerId = BCS_App.getScannerId();

        Date d = new Date();
        // Maketimestamp
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String str = sdf.format(d);

        String app_version = "3.2.0(0)";
        PackageInfo info;
        try {
            // Builds versionName followed by versionCode in brackets; if the package lookup fails,
            // the literal fallback above is sent instead.
            info = context.getPackageManager().getPackageInfo(
                    "com.calveno", 0);
            app_version = info.versionName + "(" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
        }

        String strReference = new Formatter(Locale.ENGLISH).format("https://scan-db.example/%s/scanners/%s", "bcs_config", scannerId).toString();
        DatabaseReference fb = FirebaseDatabase.getInstance().getReferenceFromUrl(strReference);
        HashMap<String, Object> nestedValues = new HashMap<>();
        nestedValues.put("lastUsed", str);
        nestedValues.put("app_version", app_version);
        nestedValues.put("total_scan_count", BCS_App.getIntPreferences("total_scan_count"));
        fb.updateChildren(nestedValues);
    }

    /**
     * Listens to this scanner's entry under the user's account, only for a non-temporary id with a
     * stored registration email, and sets scannerEnabled from it.
     */
    void observeScannerStatus() {
        String scannerId = BCS_App.getScannerId();

        if (!scannerId.startsWith("temp_")) {

            if (fb_scannerstatus != null) {
                return;
            }

            String email = BCS_App.getPreferences("registration_email");
            if (TextUtils.isEmpty(email)) {
                return;
            }

            String strUserId = BCS_App.getUserId_2();
            Formatter formatter = new Formatter(Locale.ENGLISH);
            Object[] myArray = new Object[] { "bcs_config", strUserId, scannerId };
            String strReference = formatter.format("https://scan-db.example/%s/users/%s/scanners/%s", myArray).toString();
            fb_scannerstatus = FirebaseDatabase.getInstance().getReferenceFromUrl(strReference);
            fb_scannerstatus.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    boolean enableScanner = false;
                    try {
                        Object val = dataSnapshot.getValue();

                        // Starts from the null rule, then a String or Boolean value replaces it. A
                        // String counts as enabled for on or true in any case; a value of another
                        // type, such as a number, leaves false.
                        enableScanner = val == null && BCS_App.getBoolPreferences("user_registered") == false; // new scanners are enabled, but one's already registered and turned off is disabled

                        if (val instanceof String) {
                            String strVal = (String) val;
                            enableScanner = strVal.equalsIgnoreCase("on") || strVal.equalsIgnoreCase("true");
                        } else if (val instanceof Boolean) {
                            enableScanner =
                                    (Boolean) val;
                        }
                    } catch (Exception ex) {
                    }

                    if (!enableScanner) {
                        scannerEnabled = false;
                    } else {
                        scannerEnabled = true;
                    }

                    // Redraws so the banner and scan button follow the new flag at once.
                    setPremiumLabelLogic();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });



        }
    }

    /**
     * PREVIEW goes straight to registerAction. SUBSCRIBED and TRIALING continue only when the
     * accepted terms version equals the current one. Otherwise, for example accepted 2 and current
     * 3, the terms screen opens with 17219 and onActivityResult continues. UNPAID and DISABLED
     * leave tos_accepted false, so nothing happens.
     */
    void checkTOS() {
        boolean tos_accepted = true;
        if (registrationState != RegistrationState.PREVIEW) {
            tos_accepted = false;
            if (registrationState == RegistrationState.SUBSCRIBED || registrationState == RegistrationState.TRIALING) {
                int nVersionAccepted = BCS_App.getIntPreferences("accepted_tos_version");
                int nVersionCur = BCS_App.getIntPreferences("tos_version");
                if (nVersionAccepted != nVersionCur) {
                    Intent intent = new Intent(context, ShowTermsOfServiceActivity.class);
                    startActivityForResult(intent, 17219);
                } else {
                    tos_accepted = true;
                }
            }
        }

        if (tos_accepted) {
            registerAction(getActivity(), true);
        }
    }

    /**
     * Can be called from any thread; the UI update runs directly on the main thread or is posted
     * to the view otherwise. online is copied into a final local for the Runnable.
     */
    @Override
    public void OnlineStateChange(boolean online, final boolean reporting) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            UpdateOnlinStateUI(online, reporting);
        } else {
            final boolean _online = online;
            view.post(new Runnable() {
                @Override
                public void run() {
                    UpdateOnlinStateUI(_online, reporting);
                }
            });
        }
    }

    /**
     * Shows Online or Offline, and shows the reporting row only when online but not reporting.
     * Only online and reporting together save lastonline, the time registerOrPayAction measures
     * the 30-day limit from.
     */
    void UpdateOnlinStateUI(boolean online, boolean reporting) {
        if (online) {

            tvOnline.setText("  Online");
            ivOnline.setImageResource(android.R.drawable.presence_online);

            if (reporting) {
                layoutReporting.setVisibility(View.GONE);
            } else {
                layoutReporting.setVisibility(View.VISIBLE);
                ivBackend.setImageResource(android.R.drawable.presence_offline);
            }

            if (reporting) {
                Date currentTime = new Date();
                BCS_App.savePreferences("lastonline", currentTime.getTime());
            }
        } else {

            tvOnline.setText("  Offline");
            ivOnline.setImageResource(android.R.drawable.presence_offline);

            layoutReporting.setVisibility(View.GONE);
        }
    }

    /**
     * Clears itself as listener first; the scan button and registerOrPayAction set it again before
     * their next check. For 1911, a grant continues with checkTOS and a denial shows the camera
     * alert. The activity is cast to MainActivity without a type check.
     */
    @Override
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.setPermissionListener(null);
            if (requestCode == 1911 && grantResults != null && grantResults.length > 0) {
                if (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    checkTOS();
                } else {
                    BCS_App.alert(getActivity(), "Camera Required", "Permission is required to scan ids using the camera.  To manually adjust the BCS App permissions, open the Android Setting application and search for Permissions.", null);
                }
            }
            else if (requestCode == 17731) {
                if (grantResults != null && grantResults.length > 0) {
                    int granted = grantResults[0];
                }
            }
        }
    }

    /**
     * Continues the scan once the terms screen for 17219 returns RESULT_OK; any other result
     * leaves the scan not started.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 17219) {
            if (resultCode == Activity.RESULT_OK) {
                registerAction(getActivity(), true);
            }
        }
    }

    /**
     * Read access for other classes; only the subscriptions listener changes the value.
     */
    public static RegistrationState getRegistrationState() {
        return registrationState;
    }

    /**
     * The Bluetooth callbacks only toggle the connected label or show an error alert; discovery
     * and scan failures are ignored.
     */
    @Override
    public void deviceConnected(BluetoothDevice device) {
        txtBluetoothConnected.setVisibility(View.VISIBLE);
    }

    @Override
    public void deviceDiscovered(BluetoothDevice device) {
    }

    @Override
    public void deviceDisconnected(BluetoothDevice device) {
        txtBluetoothConnected.setVisibility(View.GONE);
    }

    @Override
    public void scanFailed(int errorCode) {

    }

    @Override
    public void error(String error) {
        BCS_App.alert(getActivity(), "Bluetooth Error", error, null);
    }
}
