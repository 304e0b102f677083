/*
 * Shows one ScanRecord2 in full: identity and address (trimmed when the record's local PII flag is
 * off), an age and status bar, ban/VIP and group membership, saved answers, attached photos, and,
 * for photo-source scans, a zoomable image instead of the text panel. setScanRecord stores the
 * record and draws it at once if the views already exist; otherwise the showScanRecord call at the
 * end of onCreateView draws it. Dialogs opened from here report back through the implemented
 * callback interfaces, which update BanVipListManager or the notes and then redraw only the
 * affected views. Camera photos go to a temporary file, are recompressed into the database through
 * DBHelper, and the file is then deleted. The showTitle flag marks the mode in which the screen is
 * kept on and the scanner is resumed and suspended with the fragment's start and stop.
 */
package com.calveno;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calveno.model.BanVipListManager;
import com.calveno.model.BanVipRecord;
import com.calveno.model.CustomListManager;
import com.calveno.model.CustomListRecord;
import com.calveno.model.ScanRecord2;
import com.calveno.model.questionaire.Answer;
import com.calveno.model.questionaire.Question;
import com.calveno.server.DBHelper;
import com.calveno.util.AddressVerifiedChangeListener;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Passes itself as the result receiver to BanVipDialog, ScanNotesDialog and the photo adapter, and
 * receives address verification updates from the record, so most UI updates arrive through the
 * callback methods below.
 */
public class ScanDetailFragment extends TabBaseFragment implements
        BanVipDialog.BanVipResults, AddressVerifiedChangeListener,
        ScanPhotoListAdapter.ItemClickListener, ScanNotesDialog.ScanNotesResults {

    /**
     * Request code for the camera intent. onActivityResult acts only on this code, so results from
     * the photo viewer (started with 17219) are ignored there.
     */
    final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1;

    /**
     * Record currently displayed. showScanRecord returns without drawing when it is null.
     */
    ScanRecord2 scanRecord;

    private TextView nameTv;
    private TextView addressTv;
    private TextView dobTv;
    private TextView expiresTv;
    private TextView scannotesTv;
    private TextView ageTv;
    private TextView detailsTv;
    private TextView isFakeTv;
    private TextView currentDate;
    private LinearLayout ageBarLl;
    private ImageView fakeIconIv;
    private TextView gpsLocationTv;
    private View title;
    private View titleBorder;
    private TextView tvMemberOf;
    private TextView tvEyeDetail;
    private TextView tvHeightDetail;
    private TextView tvIdType;
    TextView tvBlacklist;
    ImageButton image_vip;
    ImageButton image_ban;
    ImageButton image_groups;

    Button add_ban;
    Button add_vip;
    Button add_group;
    /**
     * Set only through setScanRecord. It shows or hides the title bar, turns on the screen-on flag
     * and scanner resume and suspend in onStart and onStop, and gates the birthday marker on the
     * age line.
     */
    boolean showTitle = false;

    TextView tvGender;
    ProgressBar progress;
    TextView tvProcessTime;
    /**
     * Non-null only while the groups dialog is open, so that the activity-result launcher can
     * forward photo results to it. Both the OK and cancel callbacks clear it.
     */
    GroupsMemberDlg groupsDlg = null;

    /**
     * A null record returns before anything else changes, so showTitle and the views keep their
     * previous state. The address listener on the incoming record is cleared first, and set to
     * this fragment only when the views exist and the record has been drawn.
     */
    public void setScanRecord (ScanRecord2 scanRecord, boolean showTitle) {
        this.scanRecord = scanRecord;
        if (scanRecord == null)
            return;

        if (scanRecord != null) {
            scanRecord.setAddressVerifiedListener (null);
        }

        this.showTitle = showTitle;
        // nameTv is bound in onCreateView. While it is still null, drawing is deferred to the
        // showScanRecord call at the end of onCreateView.
        if (nameTv != null) {
            showScanRecord();
            scanRecord.setAddressVerifiedListener(this);
        }

        // The keep-screen-on flag added here stays on the activity window until onStop clears it.
        if (showTitle) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * In titled mode, the scanner activity is told that the detail view is starting, but only for
     * the matching fragment subclass. The screen-on flag is added again because onStop always
     * clears it, and a fragment that comes back from the stopped state would otherwise let the
     * screen sleep.
     */
    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivity();

        if (activity instanceof ZebraScannerActivity && showTitle && this instanceof ZebraScanDetailFragment) {
            Log.d ("TODO", "Have to set scan details fragment back up!!");
            ((ZebraScannerActivity) activity).OnScanDetailFragmentStarting ((ZebraScanDetailFragment)this);
        }

        if (showTitle) {
            BCS_App.resumeTC21Scanner();
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Unlike onStart, the scanner activity notification and the flag clearing run whether or not
     * showTitle is set. Only the scanner suspend depends on it. This cleanup runs before
     * super.onStop.
     */
    @Override
    public void onStop() {
        Activity activity = getActivity();

        if (activity instanceof ZebraScannerActivity) {
            ((ZebraScannerActivity) activity).OnScanDetailFragmentEnding();
        }

        if (showTitle) {
            BCS_App.suspendTC21Scanner();
        }

        activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }

    /**
     * Root of the inflated layout. showScanRecord looks up the photo-viewer and row views through
     * it, so it must be set before any drawing.
     */
    View myView = null;
    ViewGroup container;
    ViewGroup banVipPanelAddButtons;

    Button btnAnswer;
    Button btnAddNote;
    Button btnAddPhoto;
    RecyclerView pictureView;
    private ScanPhotoListAdapter adapter;

    /**
     * The name becomes the ClipData label and the content becomes the plain text. It needs an
     * attached activity to reach the clipboard service.
     */
    void sendToClipboard (String name, String content) {
        ClipboardManager clipboard = (ClipboardManager)
                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(name, content);
        clipboard.setPrimaryClip(clip);
    }

    TextView tvPaste;

    /**
     * Binds every view, attaches listeners, and registers the activity-result launcher before the
     * final showScanRecord call, because drawing touches nearly all of these views and the photo
     * list's layout manager. Registering here satisfies the AndroidX rule that launchers are
     * registered before the fragment reaches STARTED.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        myView = inflater.inflate(R.layout.history_fragment_detail_layout, container, false);

        getArguments();

        // The parameter of the same name shadows this field, so the field is set through this.
        this.container = myView.findViewById(R.id.container);

        nameTv = myView.findViewById(R.id.name_tv);
        addressTv = myView.findViewById(R.id.address_tv);
        dobTv =myView.findViewById(R.id.dob_tv);
        expiresTv =myView.findViewById(R.id.expires_tv);
        scannotesTv = myView.findViewById(R.id.scan_notes);
        ageTv =myView.findViewById(R.id.age_tv);
        detailsTv =myView.findViewById(R.id.detakils_tv);
        isFakeTv =myView.findViewById(R.id.is_fake_tv);
        currentDate =myView.findViewById(R.id.curr_date_tv);
        ageBarLl = myView.findViewById(R.id.age_bar_ll);
        fakeIconIv =myView.findViewById(R.id.fake_icon_iv);
        progress = myView.findViewById(R.id.progressBar);
        btnAnswer = myView.findViewById(R.id.btnAnswers);
        btnAddPhoto = myView.findViewById(R.id.btnAddPhoto);
        tvGender = myView.findViewById(R.id.tvGender);
        banVipPanelAddButtons = myView.findViewById(R.id.banVipPanelAddButtons);

        gpsLocationTv = myView.findViewById(R.id.tvGPSLocation);
        tvHeightDetail = myView.findViewById(R.id.tvHeightDetail);
        tvEyeDetail = myView.findViewById(R.id.tvEyeDetail);
        tvIdType = myView.findViewById(R.id.idtype);
        tvProcessTime = myView.findViewById(R.id.tvProcessTime);
        tvPaste = myView.findViewById(R.id.tvPaste);
        tvMemberOf = myView.findViewById(R.id.txtMemberOf);

        image_vip = myView.findViewById(R.id.image_vip);
        image_ban = myView.findViewById(R.id.image_ban);
        image_groups = myView.findViewById(R.id.image_groups);
        add_vip = myView.findViewById(R.id.add_vip);
        add_ban = myView.findViewById(R.id.add_ban);
        add_group = myView.findViewById(R.id.add_group);
        btnAddNote = myView.findViewById(R.id.addnote);
        title = myView.findViewById(R.id.title);
        titleBorder = myView.findViewById(R.id.titleBorder);
        tvBlacklist = myView.findViewById(R.id.tvBlacklist);

        // Inside the anonymous listeners below, this refers to the listener, so the fragment is
        // captured here to pass as the dialog result receiver.
        final ScanDetailFragment fragment = this;

        // Builds a new VIP entry from the scan, with banned false and the date added stamped as
        // month-day-four-digit-year. The true flag opens the dialog for a new record. Confirming
        // comes back through OnOk_BanVip.
        add_vip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scanRecord != null) {
                    BanVipRecord record;
                    record = scanRecord.toBanVipRecord();
                    record.banned = false;
                    DateFormat dateForm = new DateFormat();
                    record.dateadded = (String) dateForm.format("MM-dd-yyyy", new Date());

                    new BanVipDialog().showDialog(getActivity(), fragment, record, true);
                }
            }
        });

        // Same flow as the VIP button, but with banned set to true, so banVipButtonsLogic later
        // shows the ban icon.
        add_ban.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scanRecord != null) {
                    BanVipRecord record = scanRecord.toBanVipRecord();
                    record.banned = true;
                    DateFormat dateForm = new DateFormat();
                    record.dateadded = (String) dateForm.format("MM-dd-yyyy", new Date());

                    new BanVipDialog().showDialog (getActivity(), fragment, record, true);
                }
            }
        });

        // The group record is looked up, or created, using first name, last name, DOB string and
        // gender. The launcher is passed so that photo results from the dialog come back through
        // the callback registered below. On OK, the member line is rebuilt from
        // scanRecord.getGroups.
        add_group.setOnClickListener(new View.OnClickListener() {
        @Override
            public void onClick(View v) {
                if (scanRecord != null) {
                    // Get record and execute
                    groupsDlg = new GroupsMemberDlg();
                    CustomListRecord record = CustomListManager.getInstance().getOrCreateRecord(scanRecord.getFirst(), scanRecord.getLast(), scanRecord.getDOBString(), scanRecord.getGender());
                    groupsDlg.showDialog(getActivity(), launcher, record, new GroupsMemberDlg.GroupsDlgResult() {
                        @Override
                        public void OnOk_Groups(CustomListRecord record) {
                            updateGroupList();
                            groupsDlg = null;
                        }

                        @Override
                        public void OnCancel_Groups(CustomListRecord record) {
                            groupsDlg = null;
                        }
                    });
                }
            }
        });

        // Notes are edited on the record itself, and ScanNotesDialog then calls OnOk, which
        // refreshes the notes text.
        btnAddNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scanRecord != null) {
                    // Get record and execute
                    new ScanNotesDialog().showDialog(getActivity(), fragment, scanRecord);

                }
            }
        });


        // Shared by the ban and VIP icons. It opens the stored entry in edit mode (the false
        // flag). If the manager finds no entry for the scan, it shows an alert naming the person
        // instead of opening the dialog.
        View.OnClickListener banVipIconListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BanVipDialog banVipDialog = new BanVipDialog();

                BanVipRecord record = BanVipListManager.getInstance().getRecord(scanRecord);
                if (record == null) {
                    String errorString = "Unable to locate Ban/VIP record for " + scanRecord.getFirst() + ", " + scanRecord.getLast();
                    BCS_App.alert(getActivity(), "Ban/VIP Record", errorString, null);
                }
                else {
                    banVipDialog.showDialog(getActivity(), ScanDetailFragment.this, record, false);
                }
            }
        };

        // Stops at the first failed permission check, storage before camera. createImageFile also
        // sets imageFilePath, which onActivityResult later reads. If the file cannot be created,
        // an alert is shown and no camera is launched.
        View.OnClickListener takePhotoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!BCS_App.checkStoragePermission(getActivity())) {
                    return;
                }
                if (!BCS_App.checkCameraPermission(getActivity())) {
                    return;
                }

                Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    BCS_App.alert(getActivity(), "Photo Error", ex.getMessage(), null);
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The authority is the package name plus ".provider", and it has to match a
                    // FileProvider declared under that authority, or getUriForFile throws.
                    Uri photoURI = FileProvider.getUriForFile(getActivity(),
                            getActivity().getApplicationContext().getPackageName() + ".provider",
                            photoFile);

                    photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(photoIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                }
            }
        };

        image_ban.setOnClickListener(banVipIconListener);
        image_vip.setOnClickListener(banVipIconListener);

        // Builds question and answer pairs from answerRecords, which showScanRecord loaded, and
        // pushes them in a new QuestionnaireFragment through tabBarLayout. The button is hidden
        // whenever that list is empty.
        View.OnClickListener answerBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                List<Pair<String, String>> pq = generateQuestionnaire();
                QuestionnaireFragment qf = new QuestionnaireFragment();
                qf.setQuestionsAnswers(pq);
                qf.setScanRecord(scanRecord);
                qf.screenName = "QuestionnaireAnswers";

                tabBarLayout.startFragment(qf, false);
            }
        };

        btnAnswer.setOnClickListener(answerBtnClickListener);

        // Photos can only be taken when allowed
        if (BCS_App.allowPhotos()) {
            btnAddPhoto.setOnClickListener(takePhotoListener);
        }
        else {
            btnAddPhoto.setVisibility(View.GONE);
        }


        // Each menu item copies one field. The full-record item builds three lines: first and last
        // name, then street, then city, comma, state, two spaces and zip.
        tvPaste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PopupMenu popup = new PopupMenu(getActivity(), v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.scancopytoclipboard, popup.getMenu());

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        String name = "";
                        String info = "";

                        if(item.getItemId() == R.id.copy_first_name) {
                            name = "First Name";
                            info = scanRecord.getFirst();
                        } else if(item.getItemId() == R.id.copy_last_name) {
                            name = "Last Name";
                            info = scanRecord.getLast();
                        } else if(item.getItemId() == R.id.copy_fullname) {
                            name = "Full Name";
                            info = scanRecord.getNameString();
                        } else if(item.getItemId() == R.id.copy_street) {
                            name = "Street";
                            info = scanRecord.getStreet();
                        } else if(item.getItemId() == R.id.copy_city) {
                            name = "City";
                            info = scanRecord.getCity();
                        } else if(item.getItemId() == R.id.copy_state) {
                            name = "State";
                            info = scanRecord.getState();
                        } else if(item.getItemId() == R.id.copy_zip) {
                            name = "Zip";
                            info = scanRecord.getZip();
                        } else if(item.getItemId() == R.id.copy_dob) {
                            name = "DOB";
                            info = scanRecord.getDOBString();
                        } else if(item.getItemId() == R.id.copy_fulladdress) {
                            name = "Full Record";
                            info += scanRecord.getFirst() + " ";
                            info += scanRecord.getLast() + "\n";
                            info += scanRecord.getStreet() + "\n";
                            info += scanRecord.getCity() + ",";
                            info += scanRecord.getState() + "  ";
                            info += scanRecord.getZip();
                        }

                        // Nothing is copied for an unmatched item, because the name stays empty,
                        // or when the chosen field is empty. The click is reported as handled in
                        // every case.
                        if (name.length() > 0 && info.length() > 0) {
                            sendToClipboard (name, info);
                            Toast.makeText(getActivity(), "Copied to clipboard",
                                    Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                });
                popup.show();//showing popup menu

            }
        });

        // Horizontal thumbnail strip. Its layout manager must be set before updatePhotolist,
        // called from showScanRecord below, attaches an adapter.
        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

        pictureView = myView.findViewById(R.id.pictureList);
        pictureView.setLayoutManager(horizontalLayoutManager);

        // Receives results only for intents started through this launcher by the groups dialog.
        // RESULT_OK forwards onPhoto, RESULT_DELETE_PHOTO forwards onDeletePhoto, and both are
        // dropped when no groups dialog is open.
        launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (groupsDlg != null)
                            groupsDlg.onPhoto();
                    }
                    else if (result.getResultCode() == DisplayPhotoActivity.RESULT_DELETE_PHOTO) {
                        if (groupsDlg != null)
                            groupsDlg.onDeletePhoto();
                    }
                });

        // Draws a record that was set before the views existed. With no record yet, this returns
        // at once.
        showScanRecord();

        return myView;
    }

    ActivityResultLauncher<Intent> launcher;
    /**
     * Absolute path of the latest camera target file, written by createImageFile and read back
     * when the camera returns.
     */
    String imageFilePath;

    /**
     * On camera success, the full image is decoded from the temporary file, re-encoded as JPEG
     * into memory, saved against the scan, and then the strip is refreshed. The temporary file is
     * then deleted, and any failure to delete is swallowed. Cancelled captures leave the file in
     * place.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Bitmap newimage = BitmapFactory.decodeFile(imageFilePath);
                int size1 = newimage.getByteCount();  // in bytes

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Quality 30 on the 0 to 100 JPEG scale, so the stored bytes are much smaller than
                // the camera's original file.
                newimage.compress(Bitmap.CompressFormat.JPEG, 30, out);
                size1 = newimage.getByteCount();  // in bytes

                DBHelper helper = new DBHelper(getActivity());
                // The scan id is narrowed to int here and in updatePhotolist, so pictures are
                // saved and read back under the same key.
                helper.savePicture(out, (int)scanRecord.getScanId());
                updatePhotolist();

                try {
                    File file2Del = new File(imageFilePath);
                    if (file2Del.exists()) {
                        file2Del.delete();
                    }
                }
                catch (Exception ignored) {

                }
            }
        }
    }

    /**
     * Reloads every picture for the scan and replaces the adapter each time, rather than updating
     * the old one. On a trial registration the add button disappears once two photos exist: with
     * one saved it stays visible, with two it hides.
     */
    void updatePhotolist () {
        DBHelper helper = new DBHelper(getActivity());
        ArrayList<Pair<Integer, Bitmap>> list = helper.getPicturesForScan((int)scanRecord.getScanId());
        adapter =
                new ScanPhotoListAdapter(getActivity(), list);
        pictureView.setAdapter(adapter);

        adapter.setClickListener(this);

        if (BCS_App.allowPhotos()) {
            if (BCS_App.isTrialRegistration() && list.size() >= 2) {
                btnAddPhoto.setVisibility(View.GONE);
            } else {
                btnAddPhoto.setVisibility(View.VISIBLE);
            }
        } else {
            btnAddPhoto.setVisibility(View.GONE);
        }
    }

    List<Answer> answerRecords;
    /**
     * Produces one pair per stored answer, in the list's order, with the question text resolved by
     * id. It relies on answerRecords having been loaded by the last showScanRecord.
     */
    List<Pair<String, String>> generateQuestionnaire()
    {
        List<Pair<String, String>> questions = new ArrayList<>();

        for (Answer record : answerRecords) {
            questions.add(Pair.of(getQuestionText(record.getQuestionId()), record.getAnswer()));
        }

        return questions;
    }

    /**
     * Linear search over the app's question list, returning the first matching id. When no
     * question matches, for example before the list has loaded, a placeholder text is returned
     * instead of null.
     */
    String getQuestionText(int id) {
        for (Question question : BCS_App.getQuestions()) {
            if (question.getId() == id)
                return question.getText();
        }

        return "Waiting for server response...";
    }

    /**
     * Photo-source scans take an early branch and skip all text fields. Otherwise the order
     * matters: the PII branch fills the address first, and the HIDE_ADDRESS preference then
     * overwrites it. The ban/VIP state, groups, photos, location and blacklist label are refreshed
     * from the record on each call.
     */
    void showScanRecord () {
        if (scanRecord == null)
            return;

        if (showTitle) {
            titleBorder.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
        }
        else {
            titleBorder.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
        }

        View v = myView;

        // See if it's a photo
        if (scanRecord.getScanSource() == ScanRecord2.ScanSource.PHOTO) {
            boolean success = false;
            myView.findViewById(R.id.scroll_view).setVisibility(View.GONE);

            File file2Disp = new File(scanRecord.getPicturePath());
            if (file2Disp.exists()) {
                ImageViewTouch photo = myView.findViewById(R.id.photoViewer);
                if (photo != null) {
                    try {
                        photo.setVisibility(View.VISIBLE);
                        photo.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                        Bitmap bitmap = BitmapFactory.decodeFile(file2Disp.getAbsolutePath());
                        photo.setImageBitmap(bitmap, null, -1, -1);
                        success = true;
                    } catch (Exception e) {
                        BCS_App.alert (getActivity(), "Record Error", e.getMessage(), null);
                    }

                    // Photo scans hide the scroll view that holds the usual notes button, so a
                    // separate notes button in the photo area gets the same dialog.
                    Button btnAddNote = myView.findViewById(R.id.addnotephoto);
                    btnAddNote.setVisibility(View.VISIBLE);
                    final ScanDetailFragment fragment = this;
                    btnAddNote.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new ScanNotesDialog().showDialog (getActivity(), fragment, scanRecord);

                        }
                    });
                }
            }

            TextView errorTv = myView.findViewById(R.id.photoViewerError);
            if (!success) {
                errorTv.setVisibility(View.VISIBLE);
            }
            else {
                errorTv.setText("Scan Date: " + scanRecord.getScanDateString());
                errorTv.setVisibility(View.VISIBLE);
            }

            return;
        }


        // With the PII flag set, the full address and the DOB, height and eye rows are shown.
        // Without it, only city, state and zip appear, and those rows are hidden.
        if (scanRecord.showPIILocal()) {
            if ((scanRecord.getFirst() == null || scanRecord.getFirst().length() == 0) &&
                    (scanRecord.getLast() == null || scanRecord.getLast().length() == 0)) {
                nameTv.setText("Unknown");
            } else {
                // The name gets no suffix while verification is UNKNOWN, a check mark when
                // VERIFIED, and an exclamation mark in any other state.
                if (scanRecord.getAddressVerified() == ScanRecord2.AddressVerified.UNKNOWN)
                    nameTv.setText(scanRecord.getNameString());
                else if (scanRecord.getAddressVerified() == ScanRecord2.AddressVerified.VERIFIED)
                    nameTv.setText(scanRecord.getNameString() + " ✉✓");
                else
                    nameTv.setText(scanRecord.getNameString() + " ✉!");
            }

            detailsTv.setText("Address:");

            String street = scanRecord.getStreet();
            String city = scanRecord.getCity();
            String zip = scanRecord.getZip();
            String state = scanRecord.getState();


            // When city, zip and state are all empty, only the street is shown, which avoids a
            // stray comma and blank lines. Otherwise the layout is street, then city and state,
            // then zip on its own line.
            if (city.length() == 0 && zip.length() == 0 && state.length() == 0) {
                addressTv.setText(street);
            }
            else {
                addressTv.setText(street + "\n" + city + ", " + state + "\n" + zip);
            }

            v.findViewById (R.id.layoutDOB).setVisibility(View.VISIBLE);
            v.findViewById (R.id.sepratorDOB).setVisibility(View.VISIBLE);
            v.findViewById (R.id.layoutHeightEye).setVisibility(View.VISIBLE);
        }
        else {
            // Do not show PII

            if ((scanRecord.getFirst() == null || scanRecord.getFirst().length() == 0) &&
                    (scanRecord.getLast() == null || scanRecord.getLast().length() == 0)) {
                nameTv.setText("Unknown");
            } else {
                if (scanRecord.getAddressVerified() == ScanRecord2.AddressVerified.UNKNOWN)
                    nameTv.setText(scanRecord.getNameString());
                else if (scanRecord.getAddressVerified() == ScanRecord2.AddressVerified.VERIFIED)
                    nameTv.setText(scanRecord.getNameString() + " ✉✓");
                else
                    nameTv.setText(scanRecord.getNameString() + " ✉!");
            }

            detailsTv.setText("Address:");

            addressTv.setText(" " + scanRecord.getCity() + " " + scanRecord.getState() +
                    "\n" + scanRecord.getZip());

            v.findViewById(R.id.layoutDOB).setVisibility(View.GONE);
            v.findViewById(R.id.sepratorDOB).setVisibility(View.GONE);
            v.findViewById(R.id.layoutHeightEye).setVisibility(View.GONE);
        }

        if (scanRecord.getNotes() != null)
            scannotesTv.setText (scanRecord.getNotes());
        else
            scannotesTv.setText("");

        // Applied after both PII branches, so this preference hides the address whichever branch
        // ran.
        if (BCS_App.getBoolPreferences("HIDE_ADDRESS")) {
            addressTv.setText("Hidden");
        }

        dobTv.setText(scanRecord.getDOBString());
        expiresTv.setText(scanRecord.getExpiresString());
        tvHeightDetail.setText(scanRecord.getHeight());
        tvEyeDetail.setText(scanRecord.getEyeColor());

        // An age of zero or less skips the status checks and shows an ERROR bar. Otherwise the
        // first matching status wins, in order: banned, bad, underage, warnings, expired, valid. A
        // scan that is both banned and expired therefore shows Banned.
        if (scanRecord.getAge() > 0) {
            String ageString = "AGE: " + scanRecord.getAge();
            // The birthday symbol is appended only in titled mode, when isBirthday is true.
            if (showTitle && scanRecord.isBirthday()) {
                ageString += " \uD83C\uDF82";
            }
            ageTv.setText(ageString);

            if (scanRecord.isBan()) {
                ageBarLl.setBackgroundResource(R.drawable.red_btn); // red
                fakeIconIv.setImageResource(R.drawable.icon_banned);
                isFakeTv.setText("Banned");
            }
            else if (scanRecord.isBad()) {
                ageBarLl.setBackgroundResource(R.drawable.red_btn); // red
                fakeIconIv.setImageResource(R.drawable.icon_banned);
                isFakeTv.setText("Unknown/Invalid");
            }
            else if (scanRecord.isUnderage()) {
                ageBarLl.setBackgroundResource(R.drawable.red_btn); // red
                fakeIconIv.setImageResource(R.drawable.ic_restrict);
                ageBarLl.setBackgroundResource(R.color.red); // red
                isFakeTv.setText("Underage");
            }
            else if (scanRecord.hasWarnings()) {
                ageBarLl.setBackgroundResource(R.drawable.orange2); // orange
                fakeIconIv.setImageResource(R.drawable.icon_question);
                isFakeTv.setText("Warnings");
            }
            else if (scanRecord.isExpired()) {
                // Only the expired and valid branches set the expiry text color, red for expired
                // and white for valid.
                ageBarLl.setBackgroundResource(R.color.yellow);
                expiresTv.setTextColor(getResources().getColor(R.color.red));
                fakeIconIv.setImageResource(R.drawable.ic_black_tick);
                isFakeTv.setText("Expired");
            }
            else {
                ageBarLl.setBackgroundResource(R.drawable.green_btn); // green
                expiresTv.setTextColor(getResources().getColor(R.color.white));
                fakeIconIv.setImageResource(R.drawable.ic_black_tick);
                isFakeTv.setText("Valid");
            }
        }
        else {
            ageBarLl.setBackgroundResource(R.color.red); // red
            isFakeTv.setText("ERROR");
            ageTv.setText("Unknown");
        }

        // Read from the database on every draw, so a record drawn after one without answers
        // shows the answers button again.
        answerRecords = (new DBHelper(getActivity())).getAnswerRecords(scanRecord);
        if (answerRecords == null || answerRecords.size() == 0) {
            btnAnswer.setVisibility(View.GONE);
        }
        else {
            btnAnswer.setVisibility(View.VISIBLE);
        }
        currentDate.setText(scanRecord.getScanDateString());

        // The first matching test picks the symbol: photo scans first, then female, male, military
        // and Mexico, with a generic symbol when none match.
        String genderLetter = scanRecord.isPhoto() ? "📷" :
                (scanRecord.isGenderFemale() ? "\uD83D\uDEBA" : (scanRecord.isGenderMale() ? "\uD83D\uDEB9" : scanRecord.isMilitary() ? "\uD83E\uDE96" : scanRecord.isMexico() ? "\uD83C\uDDF2\uD83C\uDDFD" : "\uD83D\uDEBB"));
        tvGender.setText(genderLetter);
        // A null argument makes banVipButtonsLogic look the scan up in BanVipListManager, instead
        // of trusting a record it was just given.
        banVipButtonsLogic (null);

        updateGroupList();

        updatePhotolist();

        // The location line appears only when both coordinates are non-zero. A pair of (0.0, 12.5)
        // is treated as no location.
        Pair<Double, Double> location = scanRecord.getLocation();
        if (location.getLeft() != 0.0 && location.getRight() != 0.0) {
            gpsLocationTv.setVisibility(View.VISIBLE);
            String loc = "GPS Location: " + location.getLeft () + ", " + location.getRight();
            gpsLocationTv.setText(loc);
        }
        else {
            gpsLocationTv.setVisibility(View.GONE);
        }

        tvIdType.setText(scanRecord.getIdType());

        // Hidden when the processing time is zero or negative, so only a measured time is shown.
        if (scanRecord.getProcessingTime() > 0) {
            tvProcessTime.setText(String.valueOf(scanRecord.getProcessingTime()));
            tvProcessTime.setVisibility(View.VISIBLE);
        }
        else {
            tvProcessTime.setVisibility(View.GONE);
        }

        tvBlacklist.setVisibility(scanRecord.isBlacklisted() ? View.VISIBLE : View.GONE);
    }

    /**
     * The picture is serialized with BCS_App.pushObject and passed as the PHOTORECORD extra. Its
     * result code is not acted on in onActivityResult.
     */
    @Override
    public void onItemClick(int pictureId, int pos) {
        DBHelper helper = new DBHelper(getActivity());
        String json = BCS_App.pushObject(helper.getPictureWithId(pictureId));

        Intent intent = new Intent(getActivity(), DisplayPhotoActivity.class);
        intent.putExtra ("PHOTORECORD", json);
        startActivityForResult(intent, 17219);

    }

    /**
     * Called by ScanNotesDialog on OK. When the record's notes are null, the text view keeps what
     * it already shows.
     */
    @Override
    public void OnOk(ScanRecord2 scanRecord) {
        if (scanRecord.getNotes() != null)
            scannotesTv.setText (scanRecord.getNotes());
    }

    @Override
    public void OnCancel(ScanRecord2 scanRecord) {

    }

    /**
     * Starts hidden and appears only for a non-empty list. The endsWith check skips the comma
     * before the first name, so the groups A and B give "Member of:A, B".
     */
    void updateGroupList ()
    {
        tvMemberOf.setVisibility(View.GONE);

        List<String> groups = scanRecord.getGroups();
        if (groups != null) {
            if (groups.size() > 0) {
                String list = "Member of:";
                for (String str : groups) {
                    if (!list.endsWith(":"))
                        list += ", ";
                    list += str;
                }

                tvMemberOf.setText (list);
                tvMemberOf.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * A non-null record is trusted through its banned flag, which lets a just-added entry show its
     * icon right away. Null queries the manager. NEITHER shows the add panel, VIP or BAN shows
     * only the matching icon, and the groups icon is always hidden.
     */
    void banVipButtonsLogic (BanVipRecord newRecord) {
        banVipPanelAddButtons.setVisibility(View.GONE);

        image_ban.setVisibility(View.GONE);
        image_vip.setVisibility(View.GONE);

        BanVipRecord.BAN_VIP matchType;

        progress.setVisibility(View.VISIBLE);

        if (newRecord == null) {
            matchType = BanVipListManager.getInstance().isBanOrVip(scanRecord);
        }
        else {
            if (newRecord.banned)
                matchType = BanVipRecord.BAN_VIP.BAN;
            else
                matchType = BanVipRecord.BAN_VIP.VIP;
        }

        // Not banned or vip so allow to add
        if (matchType == BanVipRecord.BAN_VIP.NEITHER) {
            banVipPanelAddButtons.setVisibility(View.VISIBLE);
            image_vip.setVisibility(View.GONE);
            image_ban.setVisibility(View.GONE);
        }
        else {
            if (matchType == BanVipRecord.BAN_VIP.VIP) {
                banVipPanelAddButtons.setVisibility(View.GONE);
                image_vip.setVisibility(View.VISIBLE);
                image_ban.setVisibility(View.GONE);
            }
            else if (matchType == BanVipRecord.BAN_VIP.BAN) {
                banVipPanelAddButtons.setVisibility(View.GONE);
                image_vip.setVisibility(View.GONE);
                image_ban.setVisibility(View.VISIBLE);
            }
        }

        progress.setVisibility(View.GONE);
        image_groups.setVisibility(View.GONE);
    }




    /**
     * Parses a month-day-four-digit-year string and compares it with the current time. Unparseable
     * input counts as not expired. Since the parsed date is midnight at the start of that day,
     * today's date already counts as expired.
     */
    private boolean isDateExpired(String date){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy");
        Date strDate = null;

        try {
            strDate = simpleDateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (strDate == null) {
            return false;
        }

        Date currentDate = Calendar.getInstance().getTime();
        System.out.println(simpleDateFormat.format(strDate));
        System.out.println(simpleDateFormat.format(currentDate));
        if (strDate.compareTo(currentDate) < 0)
            return true;
        else
            return false;
    }

    /**
     * Stores the confirmed entry, then passes it to banVipButtonsLogic so the icon follows its
     * banned flag without a second lookup.
     */
    @Override
    public void OnOk_BanVip(BanVipRecord record) {
        BanVipListManager.getInstance().add(record);
        this.banVipButtonsLogic(record);
    }

    /**
     * After removal, the manager is queried again, so the add panel returns unless another entry
     * still matches the scan.
     */
    @Override
    public void OnRemove_BanVip(BanVipRecord record) {
        BanVipListManager.getInstance().remove(record);
        banVipButtonsLogic(null);
    }

    @Override
    public void OnCancel_BanVip(BanVipRecord record) {

    }

    /**
     * The argument is not used: the suffix is read back from the record. When the PII flag is off,
     * a string resource takes the place of the name.
     */
    @Override
    public void AddressVerified(ScanRecord2.AddressVerified verified) {
        if (scanRecord.showPIILocal()) {
            if (scanRecord.getAddressVerified() == ScanRecord2.AddressVerified.UNKNOWN)
                nameTv.setText(scanRecord.getNameString());
            else if (scanRecord.getAddressVerified() == ScanRecord2.AddressVerified.VERIFIED)
                nameTv.setText(scanRecord.getNameString() + " ✉✓");
            else
                nameTv.setText(scanRecord.getNameString() + " ✉!");
        }
        else {
            if (scanRecord.getAddressVerified() == ScanRecord2.AddressVerified.UNKNOWN)
                nameTv.setText(getString(R.string.personal_info_not_saved));
            else if (scanRecord.getAddressVerified() == ScanRecord2.AddressVerified.VERIFIED)
                nameTv.setText(getString(R.string.personal_info_not_saved) + " ✉✓");
            else
                nameTv.setText(getString(R.string.personal_info_not_saved) + " ✉!");
        }

    }

    /**
     * Shows the blacklist label for any value of seen, including false.
     */
    @Override
    public void SeenChanged(boolean seen) {
        tvBlacklist.setVisibility(View.VISIBLE);
    }

    /**
     * Scales each axis on its own from the top-left corner: 400 by 300 to 200 by 150 gives factors
     * of 0.5 and 0.5. The input bitmap is recycled, so callers must not use it afterwards.
     */
    public Bitmap getResizedBitmap(Bitmap image, int newWidth, int newHeight) {
        int width = image.getWidth();
        int height = image.getHeight();
        float scaleX = newWidth / (float) width;
        float scaleY = newHeight / (float) height;
        float pivotX = 0;
        float pivotY = 0;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);

        Bitmap scaledBitmap = Bitmap.createBitmap(image, 0, 0, width, height, scaleMatrix, false);
        image.recycle();

        return scaledBitmap;
    }

    /**
     * File.createTempFile adds a unique part between the IMG_ and timestamp prefix and the .jpg
     * suffix, so two captures in the same second do not collide. The file sits in the app's
     * external files directory, and its path is kept for onActivityResult.
     */
    private File createImageFile() throws IOException {
        File image = null;

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = BCS_App.getContext().getExternalFilesDir(null);
        image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */

        );
        imageFilePath = image.getAbsolutePath();

        return image;
    }
}
