/*
 * Holds one scanned identity record and converts it between storage and upload forms. A record can
 * come from a database cursor row, a photo file path, an authenticated mobile document response or
 * a key-value result map. The last three also read save and sync choices from app preferences and
 * take the device's last known location. Accessors and predicates expose age, validity, ban or VIP
 * status and which personal details may be shown, and toJson serialises the record, handing photo
 * scans to photoRecordToJson. Dates are epoch milliseconds with 0 meaning unknown, and getAge
 * measures against scandate, so scandate must be set before isUnderage is computed.
 */
package com.calveno.model;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.util.Log;

import com.android.identity.DeviceResponseParser;
import com.calveno.BCS_App;
import com.calveno.R;
import com.calveno.mobiledl.document.RequestMdl;
import com.calveno.server.Firebase;
import com.calveno.util.AddressVerifiedChangeListener;
import com.calveno.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.tuple.Pair;
import org.jmrtd.AccessKeySpec;
import org.jmrtd.BACKey;
import org.json.JSONObject;

public class ScanRecord2 {
    String first;
    String last;
    String street,city,state,zip;
    /**
     * Epoch milliseconds; 0 means unknown, which getAge and getDOBString check for.
     */
    long dob;
    String gender;
    boolean isUnderage;
    /**
     * Epoch milliseconds. scandate is the reference time for getAge and isExpired, and
     * getExpiresString treats an expires of 0 as unknown.
     */
    long scandate,expires;
    ScanSource scanSource;
    ScanResult scanResult;
    String md5;
    /**
     * Stays -1 until the cursor constructor reads an Id or setScanId is called.
     */
    long scanId=-1;
    /**
     * Shared formatters using the default locale and time zone; dobFormat also formats expiry
     * dates.
     */
    static DateFormat dateTimeFormat = new SimpleDateFormat("E, MMM dd yyyy HH:mm:ss");
    static DateFormat dateFormat = new SimpleDateFormat("E, MMM dd yyyy");
    static DateFormat dobFormat = new SimpleDateFormat("MM-dd-yyyy");
    /**
     * Stored codes follow the declaration order, and any code outside 0 to 2 reads back as
     * UNKNOWN.
     */
    public enum AddressVerified {UNKNOWN, FAILED, VERIFIED;
        public static AddressVerified fromInteger(int value) {
            switch(value) {
                case 0:
                    return UNKNOWN;
                case 1:
                    return FAILED;
                case 2:
                    return VERIFIED;
            }
            return UNKNOWN;
        }
    };
    AddressVerified addressVerified = AddressVerified.UNKNOWN;
    /**
     * Called from setAddressVerified with the new state; null means nothing is notified.
     */
    AddressVerifiedChangeListener listener = null;
    public enum PIIInfo {
        NEITHER, LOCAL_ONLY, REMOTE_ONLY, BOTH;
        /**
         * Codes 0 to 3 follow the declaration order; any other value falls back to BOTH, so an
         * unrecognised code allows both local and remote display.
         */
        public static PIIInfo fromInteger(int value) {
            switch(value) {
                case 0:
                    return NEITHER;
                case 1:
                    return LOCAL_ONLY;
                case 2:
                    return REMOTE_ONLY;
                case 3:
                    return BOTH;
            }
            return BOTH;        }
    };
    int processingTime;
    boolean blacklisted=false;
    int dupMatch=0;
    boolean localParse=false;
    public enum Synchronized {DONT, NO, YES;
        /**
         * Read from the Sent column; codes 0 to 2 follow the declaration order and anything else
         * becomes DONT.
         */
        public static Synchronized fromInteger(int val) {
            switch (val) {
                case 0:
                    return DONT;
                case 1:
                    return NO;
                case 2:
                    return YES;
            }
            return DONT;
        }
    }
    boolean saveLocal;
    String licenseId;
    boolean isMultiScan;
    Date lastScanDate;
    BanVipRecord.BAN_VIP banvip;
    String picturePath;
    String patronId;
    Synchronized sync;
    PIIInfo piiInfo;
    String notes;
    /**
     * Left at 0.0 when no last known location was available during construction.
     */
    double latitude,longitude,gps_accuracy;
    String height;
    String eyeColor;
    String idtype;
    int warnings;
    int multiscanMinutes;
    /**
     * Only filled by the mobile document constructor, where it holds the JPEG with the
     * verification badge drawn on.
     */
    byte[] portrait=null;
    /**
     * Null when the record has no groups; persisted as one string joined by carriage returns.
     */
    List<String> lstGroups=null;

    static SimpleDateFormat srdateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Rebuilds a saved record from the cursor's current row, so the query must select every column
     * named below. Integer codes go through the enums' fromInteger mappings, so unknown codes fall
     * back to their defaults instead of throwing.
     */
    public ScanRecord2(Cursor c) {
        this.first = c.getString(c.getColumnIndex("First"));
        this.last = c.getString(c.getColumnIndex("Last"));
        this.street = c.getString(c.getColumnIndex("Street"));
        this.city = c.getString(c.getColumnIndex("City"));
        this.state = c.getString(c.getColumnIndex("State"));
        this.zip = c.getString(c.getColumnIndex("Zip"));
        this.dob = c.getLong(c.getColumnIndex("DOB"));
        this.scandate = c.getLong(c.getColumnIndex("ScanDate"));
        this.expires = c.getLong(c.getColumnIndex("Expires"));
        this.gender = c.getString(c.getColumnIndex("Gender"));
        this.isUnderage = c.getInt(c.getColumnIndex("UnderAge"))==1;
        this.scanSource = ScanSource.fromInteger(c.getInt(c.getColumnIndex("ScanSource")));
        this.scanResult = ScanResult.fromInteger(c.getInt(c.getColumnIndex("ScanResult")));
        this.md5 = c.getString(c.getColumnIndex("MD5"));
        this.scanId = c.getLong(c.getColumnIndex("Id"));
        this.licenseId = c.getString(c.getColumnIndex("LicenseId"));
        this.isMultiScan = (c.getInt(c.getColumnIndex("MultiScan")) == 1);
        this.banvip = BanVipRecord.BAN_VIP.fromInteger(c.getInt(c.getColumnIndex("BanVip")));
        this.picturePath = c.getString(c.getColumnIndex("PicturePath"));
        this.patronId = c.getString(c.getColumnIndex("PatronId"));
        this.sync = Synchronized.fromInteger(c.getInt(c.getColumnIndex("Sent")));
        this.saveLocal = (c.getInt(c.getColumnIndex("SaveLocal")) == 1);
        this.piiInfo = PIIInfo.fromInteger(c.getInt(c.getColumnIndex("PIIInfo")));
        this.addressVerified = AddressVerified.fromInteger(c.getInt(c.getColumnIndex("AddressVerification")));
        this.notes = c.getString(c.getColumnIndex("Notes"));
        this.latitude = c.getDouble(c.getColumnIndex("Latitude"));
        this.longitude = c.getDouble(c.getColumnIndex("Longitude"));
        this.gps_accuracy = c.getDouble(c.getColumnIndex("GPSAccuracy"));
        this.height = c.getString(c.getColumnIndex("Height"));
        this.eyeColor = c.getString(c.getColumnIndex("EyeColor"));
        this.idtype = c.getString(c.getColumnIndex("IdType"));
        this.warnings = c.getInt(c.getColumnIndex("Warnings"));
        // values of 1000 and above mark a locally parsed scan
        if (warnings>=1000) {
            // For example a stored 1003 becomes 3 warnings with localParse set, while 999 stays
            // 999 warnings with localParse false.
            warnings-=1000;
            localParse=true;
        }
        // The Seen column feeds blacklisted, and toJson writes it back under the same Seen key.
        this.blacklisted=c.getInt(c.getColumnIndex("Seen"))==1;
        this.dupMatch = c.getInt(c.getColumnIndex("DupMatch"));

        String groups = c.getString(c.getColumnIndex("Groups"));
        // A null or empty Groups column leaves lstGroups null rather than an empty list; two names
        // separated by one carriage return give a two-item list.
        if (groups!=null && groups.length()>0) {
            lstGroups = new ArrayList<>();
            for (String s : groups.split("\r")) lstGroups.add(s);
        }
    }

    public enum ScanResult {OK,FAKE,UNKNOWN;
        /**
         * Only 0 and 1 have their own values; 2 and every other code map to UNKNOWN, which isBad
         * counts as not OK.
         */
        public static ScanResult fromInteger(int value) {
            switch(value) {
                case 0:
                    return OK;
                case 1:
                    return FAKE;
                default:
                    return UNKNOWN;
            }
        }
    };
    public enum ScanSource {PHOTO,CAMERA,HARDWARE,UNKNOWN,MAGSTRIPE,ZEBRA,MOBILE;
        /**
         * Codes 0 to 6 follow the declaration order; anything else is UNKNOWN.
         */
        public static ScanSource fromInteger(int value) {
            switch(value) {
                case 0:
                    return PHOTO;
                case 1:
                    return CAMERA;
                case 2:
                    return HARDWARE;
                case 3:
                    return UNKNOWN;
                case 4:
                    return MAGSTRIPE;
                case 5:
                    return ZEBRA;
                case 6:
                    return MOBILE;
            }
            return UNKNOWN;
        }
    };

    /**
     * Creates a record for a photo capture with no identity fields, so first and last stay null
     * and getNameString returns Photo. The md5 is derived from the scanner id plus the current
     * time's text, and piiInfo is fixed at BOTH whatever the preferences say.
     */
    public ScanRecord2(String scanFile) {
        zip=""; dob=0; expires=0; gender=""; isUnderage=false; scanSource = ScanSource.PHOTO;  Date dt = new Date(); md5 = Firebase.stringToMD5(BCS_App.getScannerId() + dt.toString());
        isMultiScan=false; banvip=BanVipRecord.BAN_VIP.NEITHER;
        scandate = dt.getTime(); scanResult = ScanResult.OK;
        // With cloud saving on the record starts as NO (not yet synchronised), otherwise DONT.
        if (BCS_App.getBoolPreferences("SAVE_SCAN_CLOUD")) sync = Synchronized.NO;
        else sync =Synchronized.DONT;
        isMultiScan=false;
        picturePath = scanFile;
        patronId = "";
        multiscanMinutes=0;
        saveLocal = BCS_App.getBoolPreferences("SAVE_SCAN");

        piiInfo = PIIInfo.BOTH;
        addressVerified = AddressVerified.UNKNOWN;
        Location location = BCS_App.getLastLocation();
        if (location!=null) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            gps_accuracy = location.getAccuracy();
        }
    }

    /**
     * Builds a record from a mobile identity document, starting with placeholder address, eye
     * colour, height and gender values that document entries overwrite when present. The result is
     * FAKE whenever the issuer-signed data did not authenticate.
     */
    public ScanRecord2(DeviceResponseParser.Document doc) {
        street = "Not Available"; city="";state="";zip=""; eyeColor="UNK"; height = "UNK"; gender = "UNKNOWN";
        // Set before the entry loop because getAge, called when the birth date entry arrives,
        // measures age against scandate.
        scandate=(new Date()).getTime();
        if (doc.getIssuerSignedAuthenticated()) scanResult = ScanResult.OK;
        else scanResult = ScanResult.FAKE;
        warnings=0;
        // The age threshold comes from the default_age preference; a null, empty or non-numeric
        // value leaves 21.
        String pref = BCS_App.getPreferences("default_age");
        int defaultAge =21;
        if (pref!=null && pref.length()>0) {
            try {
                defaultAge = Integer.parseInt(pref);
            }
            catch (Exception e) {
                defaultAge=21;
            }
        }

        picturePath=null;
        multiscanMinutes=0;
        saveLocal = BCS_App.getBoolPreferences("SAVE_SCAN");
        if (BCS_App.getBoolPreferences("SAVE_SCAN_CLOUD")) sync = Synchronized.NO;
        else sync =Synchronized.DONT;
        boolean savePII = BCS_App.getBoolPreferences("SAVE_PERSONAL_INFO");
        boolean savePIICloud = BCS_App.getBoolPreferences("SAVE_PERSONAL_INFO_CLOUD");
        // Both switches on give BOTH, only the local one LOCAL_ONLY, only the cloud one
        // REMOTE_ONLY, and neither gives NEITHER.
        if (savePII&&savePIICloud) piiInfo = PIIInfo.BOTH;
        else if (savePII) piiInfo = PIIInfo.LOCAL_ONLY;
        else if (savePIICloud) piiInfo = PIIInfo.REMOTE_ONLY;
        else piiInfo = PIIInfo.NEITHER;
        addressVerified = AddressVerified.UNKNOWN;
        Location location = BCS_App.getLastLocation();
        if (location!=null) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            gps_accuracy = location.getAccuracy();
        }
        scanSource = ScanSource.MOBILE;
        banvip=BanVipRecord.BAN_VIP.NEITHER;
        isMultiScan=false;
        // Entries are visited namespace by namespace and each recognised identifier writes its
        // field, so a later entry with the same identifier overwrites an earlier one.
        for (String ns : doc.getIssuerNamespaces()) {
            for (String s : doc.getIssuerEntryNames(ns)) {
                // The portrait is decoded as a mutable bitmap and re-encoded with a badge picked
                // by the authentication result; if overlaying throws, overlayImage hands back the
                // raw portrait bytes.
                if (s.equals(RequestMdl.DataItems.PORTRAIT.getIdentifier())) {
                    portrait = doc.getIssuerEntryByteString(ns, s);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inMutable = true;
                    Bitmap bmp = BitmapFactory.decodeByteArray(portrait, 0, portrait.length, options);
                    if (doc.getIssuerSignedAuthenticated()) {
                        Log.e("ScanRecord","Fully verified");
                        portrait = overlayImage(bmp, R.raw.mdlverified);
                    }
                    else {
                        Log.e("ScanRecord","Fully verified");
                        portrait = overlayImage(bmp, R.raw.mdlunverified);
                    }
                } else if (s.equals(RequestMdl.DataItems.EXTRA.getIdentifier())) {
                    // not stored
                } else if (s.equals(RequestMdl.DataItems.SIGNATURE_USUAL_MARK.getIdentifier())) {
                    // not stored
                } else if (s.equals(RequestMdl.DataItems.SEX.getIdentifier())) {
                    // The numeric sex entry uses 1 for Male and 2 for Female; any other number
                    // keeps the UNKNOWN default.
                    long sex = doc.getIssuerEntryNumber(ns, s);
                    if (sex == 1) gender = "Male";
                    if (sex == 2) gender = "Female";
                } else if (s.equals(RequestMdl.DataItems.AGE_IN_YEARS.getIdentifier())) {
                    doc.getIssuerEntryNumber(ns,s);
                    Log.d("mid","got age");
                } else if (s.equals(RequestMdl.DataItems.HEIGHT.getIdentifier())) {
                    // The numeric height is kept as its decimal text, so 175 becomes the string
                    // 175.
                    height = String.valueOf(doc.getIssuerEntryNumber(ns, s));
                    Log.e("mdl","Height: " + height);
                } else {
                    // Every remaining identifier is read as a text entry and matched below;
                    // unmatched identifiers are ignored.
                    String string = doc.getIssuerEntryString(ns, s);
                    if (s.equals(RequestMdl.DataItems.GIVEN_NAMES.getIdentifier())) {
                        first = string;
                    } else if (s.equals(RequestMdl.DataItems.FAMILY_NAME.getIdentifier())) {
                        last = string;
                    } else if (s.equals(RequestMdl.DataItems.BIRTH_DATE.getIdentifier())) {
                        Log.e("mdl","DOB = " + string);
                        // Birth date text is parsed as year-month-day in the default time zone; on
                        // a parse failure dob becomes the current time and isUnderage keeps its
                        // false default.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            dob = df.parse(string).getTime();
                            // With defaultAge 21, a holder whose twenty-first birthday falls the
                            // day after scandate gets age 20 and is marked underage.
                            isUnderage = getAge()<defaultAge;
                        }
                        catch (ParseException e) {
                            dob = new Date().getTime();
                        }
                    } else if (s.equals(RequestMdl.DataItems.ISSUE_DATE.getIdentifier())) {
                        Log.e("mdl","Issued = " + string);
                    } else if (s.equals(RequestMdl.DataItems.EXPIRY_DATE.getIdentifier())) {
                        Log.e("mdl","Expired = " + string);
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            // An unparseable expiry falls back to the current time instead of
                            // staying 0.
                            expires = df.parse(string).getTime();
                        }
                        catch (ParseException e) {
                            expires=new Date().getTime();
                        }
                    } else if (s.equals(RequestMdl.DataItems.DOCUMENT_NUMBER.getIdentifier())) {
                        Log.e("mdl","Doc# = " + string);
                        // The document number becomes both licenseId and the input for md5, so md5
                        // depends only on the document number.
                        licenseId = string;
                        md5 = Firebase.stringToMD5(string);
                    } else if (s.equals(RequestMdl.DataItems.ISSUING_AUTHORITY.getIdentifier())) {
                        Log.e("mdl","IssuedBy = " + string);
                        // idtype is the text MobileDL followed by the issuing authority.
                        idtype="MobileDL " + string;
                    } else if (s.equals(RequestMdl.DataItems.EYE_COLOUR.getIdentifier())) {
                        Log.e("mdl","Eyes: " + string);
                        eyeColor = string;
                    } else if (s.equals(RequestMdl.DataItems.RESIDENT_ADDRESS.getIdentifier())) {
                        street = string;
                    } else if (s.equals(RequestMdl.DataItems.RESIDENT_CITY.getIdentifier())) {
                        city = string;
                    } else if (s.equals(RequestMdl.DataItems.RESIDENT_STATE.getIdentifier())) {
                        state = string;
                    } else if (s.equals(RequestMdl.DataItems.RESIDENT_POSTAL_CODE.getIdentifier())) {
                        zip = string;
                    } else if (s.equals(RequestMdl.DataItems.GENDER.getIdentifier()) || s.equals(RequestMdl.DataItems.SEX.getIdentifier())) {
                        // Text gender accepts M or 1 for Male and F or 2 for Female; other text
                        // keeps the previous value.
                        if (string.equals("M") || string.equals("1")) {
                            gender = "Male";
                        } else if (string.equals("F") || string.equals("2")) {
                            gender = "Female";
                        }
                    }
                }
            }
        }
        // Computed after the loop so names and dob from any entry order are included; the map
        // constructor uses the same first|last|dob recipe.
        this.patronId = Firebase.stringToMD5(first + "|" + last + "|" + dob);
    }

    /**
     * Builds a record from a key-value result. scandate is taken as now, and the age threshold,
     * sync and PIIInfo rules match the mobile document constructor.
     */
    public ScanRecord2(Map<String, Object> map) {
        first = map.get("first").toString();
        last = map.get("last").toString();
        street = map.get("address1").toString();
        city = map.get("city").toString();
        state = map.get("state").toString();
        zip = map.get("zip").toString();
        // dob, expires and warnings must arrive as Double, and time and dupmatch as any Number; another
        // numeric type throws ClassCastException. The keys read without containsKey are required,
        // and a missing one throws NullPointerException.
        dob = ((Double) map.get("dob")).longValue();
        expires = ((Double) map.get("expires")).longValue();
        licenseId = map.get("licenseid").toString();
        gender = map.get("gender").toString();
        scandate=(new Date()).getTime();
        height = map.get("height").toString();
        eyeColor = map.get("eyecolor").toString();
        // valid must be a Boolean; true gives OK and false gives FAKE.
        if ((Boolean) map.get("valid")) scanResult = ScanResult.OK;
        else scanResult = ScanResult.FAKE;
        warnings = ((Double) map.get("warnings")).intValue();
        idtype = map.get("display").toString();
        String pref = BCS_App.getPreferences("default_age");
        int defaultAge =21;
        if (pref!=null && pref.length()>0) {
            try {
                defaultAge = Integer.parseInt(pref);
            }
            catch (Exception e) {
                defaultAge=21;
            }
        }
        // scandate was set above, so the age is measured at this scan's time.
        isUnderage = getAge()<defaultAge;
        // Unlike photo records, md5 and patronId come from the licence id and the name and birth
        // values rather than from the current time.
        md5 = Firebase.stringToMD5(licenseId);
        picturePath=null;
        patronId = Firebase.stringToMD5(first + "|" + last + "|" + dob);
        multiscanMinutes=0;
        saveLocal = BCS_App.getBoolPreferences("SAVE_SCAN");
        if (BCS_App.getBoolPreferences("SAVE_SCAN_CLOUD")) sync = Synchronized.NO;
        else sync =Synchronized.DONT;
        boolean savePII = BCS_App.getBoolPreferences("SAVE_PERSONAL_INFO");
        boolean savePIICloud = BCS_App.getBoolPreferences("SAVE_PERSONAL_INFO_CLOUD");
        if (savePII&&savePIICloud) piiInfo = PIIInfo.BOTH;
        else if (savePII) piiInfo = PIIInfo.LOCAL_ONLY;
        else if (savePIICloud) piiInfo = PIIInfo.REMOTE_ONLY;
        else piiInfo = PIIInfo.NEITHER;
        addressVerified = AddressVerified.UNKNOWN;
        Location location = BCS_App.getLastLocation();
        if (location!=null) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            gps_accuracy = location.getAccuracy();
        }
        banvip=BanVipRecord.BAN_VIP.NEITHER;
        isMultiScan=false;
        // Optional keys keep the field defaults of 0 or false when absent; time and dupmatch
        // accept any Number and are narrowed to int.
        if (map.containsKey("time")) processingTime = (int) ((Number) map.get("time")).longValue();
        if (map.containsKey("blacklist")) blacklisted = (Boolean) map.get("blacklist");
        if (map.containsKey("dupmatch")) dupMatch = (int) ((Number) map.get("dupmatch")).longValue();
        if (map.containsKey("local")) localParse = (Boolean) map.get("local");
    }

    public ScanSource getScanSource() {
        return scanSource;
    }
    public void setScanSource(ScanSource src) {
        scanSource = src;
    }
    Calendar getCalendar(Date date){
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }
    /**
     * Counts whole years from dob to scandate with a US-locale calendar in the default time zone,
     * and dob 0 gives 0. Example: dob on the 15th of a month and scandate on the 14th of the same
     * month 21 calendar years later gives 21 - 1 = 20.
     */
    public int getAge() {
        if (dob==0) return 0;
        Calendar dobCal = getCalendar(new Date(dob));
        Calendar toDay = getCalendar(new Date(scandate));
        int age = toDay.get(Calendar.YEAR) - dobCal.get(Calendar.YEAR);

        if (dobCal.get(Calendar.MONTH) > toDay.get(Calendar.MONTH)
                || (dobCal.get(Calendar.MONTH) == toDay.get(Calendar.MONTH)
                && dobCal.get(Calendar.DATE) > toDay.get(Calendar.DATE))) {
            age--;
        }
        // A dob later than scandate would produce a negative count, so it is clamped to 0.
        if (age<0) age = 0;
        return age;
    }
    public void setBanVip(BanVipRecord.BAN_VIP bv) {
        banvip = bv;
    }
    public Synchronized getSynchronized() { return sync; }
    public boolean getSaveLocal() { return saveLocal; }
    public void setSynchronized(Synchronized sent) { sync=sent; }
    /**
     * Returns Photo or Unknown only when both names are null; otherwise last, a comma, then first.
     */
    public String getNameString() {
        if (last==null && first==null)
            if (scanSource == ScanSource.PHOTO) return "Photo";
            else return "Unknown";
        else
            return last + ", " + first;
    }
    public String getScanDateString() {
        Date dt = new Date(scandate);
        return dateTimeFormat.format(dt);
    }

    public boolean isPhoto() {
        return scanSource == ScanSource.PHOTO;
    }
    public boolean isGenderMale() {
        return gender.equalsIgnoreCase("Male");
    }
    public boolean isGenderFemale() { return gender.equalsIgnoreCase("Female"); }
    public boolean isMilitary() {
        return gender.equalsIgnoreCase("Military");
    }
    public boolean isMexico() {
        return gender.equalsIgnoreCase("MX");
    }
    public Synchronized isSyncd() { return sync; }
    /**
     * Anything other than OK, including UNKNOWN, counts as bad.
     */
    public boolean isBad() {
        return scanResult != ScanResult.OK;
    }
    /**
     * Valid needs OK with zero warnings, while OK with warnings is reported by hasWarnings, so at
     * most one of the two is true.
     */
    public boolean isValid() {
        return scanResult==ScanResult.OK && warnings == 0;
    }
    public boolean hasWarnings() { return scanResult == ScanResult.OK && warnings > 0; }
    public AddressVerified getAddressVerified() { return addressVerified; }
    /**
     * The state changes before the listener is called under this record's monitor, so the callback
     * receives the new value.
     */
    public void setAddressVerified(boolean addressOk) {
        if (addressOk) addressVerified=AddressVerified.VERIFIED;
        else addressVerified = AddressVerified.FAILED;
        synchronized (this) {
            if (listener!=null) {
                listener.AddressVerified(addressVerified);
            }
        }
    }
    public void setScanId(long scanId) {
        this.scanId=scanId;
    }
    public void setAddressVerifiedListener(AddressVerifiedChangeListener l) { listener = l;}
    public boolean isUnderage() { return isUnderage; }
    public long getScanId() { return scanId; }
    public String getGender() {
        return this.gender;
    }
    public String getLicenseId() { return licenseId; }
    /**
     * Compares against scandate rather than the current time; an expires of 0 makes any record
     * with a positive scandate expired.
     */
    public boolean isExpired() { return scandate > expires; }
    public String getDOBString() {
        if (dob==0)
            return "Unknown";
        Date dt = new Date(dob);
        return dobFormat.format(dt);
    }
    public String getExpiresString() {
        if (expires==0)
            return "Unknown";
        Date dt = new Date(expires);
        return dobFormat.format(dt);
    }
    public long getExpires() { return expires; }
    public ScanResult getScanResult() { return scanResult; }
    /**
     * Clears warnings so that setting OK makes isValid true.
     */
    public void updateScanResult(ScanResult scanResult) { this.scanResult=scanResult; warnings=0;}
    public void updateHairEyeColor(String haircolor, String eyecolor) {
        eyeColor = eyecolor;
    }
    public BanVipRecord.BAN_VIP getBanVip() { return banvip; }
    public String getFirst() {return first; }
    public String getLast() { return last; }
    public long getDOB() { return dob; }
    public String getCity() { return city; }
    public String getState() { return state; }
    public String getHeight() { return height; }
    public String getEyeColor() { return eyeColor; }
    public String getStreet() { return street; }
    public String getZip() {return zip; }
    public long getScanDate() { return scandate; }
    public String getMd5() { return md5; }
    public String getPicturePath() { return picturePath; }
    /**
     * Marks the record as a repeat scan and keeps the time of the earlier scan.
     */
    public void setMultiScan(Date lastScan) { isMultiScan=true; lastScanDate = lastScan; }
    public boolean isBan() { return banvip== BanVipRecord.BAN_VIP.BAN; }
    public boolean isVip() { return banvip== BanVipRecord.BAN_VIP.VIP; }
    public boolean isMultiScan() { return isMultiScan; }
    public boolean showPIILocal() {
        return piiInfo == PIIInfo.BOTH || piiInfo == PIIInfo.LOCAL_ONLY;
    }
    public Date getLastScanDate() { return lastScanDate; }
    public boolean showPIIRemote() {
        return piiInfo == PIIInfo.BOTH || piiInfo == PIIInfo.REMOTE_ONLY;
    }
    public PIIInfo getPIIInfo() { return piiInfo; }
    public String getPatronId() {return patronId; }
    /**
     * Copies name, gender and the formatted birth date (MM-dd-yyyy or Unknown) into a new
     * BanVipRecord, leaving notes and the added date and time empty.
     */
    public BanVipRecord toBanVipRecord() {
        BanVipRecord bv = new BanVipRecord();
        bv.firstname = first;
        bv.lastname = last;
        bv.dateofbirth = getDOBString();
        bv.notes = "";
        bv.dateadded = "";
        bv.gender = gender;
        bv.timeadded = "";
        return bv;
    }
    /**
     * Serialises a photo record without identity fields, with Flags always 0. On any exception it
     * logs and returns an empty string, whereas toJson returns null.
     */
    public String photoRecordToJson() {
        String ret = "";
        try {
            JSONObject photo = new JSONObject();
            // Adds the default zone's offset at the scan instant to the epoch time, so a zone five
            // hours behind UTC subtracts 18,000,000 ms; ScanHour is the local hour of the scan.
            long timezoneAlteredTime = scandate + TimeZone.getDefault().getOffset(scandate);
            int timeHour = new Date(scandate).getHours();

            photo.put("ScanDate", timezoneAlteredTime);
            photo.put("ScanHour", timeHour);
            photo.put("Md5", md5);
            photo.put("ScannerId", BCS_App.getScannerId());
            photo.put("ScanSource", scanSource.toString());
            photo.put("ScanResult", scanResult.toString());
            photo.put("Version", BCS_App.getVersion());
            photo.put("Flags", 0);
            photo.put("Notes", notes);
            photo.put("Lat", latitude);
            photo.put("Long", longitude);
            photo.put("GPSAccuracy", gps_accuracy);
            photo.put("Venue", BCS_App.getPreferences("venueName"));
            photo.put("VenueId", BCS_App.getPreferences("venue_id"));
            // When the file does not exist the image key is sent as an empty string.
            File f = new File(getPicturePath());
            if (f.exists()) {
                // convert to byte array
                Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Log.d("PhotoUpload","original photo size " + bm.getByteCount());
                // Tries JPEG qualities 50, 45, 40 and 35, stopping early once the output is
                // non-empty and at most 1 MB; after the attempt at 35 quality drops to 30 and the
                // loop ends even if the image is still larger.
                int quality = 50;
                do {
                    baos.reset();
                    bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                    Log.d("PhotoUpload","photo shrunk to " + baos.size());
                    quality-=5;
                    if (quality<=30) break;
                } while (baos.size()>1024*1024 || baos.size()==0);
                byte[] b = baos.toByteArray();
                photo.put("image", Base64.encode(b));
            }
            else {
                photo.put("image","");
            }
            ret = photo.toString();
        }
        catch (Exception e) {
            Log.e("PhotoRecUpload","Exception converting PhotorRcord data to JSON");
        }
        return ret;
    }
    /**
     * suppressMultiscan decides whether multiscanMinutes is sent as MultiScanCheck, and with
     * positive minutes it also lets the name and street through.
     */
    public String toJson(boolean suppressMultiscan) {
        if (isPhoto()) return photoRecordToJson();
        String ret = null;
        try {
            JSONObject record = new JSONObject();
            long timezoneAlteredTime = scandate + TimeZone.getDefault().getOffset(scandate);
            // DOB is shifted by the offset at the scan instant, not at the birth date, so both
            // timestamps move by the same amount.
            long dobAlteredTime = dob + TimeZone.getDefault().getOffset(scandate);
            int timeHour = new Date(scandate).getHours();

            record.put("ScanDate", timezoneAlteredTime);
            record.put("ScanHour", timeHour);
            // Names and street are sent when remote display is allowed or when multiscan checking
            // is requested with a positive window; city, state and zip are always sent.
            if (showPIIRemote() || (suppressMultiscan && multiscanMinutes>0)) {
                record.put("First", first);
                record.put("Last", last);
                record.put("Street", street);
            }
            record.put("DOB", dobAlteredTime);
            // Military and MX go out as an empty gender and are carried by flags 16 and 32
            // instead.
            record.put("Gender", gender.equalsIgnoreCase("Military") || gender.equalsIgnoreCase("MX") ? "" : gender);
            record.put("City", city);
            record.put("State", state);
            record.put("Zip", zip);
            record.put("LicenseId", licenseId);
            record.put("Md5", md5);
            record.put("ScannerId", BCS_App.getScannerId());
            record.put("ScanResult", scanResult.toString());
            record.put("ScanSource", scanSource.toString());
            record.put("Version", BCS_App.getVersion());
            record.put("PatronId", patronId);
            record.put("SavePII", showPIIRemote());
            record.put("Expires", expires);
            if (!suppressMultiscan)
                record.put("MultiScanCheck", 0);
            else
                record.put("MultiScanCheck", multiscanMinutes);
            // Ban (1) and VIP (2) exclude each other, as do 4 and 8 and as do 16 and 32. Example:
            // a VIP with a verified address and Military gender gives 2 | 4 | 16 = 22.
            int flags = 0;
            if (isBan())
                flags=1;
            else if (isVip())
                flags=2;
            if (isMilitary())
                flags |= 16;
            else if (isMexico()) flags |= 32;
            if (addressVerified== AddressVerified.VERIFIED)
                flags |= 4;
            else if (addressVerified== AddressVerified.FAILED)
                flags |= 8;
            record.put("Flags", flags);
            record.put("Notes", notes);
            record.put("Lat", latitude);
            record.put("Long", longitude);
            record.put("GPSAccuracy", gps_accuracy);
            record.put("EyeColor", eyeColor);
            record.put("Height", height);
            record.put("Venue", BCS_App.getPreferences("venueName"));
            record.put("Warnings", warnings);
            record.put("IdType", idtype);
            record.put("Seen", blacklisted);
            record.put("DupMatch", dupMatch);
            record.put("LocalParse", localParse);

            // Groups are joined with carriage returns, matching the split in the cursor
            // constructor, and the key is left out when there are none.
            if (lstGroups!=null && lstGroups.size()>0) {
                String slist="";
                for (String s : lstGroups) {
                    if (slist.length()>0) slist+="\r";
                    slist+=s;
                }
                record.put("Groups",slist);
            }
            ret = record.toString();
        }
        catch (Exception e) {
            Log.e("ScanUpload","error converting string to java " + e.getMessage());
        }
        return ret;
    }
    public Pair<Double, Double> getLocation() {
        return Pair.of(latitude,longitude);
    }
    public double getGPSAccuracy() { return gps_accuracy; }

    public void setMultiScanMinutes(int minutes) {
        multiscanMinutes = minutes;
    }
    public String getNotes() { return notes; }
    public void setNotes(String n) {notes = n; }

    public String getIdType() {return idtype; }
    public int getWarnings() { return warnings; }
    /**
     * Compares the month and day of dob with the current date, not with scandate.
     */
    public boolean isBirthday() {
        Date d = new Date(dob);
        Date d2 = new Date();
        return d2.getMonth()==d.getMonth() && d2.getDate()==d.getDate();
    }

    public List<String> getGroups() { return lstGroups; }
    /**
     * Replaces the groups with a new list in the set's iteration order.
     */
    public void setGroups(Set<String> s) {
        lstGroups = new ArrayList<>();
        lstGroups.addAll(s);
    }
    public int getProcessingTime() { return processingTime; }
    public boolean isBlacklisted() { return blacklisted; }
    public int getDupMatch() { return dupMatch; }
    public boolean getLocalParse() { return localParse; }
    public byte[] getPortraitBytes() {
        return (portrait);
    }
    /**
     * After this, getPortraitBytes returns null.
     */
    public void clearPortraitBytes() {portrait = null; }

    // Overlay the MDL Verified image on the top of the portrait photo to
    // indicate that the MDL certificate chain validated.
    byte [] overlayImage(Bitmap portraitBitmap, int resid) {
        try {
            Bitmap overlayBitmap;
            // Draws onto a new bitmap with the portrait's size and config, then places the badge
            // at the top right, 5 pixels from the top and right edges; the result is re-encoded as
            // JPEG at quality 100.
            Bitmap bmOverlay = Bitmap.createBitmap(portraitBitmap.getWidth(), portraitBitmap.getHeight(), portraitBitmap.getConfig());
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(portraitBitmap, 0, 0, null);

            overlayBitmap = BitmapFactory.decodeResource(BCS_App.getContext().getResources(), resid);
            canvas.drawBitmap(overlayBitmap, portraitBitmap.getWidth()-overlayBitmap.getWidth()-5, 5, null);
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            bmOverlay.compress(Bitmap.CompressFormat.JPEG,100,blob);
            return(blob.toByteArray());
        }
        catch (Exception e) {
            // On failure it returns the portrait field, which at that point still holds the
            // unmodified bytes read from the document.
            return portrait;
        }
    }

    /**
     * True when idtype ends with a space followed by Passport.
     */
    public boolean isPassportTD3() {
        return idtype.endsWith(" Passport");
    }

    /**
     * Builds a jmrtd BACKey from the licence id padded with '<' to nine characters (longer ids are
     * kept whole) and from the birth and expiry dates as yyMMdd in the default time zone; for
     * example the id AB123 becomes AB123<<<<.
     */
    public AccessKeySpec getBACKey() {
        String docId = licenseId;
        while (docId.length()<9) docId+="<";
        DateFormat fmtDate = new SimpleDateFormat("yyMMdd");
        String dateOfBirth = fmtDate.format(new Date(dob));
        String expiryDate = fmtDate.format(new Date(expires));
        return (new BACKey(docId,dateOfBirth,expiryDate));
    }
}
