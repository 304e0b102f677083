/*
 * Decodes raw advertisement payloads into ZebraBeacon objects, filters them, and keeps a shared
 * list of live beacons that drops each entry after a quiet period. getInstance creates the single
 * manager and sets the event callback and the two date formatters that decoding and filtering rely
 * on, so it must run before processBeaconData. processBeaconData checks the payload's code bytes
 * and maps fixed byte offsets to fields. It then applies the callback's current filters and adds
 * or replaces the entry in beaconList, reporting it as found or updated. Each accepted packet
 * schedules a BeaconExpiredTimer that removes that exact object 20 seconds later unless a newer
 * packet has replaced it.
 */
package com.zebra.scannercontrol.beacon;

import android.content.Context;
import android.icu.text.SimpleDateFormat;

import com.zebra.scannercontrol.beacon.entities.ZebraBeacon;
import com.zebra.scannercontrol.beacon.entities.ZebraBeaconFilter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class BeaconManager {
    /**
     * The single instance; its monitor is the lock shared by processBeaconData and every expiry
     * task.
     */
    private static BeaconManager beaconManager = null;
    /**
     * Set by every getInstance call, so the last caller's callback receives all events and
     * supplies the scan-enable flag and the filters.
     */
    private static IDcsBeaconEvents beaconEventsCallback = null;
    /**
     * Compared, after trimming, against the hex text of payload bytes 5 and 4, in that order.
     */
    public static String ZEBRA_BEACON_CODE = "c1 ad";

    private static BeaconExpiredTimer beaconExpiredTimer = null;

    /**
     * 20000 ms: how long a beacon stays listed after its latest accepted packet.
     */
    long BEACON_EXPIRE_TIMER = 5000 * 4;

    /**
     * Live list handed to every callback; in this file it is changed only while holding the
     * manager's lock.
     */
    public static ArrayList<ZebraBeacon> beaconList;
    /**
     * Replaced by a new Timer for each accepted packet, so each scheduled expiry runs on its own
     * Timer.
     */
    private static Timer timerForExpire;


    /**
     * Status filter value that turns the check off; any other status filter value is compared
     * case-insensitively with the stored YES/NO or ON/OFF.
     */
    public static String BEACON_FILTER_ALL = "ALL";

    /**
     * Keys of the battery and date filter maps; EQUALS is checked first and wins over TO and FROM.
     */
    public static String BEACON_FILTER_EQUALS = "EQUALS";

    public static String BEACON_FILTER_TO = "TO";
    public static String BEACON_FILTER_FROM = "FROM";

    /**
     * Values stored for the charging state and the tether alarm.
     */
    public static String BEACON_FILTER_ON = "ON";
    public static String BEACON_FILTER_OFF = "OFF";

    /**
     * Values stored for in-motion, in-cradle and connected.
     */
    public static String BEACON_FILTER_YES = "YES";
    public static String BEACON_FILTER_NO = "NO";


    /**
     * The list is created only with the first instance, so listed beacons survive later calls; the
     * callback and both formatters are replaced on every call.
     */
    public static BeaconManager getInstance(Context context, IDcsBeaconEvents callback) {
        if (beaconManager == null) {
            beaconManager = new BeaconManager();
            beaconList = new ArrayList<ZebraBeacon>();
        }
        beaconEventsCallback = callback;
        stringToDateFormatter = new SimpleDateFormat("dd MM yy");
        dateToStringFormatter = new SimpleDateFormat("dd MMM yyyy");
        return beaconManager;
    }

    /**
     * Offsets read: bytes 2-3 company id and 4-5 code (each pair as hex, higher index first), 6-11
     * model, 12-25 serial, 26 power reference, 27 battery, 28 state bits, 33-41 release name,
     * 42-44 date, 45-60 config file name.
     */
    public synchronized void processBeaconData(byte[] receivedData) {
        // The highest offset read is 60, so any payload shorter than 61 bytes is dropped.
        if (receivedData == null || receivedData.length <= 60) {
            return;
        }
        // Example: receivedData[5]=0xC1 and [4]=0xAD give "c1 ad ", which trims to the code.
        // Packets are also ignored while the callback reports that scanning is disabled.
        if(convertByteArrayToString(new byte[]{receivedData[5], receivedData[4]}).trim().equalsIgnoreCase(ZEBRA_BEACON_CODE.trim())
                && beaconEventsCallback.getBeaconScanEnable()) {
            ZebraBeacon zebraBeacon = new ZebraBeacon();
            // Stored untrimmed, so the value keeps the trailing space from the hex formatting.
            zebraBeacon.setzBeaconCode(convertByteArrayToString(new byte[]{receivedData[5], receivedData[4]}).toString());
            zebraBeacon.setzCompanyId(convertByteArrayToString(new byte[]{receivedData[3],receivedData[2]}).toString());
            zebraBeacon.setzScannerBeaconCode(convertByteArrayToString(new byte[]{receivedData[5], receivedData[4]}).toString());

            //Zebra Beacon Manufacturer Specific Data
            zebraBeacon.setzModelNumber(mapZModelNo(receivedData));
            zebraBeacon.setzSerialNumber(mapZSerialNo(receivedData));
            // One hex byte with a trailing space, such as "c5 "; filterByRSSIPowerReference
            // matches against this text.
            zebraBeacon.setzRSSIPowerReference(convertByteArrayToString(new byte[]{receivedData[26]}).toString());

            // Bits 1-7 hold the battery percentage, bit 0 the charging state
            String [] batteryByte = getByteBinaryString(receivedData[27]);

            // bs[i] holds bit i, so reading indexes 7 down to 1 gives the upper seven bits as
            // binary. Example: 0xC9 is 11001001; bits 7..1 read 1100100 = 100, and bit 0 is 1, so
            // the charge status is ON.
            zebraBeacon.setzBatteryPercentage(String.valueOf(Integer.parseInt(batteryByte[7]+batteryByte[6]+batteryByte[5]+batteryByte[4]+batteryByte[3]+batteryByte[2]+batteryByte[1], 2)));
            zebraBeacon.setzBatteryChargeStatus((batteryByte[0].equals("1") ? BEACON_FILTER_ON : BEACON_FILTER_OFF).toString());

            // Bit 0 is in motion, bit 1 in cradle, bit 2 connected and bit 3 the tether alarm; the
            // other bits are not read.
            String[] stateByte = getByteBinaryString(receivedData[28]);
            zebraBeacon.setzInMotion((stateByte[0].equals("1") ? BEACON_FILTER_YES : BEACON_FILTER_NO).toString());
            zebraBeacon.setzInCradle((stateByte[1].equals("1") ? BEACON_FILTER_YES : BEACON_FILTER_NO).toString());
            zebraBeacon.setzConnected((stateByte[2].equals("1") ? BEACON_FILTER_YES : BEACON_FILTER_NO).toString());
            zebraBeacon.setzVirtualTetherAlarm((stateByte[3].equals("1") ? BEACON_FILTER_ON : BEACON_FILTER_OFF).toString());

            zebraBeacon.setzProductReleaseName(mapZProductReleaseName(receivedData));
            // A date that will not parse drops the whole packet before any list change; other
            // runtime errors propagate.
            try {
                zebraBeacon.setzDateOfManufacture(mapZManufactureDate(receivedData));
            } catch (RuntimeException e) {
                if (!(e.getCause() instanceof ParseException)) {
                    throw e;
                }
                return;
            }
            zebraBeacon.setzConfigFileName(mapZConfigFileName(receivedData));

            // A date filter bound that will not parse makes filter throw, and that is not caught
            // here because filter is outside the try above.
            if (filter(zebraBeacon)) {
                // Membership uses ZebraBeacon.equals, so a new packet object can match an existing
                // entry.
                if (!beaconList.contains(zebraBeacon)) {
                    beaconList.add(zebraBeacon);
                    beaconEventsCallback.onFoundBeacon(beaconList, zebraBeacon);
                    // The task fires once after BEACON_EXPIRE_TIMER. Each new beacon gets its
                    // own Timer.
                    int indexOfBeacon = beaconList.indexOf(zebraBeacon);
                    timerForExpire = new Timer();
                    timerForExpire.schedule(new BeaconExpiredTimer(zebraBeacon, indexOfBeacon), BEACON_EXPIRE_TIMER);
                } else {
                    // contains found the entry, so this index is non-negative. Replacing the old
                    // object means its pending expiry task fails its identity check and removes
                    // nothing, so each packet pushes expiry back by the full delay.
                    int indexOfBeacon = beaconList.indexOf(zebraBeacon);
                    if (indexOfBeacon >= 0) {
                        beaconList.set(indexOfBeacon, zebraBeacon);
                        beaconEventsCallback.onBeaconUpdated(beaconList, zebraBeacon);
                        timerForExpire = new Timer();
                        beaconExpiredTimer = new BeaconExpiredTimer(zebraBeacon, indexOfBeacon);
                        timerForExpire.schedule(beaconExpiredTimer, BEACON_EXPIRE_TIMER);
                    }
                }
            }
        }
    }


    /**
     * Compares thirteen decoded fields case-insensitively and stops at the first difference. The
     * two code fields are not compared, and a null field in the old beacon throws.
     */
    public boolean compareBeacon(ZebraBeacon oldBeacon, ZebraBeacon newBeacon){
        if(!oldBeacon.getzCompanyId().equalsIgnoreCase(newBeacon.getzCompanyId())) return false;
        if(!oldBeacon.getzModelNumber().equalsIgnoreCase(newBeacon.getzModelNumber())) return false;
        if(!oldBeacon.getzSerialNumber().equalsIgnoreCase(newBeacon.getzSerialNumber())) return false;
        if(!oldBeacon.getzRSSIPowerReference().equalsIgnoreCase(newBeacon.getzRSSIPowerReference())) return false;
        if(!oldBeacon.getzBatteryPercentage().equalsIgnoreCase(newBeacon.getzBatteryPercentage())) return false;
        if(!oldBeacon.getzBatteryChargeStatus().equalsIgnoreCase(newBeacon.getzBatteryChargeStatus())) return false;
        if(!oldBeacon.getzInMotion().equalsIgnoreCase(newBeacon.getzInMotion())) return false;
        if(!oldBeacon.getzInCradle().equalsIgnoreCase(newBeacon.getzInCradle())) return false;
        if(!oldBeacon.getzConnected().equalsIgnoreCase(newBeacon.getzConnected())) return false;
        if(!oldBeacon.getzVirtualTetherAlarm().equalsIgnoreCase(newBeacon.getzVirtualTetherAlarm())) return false;
        if(!oldBeacon.getzProductReleaseName().equalsIgnoreCase(newBeacon.getzProductReleaseName())) return false;
        if(!oldBeacon.getzDateOfManufacture().equalsIgnoreCase(newBeacon.getzDateOfManufacture())) return false;
        if(!oldBeacon.getzConfigFileName().equalsIgnoreCase(newBeacon.getzConfigFileName())) return false;


        return true;
    }

    /**
     * b is sign-extended to int, but >>> i & 1 with i at most 7 reads only the byte's own bits.
     * The result starts with the least significant bit: 0x05 gives
     * ["1","0","1","0","0","0","0","0"].
     */
    public String[] getByteBinaryString(byte b) {
        String[] bs = new String[8];
        for (int i = 7; i >= 0; i--) {
            bs[i] = String.valueOf(b >>> i & 1);
        }
        return bs;
    }

    /**
     * Sixteen bytes, 45 to 60, become one char each with no trimming, so zero padding stays as NUL
     * chars; bytes from 0x80 upward become chars from U+FF80 by sign extension.
     */
    public String mapZConfigFileName(byte[] array){
        StringBuilder zFileName = new StringBuilder();
        for (int i = 45; i <= 60; i++) {
            zFileName.append(Character.toString((char) array[i]));
        }
        return zFileName.toString();
    }

    private static SimpleDateFormat stringToDateFormatter;
    private static SimpleDateFormat dateToStringFormatter;

    /**
     * The three bytes are read as hex text; for example, 0x15 0x03 0x22 gives "15 03 22 ", which
     * is parsed as day, month and two-digit year and output as "15 Mar 2022" in an English locale.
     * A byte containing a hex letter fails to parse and surfaces as a RuntimeException wrapping
     * the ParseException.
     */
    public String mapZManufactureDate(byte[] array){
        try {
            Date date = stringToDateFormatter.parse(convertByteArrayToString(new byte[]{array[42], array[43], array[44]}).toString());
            return dateToStringFormatter.format(date);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Nine bytes, 33 to 41, converted with the same byte-to-char rules as mapZConfigFileName.
     */
    public String mapZProductReleaseName(byte[] array){
        StringBuilder zProductReleaseName = new StringBuilder();
        for (int i = 33; i <= 41; i++) {
            zProductReleaseName.append(Character.toString((char) array[i]));
        }
        return zProductReleaseName.toString();
    }

    /**
     * Six bytes, 6 to 11, converted one char per byte.
     */
    public String mapZModelNo(byte[] array){
        StringBuilder zModelNo = new StringBuilder();
        for (int i = 6; i <= 11; i++) {
            zModelNo.append(Character.toString((char) array[i]));
        }
        return zModelNo.toString();
    }

    /**
     * Fourteen bytes, 12 to 25, converted one char per byte.
     */
    public String mapZSerialNo(byte[] array){
        StringBuilder zSerialNo = new StringBuilder();
        for (int i = 12; i <= 25; i++) {
            zSerialNo.append(Character.toString((char) array[i]));
        }
        return zSerialNo.toString();
    }

    /**
     * When it fires, this removes zBeacon and reports it as removed, unless a later packet of the
     * same beacon has replaced it in the list (that packet's own task expires it). It runs on the
     * Timer's background thread, holding the manager's lock as processBeaconData does.
     */
    static class BeaconExpiredTimer extends TimerTask {
        private final ZebraBeacon zBeacon;
        private final int index;

        BeaconExpiredTimer(ZebraBeacon beacon, int index){
            this.zBeacon = beacon;
            this.index = index;
        }

        @Override
        public void run() {
            synchronized (beaconManager) {
                if (beaconList.isEmpty() == false) {
                    try {
                        int listed = beaconList.indexOf(zBeacon);
                        // indexOf matches by equals and can land on a newer packet of the same
                        // beacon; the == check makes sure only this task's own object is removed.
                        if (listed >= 0 && beaconList.get(listed) == zBeacon) {
                            beaconList.remove(listed);
                            // Callbacks run on the Timer's thread while the lock is held, so a
                            // slow callback also delays packet processing.
                            beaconEventsCallback.onBeaconRemoved(beaconList, zBeacon);
                        }
                    }catch (IndexOutOfBoundsException e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Each byte becomes two lowercase hex digits and a space, negative bytes included: {0xC1,
     * 0xAD} gives "c1 ad ".
     */
    private String convertByteArrayToString(byte[] byteArray) {
        String result = "";
        for(byte b : byteArray)  result += String.format("%02x ", b);
        return result;
    }

    /**
     * Criteria are checked in this order, and evaluation stops at the first one that fails;
     * getBeaconFilters must return a non-null object.
     */
    public boolean filter(ZebraBeacon zebraBeacon){
        ZebraBeaconFilter beaconFilters = beaconEventsCallback.getBeaconFilters();

        if(       filterByModelNo(zebraBeacon, beaconFilters.getzModelNumber())
                && filterBySerialNo(zebraBeacon, beaconFilters.getzSerialNumber())
                && filterByRSSIPowerReference(zebraBeacon, beaconFilters.getzRSSIPowerReference())
                && filterByBatteryPercentage(zebraBeacon, beaconFilters.getzBatteryPercentage())

                && filterByBatteryChargeStatus(zebraBeacon, beaconFilters.getzBatteryChargeStatus())
                && filterByInMotion(zebraBeacon, beaconFilters.getzInMotion())
                && filterByInCradle(zebraBeacon, beaconFilters.getzInCradle())
                && filterByIsConnected(zebraBeacon, beaconFilters.getzConnected())
                && filterByVirtualTetherAlarm(zebraBeacon, beaconFilters.getzVirtualTetherAlarm())
                && filterByProductReleaseName(zebraBeacon, beaconFilters.getzProductReleaseName())
                && filterByConfigFileName(zebraBeacon, beaconFilters.getzConfigFileName())

                && filterByDateOfManufacture(zebraBeacon, beaconFilters.getzDateOfManufacture())
        ) return true;

        else return false;
    }


    /**
     * A null filter turns the check off; otherwise the test is a case-insensitive literal
     * substring search, since Pattern.quote strips regex meaning from the filter text.
     */
    public boolean filterByModelNo(ZebraBeacon zebraBeacon, String getzModelNumber) {
        if(getzModelNumber != null){
            return Pattern.compile(Pattern.quote(getzModelNumber), Pattern.CASE_INSENSITIVE)
                    .matcher(zebraBeacon.getzModelNumber())
                    .find();
        }
        return true;
    }

    /**
     * Same rule as filterByModelNo, applied to the serial number.
     */
    public boolean filterBySerialNo(ZebraBeacon zebraBeacon, String getzSerialNumber) {
        if(getzSerialNumber != null){
            return Pattern.compile(Pattern.quote(getzSerialNumber), Pattern.CASE_INSENSITIVE)
                    .matcher(zebraBeacon.getzSerialNumber())
                    .find();
        }
        return true;
    }

    /**
     * Matches against hex text such as "c5 ", so the filter "c5" passes that beacon.
     */
    public boolean filterByRSSIPowerReference(ZebraBeacon zebraBeacon, String getzRSSIPowerReference) {
        if(getzRSSIPowerReference != null){
            return Pattern.compile(Pattern.quote(getzRSSIPowerReference), Pattern.CASE_INSENSITIVE)
                    .matcher(zebraBeacon.getzRSSIPowerReference())
                    .find();
        }
        return true;
    }

    /**
     * A null map, or a map with none of the keys, passes. EQUALS wins; otherwise both bounds are
     * inclusive, so FROM 20 with TO 80 accepts 20 and 80 but rejects 100.
     */
    public boolean filterByBatteryPercentage(ZebraBeacon zebraBeacon, HashMap<String, Integer> getzBatteryPercentage) {
        if(getzBatteryPercentage != null) {
            if(getzBatteryPercentage.containsKey(BEACON_FILTER_EQUALS)){
                if(Integer.parseInt(zebraBeacon.getzBatteryPercentage())
                        == getzBatteryPercentage.get(BEACON_FILTER_EQUALS))
                    return true;
                else return false;
            } else if(getzBatteryPercentage.containsKey(BEACON_FILTER_TO) && getzBatteryPercentage.containsKey(BEACON_FILTER_FROM)) {
                if( Integer.parseInt(zebraBeacon.getzBatteryPercentage()) <= getzBatteryPercentage.get(BEACON_FILTER_TO)
                        && Integer.parseInt(zebraBeacon.getzBatteryPercentage()) >= getzBatteryPercentage.get(BEACON_FILTER_FROM))
                    return true;
                else return false;
            } else if(getzBatteryPercentage.containsKey(BEACON_FILTER_TO)){
                if( Integer.parseInt(zebraBeacon.getzBatteryPercentage()) <= getzBatteryPercentage.get(BEACON_FILTER_TO))
                    return true;
                else return false;
            } else if(getzBatteryPercentage.containsKey(BEACON_FILTER_FROM)) {
                if( Integer.parseInt(zebraBeacon.getzBatteryPercentage()) >= getzBatteryPercentage.get(BEACON_FILTER_FROM))
                    return true;
                else return false;
            }
        }
        return true;
    }

    /**
     * Status filters must be non-null. "ALL" in any case passes; any other value must equal the
     * stored ON or OFF, ignoring case.
     */
    public boolean filterByBatteryChargeStatus(ZebraBeacon zebraBeacon, String getzBatteryChargeStatus) {
        if(!getzBatteryChargeStatus.equalsIgnoreCase(BEACON_FILTER_ALL)){
            return zebraBeacon.getzBatteryChargeStatus().equalsIgnoreCase(getzBatteryChargeStatus);
        }
        return true;
    }

    /**
     * Same rule as filterByBatteryChargeStatus, against the stored YES or NO.
     */
    public boolean filterByInMotion(ZebraBeacon zebraBeacon, String getzInMotion) {
        if(!getzInMotion.equalsIgnoreCase(BEACON_FILTER_ALL)){
            return zebraBeacon.getzInMotion().equalsIgnoreCase(getzInMotion);
        }
        return true;
    }

    public boolean filterByInCradle(ZebraBeacon zebraBeacon, String getzInCradle) {
        if(!getzInCradle.equalsIgnoreCase(BEACON_FILTER_ALL)){
            return zebraBeacon.getzInCradle().equalsIgnoreCase(getzInCradle);
        }
        return true;
    }

    public boolean filterByIsConnected(ZebraBeacon zebraBeacon, String getzConnected) {
        if(!getzConnected.equalsIgnoreCase(BEACON_FILTER_ALL)){
            return zebraBeacon.getzConnected().equalsIgnoreCase(getzConnected);
        }
        return true;
    }

    /**
     * Same rule, against the stored ON or OFF.
     */
    public boolean filterByVirtualTetherAlarm(ZebraBeacon zebraBeacon, String getzVirtualTetherAlarm) {
        if(!getzVirtualTetherAlarm.equalsIgnoreCase(BEACON_FILTER_ALL)){
            return zebraBeacon.getzVirtualTetherAlarm().equalsIgnoreCase(getzVirtualTetherAlarm);
        }
        return true;
    }

    /**
     * Same substring rule as filterByModelNo; the stored name may hold NUL padding, which a
     * substring search ignores.
     */
    public boolean filterByProductReleaseName(ZebraBeacon zebraBeacon, String getzProductReleaseName) {
        if(getzProductReleaseName != null){
            return Pattern.compile(Pattern.quote(getzProductReleaseName), Pattern.CASE_INSENSITIVE)
                    .matcher(zebraBeacon.getzProductReleaseName())
                    .find();
        }
        return true;
    }

    /**
     * Same substring rule, applied to the config file name.
     */
    public boolean filterByConfigFileName(ZebraBeacon zebraBeacon, String getzConfigFileName) {
        if(getzConfigFileName != null){
            return Pattern.compile(Pattern.quote(getzConfigFileName), Pattern.CASE_INSENSITIVE)
                    .matcher(zebraBeacon.getzConfigFileName())
                    .find();
        }
        return true;
    }

    /**
     * An EQUALS value must be in the stored "dd MMM yyyy" form, while TO and FROM values are
     * parsed as "dd MM yy". Range bounds are exclusive: with FROM "01 01 20", a beacon dated 01
     * Jan 2020 fails. A bound that will not parse throws a RuntimeException.
     */
    public boolean filterByDateOfManufacture(ZebraBeacon zebraBeacon, HashMap<String, String> getzDateOfManufacture) {
        if(getzDateOfManufacture != null) {
            try {
                // Reparses the stored text with the same formatter that produced it, so the round
                // trip matches.
                Date beaconDate = dateToStringFormatter.parse(zebraBeacon.getzDateOfManufacture());
                if(getzDateOfManufacture.containsKey(BEACON_FILTER_EQUALS)){
                        return zebraBeacon.getzDateOfManufacture().equalsIgnoreCase(getzDateOfManufacture.get(BEACON_FILTER_EQUALS));
                    }
                else if(getzDateOfManufacture.containsKey(BEACON_FILTER_TO) && getzDateOfManufacture.containsKey(BEACON_FILTER_FROM)) {
                    Date fromDate = stringToDateFormatter.parse(getzDateOfManufacture.get(BEACON_FILTER_FROM));
                    Date toDate = stringToDateFormatter.parse(getzDateOfManufacture.get(BEACON_FILTER_TO));
                    if(beaconDate.after(fromDate) && beaconDate.before(toDate))
                        return true;
                    else return false;
                } else if(getzDateOfManufacture.containsKey(BEACON_FILTER_TO)){
                    Date toDate = stringToDateFormatter.parse(getzDateOfManufacture.get(BEACON_FILTER_TO));
                    return (beaconDate.before(toDate));
                } else if(getzDateOfManufacture.containsKey(BEACON_FILTER_FROM)) {
                    Date fromDate = stringToDateFormatter.parse(getzDateOfManufacture.get(BEACON_FILTER_FROM));
                    return (beaconDate.after(fromDate));
                }
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
        return true;
    }
}
