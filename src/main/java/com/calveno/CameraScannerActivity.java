/*
 * Drives a full-screen camera scan of ID barcodes. Each PDF417 or QR result is filtered for
 * repeats. Text starting "mdoc:" or "mdl:" goes to the mobile-ID transfer; anything else is
 * decoded by the shared DecodingEngine into a ScanRecord2. processScanRecord paints a coloured
 * summary strip, counts admissions in a head count kept in preferences and mirrored to a Firebase
 * node, beeps and raises alerts; finishHandler then clears the one-frame-at-a-time flag and
 * resumes the preview, opens checkout or registration, or closes. NFC reader mode, enabled a
 * second after resume and disabled on pause, sends each tag to a background ePassport chip read or
 * to the mobile-ID transfer.
 */
package com.calveno;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityOptionsCompat;

import com.calveno.decoding.DecodingEngine;
import com.calveno.mobiledl.TransferManager;
import com.calveno.mobiledl.ui.mobileDLDialog;
import com.calveno.mobiledl.ui.mobileDLEngagement;
import com.calveno.model.BanVipListManager;
import com.calveno.model.BanVipRecord;
import com.calveno.model.CustomListManager;
import com.calveno.model.CustomListRecord;
import com.calveno.model.ScanRecord2;
import com.calveno.server.DBHelper;
import com.calveno.server.ScanUpload2;
import com.calveno.util.AddressVerifiedChangeListener;
import com.calveno.util.DialogUtil;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.Util;
import org.jmrtd.lds.CardSecurityFile;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG5File;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

public class CameraScannerActivity extends Activity implements MyZXingScannerView.ResultHandler, BanVipDialog.BanVipResults, AddressVerifiedChangeListener, mobileDLEngagement, NfcAdapter.ReaderCallback, mobileDLDialog.mobileDLResult
{
	static String TAG = "SimpleScasnnerActivity";
	SimpleScannerCustomView mScannerView;

	TextView miniage;
	TextView miniIdType;
	TextView mininame;
	TextView miniTime;
	TextView miniCityState;
	TextView tvMiniGender;
	TextView txtHelp;
	View minidetailslayout;
	TextView miniBlacklist;
	/**
	 * Player for the scan sound; processScanRecord stops and releases the previous one before
	 * creating the next, so at most one is held at a time.
	 */
	MediaPlayer mp = null;
	/**
	 * Text glyphs put into tvBeepIcon to show whether the beep_upon_scan preference is on.
	 */
	String speaker_mute = "\uD83D\uDD07";
	String speaker_on = "\uD83D\uDD0A";
	Animation animationSlideInFromLeft;

	TextView tvHeadCount;
	ImageView btnHeadCountUp;
	ImageView btnHeadCountDn;

	DatabaseReference fb_headcount;
	ValueEventListener headcountListener;
	GroupsMemberDlg groupsDlg = null;
	ActivityResultLauncher<Intent> launcher;

	private TextView tvBeep;
	private TextView tvBeepIcon;
	private TextView tvFlashlight;
	private TextView tvFlashlightIcon;
	private TextView tvPassport;
	private TextView tvPassportIcon;
	private TextView tvPassportMode;
	private TextView tvPhoto;
	private TextView tvPhotoIcon;

	/**
	 * Torch state as last set on the scanner view; onPause switches it off and sets the flash to
	 * match, so the flag does not stay on after the camera stops.
	 */
	boolean flashlighton = false;
	boolean lightOn = false;

	ScanRecord2 scanRecord;

	/**
	 * Formats the previous scan time in the local multi-scan alert, using the device's default
	 * locale and time zone.
	 */
	DateFormat dateTimeFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");

	/**
	 * Last barcode text and the time it was first accepted; handleResult drops the same text seen
	 * again within 3000 ms of that time.
	 */
	String lastBarcode = "";
	long lastBarcodeTime = 0;
	/**
	 * Set when the user accepts the chip-read prompt; while true, onTagDiscovered starts a
	 * ReadTask instead of the mobile-ID transfer. onPostExecute clears it after a successful read.
	 */
	boolean readNfcPassport = false;
	NfcPassportDlg nfcPassportDlg = null;


	String lastScan = "";
	long dateLastScan = new Date().getTime();
	/**
	 * 0 when idle, 1 while a decoded frame is being handled; compareAndSet(0, 1) in handleResult
	 * lets one frame through at a time, and finishHandler and onResume put it back to 0.
	 */
	AtomicInteger processing = new AtomicInteger(0);
	/**
	 * JPEG bytes of a snapshot waiting on the preview screen; onActivityResult saves them on
	 * RESULT_OK for request 10023 and clears the field after any result.
	 */
	ByteArrayOutputStream scanPhoto = null;

	/**
	 * Wires the layout, limits decoding to PDF417 and QR, subscribes to the shared head count, and
	 * attaches the toggles for beep, torch, snapshot and passport mode. Camera, upload context and
	 * NFC are started in onResume, not here.
	 */
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		setContentView(R.layout.camera_scanning_activity);                // Set the scanner view as the content view

		mScannerView = findViewById(R.id.zxscan);
		mScannerView.setSquareViewFinder(false);
		List<BarcodeFormat> formats = new ArrayList<>();
		formats.add(BarcodeFormat.PDF_417);
		formats.add(BarcodeFormat.QR_CODE);
		mScannerView.setFormats(formats);

		minidetailslayout = findViewById(R.id.miniDetailsLayout);
		txtHelp = findViewById(R.id.txtHelp);
		mininame = findViewById(R.id.mininame);
		miniage = findViewById(R.id.miniage);
		miniIdType = findViewById(R.id.txtIdType);
		miniCityState = findViewById(R.id.txtCityState);
		tvMiniGender = findViewById(R.id.miniGender);
		miniTime = findViewById(R.id.txtTime);
		miniBlacklist = findViewById(R.id.minBlacklist);

		tvHeadCount = findViewById(R.id.textHeadCount);
		// The node path is built from the config root and BCS_App's user and venue ids, so each
		// venue has its own counter.
		String url = new Formatter(Locale.ENGLISH).format("https://venue-db.example/%s/users/%s/venues/%s/current_headcount", "bcs_config",
				BCS_App.getUserId_2(), BCS_App.getVenueId()).toString();
		fb_headcount = FirebaseDatabase.getInstance().getReferenceFromUrl(url);
		// The listener is kept so onDestroy can remove it; Firebase calls onDataChange with the
		// current value and again on each change, including this device's own writes.
		headcountListener = fb_headcount.addValueEventListener(new ValueEventListener()
		{
			@Override
			public void onDataChange(DataSnapshot snapshot)
			{
				try
				{
					// The node holds the count as a string, as IncrementHeadCount writes it. A
					// missing node, a non-string value or unparsable text throws and is ignored,
					// leaving the view unchanged. Only the view is updated here, not the local
					// preference the buttons count from.
					int nLocal = Integer.parseInt((String) snapshot.getValue());
					tvHeadCount.setText(String.valueOf(nLocal));
				}
				catch (Exception ex)
				{
				}
			}

			@Override
			public void onCancelled(DatabaseError e)
			{
				System.out.println(e.toString());
			}
		});

		// The arrow buttons use the same helpers as scans, so the preference, the Firebase node
		// and the view all get the new value.
		btnHeadCountUp = findViewById(R.id.buttonUp);
		btnHeadCountUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int n = IncrementHeadCount();

				tvHeadCount.setText(String.valueOf(n));
				return;
			}
		});

		btnHeadCountDn = findViewById(R.id.buttonDown);
		btnHeadCountDn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int n = DecrementHeadCount();

				tvHeadCount.setText(String.valueOf(n));
				return;
			}
		});

		// Tapping the summary strip or the help text opens the detail screen for the latest
		// record; showScan ignores the tap while no record exists.
		minidetailslayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showScan(scanRecord);
			}

		});

		txtHelp.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showScan(scanRecord);
			}

		});

		animationSlideInFromLeft = AnimationUtils.loadAnimation(this, R.anim.slidein);

		tvBeep = findViewById(R.id.tvBeep);
		tvBeepIcon = findViewById(R.id.tvBeepIcon);

		// Flips the stored beep preference and redraws its icon; processScanRecord reads the
		// preference on each scan, so the change applies from the next one.
		View.OnClickListener lsnrBeep = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				boolean bOld = BCS_App.getBoolPreferences("beep_upon_scan");
				boolean bNew = !bOld;

				BCS_App.savePreferences("beep_upon_scan", bNew);

				tvBeepIcon.setText(bNew ? speaker_on : speaker_mute);
			}
		};


		tvBeep.setOnClickListener(lsnrBeep);
		tvBeepIcon.setOnClickListener(lsnrBeep);

		boolean beepOn = BCS_App.getBoolPreferences("beep_upon_scan");
		tvBeepIcon.setText(beepOn ? speaker_on : speaker_mute);

		//Flashlight stuff
		tvFlashlight = findViewById(R.id.tvFlashlight);
		tvFlashlightIcon = findViewById(R.id.tvFlashlightIcon);

		// Toggles the torch through the scanner view and gives the icon a yellow background while
		// it is on.
		View.OnClickListener lsnrFlashlight = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				flashlighton = !flashlighton;

				mScannerView.setFlash(flashlighton);

				if (!flashlighton)
				{
					tvFlashlightIcon.setBackgroundColor(Color.TRANSPARENT);
				}
				else
				{
					tvFlashlightIcon.setBackgroundColor(Color.YELLOW);
				}

			}
		};

		tvFlashlight.setOnClickListener(lsnrFlashlight);
		tvFlashlightIcon.setOnClickListener(lsnrFlashlight);

		tvPhoto = findViewById(R.id.tvPhoto);
		tvPhotoIcon = findViewById(R.id.tvPhotoIcon);

		// Only sets mSavePhoto on the scanner view; handleResult treats a result whose text is
		// "PHOTO" as snapshot data.
		View.OnClickListener lsnrPhoto = new View.OnClickListener() {
			public void onClick(View v) {
				mScannerView.mSavePhoto = true;
			}
		};

		tvPhoto.setOnClickListener(lsnrPhoto);
		tvPhotoIcon.setOnClickListener(lsnrPhoto);

		// Snapshot controls stay hidden until a scan leaves a current record and
		// BCS_App.allowPhotos() permits photos.
		tvPhoto.setVisibility(View.GONE);
		tvPhotoIcon.setVisibility(View.GONE);

		tvPassport = findViewById(R.id.tvPassport);
		tvPassportIcon = findViewById(R.id.tvPassportIcon);
		tvPassportMode = findViewById(R.id.tvPassportMode);

		// Toggles passport mode, shows the mode label to match, and zeroes the view's saved and
		// lastMatchCount counters so the new mode starts fresh.
		View.OnClickListener lsnrPassport = new View.OnClickListener() {
			public void onClick(View v) {
				mScannerView.passportMode = !mScannerView.passportMode;
				mScannerView.saved = 0;

				tvPassportMode.setVisibility(mScannerView.passportMode ? View.VISIBLE : View.GONE);
				mScannerView.lastMatchCount = 0;
			}
		};

		tvPassport.setOnClickListener(lsnrPassport);
		tvPassportIcon.setOnClickListener(lsnrPassport);

		// The groups dialog's photo comes back through onActivityResult under its request code.
		launcher = new ActivityResultLauncher<Intent>() {
			// Starts the capture under the groups request code so onActivityResult can route the
			// result to groupsDlg; the options argument is not passed on.
			@Override
			public void launch(Intent input, ActivityOptionsCompat options) {
				startActivityForResult(input, GroupsMemberDlg.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			}

			// Nothing was registered with an activity-result registry, so there is nothing to
			// undo.
			@Override
			public void unregister() {
			}

			@Override
			public ActivityResultContract<Intent, ?> getContract() {
				return new ActivityResultContracts.StartActivityForResult();
			}
		};
	}

	/**
	 * Counts from the local preference, not from the Firebase value, stores the result locally and
	 * writes it to the node as a string. Example: a stored 41 becomes 42, saved as 42 and written
	 * as "42", which the listener then shows.
	 */
	protected int IncrementHeadCount()
	{
		int nLocal = BCS_App.getIntPreferences("current_headcount");

		nLocal += 1;

		// Increment locally
		BCS_App.savePreferences("current_headcount", nLocal);

		fb_headcount.setValue("" + nLocal);

		ScannerFragment.popAnimation(tvHeadCount);

		return nLocal;
	}


	/**
	 * Mirrors IncrementHeadCount; no lower bound is applied, so 0 becomes -1 and is written as
	 * "-1".
	 */
	protected int DecrementHeadCount()
	{
		int nLocal = BCS_App.getIntPreferences("current_headcount");

		nLocal -= 1;

		// Decrement local
		BCS_App.savePreferences("current_headcount", nLocal);

		// Decrement count in Firebase
		fb_headcount.setValue("" + nLocal);

		ScannerFragment.popAnimation(tvHeadCount);

		return nLocal;
	}

	/**
	 * Registers this activity for scan results before starting the camera, points ScanUpload2 at
	 * this screen, and resets the processing flag so a frame left in flight before a pause cannot
	 * block scanning.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
		mScannerView.startCamera();          // Start camera on resume
		ScanUpload2.getInstance().setActivityContext(this);
		processing.set(0);
		// NFC reader mode is turned on 1000 ms later on the main looper, after the camera start
		// call has returned.
		new Handler(Looper.getMainLooper())
				.postDelayed(new Runnable() {
					@Override
					public void run() {
						enableNfcReader();
					}
				}, 1000L);
	}

	/**
	 * Undoes onResume: stops the camera, turns the torch off, detaches ScanUpload2 and leaves NFC
	 * reader mode, so a paused screen gets no tags.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		mScannerView.stopCamera();           // Stop camera on pause
		if (flashlighton) {
			flashlighton = !flashlighton;
			mScannerView.setFlash(flashlighton);
		}

		ScanUpload2.getInstance().setActivityContext(null);
		disableNfcReader();
	}

	/**
	 * Removes the head-count listener so Firebase stops calling into a destroyed activity's views.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		fb_headcount.removeEventListener(headcountListener);
	}

	/**
	 * Gatekeeper for each decoded frame. A "PHOTO" result is a snapshot. Otherwise the frame is
	 * dropped if the last record was scanned under 3000 ms ago, if the same text repeats within
	 * 3000 ms, or if another frame is still being handled. The first two cases call finishHandler
	 * so the preview resumes; the busy case returns without it, leaving that to the frame already
	 * being handled.
	 */
	@Override
	public void handleResult(Result rawResult)
	{
		// The raw bytes carry the image, and the first two result points carry three coordinates
		// for handleScanPhoto.
		if (rawResult.getText().equals("PHOTO")) {
			handleScanPhoto(rawResult.getRawBytes(),
					(int)rawResult.getResultPoints()[0].getX(),
					(int)rawResult.getResultPoints()[0].getY(),
					(int)rawResult.getResultPoints()[1].getX());

			finishHandler();
			return;
		}

		if(scanRecord != null)
		{
			// Example: a record scanned at 10,000 ms and a frame at 12,000 ms differ by 2,000, so
			// the frame is dropped.
			long dateDiff = new Date().getTime() - scanRecord.getScanDate();

			if(dateDiff < 3000)
			{
				finishHandler();	// One scan every 3 seconds anyway
				return;
			}
		}
		String currentBarcode = rawResult.getText();
		long currentBarcodeTime = System.currentTimeMillis();

		// check for multi-scan based on timing.  No dup for 3 seconds
		if (currentBarcode.equals(lastBarcode)) {
			// Only the first accepted time counts: a repeat is dropped without updating
			// lastBarcodeTime. Reads of one code at 10,000, 12,500 and 13,100 ms drop the second
			// (2,500 ms) and accept the third (3,100 ms).
			if (currentBarcodeTime - lastBarcodeTime < 3000) {
				Log.e("Speed", "Same barcode too fast");
				finishHandler();

				return;
			}
			lastBarcode = currentBarcode;
			lastBarcodeTime = currentBarcodeTime;
		} else {
			lastBarcode = currentBarcode;
			lastBarcodeTime = currentBarcodeTime;
		}

		// From here the flag stays at 1 until finishHandler runs.
		if (!processing.compareAndSet(0, 1)) {
			Log.e("CamScan", "Got frame processing variable still set");

			return;
		}
		String barcode = currentBarcode;
		CameraScannerActivity activity = this;
		// Mobile-ID engagement codes skip the decoder. The dialog and transfer manager are set up
		// on the main looper, and the record comes back through onMobileDlResult.
		if (barcode.startsWith("mdoc:") || barcode.startsWith("mdl:")) {
			Handler mainLooper = new Handler(Looper.getMainLooper());

			mainLooper.post(new Runnable() {
				@Override
				public void run() {
					mobileDLDialog mscb = activity.onMobileDLEngagement();
					TransferManager transferManager = TransferManager.Companion.getInstance(activity);

					transferManager.initVerificationHelper();
					transferManager.setQrDeviceEngagement(currentBarcode, mscb, activity);
				}
			});
		} else {
			// A barcode scan ends passport mode and hides its label.
			mScannerView.passportMode = false;
			tvPassportMode.setVisibility(View.GONE);
			DecodingEngine de = DecodingEngine.getInstance(CameraScannerActivity.this);
			// The callback gets the decoder's verdict; a DUPLICATE result or a null record ends
			// handling early through finishHandler.
			de.doDecode(currentBarcode, ScanRecord2.ScanSource.CAMERA, this, (DecodingEngine.SCAN_RESULT result, ScanRecord2 scnrec) -> {
				if (result == DecodingEngine.SCAN_RESULT.DUPLICATE) {
					Log.e(TAG, "DecodingEngine duplicate");
					finishHandler();

					return;
				}

				if (scnrec == null) {
					Log.e(TAG, "No ScanRecord available");
					finishHandler();
					return;
				}

				// For a TD-3 passport on an NFC-capable device, asks whether to read the chip. The
				// prompt does not wait: processScanRecord below runs at once. Only a yes shows the
				// chip dialog and sets readNfcPassport, so the next tag starts a ReadTask. The
				// dialog gets the scanRecord field, which processScanRecord has by then set to
				// this record unless a later scan replaced it.
				if (scnrec.isPassportTD3() && BCS_App.isNFCAvailable()) {
					// TD-3 ePassport
					BCS_App.alertYesNo(this,
							"Scan ePassport",
							"If this passport contains an chip, do you want to read the " +
									"chip to obtain verified Id details?",
							(DialogInterface dialog, int which) -> {
								NfcPassportDlg passportDlg = new NfcPassportDlg();
								passportDlg.showDialog(activity, new NfcPassportDlg.NfcPassportScanResult() {
									@Override
									public void OnScan(ScanRecord2 scanRecord) {

									}

									@Override
									public void OnCancel() {

									}
								}, scanRecord);
								readNfcPassport = true;
								nfcPassportDlg = passportDlg;
							},
							(DialogInterface dialog, int choice) -> {
								// Cancelled
							}
					);
				}

				Log.e(TAG, "doDecode result");
				// Runs right after the chip prompt is raised; scnrec is non-null here, so the
				// photo buttons depend only on BCS_App.allowPhotos().
				processScanRecord(scnrec);
				// Snapshot button
				if (scanRecord != null && BCS_App.allowPhotos()) {
					tvPhoto.setVisibility(View.VISIBLE);
					tvPhotoIcon.setVisibility(View.VISIBLE);
				} else {
					tvPhoto.setVisibility(View.GONE);
					tvPhotoIcon.setVisibility(View.GONE);
				}

				minidetailslayout.startAnimation(animationSlideInFromLeft);
				minidetailslayout.setVisibility(View.VISIBLE);
				txtHelp.setVisibility(View.VISIBLE);
			});
		}
	}

	/**
	 * Opens the mobile-ID dialog with this activity as its result listener and returns it so the
	 * caller can pass it to the transfer manager.
	 */
	@Override
	public mobileDLDialog onMobileDLEngagement() {
		mobileDLDialog dlg = new mobileDLDialog();

		dlg.showDialog(this, this);
		return dlg;
	}

	@Override
	public void onMobileDlCompleted() {

	}

	/**
	 * Passes a mobile-ID record through DecodingEngine.onBarcodeResult with no barcode text. On
	 * the main looper it then tags the record MOBILE, shows it in the strip and opens its detail
	 * screen. If the decoder hands back null, nothing further happens here. A null incoming record
	 * only resumes scanning through finishHandler.
	 */
	@Override
	public void onMobileDlResult(ScanRecord2 newScanRecord) {
		if (newScanRecord != null) {
			DecodingEngine de = DecodingEngine.getInstance(this);
			de.onBarcodeResult(null, this, newScanRecord,(DecodingEngine.SCAN_RESULT result, ScanRecord2 sr) -> {
				if (sr != null) {
					final ScanRecord2 record = sr;

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							record.setScanSource(ScanRecord2.ScanSource.MOBILE);
							processScanRecord(record);
							showScan(record);
							return;
						}
					});
				}
			});
		}
		else {
			Log.e(TAG, "Decoding engine onBarcodeResult called with no result.");
			finishHandler();
		}
	}

	/**
	 * Makes the record current and turns it into the on-screen summary. Status is checked in a
	 * fixed order and the first match wins: invalid, banned, underage, warnings, expired, then
	 * normal, with red, red, red, orange, yellow and green backgrounds. It then counts the
	 * admission, beeps, raises alerts and ends with finishHandler, either straight away or after
	 * the questionnaire. A null record shows a reading error in red.
	 */
	private void processScanRecord(ScanRecord2 record)
	{
		scanRecord = record;

		// Glyphs for the gender column; the chain near the end picks one.
		final String defMen = "\uD83D\uDEB9";
		final String defWomen = "\uD83D\uDEBA";
		final String defMilitary = "\uD83E\uDE96";
		final String defMexico = "\uD83C\uDDF2\uD83C\uDDFD";
		final String defUnknown = "\uD83D\uDEBB";

		if(scanRecord != null)
		{
			scanRecord.setAddressVerifiedListener(this);
			miniBlacklist.setVisibility(scanRecord.isBlacklisted() ? View.VISIBLE : View.GONE);

			if(scanRecord.isBad())
			{
				// An invalid ID still shows a name when either the first or the last name is
				// non-empty; otherwise a fixed placeholder is used.
				if((scanRecord.getFirst() != null && scanRecord.getFirst().length() != 0) ||
						(scanRecord.getLast() != null && scanRecord.getLast().length() != 0))
				{
					mininame.setText(scanRecord.getNameString() + " (Invalid ID)");
				}
				else
				{
					mininame.setText("Unknown Name (Invalid ID)");
				}

				miniage.setText(String.valueOf(scanRecord.getAge()));
				minidetailslayout.setBackgroundColor(Color.RED);
			}
			else if(scanRecord.isBan())
			{
				mininame.setText(scanRecord.getNameString() + " (Banned)");
				miniage.setText(String.valueOf(scanRecord.getAge()));
				minidetailslayout.setBackgroundColor(Color.RED);
			}
			else if(scanRecord.isUnderage())
			{
				mininame.setText(scanRecord.getNameString() + " (Underage)");
				miniage.setText(String.valueOf(scanRecord.getAge()));
				minidetailslayout.setBackgroundColor(Color.RED);
			}
			else if(scanRecord.hasWarnings())
			{
				mininame.setText(scanRecord.getNameString() + " (Warning)");
				miniage.setText(String.valueOf(scanRecord.getAge()));
				minidetailslayout.setBackgroundColor(Color.rgb(255, 165, 0));
			}
			else if(scanRecord.isExpired())
			{
				if(scanRecord.isBirthday())
					mininame.setText(scanRecord.getNameString() + " \uD83C\uDF82");
				else
					mininame.setText(scanRecord.getNameString() + "(Expired)");

				miniage.setText(String.valueOf(scanRecord.getAge()));
				minidetailslayout.setBackgroundColor(Color.YELLOW);
			}
			else
			{
				if(scanRecord.isBirthday())
					mininame.setText(scanRecord.getNameString() + " \uD83C\uDF82");
				else
					mininame.setText(scanRecord.getNameString());

				miniage.setText(String.valueOf(scanRecord.getAge()));
				minidetailslayout.setBackgroundColor(Color.GREEN);
			}

			miniIdType.setText(scanRecord.getIdType());

			String city = scanRecord.getCity();
			String state = scanRecord.getState();

			// Joins city and state with a comma when both are present, falls back to whichever is
			// non-empty, and otherwise shows a placeholder. Example: city "Springfield" with an
			// empty state shows "Springfield".
			if (city != null && city.length() > 0 && state != null && state.length() > 0) {
				miniCityState.setText(scanRecord.getCity() + ", " + scanRecord.getState());
			} else {
				if (city != null && city.length() > 0) {
					miniCityState.setText(city);
				} else if (state != null && state.length() > 0) {
					miniCityState.setText(state);
				} else {
					miniCityState.setText("Address Unavailable");
				}
			}

			// Every record that is not banned, underage, invalid or expired goes into the head
			// count; records with only warnings are still counted.
			if (!(scanRecord.isBan() ||
					scanRecord.isUnderage() ||
					scanRecord.isBad() ||
					scanRecord.isExpired())) {
				int nLocal = IncrementHeadCount();
			}

			// Processing time is shown only when positive; zero or less clears the field.
			if (scanRecord.getProcessingTime() > 0) {
				miniTime.setText(String.format("%d", scanRecord.getProcessingTime()));
			} else {
				miniTime.setText("");
			}

			if(BCS_App.getBoolPreferences("beep_upon_scan"))
			{
				try
				{
					// Stops and releases the previous player before creating a new one, so a quick
					// second scan cuts the first sound off instead of overlapping it.
					if (mp != null) {
						if (mp.isPlaying()) {
							mp.stop();
						}
						mp.release();
					}

					// Any problem except expiry gets the bad beep, then a birthday gets its own
					// sound, else the good beep. Any failure, including create returning null, is
					// caught and printed.
					if (scanRecord.isBad() || scanRecord.hasWarnings() ||
							scanRecord.isUnderage() || scanRecord.isBan()) {
						mp = MediaPlayer.create(CameraScannerActivity.this, R.raw.badbeep);
					} else if (scanRecord.isBirthday()) {
						mp = MediaPlayer.create(CameraScannerActivity.this, R.raw.bday);
					} else {
						mp = MediaPlayer.create(CameraScannerActivity.this, R.raw.goodbeep);
					}
					mp.start();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}

			// A multi-scan record shows when it was last seen, with the window from
			// BCS_App.getMultiScanMinutes() written as hours by ScanAlertFragment.
			if (scanRecord.isMultiScan()) {
				int msMinutes = BCS_App.getMultiScanMinutes();
				Date lastScanDate = scanRecord.getLastScanDate();
				String strLastScan = dateTimeFormat.format(lastScanDate);
				String alertMessage = "This ID has been scanned already within the past "
						+ ScanAlertFragment.minutesToHourString(msMinutes) + " at " + strLastScan + ".";
				DialogUtil.showDialogOK(this, "Local Multi-Scan Alert", alertMessage, 0, "Dismiss",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Do nothing.
							}
						});
			}

			// Banned and VIP records look up their list entry; the title follows the entry's
			// banned flag, and the dialog reports back through OnOk_BanVip, OnCancel_BanVip and
			// OnRemove_BanVip.
			if (scanRecord.isBan() || scanRecord.isVip())
			{
				BanVipListManager banManager = BanVipListManager.getInstance();
				BanVipRecord banVipResult = banManager.getRecord(scanRecord);

				BanVipDialog banDialog = new BanVipDialog();

				if (banVipResult.banned) {
					banDialog.title = "Banned Patron Alert";
				} else {
					banDialog.title = "VIP Patron Alert";
				}

				banDialog.showDialog(this, this, banVipResult, false);
			}

			CustomListManager groupsManager = CustomListManager.getInstance();
			CustomListRecord groupAlertResult = groupsManager.shouldAlert(scanRecord);

			// A group match shows the groups dialog. It is kept in groupsDlg so a photo taken from
			// it can be handed back in onActivityResult, and both of its callbacks drop the
			// reference.
			if (groupAlertResult != null) {
				GroupsMemberDlg groupsDlg = new GroupsMemberDlg();

				this.groupsDlg = groupsDlg;

				groupsDlg.showDialog(this, launcher,
						groupAlertResult,
						new GroupsMemberDlg.GroupsDlgResult() {
							@Override
							public void OnOk_Groups(CustomListRecord record) {
								CameraScannerActivity.this.groupsDlg = null;
							}

							@Override
							public void OnCancel_Groups(CustomListRecord record) {
								CameraScannerActivity.this.groupsDlg = null;
							}
						});
			}

			// The alerts are independent, so one record can open the multi-scan, ban/VIP, group
			// and blacklist dialogs together.
			if (scanRecord.isBlacklisted()) {
				String msg = "This ID has been previously scanned by an account known to generate fake ids.  Although this Id appears to be valid is should be considered suspect and checked carefully";
				DialogUtil.showDialogOK(this, "Blacklisted Id", msg, 0, "Dismiss",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Do nothing.
							}
						});
			}
			// First match wins: female, male, military, then Mexico, else unknown.
			String gender = defUnknown;
			if (scanRecord.isGenderFemale()) {
				gender = defWomen;
			} else if (scanRecord.isGenderMale()) {
				gender = defMen;
			} else if (scanRecord.isMilitary()) {
				gender = defMilitary;
			} else if (scanRecord.isMexico()) {
				gender = defMexico;
			}
			tvMiniGender.setText(gender);
		}
		else
		{
			mininame.setText("Barcode reading Error" );
			tvMiniGender.setText(defUnknown);
			miniIdType.setText("");
			miniCityState.setText("");
			miniage.setText("");
			minidetailslayout.setBackgroundColor(Color.RED);
		}

		// With questions configured, finishHandler waits for the questionnaire's button callback,
		// so the camera does not resume while it is open; without questions it runs at once. This
		// also runs for a null record.
		if(BCS_App.getQuestions().size() > 0)
		{
			DoQuestionnaire dq = new DoQuestionnaire(CameraScannerActivity.this, scanRecord);
			dq.doQuestionnaire((DialogInterface dialog1, int which1) ->
			{
				finishHandler();
			});
		}
		else
		{
			finishHandler();
		}
	}


	/**
	 * Ends handling of a frame: forces the processing flag back to 0, logging when it was not
	 * already 0, then asks ScannerFragment.registerOrPayAction what the account may do next. SCAN
	 * resumes the preview; PAY and REGISTER close this screen and open checkout or registration;
	 * any other answer just closes it.
	 */
	private void finishHandler() {
		int value = processing.intValue();
		int exvalue = 0;

		if (value != exvalue) {
			Log.e(TAG, "finishHandler, processing value not expected value " + value);

			processing.set(exvalue);
		}
		Log.e(TAG, "Processing flag descrement " + value);

		ScannerFragment.ScanButtonAction sba = ScannerFragment.registerOrPayAction(this);

		if (sba == ScannerFragment.ScanButtonAction.PAY) {
			Intent checkoutIntent = new Intent(this, StripeCheckoutActivity.class);

			finish();
			this.startActivity(checkoutIntent);
		} else if (sba == ScannerFragment.ScanButtonAction.REGISTER) {
			Intent regIntent = new Intent(this, RegisterEmailActivity.class);

			finish();
			this.startActivity(regIntent);
		} else if (sba == ScannerFragment.ScanButtonAction.SCAN) {
			mScannerView.resumeCameraPreview2(this);
		} else {
			finish();
		}
	}

	/**
	 * Hands the record over through BCS_App.pushObject, whose returned string the detail screen
	 * gets in the SCANRECORD extra; a null record does nothing.
	 */
	private void showScan(ScanRecord2 recd)
	{
		if(recd != null)
		{
            Intent intent = new Intent(this, ScanRecordDetailActivity.class);

            intent.putExtra("SCANRECORD", BCS_App.pushObject(recd));
            startActivity(intent);
		}
	}

	private void handleScanPhoto(byte[] data, int xr1, int yr1, int xr2) {
		// Without a current record there is no scan id to save the photo under, so nothing
		// happens.
		if (scanRecord == null) {
			return;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inMutable = true;
		Bitmap mat = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		Matrix matrix = new Matrix();
		// Turning by 90 degrees makes a 640x480 frame a 480x640 bitmap.
		matrix.postRotate(90);
		mat = Bitmap.createBitmap(mat, 0, 0, mat.getWidth(), mat.getHeight(), matrix, true);
		// Quality-100 JPEG bytes wait in scanPhoto until onActivityResult, while the bitmap goes
		// to the preview through BCS_App.pushObject.
		scanPhoto = new ByteArrayOutputStream();
		mat.compress(Bitmap.CompressFormat.JPEG, 100, scanPhoto);
		String sPhoto = BCS_App.pushObject(mat);
		Intent intent = new Intent(this, DisplayPhotoActivity.class);

		intent.putExtra("PHOTORECORD", sPhoto);
		startActivityForResult(intent, 10023);
	}

	/**
	 * Request 10023 saves the pending snapshot under the current record's scan id when the preview
	 * returns RESULT_OK; the groups capture code passes a successful capture to the open groups
	 * dialog. scanPhoto is cleared after every result, and any exception is shown as a toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);

			if (requestCode == 10023) {
				if (resultCode == Activity.RESULT_OK) {
					DBHelper dbHelper = new DBHelper(this);

					dbHelper.savePicture(scanPhoto, (int) scanRecord.getScanId());
				}
			} else if (requestCode == GroupsMemberDlg.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
				if (resultCode == Activity.RESULT_OK) {
					if (groupsDlg != null) {
						groupsDlg.onPhoto();
					}
				}
			}
			scanPhoto = null;
		}
		catch (Exception ex) {
			String s = ex.toString();

			Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Confirming the dialog adds the record to the shared ban/VIP list; cancelling changes
	 * nothing.
	 */
	@Override
	public void OnOk_BanVip(BanVipRecord record)
	{
		BanVipListManager manager = BanVipListManager.getInstance();

		manager.add(record);
	}

	@Override
	public void OnCancel_BanVip(BanVipRecord record)
	{

	}

	@Override
	public void OnRemove_BanVip(BanVipRecord record)
	{
		BanVipListManager manager = BanVipListManager.getInstance();
		manager.remove(record);
	}


	/**
	 * Called by the record once address verification settles. It appends a marker to whatever the
	 * name line shows now, so status suffixes stay; other flag values set the same text back.
	 */
	@Override
	public void AddressVerified(ScanRecord2.AddressVerified flag)
	{
		String currText = mininame.getText().toString();

		if(flag == ScanRecord2.AddressVerified.VERIFIED)
		{
			currText += "\u2709\u2713";	// Envelope + check mark
		}
		else if(flag == ScanRecord2.AddressVerified.FAILED)
		{
			currText += "\u2709!";  	// Envelope + exclaimation
		}

		mininame.setText(currText);
	}

	/**
	 * Shows the blacklist label whatever value is passed.
	 */
	@Override
	public void SeenChanged(boolean seen)
	{
		miniBlacklist.setVisibility(View.VISIBLE);
	}

	////////////////////////////////////////////////////////////////////////////////////
	// NFC
	private void enableNfcReader() {
		// Reads NFC-A and NFC-B tags and skips the NDEF check, so tags reach onTagDiscovered for
		// IsoDep or the mobile-ID transfer. Nothing happens where BCS_App reports no NFC.
		if (BCS_App.isNFCAvailable()) {
			NfcAdapter
					.getDefaultAdapter(getApplicationContext())
					.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
		}
	}

	/**
	 * After the chip prompt was accepted, starts a ReadTask on the tag's IsoDep with the current
	 * record. Otherwise it opens a mobile-ID dialog and lets the transfer manager read the tag,
	 * posting that work to the main looper because it creates UI.
	 */
	@Override
	public void onTagDiscovered(Tag tag) {
		Log.e("NFC", "Tag not handle!!!");

		if (readNfcPassport) {
			if (nfcPassportDlg != null) {
				nfcPassportDlg.setMessage("Found Tag.  Reading data....");
			}
			new ReadTask(
					IsoDep.get(tag),
					scanRecord
			).execute();
		} else {
			new Handler(Looper.getMainLooper()).post(() -> {
			mobileDLDialog dlg = new mobileDLDialog();

			dlg.showDialog(this, this);

			TransferManager mTransferManager = TransferManager.Companion.getInstance(this);

			mTransferManager.nfcProcessOnTagDiscovered(this, dlg, tag);
			});
		}
	}

	private void disableNfcReader() {
		if (BCS_App.isNFCAvailable()) {
			NfcAdapter
					.getDefaultAdapter(getApplicationContext())
					.disableReaderMode(this);
		}
	}

	/**
	 * Reads an ePassport chip off the main thread, reporting progress through nfcPassportDlg.
	 * doInBackground returns the exception that stopped it, or null, and onPostExecute turns that
	 * into an error message or a finished read.
	 */
	private class ReadTask extends AsyncTask<Void, Void, Exception> {

		private IsoDep isoDep;
		private ScanRecord2 scanrecord;

		/**
		 * The dialog cannot be closed while the read runs; onPostExecute makes it closeable again
		 * on error.
		 */
		private ReadTask(IsoDep isoDep, ScanRecord2 scanRecord) {
			this.isoDep = isoDep;
			this.scanrecord = scanRecord;

			nfcPassportDlg.setCloseable(false);
		}

		@Override
		protected Exception doInBackground(Void... params) {

			try {
				// The access key comes from the outer scanRecord field, which must still hold the
				// passport's record when the tag is read.
				AccessKeySpec bacKey = scanRecord.getBACKey();
				CardService cardService = CardService.getInstance(isoDep);
				cardService.open();

				PassportService service = new PassportService(cardService, 256, 223, true, false);


				service.open();

				nfcPassportDlg.setMessage("Attempting PACE Authentication...");

				// PACE is tried with each PACEInfo in the card security file. Any exception, such
				// as one from reading that file, is logged and leaves paceSucceeded false so the
				// BAC path runs.
				boolean paceSucceeded = false;
				try {
					CardSecurityFile cardSecurityFile = new CardSecurityFile(service.getInputStream((short) 0x011D));
					Collection<SecurityInfo> securityInfoCollection = cardSecurityFile.getSecurityInfos();
					for (SecurityInfo securityInfo: securityInfoCollection) {
						if (securityInfo instanceof PACEInfo) {
							PACEInfo paceInfo = (PACEInfo)securityInfo;

							service.doPACE(bacKey,
									paceInfo.getObjectIdentifier(),
									PACEInfo.toParameterSpec(paceInfo.getParameterId()),
									null);
							paceSucceeded = true;
						}
					}
				} catch (Exception e) {
					Log.w(TAG, e);
				}
				// Selects the passport application, telling the service whether a PACE session is
				// in use.
				service.sendSelectApplet(paceSucceeded);

				// Without PACE, a read of EF.COM tests whether the files are open, and BAC runs
				// only if that read throws. Each setMessage returning true is taken as a user
				// cancel and ends the read with an exception.
				if (!paceSucceeded) {
					try {
						service.getInputStream(PassportService.EF_COM).read();
					} catch (Exception e) {
						if (nfcPassportDlg.setMessage("Attempting BAC Authentication...")) {
							throw new Exception("User cancelled");
						}
						service.doBAC(bacKey);
					}
				}
				if (nfcPassportDlg.setMessage("Authentication complete, loading personal details...")) {
					throw new Exception("User cancelled");
				}


				CardFileInputStream dg1In = service.getInputStream(PassportService.EF_DG1);
				DG1File dg1File = new DG1File(dg1In);

				dg1File.getMRZInfo();

				if (nfcPassportDlg.setMessage("Loading portrait...")) {
					throw new Exception("User cancelled");
				}

				// DG2 is read in 200-byte blocks so the dialog can show progress. Example: for a
				// 1,000-byte file, a first read of 200 bytes gives 200*100/1000 = 20%. pos grows
				// by what read returns, which can be less than a block.
				CardFileInputStream dg2In =  service.getInputStream(PassportService.EF_DG2, 200);

				int length = dg2In.getLength();
				int pos = 0;
				byte[] dg2jpg = new byte[length];
				int s = 200;

				while (pos < length) {
					s = Math.min(s, length - pos);
					pos += dg2In.read(dg2jpg, pos, s);

					int percent = ((pos * 100) / dg2In.getLength());

					if (nfcPassportDlg.setMessage("Loading portrait..." + String.valueOf(percent) + "% complete")) {
						throw new Exception("User cancelled");
					}
				}
				ByteArrayInputStream baIn = new ByteArrayInputStream(dg2jpg);

				// Face images from every FaceInfo are pooled; only the first with type 0 is saved
				// and used for hair and eye colour.
				DG2File dg2 = new DG2File(baIn);
				List<FaceInfo> faceInfos = dg2.getFaceInfos();

				List<FaceImageInfo> allFaceImageInfos = new ArrayList<FaceImageInfo>();
				for (FaceInfo faceInfo : faceInfos) {
					allFaceImageInfos.addAll(faceInfo.getFaceImageInfos());
				}
				for (FaceImageInfo faceImageInfo : allFaceImageInfos) {
					if (faceImageInfo.getType() == 0) {
						int imageLength = faceImageInfo.getImageLength();
						InputStream faceInputStream = faceImageInfo.getImageInputStream();

						byte[] m_picture = new byte[imageLength];

						faceInputStream.read(m_picture, 0, imageLength);

						DBHelper db = new DBHelper(getApplicationContext());

						db.savePicture(m_picture, (int) scanRecord.getScanId());

						FaceImageInfo.EyeColor eyeColor = faceImageInfo.getEyeColor();
						int haircolor = faceImageInfo.getHairColor();
						// Eye colour goes in by enum ordinal and hair colour as the raw code;
						// values outside the tables become UNK.
						String eye = eyeColorToString(eyeColor.ordinal());
						String hair = hairColorToString(haircolor);

						scanRecord.updateHairEyeColor(hair, eye);
						break;
					}
				}

				///////////////////////////////////////////////////////////////////
				try {
					// DG5 is optional: its first image, if any, is saved under the same scan id,
					// and any exception, such as from a chip without DG5, is only logged.
					CardFileInputStream dg5In = service.getInputStream(PassportService.EF_DG5);

					DG5File dg5File = new DG5File(dg5In);	// DG5File holds the displayed portrait

					List<DisplayedImageInfo> signatureImages = dg5File.getImages();

					if (!signatureImages.isEmpty()) {
						DisplayedImageInfo di = signatureImages.get(0);

						InputStream imageInputStream = null;
						int imageLength = 0;

						imageLength = di.getImageLength();
						imageInputStream = di.getImageInputStream();

						if (true) {
							byte[] m_picture = new byte[imageLength];

							imageInputStream.read(m_picture, 0, imageLength);
							DBHelper db = new DBHelper(getApplicationContext());

							db.savePicture(m_picture, (int) scanRecord.getScanId());
						}
					}
				} catch (Exception ex) {
					Log.w(TAG, ex);
				}

				///////////////////////////////////////////////////////////////////
				if (nfcPassportDlg.setMessage("Attempting to verify data...")) {
					throw new Exception("User cancelled");
				}
				// A DG15 key that signs this read's challenge marks the record OK; a null key or a
				// failed check marks it FAKE. If DG15 cannot be read or Active Authentication
				// throws, the exception is logged and the result is left unchanged.
				try {
					CardFileInputStream dg15In = service.getInputStream(PassportService.EF_DG15);

					DG15File dg15File = new DG15File(dg15In);
					PublicKey pk = dg15File.getPublicKey();

					// Genuine only if the chip signs a fresh challenge with the private key of DG15's public key
					// (Active Authentication); a copy of the files on another chip cannot.
					if (pk != null && activeAuthentication(service, pk)) {
						scanrecord.updateScanResult(ScanRecord2.ScanResult.OK);
					} else {
						scanrecord.updateScanResult(ScanRecord2.ScanResult.FAKE);
					}
				} catch (Exception ex) {
					Log.w(TAG, ex);
				}

				// The updated record is written back through DBHelper.updateForPassportChanges;
				// these last two messages are not checked for a cancel.
				nfcPassportDlg.setMessage("Saving changes...");

				DBHelper db = new DBHelper(getApplicationContext());

				db.updateForPassportChanges(scanrecord);

				nfcPassportDlg.setMessage("Completed");

				return null;
			}
			catch (Exception ex) {
				// Any failure, a user cancel included, ends the read and is returned for
				// onPostExecute to show.
				return ex;
			}
		}

		/**
		 * Sends a fresh 8-byte random challenge and checks the chip's reply against the DG15 key.
		 * The reply is opened with raw RSA and its message part recovered using 20, the SHA-1
		 * digest length; the signature is then verified over that part followed by the challenge.
		 * A reply made for another challenge fails, so a recorded answer cannot be replayed.
		 */
		private boolean activeAuthentication(PassportService service, PublicKey pk) throws Exception {
			byte[] challenge = new byte[8];
			new SecureRandom().nextBytes(challenge);
			byte[] response = service.doAA(pk, "SHA-1", "SHA1WithRSA/ISO9796-2", challenge).getResponse();
			Cipher aaCipher = Util.getCipher("RSA/NONE/NoPadding", Cipher.DECRYPT_MODE, pk);
			Signature aaSignature = Util.getSignature("SHA1WithRSA/ISO9796-2");
			aaSignature.initVerify(pk);
			try {
				aaSignature.update(Util.recoverMessage(20, aaCipher.doFinal(response)));
			} catch (NumberFormatException notSignedWithThisKey) {
				return false;	// the response is no ISO 9796-2 signature under DG15's key
			}
			aaSignature.update(challenge);
			return aaSignature.verify(response);
		}

		/**
		 * On error, shows the message and lets the dialog close, keeping readNfcPassport set so
		 * the next tag retries. On success, closes the dialog, leaves chip-read mode, opens the
		 * record's detail screen and turns NFC reader mode back on.
		 */
		@Override
		protected void onPostExecute(Exception result) {
			if (result != null) {
				String msg = result.getMessage();
				nfcPassportDlg.setMessage("Error: " + msg);
				nfcPassportDlg.setCloseable(true);
			}
			else {
				nfcPassportDlg.dismiss();
				nfcPassportDlg = null;
				readNfcPassport = false;
				showScan(scanRecord);
				enableNfcReader();
			}
		}

		/**
		 * Maps an eye-colour ordinal to a short code; 0 to 7 are covered and anything else gives
		 * UNK.
		 */
		private String eyeColorToString(int code) {
			String s = "UNK";
			switch (code) {
				case 0:
					s = "UNSP";
					break;
				case 1:
					s = "BLK";
					break;
				case 2:
					s = "BLU";
					break;
				case 3:
					s = "BRN";
					break;
				case 4:
					s = "GRY";
					break;
				case 5:
					s = "GRN";
					break;
				case 6:
					s = "MUL";
					break;
				case 7:
					s = "PNK";
					break;

			}
			return s;
		}

		/**
		 * Maps a hair-colour code to a short code; 0 to 9 are covered and anything else gives UNK.
		 */
		private String hairColorToString(int code) {
			String s = "UNK";
			switch (code) {
				case 0:
					s= "USPC";
					break;
				case 1:
					s = "BLD";
					break;
				case 2:
					s = "BLK";
					break;
				case 3:
					s = "BND";
					break;
				case 4:
					s = "BRN";
					break;
				case 5:
					s = "GRY";
					break;
				case 6:
					s = "WHT";
					break;
				case 7:
					s = "RED";
					break;
				case 8:
					s = "GRN";
					break;
				case 9:
					s = "BLU";
					break;
			}
			return s;
		}
	}
}
