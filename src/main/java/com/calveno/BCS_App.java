/*
 * Application subclass that keeps process-wide state in static fields and exposes it through
 * static helpers. That state covers one SharedPreferences file for settings and counters, the
 * online and backend flags, the last GPS location, the scanner SDK handler and session id, the
 * current barcode Handler and a keyed object hand-off map. onCreate must run first, because every
 * preference helper reads the static context it stores. It writes default flags and starts a
 * thread that prunes old scans each hour using a remote retention setting. It then loads a scanner
 * SDK class by reflection, initializes Firebase, registers a network callback that drives
 * setOnline, and fetches the questionnaire and logo with Volley. Feature checks such as
 * allowQuestions combine a 32-character user id, a global flag and a local flag, and getQuestions
 * uses that result to gate the cached questionnaire.
 */
package com.calveno;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calveno.dynamicfeaturemodules.ZebraScannerInterface;
import com.calveno.model.AdminPasscodeManager;
import com.calveno.model.BanVipListManager;
import com.calveno.model.CustomListManager;
import com.calveno.model.questionaire.Question;
import com.calveno.server.DBHelper;
import com.calveno.server.ScanUpload;
import com.calveno.server.ScanUpload2;
import com.calveno.util.MyLocationListener;
import com.calveno.util.OnlineChangeListener;
import com.calveno.util.Utils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class BCS_App extends Application
{
	/**
	 * Name of the single SharedPreferences file that every preference getter and setter in this
	 * class opens in private mode.
	 */
	private static final String BCS_PREF = "BCS_Pref";
	/**
	 * Hand-off map filled by pushObject and drained by popObject; an entry stays until it is
	 * popped.
	 */
	public static HashMap<String, Object> objectMap = new HashMap<String, Object>();
	/**
	 * Holds the value from the last setOnline call; read by getHasInternet and getMultiscanAction.
	 */
	static boolean online;
	public static boolean CAME_FROM_CAMERA;
	static boolean backendAccess;
	static String Version;
	/**
	 * Set on the first setOnline call with on true, so that method starts at most one upload
	 * thread while this field is non-null.
	 */
	static ScanUpload scanUploadThread = null;
	/**
	 * Holds only one listener; adding a listener replaces the previous one.
	 */
	static OnlineChangeListener onlineListener = null;
	static Location mLastLocation;
	static FusedLocationProviderClient mFusedLocationClient;
	public static MyLocationListener locationListener;
	/**
	 * Keeps the newest non-null location, so getLastLocation still returns the previous location
	 * when an update carries none.
	 */
	static LocationCallback fusedTrackerCallback = new LocationCallback()
	{
		@Override
		public void onLocationResult(LocationResult result)
		{
			if(result.getLastLocation() != null)
				mLastLocation = result.getLastLocation();
		}
	};
	private static ZebraStateChange zebraChangeListener;
	/**
	 * -1 means no scanner session; connectedToZebraScanner and terminateZebraScannerSession test
	 * against it.
	 */
	private static int zebraSdkId = -1;
	private static ZebraScannerInterface sdkHandler;
	private static Context context;
	/**
	 * Parsed questionnaire from getQuestionaire. It is null until a fetch or the cached fallback
	 * succeeds, and again after an empty response.
	 */
	private static List<Question> lstQuestions;
	/**
	 * Only the value 1 is given a meaning here, by isTrialRegistration.
	 */
	static int regState = 0;
	static boolean isZebraTC21;
	/**
	 * Count of outstanding resume requests. The scan plugin is resumed on the step from 0 to 1 and
	 * suspended on the step from 1 to 0.
	 */
	static int tc21enabledref = 0;
	private static final String EXTRA_SCANNERINPUTPLUGIN = "com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN";
	private static final String ACTION_DATAWEDGE = "com.symbol.datawedge.api.ACTION";
	public static Handler globalMsgHandler;
	/**
	 * A single slot: setCurrentBTBarCodeHandler replaces it, and removeBTBarCodeHandler clears it
	 * only for the same Handler.
	 */
	private static Handler currentBarCodeHandler;
	
	public static ZebraScannerInterface getZebraHandler()
	{
		return sdkHandler;
	}
		
	/**
	 * Returns the same context as getContext; it is null until onCreate has run.
	 */
	public static Context getAppContext()
	{
		return BCS_App.context;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Stored before anything else because every static preference helper, including the ones
		// called just below, reads this context.
		BCS_App.context = getApplicationContext();

		BCS_App.context = getApplicationContext();
		// Create Preferences if not existing
		if (BCS_App.getIntPreferences("DEFAULT") == 0)
		{
			// These writes run whenever the DEFAULT int is missing, zero or stored as another
			// type, since getIntPreferences returns 0 in each case. Each write commits before the
			// next step.
			savePreferences("SAVE_SCAN", true);
			savePreferences("SAVE_PERSONAL_INFO", true);
			savePreferences("MULTI_SCAN_NETWORKING", false);
			savePreferences("SAVE_SCAN_CLOUD", true);
			savePreferences("SAVE_PERSONAL_INFO_CLOUD", true);
			savePreferences("HIDE_ADDRESS", false);
		}

		ScanUpload2.init(BCS_App.context);
		
		// Waits 15 seconds, then loops hourly: it reads the retention days from the remote config,
		// stores them locally and deletes older scan records. A failed remote read keeps the stored
		// value. Any exception outside the inner try blocks, such as an interrupt, ends the loop for
		// the rest of the process.
		Thread th = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					sleep(15000);
					while (true)
					{
						// Read first so it serves as the fallback for this pass. It is 0 when
						// never saved, which disables pruning below.
						int daysToKeep = getIntPreferences("delete_scans_after_days");
						// The path includes the stored user id, so the retention setting is read
						// per user.
						String url = new Formatter(Locale.ENGLISH).format("https://project-db.example/%s/users/%s/delete_scans_after",
													                      "bcs_config",
																	      getUserId_2()).toString();

						// Tasks.await blocks, so the settings are read on this background thread
						DataSnapshot value = null;
						try
						{
							// Firebase is initialized later in onCreate, after this thread starts;
							// the first read happens only after the 15 second sleep.
							value = Tasks.await(FirebaseDatabase.getInstance().getReferenceFromUrl(url).get());
						}
						catch (ExecutionException e)
						{
							Log.e("DELETE_THREAD", "Exception getting settings. " + e);
						}
						if(value != null && value.getValue() != null)
						{
							try
							{
								// A value that is neither Long nor String, or a String that
								// does not parse, leaves the stored local value in use.
								if(value.getValue() instanceof Long)
									daysToKeep = ((Long)value.getValue()).intValue();
								else if(value.getValue() instanceof String)
									daysToKeep = Integer.valueOf(value.getValue().toString());
								// This also runs when the value was neither Long nor String, and
								// then it rewrites the unchanged local value.
								savePreferences("delete_scans_after_days", daysToKeep);
							}
							catch(Exception e)
							{

							}
						}

						try
						{
							// Zero or negative disables pruning. Example: 30 gives a cutoff of the
							// current time minus 30 days, and records dated before that are
							// removed.
							if (daysToKeep > 0)
							{
								DBHelper dbHelper = new DBHelper(getContext());
								// Find date for x days ago
								Calendar cal = Calendar.getInstance();
								cal.setTime(new Date());
								cal.add(Calendar.DATE, -daysToKeep);
								dbHelper.removeRecordsBefore(cal.getTime());
							}
						}
						catch (Exception e)
						{
							Log.e("DELETE_THREAD", "Exception deleting scans from database." + e);
						}

						sleep(60 * 60 * 1000); // one hour
					}
				}
				catch (Exception e)
				{
					Log.e("DELETE_THREAD", "Exception getting settings. " + e);
				}
			}
		};

		th.start();

		// The scanner SDK handler is loaded only on devices with a Bluetooth adapter; otherwise
		// sdkHandler stays null and getZebraHandler returns null.
		if (BluetoothAdapter.getDefaultAdapter() != null)
		{
			// The implementation is chosen by API level: one class for 31 and below, another for
			// 32 and up. Both are looked up by name, so this class needs neither at compile time,
			// and each load failure is only logged and leaves sdkHandler null.
			if(Build.VERSION.SDK_INT <= 31)
			{
                try
				{
					Class clazz = Class.forName("com.example.zebrascannerupto31.ZebraScannerUpto31");
					Constructor ctor = clazz.getConstructor(Context.class);
					sdkHandler = (ZebraScannerInterface) ctor.newInstance(new Object[]{context});
				}
				catch (NoSuchMethodException e)
				{
					Log.e("Zebra", "No constructor for Zebra <=31 API");
				}
				catch (ClassNotFoundException e)
				{
					Log.e("Zebra", "No class found for Zebra <=31 API");
				}
				catch (InvocationTargetException e)
				{
					Log.e("Zebra", "InvocationTargetException found for Zebra <=31 API");
				}
				catch (IllegalAccessException e)
				{
					Log.e("Zebra", "IllegalAccessException for Zebra <=31 API");
				}
				catch (InstantiationException e)
				{
					Log.e("Zebra", "InstantiationException for Zebra <=31 API");
				}
            }
			else
			{
				try
				{
					Class clazz = Class.forName("com.example.zebrascanner32up.ZebraScanner32Up");
					Constructor ctor = clazz.getConstructor(Context.class);
					sdkHandler = (ZebraScannerInterface) ctor.newInstance(new Object[]{context});
				}
				catch (NoSuchMethodException e)
				{
					Log.e("Zebra", "No constructor for Zebra 32+ API");
				}
				catch (ClassNotFoundException e)
				{
					Log.e("Zebra", "No class found for Zebra 32+ API");
				}
				catch (InvocationTargetException e)
				{
					Log.e("Zebra", "InvocationTargetException found for Zebra 32+ API");
				}
				catch (IllegalAccessException e)
				{
					Log.e("Zebra", "IllegalAccessException for Zebra 32+ API");
				}
				catch (InstantiationException e)
				{
					Log.e("Zebra", "InstantiationException for Zebra 32+ API");
				}
            }
		}

		// Initialize firebase db (prior to any authentication)
		FirebaseApp.initializeApp(this);
		// Also load cached configuration data
		FirebaseDatabase.getInstance().setPersistenceEnabled(true);
		
		// Calls getInstance on each manager so that each one is created during start-up.
		BanVipListManager.getInstance();
		CustomListManager.getInstance();
		AdminPasscodeManager.getInstance();
		// Runs once at start and again whenever a default network becomes available; a lost
		// network sets both flags to false through setOnline.
		Utils.isConnectedToInternet();
		ConnectivityManager.NetworkCallback networkCallBack = new ConnectivityManager.NetworkCallback()
		{
			@Override
			public void onAvailable(Network network)
			{
				Utils.isConnectedToInternet();
			}

			@Override
			public void onLost(Network network)
			{
				BCS_App.setOnline(false, false);
			}
		};


		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Registered for the life of the process; nothing here unregisters it.
		connMgr.registerDefaultNetworkCallback(networkCallBack);

		// Both fetches only queue Volley requests, so their results arrive later on Volley
		// callbacks, while this thread ends after its 30 second sleep.
		new Thread()
		{
			@Override
			public void run()
			{
				getQuestionaire();
				getLogo();

				try
				{
					sleep(1000 * 30);
				}
				catch (Exception ex)
				{

				}
			}
		}.start();

		// Matches on the manufacturer string alone, so any device from that maker sets the flag
		// used by the suspend and resume methods.
		if (Build.MANUFACTURER.contains("Zebra Technologies"))
			isZebraTC21 = true;

		// Tracking starts only when the GPS tagging preference is on; see StartGPSMonitor.
		StartGPSMonitor();
	}
	
	/**
	 * Does nothing when tagging is off or a client already exists, so repeated calls do not
	 * register the callback twice. Without fine-location permission it turns the preference off
	 * instead of requesting the permission. Updates arrive every 30 seconds on the main looper.
	 */
	public static void StartGPSMonitor()
	{
		if(getBoolPreferences("gps_tag_scans") && mFusedLocationClient == null)
		{
			if(getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				LocationRequest mLocationRequest = new LocationRequest();
				mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		        mLocationRequest.setFastestInterval(30 * 1000);
		        mLocationRequest.setInterval(30 * 1000);
		     
				mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());

				mFusedLocationClient.requestLocationUpdates(mLocationRequest, fusedTrackerCallback, Looper.getMainLooper());
			}
			else
			{
				savePreferences("gps_tag_scans", false);
			}
		}
	}
	
	/**
	 * Clearing the client lets a later StartGPSMonitor register again. Clearing the location makes
	 * getLastLocation return null until the next update.
	 */
	public static void StopGPSMonitor()
	{
		if (mFusedLocationClient != null)
	        mFusedLocationClient.removeLocationUpdates(fusedTrackerCallback);
		mFusedLocationClient = null;
		mLastLocation = null;
	}
	
	/**
	 * Null when tracking is off or stopped, or when no location has arrived yet.
	 */
	public static Location getLastLocation()
	{
		return mLastLocation;
	}
	
	/**
	 * Builds one "key : value" line per stored preference, each ending in CRLF, then adds lines
	 * for the manufacturer and API level. Strings, booleans, ints and longs are appended directly;
	 * other types such as string sets use toString.
	 */
	public static String dumpPreferences()
	{
		SharedPreferences sharedPreferences = BCS_App.context.getSharedPreferences(BCS_PREF, Context.MODE_PRIVATE);
		Map<String, ?> pref = sharedPreferences.getAll();

		StringBuilder output = new StringBuilder();

		for (Map.Entry<String, ?> entry : pref.entrySet())
		{
			output.append(entry.getKey());
			output.append(" : ");

			if (entry.getValue() instanceof String)
				output.append(((String) entry.getValue()).toString());
			else if (entry.getValue() instanceof Boolean)
				output.append(((Boolean) entry.getValue()).booleanValue());
			else if (entry.getValue() instanceof Integer)
				output.append(((Integer) entry.getValue()).intValue());
			else if (entry.getValue() instanceof Long)
				output.append(((Long) entry.getValue()).longValue());
			else
				output.append(entry.getValue().toString());

			output.append("\r\n");
		}

		output.append("Device: " + Build.MANUFACTURER).append("\r\n");
		output.append("OS: " + Build.VERSION.SDK_INT).append("\r\n");

		return output.toString();

	}

	public static Context getContext()
	{
		return BCS_App.context;
	}

	/**
	 * Each save overload writes with commit, which writes to storage synchronously, so the value
	 * is stored when the call returns.
	 */
	public static void savePreferences(String key, boolean boolValue)
	{
		SharedPreferences sharedPreferences = BCS_App.context.getSharedPreferences(BCS_PREF, Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, boolValue);
		editor.commit();
	}

	public static void savePreferences(String key, String stringValue)
	{
		SharedPreferences sharedPreferences = BCS_App.context.getSharedPreferences(BCS_PREF, Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putString(key, stringValue);
		editor.commit();
	}

	public static void savePreferences(String key, int intValue)
	{
		SharedPreferences sharedPreferences = BCS_App.context.getSharedPreferences(BCS_PREF, Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putInt(key, intValue);
		editor.commit();
	}

	public static void savePreferences(String key, long longValue)
	{
		SharedPreferences sharedPreferences = BCS_App.context.getSharedPreferences(BCS_PREF, Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putLong(key, longValue);
		editor.commit();
	}

	/**
	 * Returns an empty string for a missing key, so callers can use string methods without a null
	 * check.
	 */
	public static String getPreferences(String key)
	{
		return getPreferences(key, "");
	}

	public static String getPreferences(String key, String defaultValue)
	{
		SharedPreferences sharedPreferences = BCS_App.context.getSharedPreferences(BCS_PREF, Context.MODE_PRIVATE);
		return sharedPreferences.getString(key, defaultValue);
	}

	/**
	 * Missing keys read as false, so every feature flag read this way defaults to off.
	 */
	public static boolean getBoolPreferences(String key)
	{
		SharedPreferences sharedPreferences = BCS_App.context.getSharedPreferences(BCS_PREF, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(key, false);
	}

	/**
	 * Returns 0 for a missing key, and also when the key holds another type, because the exception
	 * from getInt is caught.
	 */
	public static int getIntPreferences(String key)
	{
		SharedPreferences sharedPreferences = BCS_App.context.getSharedPreferences(BCS_PREF, Context.MODE_PRIVATE);
		try
		{
			return sharedPreferences.getInt(key, 0);
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	/**
	 * Clears every key, including DEFAULT, so the next onCreate writes the default flags again.
	 */
	public static void removeAllPreferences()
	{
		SharedPreferences sharedPreferences = BCS_App.context.getSharedPreferences(BCS_PREF, Context.MODE_PRIVATE);
		sharedPreferences.edit().clear().commit();
	}

	public static long getLongPreferences(String key)
	{
		SharedPreferences sharedPreferences = BCS_App.context.getSharedPreferences(BCS_PREF, Context.MODE_PRIVATE);
		return sharedPreferences.getLong(key, 0);
	}

	/**
	 * Updates both flags, then notifies the single listener. The first call with on true starts a
	 * ScanUpload on a new thread. Later calls skip that while scanUploadThread is non-null, and
	 * going offline does not stop the thread.
	 */
	public static void setOnline(boolean on, boolean backend)
	{
		online = on;
		backendAccess = backend;

		if (onlineListener != null)
			onlineListener.OnlineStateChange(online, backendAccess);

		if (online && scanUploadThread == null)
		{
			scanUploadThread = new ScanUpload();
			new Thread(scanUploadThread).start();
		}
	}

	public static boolean getHasInternet()
	{
		return online;
	}

	public static boolean getBackendAccess()
	{
		return backendAccess;
	}
	
	/**
	 * Returns null when no user id is stored, unlike getPreferences, which returns an empty
	 * string.
	 */
	public static String getUserId_2()
	{
		SharedPreferences sharedPreferences = BCS_App.context.getSharedPreferences(BCS_PREF, Context.MODE_PRIVATE);
		return sharedPreferences.getString("user_id", null);
	}
	
	/**
	 * Reads the duration as an int. If it was saved as a string, getInt throws and the string is
	 * parsed instead; any parse failure gives 0.
	 */
	public static int getMultiScanMinutes()
	{
		SharedPreferences sharedPreferences = BCS_App.context.getSharedPreferences(BCS_PREF, Context.MODE_PRIVATE);
		int multiScanMinutes = 0;
		try
		{
			multiScanMinutes = sharedPreferences.getInt("multi_scan_duration", 0);
		}
		catch (Exception ex)
		{
			try
			{
				// For previous version that was a list
				String minutes;
				minutes = sharedPreferences.getString("multi_scan_duration", "0");
				multiScanMinutes = Integer.parseInt(minutes);
			}
			catch (Exception e)
			{
			}
		}
		
		// Values 1 to 9 are taken as hours and converted to minutes, so 2 becomes 120; 10 and
		// above are returned as stored.
		if (multiScanMinutes > 0 && multiScanMinutes < 10)
		{
			multiScanMinutes = multiScanMinutes * 60;
		}
		
		return multiScanMinutes;
	}

	public static void saveMultiScanMinutes(int minutes)
	{
		savePreferences("multi_scan_duration", minutes);
	}

	public enum MultiScanType
	{
		NONE, LOCAL, NETWORK
	}

	/**
	 * getMultiScanMinutes returns 0 for a missing or unreadable value, so the result is NONE only
	 * for a stored negative duration. Otherwise NETWORK needs both the networking preference and
	 * the online flag, and every other case is LOCAL.
	 */
	public static MultiScanType getMultiscanAction()
	{
		MultiScanType result = MultiScanType.NONE;
		int multiScanMinutes = getMultiScanMinutes();
		boolean enableNetworking = getBoolPreferences("MULTI_SCAN_NETWORKING");

		if (multiScanMinutes >= 0)
		{
			if (enableNetworking && online)
				result = MultiScanType.NETWORK;
			else
				result = MultiScanType.LOCAL;
		}

		return result;
	}
	
	/**
	 * Same effect as removeAllPreferences.
	 */
	public static void ClearPreferences()
	{
		SharedPreferences sharedPreferences = BCS_App.context.getSharedPreferences(BCS_PREF, Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.clear();
		editor.commit();
		
	}

	/**
	 * Resets the stored total to 5 and returns 5; it does not count anything.
	 */
	public static int SetTotalScanCount()
	{
		int totalScanCounts = 5;
		savePreferences("total_scan_count", totalScanCounts);
		return totalScanCounts;
	}
	
	public static int GetTotalScanCount()
	{
		int totalScanCounts;
		totalScanCounts = getIntPreferences("total_scan_count");
		return totalScanCounts;
	}
	
	/**
	 * A missing count reads as 0, so the first call stores and returns 1.
	 */
	public static int IncrementTotalScanCount()
	{
		int totalScanCounts = GetTotalScanCount();
		totalScanCounts++;
		savePreferences("total_scan_count", totalScanCounts);
		return totalScanCounts;
	}
	
	/**
	 * Uses the same read, add one and save steps under the daily key; nothing in this class resets
	 * it.
	 */
	public static int IncrementDailyScanCount()
	{
		int dailyScanCounts;
		
		dailyScanCounts = getIntPreferences("daily_scan_count");
		dailyScanCounts++;
		savePreferences("daily_scan_count", dailyScanCounts);
		
		return dailyScanCounts;
	}
	
	/**
	 * Uses the same steps for the current headcount key.
	 */
	public static int IncrementHeadCount()
	{
		int totalCurrentInventory;
		totalCurrentInventory = getIntPreferences("current_headcount");
		totalCurrentInventory++;
		savePreferences("current_headcount", totalCurrentInventory);
		return totalCurrentInventory;
	}
	
	public static String getVenueId()
	{
		return getPreferences("venue_id");
	}
	
	public static String getScannerName()
	{
		return getPreferences("scanner_name");
	}
	
	public static void setScannerName(String scannerName )
	{
		savePreferences("scanner_name", scannerName);
	}
	
	public static String getScannerId()
	{
		return getPreferences("scanner_id");
	}
	
	/**
	 * Stores the session id and notifies the registered listener; passing -1 marks the session as
	 * ended.
	 */
	public static void setZebraScannerId(int scannerId)
	{
		zebraSdkId = scannerId;
		if(zebraChangeListener != null)
			zebraChangeListener.OnZebraStateChange();
	}

	public static void setZebraStateChangeListener(ZebraStateChange listener)
	{
		zebraChangeListener = listener;
	}
	
	/**
	 * True for any id other than -1.
	 */
	public static boolean connectedToZebraScanner()
	{
		return zebraSdkId != -1;
	}
	
	/**
	 * Asks the SDK handler to end the session only when an id is set; zebraSdkId itself is not
	 * reset here.
	 */
	public static void terminateZebraScannerSession()
	{
		if (BCS_App.connectedToZebraScanner())
		{
			sdkHandler.dcssdkTerminateCommunicationSession(zebraSdkId);
		}
	}
	
	public static int getZebraScannerSdkId()
	{
		return zebraSdkId;
	}

	public static void setScannerId(String scannerId)
	{
		savePreferences("scanner_id", scannerId);
	}

	/**
	 * On API 31 and below, both storage permissions must be granted. If either is missing, it
	 * starts a request with code 17731 and returns false, and the caller learns the outcome in its
	 * permission result callback. Above API 31 it returns true without checking.
	 */
	public static boolean checkStoragePermission(Activity activity)
	{
		if(Build.VERSION.SDK_INT <= 31)
		{
			int permissionCheck = BCS_App.getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int permissionCheck2 = BCS_App.getContext().checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED || permissionCheck2 != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 17731);
				return false;
			}
			else return true;
		}
		else
			return true;

	}

	/**
	 * Same pattern for the camera, using request code 1911.
	 */
	public static boolean checkCameraPermission(Activity activity)
	{
		int permissionCheck = BCS_App.getContext().checkCallingOrSelfPermission(Manifest.permission.CAMERA);
		
		if(permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1911);
			return false;
		}
		else
			return true;
	}


	/**
	 * Any exception from building or showing the dialog is logged and dropped, and in that case
	 * the callback never runs.
	 */
	public static void alert(Context context, String title, String msg, DialogInterface.OnClickListener callback)
	{
		try
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(title);
			dialog.setMessage(msg);
			dialog.setNeutralButton("OK", callback);
			Log.d("BCS_App", "Showing alert dialog: " + msg);
			dialog.create().show();
		}
		catch (Exception ex)
		{
			Log.d("BCS_App", "Showing alert dialog error: " + ex.getMessage());
		}
	}

	/**
	 * Same as alert, with Yes and No buttons.
	 */
	public static void alertYesNo(Context context, String title, String msg, DialogInterface.OnClickListener yesCallback, DialogInterface.OnClickListener noCallback)
	{
		try
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(title);
			dialog.setMessage(msg);
			dialog.setPositiveButton("Yes", yesCallback);
			dialog.setNegativeButton("No", noCallback);
			Log.d("BCS_App", "Showing alert dialog: " + msg);
			dialog.create().show();
		}
		catch (Exception ex)
		{
			Log.d("BCS_App", "Showing alert dialog error: " + ex.getMessage());
		}
	}

	/**
	 * Same as alert, with Continue and Cancel buttons.
	 */
	public static void alertContinueCancel(Context context, String title, String msg, DialogInterface.OnClickListener continueCallback, DialogInterface.OnClickListener cancelCallback)
	{
		try
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(title);
			dialog.setMessage(msg);
			dialog.setPositiveButton("Continue", continueCallback);
			dialog.setNegativeButton("Cancel", cancelCallback);
			Log.d("BCS_App", "Showing alert dialog: " + msg);
			dialog.create().show();
		}
		catch (Exception ex)
		{
			Log.d("BCS_App", "Showing alert dialog error: " + ex.getMessage());
		}
	}
	/**
	 * Caches the version name after the first successful lookup. A failure returns "Unknown"
	 * without caching, so later calls try again.
	 */
	public static String getVersion()
	{
		if(Version == null)
		{
			try
			{
				PackageInfo p = BCS_App.context.getPackageManager().getPackageInfo(BCS_App.context.getPackageName(), 0);
				Version = p.versionName;
			}
			catch (Exception ex)
			{
				return "Unknown";
			}
		}
		
		return Version;
	}
	
	/**
	 * Lets one component pass an object to another through a string key. The key is a random UUID,
	 * and popObject removes the entry, so a key yields its object once and null after that.
	 */
	public static String pushObject(Object obj)
	{
		String key = UUID.randomUUID().toString();
		objectMap.put(key, obj);
		return key;
	}
	
	public static Object popObject(String key)
	{
		return objectMap.remove(key);
	}

	/**
	 * Calls the new listener at once with the current state, so it need not wait for the next
	 * change.
	 */
	public static void addOnlineChangeListener(OnlineChangeListener listener)
	{
		onlineListener = listener;
		onlineListener.OnlineStateChange(online, backendAccess);
	}

	/**
	 * Clears the slot whichever listener is passed.
	 */
	public static void removeOnlineChangeListener(OnlineChangeListener listener)
	{
		onlineListener = null;
	}

	/**
	 * Requests the configured logo URL with the user id added as UID and saves the response body
	 * under "logo". An error only logs, so any logo saved earlier stays.
	 */
	void getLogo()
	{
		String url = getPreferences("url.customlogo");

		Uri.Builder builder = Uri.parse(url).buildUpon();
		builder.appendQueryParameter("UID", BCS_App.getUserId_2());
		url = builder.build().toString();

		Log.e("BCSApp", "CAlling for log " + url);
		StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				BCS_App.savePreferences("logo", response);
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.e("BCSApp", "Unable to get custom logo");
			}
		});

		// A new request queue is created for each call; the retry policy allows zero retries, so
		// the request gets a single attempt.
		RequestQueue queue = Volley.newRequestQueue(getBaseContext());
		sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 2500.0F));
		queue.add(sr);
	}

	/**
	 * Skips the fetch when no venue name is stored. The venue name is sent as the SECRET parameter
	 * and the user id as UID.
	 */
	void getQuestionaire()
	{
		String venueName = getPreferences("venueName");

		if (venueName == null || venueName.length() == 0)
			return;

		String userId = getUserId_2();

		String url = getPreferences("url.getquestionnaire");

		Uri.Builder builder = Uri.parse(url).buildUpon();
		builder.appendQueryParameter("SECRET", venueName);
		builder.appendQueryParameter("UID", userId);
		url = builder.build().toString();

		StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				// The raw response is saved before parsing, so the error path below can parse it
				// if a later fetch fails.
				BCS_App.savePreferences("questionaire", response);

				// An empty response clears the list, and getQuestions then returns an empty list.
				if (response != null && response.length() > 0)
				{
					Gson gson = new GsonBuilder().create();
					Type dataType = new TypeToken< List<Question> >() {}.getType();
					lstQuestions = gson.fromJson(response, dataType);
				}
				else
					lstQuestions = null;
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				// Fall back to the last saved questionnaire
				Log.e("BCSApp", "Unable to get questionarie settings");
				// Reads the copy saved by the last successful response; if there is none,
				// lstQuestions keeps its current value.
				String response = getPreferences("questionaire");
				if(response != null && response.length() > 0)
				{
					Gson gson = new GsonBuilder().create();
					Type dataType = new TypeToken< List<Question> >() {}.getType();
					lstQuestions = gson.fromJson(response, dataType);
				}
			}
		});

		RequestQueue queue = Volley.newRequestQueue(getBaseContext());
		sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 2500.0F));
		queue.add(sr);
	}
	
	/**
	 * This merges the globalEnableQuestions setting, which controls if any questions can be
	 * entered in the app, with the local allowquestions setting.
	 */
	public static boolean allowQuestions()
	{
		boolean allowQuestions = false;
		String userId = getUserId_2();
		// The user id must be exactly 32 characters before either flag is checked; a null id or
		// one of another length gives false.
		if(userId == null || userId.length() != 32)
			return false;
		
		allowQuestions = getBoolPreferences("globalEnableQuestions");
		if(allowQuestions == false)
			return false;
		
		SharedPreferences sharedPreferences = BCS_App.context.getSharedPreferences(BCS_PREF, Context.MODE_PRIVATE);
		try
		{
			allowQuestions = sharedPreferences.getBoolean("allowquestions", false);
		}
		catch (Exception ex)
		{
			allowQuestions = false;
		}
		return allowQuestions;
	}

	/**
	 * Applies the same three checks as allowQuestions: a 32-character user id, the global photos
	 * flag, then the local allowphotos flag.
	 */
	public static boolean allowPhotos()
	{
		boolean allowPhotos = false;
		String userId = getUserId_2();
		if(userId == null || userId.length() != 32)
			return false;
		
		allowPhotos = getBoolPreferences("globalEnablePhotos");
		if(allowPhotos == false)
			return false;
		
		SharedPreferences sharedPreferences = BCS_App.context.getSharedPreferences(BCS_PREF, Context.MODE_PRIVATE);
		try
		{
			allowPhotos = sharedPreferences.getBoolean("allowphotos", false);
		}
		catch (Exception ex)
		{
			allowPhotos = false;
		}
		return allowPhotos;
	}
	

	/**
	 * Applies the same three checks, using the address verification flags.
	 */
	public static boolean allowAddressVerification()
	{
		boolean allowAddressVerification = false;
		String userId = getUserId_2();
		if(userId == null || userId.length() != 32)
			return false;
		
		allowAddressVerification = getBoolPreferences("globalEnableAddressVerification");
		if(!allowAddressVerification)
			return false;
		

		SharedPreferences sharedPreferences = BCS_App.context.getSharedPreferences(BCS_PREF, Context.MODE_PRIVATE);
		try
		{
			allowAddressVerification = sharedPreferences.getBoolean("allowaddressverification", false);
		}
		catch (Exception ex)
		{
			allowAddressVerification = false;
		}
		return allowAddressVerification;
	}

	/**
	 * Sets only the local flag; allowPhotos still needs the global flag and a valid user id.
	 */
	public static void setAllowPhotos(boolean allow)
	{
		savePreferences("allowphotos", allow);
	}

	public static void setAllowQuestions(boolean allow)
	{
		savePreferences("allowquestions", allow);
	}

	public static void setAllowAddressVerification(boolean allow)
	{
		savePreferences("allowaddressverification", allow);
	}
	
	public static void setRegistrationState(int state)
	{
		regState = state;
	}
	
	public static boolean isTrialRegistration()
	{
		return regState == 1;
	}
	
	/**
	 * Returns the cached questionnaire only when allowQuestions is true, and the result is never
	 * null.
	 */
	public static List<Question> getQuestions()
	{
		List<Question> list = allowQuestions() ? lstQuestions : new ArrayList<Question>();
		
		// Oops questions not setup yet.
		if(list == null)
			list = new ArrayList<Question>();
		
		return list;
	}
	
	public static void setUploadScanState(String states)
	{
		savePreferences("uploadstatescans", states);
	}
	
	/**
	 * Any state code that is not exactly two characters is uploaded. A two-letter code is
	 * upper-cased, wrapped in pipes and looked up in the saved string: "ny" becomes "|NY|", which
	 * matches a saved "|CA|NY|". With nothing saved, the string is empty and the result is false.
	 */
	public static boolean uploadScanForState(String state)
	{
		if(state.length() != 2)
			return true;
		
		String uploadStates = getPreferences("uploadstatescans");
		state = "|" + state.toUpperCase() + "|";
		return uploadStates.contains(state);
	}

	/**
	 * Broadcasts an Intent with the given action and a single string extra.
	 */
	private static void sendDataWedgeIntentWithExtra(String action, String extraKey, String extraValue)
	{
		Intent dwIntent = new Intent();
		dwIntent.setAction(action);
		dwIntent.putExtra(extraKey, extraValue);
		BCS_App.context.sendBroadcast(dwIntent);
	}
	
	/**
	 * Counts down, and suspends the scan plugin only when the count reaches 0 on a device with the
	 * flag set. Example: after two resume calls, the first suspend leaves 1 and sends nothing, and
	 * the second sends the suspend.
	 */
	public static void suspendTC21Scanner()
	{
		--BCS_App.tc21enabledref;
		if(BCS_App.isZebraTC21 && BCS_App.tc21enabledref == 0)
			sendDataWedgeIntentWithExtra(ACTION_DATAWEDGE, EXTRA_SCANNERINPUTPLUGIN, "SUSPEND_PLUGIN");
	}

	/**
	 * Counts up, and resumes the plugin only on the step from 0 to 1, so nested resumes send a
	 * single broadcast.
	 */
	public static void resumeTC21Scanner()
	{
		++BCS_App.tc21enabledref;
		if(BCS_App.isZebraTC21 && BCS_App.tc21enabledref == 1)
			sendDataWedgeIntentWithExtra(ACTION_DATAWEDGE, EXTRA_SCANNERINPUTPLUGIN, "RESUME_PLUGIN");
	}
	
	/**
	 * True while resume calls outnumber suspend calls.
	 */
	public static boolean isTC21Allowed()
	{
		return BCS_App.tc21enabledref > 0;
	}
	
	/**
	 * Returns true only when a file with that fixed name exists in the public Pictures directory;
	 * any exception there returns false.
	 */
	public static boolean hasSecretKey()
	{
		try
		{

			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

			File myFile = new File(path, "DemoPicture.jpg");

			if (myFile.exists())
				return true;

			return false;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * False when the device has no NFC adapter or NFC is turned off.
	 */
	public static boolean isNFCAvailable()
	{
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(BCS_App.context);
		if(adapter == null)
			return false;
		
		return adapter.isEnabled();
	}

	/**
	 * Recurses through nested groups and sets enabled only on leaf views; the groups themselves
	 * keep their state.
	 */
	public static void disableEnableControls(boolean enable, ViewGroup vg)
	{
		for (int i = 0; i < vg.getChildCount(); i++)
		{
			View child = vg.getChildAt(i);
			if (child instanceof ViewGroup)
			{
				disableEnableControls(enable, (ViewGroup) child);
			}
			else
			{
				child.setEnabled(enable);
			}
		}
	}
	
	public static Handler getCurrentBarCodeHandler()
	{
		return currentBarCodeHandler;
	}
	
	/**
	 * Replaces any current handler, logging when one was already set.
	 */
	public static void setCurrentBTBarCodeHandler(Handler h)
	{
		if(currentBarCodeHandler != null)
			Log.e("BCS_APP", "Barcode handler overwriting current barcode handler.");
		
		currentBarCodeHandler = h;
	}

	/**
	 * Clears the slot only if h is the handler now stored, so a screen removing its own old
	 * handler cannot drop one set later by another screen.
	 */
	public static void removeBTBarCodeHandler(Handler h)
	{
		if(currentBarCodeHandler != h)
			Log.e("BCS_APP", "Remove Barcode handler not current barcode handler.");
		else
			currentBarCodeHandler = null;
	}
}
