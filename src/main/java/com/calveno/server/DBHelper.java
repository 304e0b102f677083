/*
 * Stores ID-scan records, the pictures attached to them, questionnaire answers and group photos in
 * one SQLite database, and builds or step-upgrades its schema to version 14. Uploads follow a
 * shared pattern: a reader fetches unsent rows in ascending Id order (or one at a time after a
 * given Id), and a matching update call marks them sent and, for scans and answers, deletes rows
 * not flagged SaveLocal. Sync state lives in integer columns (Sent, Sync) that hold
 * ScanRecord2.Synchronized ordinals or 0/1. Most update and delete methods close the database when
 * done, while reads and inserts leave it open; SQLiteOpenHelper reopens it on the next get call.
 * Only some methods are synchronized, so that lock covers only those.
 */
package com.calveno.server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.calveno.model.GroupPhotoRecord;
import com.calveno.model.PhotoRecord;
import com.calveno.model.ScanRecord2;
import com.calveno.model.questionaire.Answer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;

public class DBHelper extends SQLiteOpenHelper
{
    static int syncclear = 0;
    public static String TAG = "DBHelper";
    /**
     * Name of the version-1 table; besides the v1-to-v2 step it appears only as a prefix in log
     * messages, while the live tables are ScanHistory, AnswerHistory, Picture and GroupPhotos.
     */
    public static String TABLE_SCAN_RECORD = "SCAN_RECORD";

    public static String COLUMN_SCANID = "recordId";
    public static String COLUMN_DATA = "record";
    public static String  COLUMN_STATUS = "isSync";
    /**
     * Column added to the version-1 table by upgradeToV2.
     */
    public static String  COLUMN_SCANDATE = "scan_date";

    public static String DATABASE_NAME = "BarAndClub.db";
    /**
     * SQLiteOpenHelper compares this to the version stored in the file; raising it runs onUpgrade,
     * so any schema change must appear both in the onCreate tables and as a new step in the
     * upgrade chain.
     */
    public static final int DATABASE_VERSION = 14;
    int curr_version = 0;

    /**
     * Opening the database here makes onCreate or onUpgrade run during construction, so schema
     * errors surface when the helper is built rather than at the first query.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.getWritableDatabase();
    }

    /**
     * Expects the app's data directory; File.length() returns 0 when the database file does not
     * exist.
     */
    public long getDBFileSize(String path) {
        String filePath = path + "/databases/BarAndClub.db";
        File file = new File(filePath);
        return file.length();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        createV4Table(db);

        createV5Table(db);

        createPictureTable(db);

        createGroupPhotoTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        int v = oldVersion;

        // Version 1 only had the SCAN_RECORD table; it gains the scan-date column before the v ==
        // 2 branch takes over.
        if(v == 1){
            db.execSQL(upgradeToV2(TABLE_SCAN_RECORD));
            v = 2;
        }

        // Version 2 has no ScanHistory yet, so it gets every table of the newest schema as a fresh
        // install does; the later steps would add columns that the full table already has.
        if(v == 2){
            onCreate(db);
            return;
        }

        // A version-3 database already has ScanHistory, so from here on every step only adds
        // columns, tables or indexes.
        if(v == 3){
            db.execSQL(upgradeV3ToV4());
            v = 4;
        }

        if(v == 4) {
            createV5Table(db);
            v = 5;
        }

        // SQLite's ALTER TABLE cannot add a NOT NULL column without a default, so upgraded rows
        // may hold null AddressVerification where a fresh install requires a value.
        if(v == 5) {
            db.execSQL(upgradeToV6());
            createPictureTable(db);
            v = 6;
        }

        if(v == 6) {
            db.execSQL(upgradeToV7());
            v = 7;
        }

        if(v == 7) {
            String[] statements = upgradeToV8();
            for(String statement : statements) {
                db.execSQL(statement);
            }

            v = 8;
        }

        if(v == 8) {
            String[] statements = upgradeToV9();
            for(String statement : statements) {
                db.execSQL(statement);
            }

            v = 9;
        }

        if(v == 9) {
            String[] statements = upgradetoV10();
            for(String statement : statements) {
                db.execSQL(statement);
            }

            v = 10;
        }

        if(v == 10) {
            String[] statements = upgradetoV11();
            for(String statement : statements) {
                db.execSQL(statement);
            }

            v = 11;
        }

        // Version 12 had no schema change; this step only moves v on so the next one runs.
        if(v == 11) {
            v = 12;
        }

        if(v == 12) {
            String[] statements = upgradetoV13();
            for(String statement : statements) {
                db.execSQL(statement);
            }

            v = 13;
        }

        if(v == 13) {
            // GroupPhotos must exist before upgradetoV14 creates its MemberId index.
            createGroupPhotoTable(db);

            String[] statements = upgradetoV14();
            for(String statement : statements) {
                db.execSQL(statement);
            }
        }
    }

    /**
     * One row per answered question; answers link to a scan through ScanDate plus MD5 rather than
     * a ScanHistory Id, which is how getAnswerRecords finds them.
     */
    void createV5Table(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS AnswerHistory (" +
                "Id\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "ScanDate INTEGER NOT NULL," +
                "MD5\tTEXT NOT NULL, " +
                "Sent\tINTEGER NOT NULL, " +
                "QuestionID INTEGER NOT NULL, " +
                "Answer TEXT NOT NULL," +
                "SaveLocal INTEGER NOT NULL)");
    }

    void createV4Table(SQLiteDatabase db) {
        db.execSQL(createScanHistoryTable());
        db.execSQL(createScanHistoryScanDateIndex());
        db.execSQL(createScanHistoryBanVipIndex());
        db.execSQL(createPatronIdScanDateIndex());
    }

    /**
     * ScanId refers to ScanHistory.Id, Sync is 0 until updatePhotoStatus sets 1, and Taken is
     * epoch milliseconds from savePicture.
     */
    void createPictureTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Picture (" +
                " Id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                " Picture BLOB NOT NULL," +
                " Notes TEXT, " +
                " ScanId INTEGER NOT NULL," +
                " Sync INTEGER NOT NULL," +
                " Taken INTEGER NOT NULL)");
    }

    /**
     * Guid identifies a photo across sync; Deleted is 0 while live and otherwise holds the removal
     * time written by removeGroupPhoto; MemberId holds the transformed member key, never the raw
     * value.
     */
    void createGroupPhotoTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS GroupPhotos (" +
                " Id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                " Guid TEXT NOT NULL, " +
                " Picture BLOB NOT NULL," +
                " MemberId TEXT NOT NULL," +
                " Sync INTEGER NOT NULL," +
                " LastAccess INTEGER NOT NULL, " +
                " Deleted INTEGER NOT NULL, " +
                " Taken INTEGER NOT NULL)");
    }
    String createPatronIdScanDateIndex() {
        return "CREATE INDEX PatronId_ScanDate ON ScanHistory(ScanDate, PatronId)";
    }

    String createScanHistoryBanVipIndex() {
        // Leads with ScanDate, so queries that filter on a date range can use it before narrowing
        // on name and birth date.
        return "CREATE INDEX ScanHistory_BanVip ON ScanHistory(ScanDate, First, Last, DOB)";
    }

    String createScanHistoryScanDateIndex() {
        return "CREATE INDEX IF NOT EXISTS ScanHistory_ScanDate ON ScanHistory (ScanDate)";
    }

    /**
     * Sent, ScanSource, ScanResult, BanVip, PIIInfo and AddressVerification store enum ordinals
     * from ScanRecord2, Warnings may carry a +1000 local-parse offset, and Groups is
     * carriage-return separated; any new column here needs a matching ALTER step for upgraded
     * installs.
     */
    String createScanHistoryTable() {
        return "CREATE TABLE IF NOT EXISTS ScanHistory (" +
                "Id\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "ScanDate INTEGER NOT NULL," +
                "First\tTEXT," +
                "Middle \tTEXT," +
                "Last\tTEXT," +
                "DOB\tINTEGER NOT NULL," +
                "Expires\tINTEGER NOT NULL," +
                "Gender\tTEXT NOT NULL," +
                "Street\tTEXT," +
                "City\tTEXT," +
                "State\tTEXT," +
                "Zip\tTEXT," +
                "LicenseId\tTEXT," +
                "MD5\tTEXT NOT NULL," +
                "Sent\tINTEGER NOT NULL," +
                "ScanSource\tINTEGER NOT NULL," +
                "ScanResult\tINTEGER NOT NULL," +
                "UnderAge\tINTEGER NOT NULL," +
                "BanVip\tINTEGER NOT NULL," +
                "MultiScan INTEGER NOT NULL," +
                "PicturePath TEXT," +
                "PatronId TEXT," +
                "PIIInfo INTEGER NOT NULL," +
                "SaveLocal INTEGER NOT NULL," +
                "AddressVerification INTEGER NOT NULL," +
                "Notes TEXT," +
                "Latitude REAL, " +
                "Longitude REAL, " +
                "GPSAccuracy REAL, " +
                "Height TEXT, " +
                "EyeColor TEXT, " +
                "IdType TEXT, " +
                "Warnings INTEGER, " +
                "Seen INTEGER, " +
                "DupMatch INTEGER, " +
                "Groups TEXT)";
    }

    String[] updateIndexes() {
        return new String[] {
                "CREATE INDEX IF NOT EXISTS ScanHistory_LastName ON (Last, ScanDate)",
                "CREATE INDEX IF NOT EXISTS ScanHistory_FirstName ON (First, ScanDate)",
                "CREATE INDEX IF NOT EXISTS ScanHistory_Age ON (DOB, ScanDate)"
        };
    }

    String upgradeV3ToV4() {
        return "ALTER TABLE ScanHistory ADD COLUMN PicturePath Text";
    }

    String upgradeToV6() {
        return "ALTER TABLE ScanHistory ADD COLUMN AddressVerification INTEGER";
    }

    String upgradeToV7() {
        return "ALTER TABLE ScanHistory ADD COLUMN Notes TEXT";
    }

    /**
     * Parameterized by table because only the version-1 table receives this column.
     */
    String upgradeToV2(String table)
    {
        return "ALTER TABLE " + table + " ADD COLUMN " + COLUMN_SCANDATE + " INTEGER";
    }

    /**
     * ALTER TABLE adds one column per statement, so multi-column steps return arrays that
     * onUpgrade runs in order.
     */
    String[] upgradeToV8() {
        return new String[] {
                "ALTER TABLE ScanHistory ADD COLUMN Latitude REAL",
                "ALTER TABLE ScanHistory ADD COLUMN Longitude REAL",
                "ALTER TABLE ScanHistory ADD COLUMN GPSAccuracy REAL"
        };
    }

    String[] upgradeToV9() {
        return new String[] {
                "ALTER TABLE ScanHistory ADD COLUMN Height TEXT",
                "ALTER TABLE ScanHistory ADD COLUMN EyeColor TEXT"
        };
    }

    String[] upgradetoV10() {
        return new String[] {
                "ALTER TABLE ScanHistory ADD COLUMN IdType TEXT",
                "ALTER TABLE ScanHistory ADD COLUMN Warnings INTEGER"
        };
    }

    String[] upgradetoV11() {
        return new String[] {
                "ALTER TABLE ScanHistory ADD COLUMN Seen INTEGER"
        };
    }

    String[] upgradetoV13() {
        return new String[] {
                "ALTER TABLE ScanHistory ADD COLUMN DupMatch INTEGER"
        };
    }

    String[] upgradetoV14() {
        return new String[] {
                "CREATE INDEX IF NOT EXISTS GroupPhoto_MemberId ON GroupPhotos (MemberId)",
                "ALTER TABLE ScanHistory ADD COLUMN Groups TEXT"
        };
    }

    /**
     * Resets Sent to 0 for rows with Id below 1000 so the unsent-record queries pick them up
     * again; failures are only logged.
     */
    void resetSync() {
        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.execSQL("UPDATE ScanHistory SET Sent = 0 WHERE Id < 1000");
            Log.e(TAG, "reset sync succeeded");
        } catch (Throwable t) {
            Log.e(TAG, "Reset sync failed: " + t.toString());
        } finally {
            db.close();
        }
    }

    public synchronized void updateSyncSpecificRecordStatus(long recordId)
    {
        final SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            String sql = "UPDATE ScanHistory SET Sent = " + ScanRecord2.Synchronized.YES.ordinal() + " WHERE Id = " + String.valueOf(recordId);
            Log.e(TAG, TABLE_SCAN_RECORD + " Query = " + sql);
            db.execSQL(sql);

            sql = "DELETE FROM ScanHistory WHERE Id = " + String.valueOf(recordId) + " AND SaveLocal = 0";
            db.execSQL(sql);

            Log.e(TAG, "Data Updated into : " + TABLE_SCAN_RECORD);
        }
        catch(Throwable t)
        {
            Log.e(TAG, "Error in updateRecordStatus method" + t.toString());
        }
        finally
        {
            db.close();
        }
    }

    public synchronized void deleteScanHistory()
    {
        final SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            // Ids come from AUTOINCREMENT and start at 1, so Id >= 0 matches every row;
            // AnswerHistory and GroupPhotos are left untouched, and only SQLException is caught.
            String sql = "DELETE FROM ScanHistory WHERE Id >= 0";
            db.execSQL(sql);
            sql = "DELETE FROM Picture WHERE Id >= 0;";
            db.execSQL(sql);

            Log.e(TAG, "Deleted Scan History");
        }
        catch(SQLException t)
        {
            Log.e(TAG, "Error in deleteScanHistory method" + t.toString());
        }
        finally
        {
            db.close();
        }
    }

    public int removeRecordsBefore(Date date) {
        final SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            // Pictures go first because the subquery needs the old ScanHistory rows to still
            // exist; deleting scans first would leave their pictures unmatched. ScanDate is
            // compared in epoch milliseconds from date.getTime().
            String sql = "DELETE FROM Picture WHERE ScanId IN (SELECT Id FROM ScanHistory WHERE ScanDate < " + date.getTime() + ")";
            db.execSQL(sql);

            sql = "DELETE FROM ScanHistory WHERE ScanDate < " + date.getTime();
            db.execSQL(sql);

            Log.e(TAG, "Deleted scan records and photos before : " + date);
        }
        catch(SQLException t)
        {
            Log.e(TAG, "Error in removeRecordsBefore method" + t.toString());
        }
        finally
        {
            db.close();
        }
        return -1;
    }

    public long saveScanRecord(ScanRecord2 rec)
    {
        ContentValues values = new ContentValues();
        values.put("ScanDate", rec.getScanDate());

        // Street, licence number, height and eye colour are stored only when the record allows
        // local PII, and stay NULL otherwise.
        if(rec.showPIILocal()) {
            values.put("Street", rec.getStreet());
            values.put("LicenseId", rec.getLicenseId());
            values.put("Height", rec.getHeight());
            values.put("EyeColor", rec.getEyeColor());
        }

        values.put("First", rec.getFirst());
        values.put("Last", rec.getLast());
        values.put("Expires", rec.getExpires());
        values.put("Gender", rec.getGender());
        values.put("City", rec.getCity());
        values.put("State", rec.getState());
        values.put("Zip", rec.getZip());
        values.put("DOB", rec.getDOB());
        values.put("Md5", rec.getMd5());
        values.put("Sent", rec.getSynchronized().ordinal());
        values.put("ScanSource", rec.getScanSource().ordinal());
        values.put("ScanResult", rec.getScanResult().ordinal());
        values.put("Underage", rec.isUnderage() ? 1:0);
        values.put("BanVip", rec.getBanVip().ordinal());
        values.put("MultiScan", rec.isMultiScan() ? 1 : 0);

        String path = rec.getPicturePath();
        // PicturePath stays NULL unless a non-empty path is given, which matters because the two
        // unsent-record queries split rows on PicturePath IS NULL.
        if(path != null && path.length() > 0)
            values.put("PicturePath", path);

        values.put("PatronId", rec.getPatronId());
        values.put("SaveLocal", rec.getSaveLocal() ? 1: 0);
        values.put("PIIInfo", rec.getPIIInfo().ordinal());
        values.put("AddressVerification", rec.getAddressVerified().ordinal());

        Pair<Double, Double> location = rec.getLocation();
        Double gpsAccuracy = rec.getGPSAccuracy();
        // Left is latitude and right is longitude; getLocation() must return a non-null pair or
        // this line throws before anything is inserted.
        values.put("Latitude", location.getLeft());
        values.put("Longitude", location.getRight());
        values.put("GPSAccuracy", gpsAccuracy);

        values.put("IdType", rec.getIdType());
        // locally parsed scans are flagged by adding 1000 to the warnings
        if(rec.getLocalParse())
            values.put("Warnings", rec.getWarnings() + 1000);
        else
            values.put("Warnings", rec.getWarnings());

        // The boolean is stored as 1 or 0, the same values updateBlacklistedStatus writes.
        values.put("Seen", rec.isBlacklisted());
        values.put("DupMatch", rec.getDupMatch());

        List<String> groups = rec.getGroups();
        if(groups != null && groups.size() > 0) {
            // Joins group names with a carriage return, so ["A", "B"] becomes "A\rB"; a null or
            // empty list leaves Groups NULL.
            String groupList = "";
            for(String group : groups) {
                if(groupList.length() > 0)
                    groupList += "\r";

                groupList += group;
            }

            values.put("Groups", groupList);
        }

        SQLiteDatabase db = this.getWritableDatabase();

        // SQLiteDatabase.insert returns -1 on failure, and that value becomes the record's scan
        // id; the update methods below refuse ids of -1.
        long recordId = db.insert("ScanHistory", null, values);
        rec.setScanId(recordId);

        // The portrait goes into Picture keyed by the new row id, and the bytes are cleared from
        // the record afterwards whether or not a picture was saved.
        if(rec.getPortraitBytes() != null && rec.getPortraitBytes().length > 0)
            savePicture(rec.getPortraitBytes(), (int)recordId);

        rec.clearPortraitBytes();

        return recordId;
    }

    /**
     * New pictures start with Sync 0, and getNextUnsyncdPhoto offers them only after their scan
     * row is marked sent.
     */
    public void savePicture(byte [] bytes, int scanId) {
        ContentValues values = new ContentValues();
        values.put("ScanId", scanId);
        values.put("Picture", bytes);
        values.put("Sync", 0);
        values.put("Taken", new Date().getTime());

        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("Picture", null, values);
    }

    public void savePicture(ByteArrayOutputStream byteArrayStream, int scanId) {
        savePicture(byteArrayStream.toByteArray(), scanId);
    }

    /**
     * Returns (picture Id, bitmap) pairs in the order SQLite yields them; BitmapFactory returns
     * null for bytes it cannot decode, so a pair's bitmap may be null.
     */
    public ArrayList<Pair<Integer, Bitmap>> getPicturesForScan(int scanId) {
        String query = "SELECT Picture, Id FROM Picture WHERE ScanId = " + String.valueOf(scanId);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        ArrayList<Pair<Integer, Bitmap>> list = new ArrayList<Pair<Integer, Bitmap>>();

        while (cursor.moveToNext()) {
            byte [] blob = cursor.getBlob(0);
            int id = cursor.getInt(1);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length, options);

            list.add(Pair.of(id, bitmap));
        }

        cursor.close();

        return list;
    }

    /**
     * Reads only the Ids, so no picture blobs are loaded.
     */
    public int[] getPhotoIdsForScan(int scanId) {
        String query = "SELECT Id FROM Picture WHERE ScanId = " + scanId;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        ArrayList<Integer> ids = new ArrayList<Integer>();
        while(cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }

        cursor.close();

        return ids.stream().mapToInt(i -> i).toArray();
    }

    public PhotoRecord getPictureWithId(int photoId) {
        // The join adds the scan's date and licence columns that PhotoRecord reads from the
        // cursor; the result is null when no picture has this Id, its scan row is gone, or any
        // exception occurs.
        String query = "SELECT Picture.*, ScanHistory.scandate, ScanHistory.licenseid FROM Picture INNER JOIN ScanHistory ON Picture.ScanId == ScanHistory.Id WHERE Picture.Id = " + String.valueOf(photoId) + " ";
        Cursor cursor = null;
        PhotoRecord result = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(query, null);

            if (cursor.moveToNext())
            {
                result = new PhotoRecord(cursor);
            }
        }
        catch (Exception e) {
        }
        finally {
            if(cursor != null)
                cursor.close();
        }

        return result;
    }

    public List<Answer> getUnsyncdAnswers(int maxRecords){
        List<Answer> answers = new ArrayList<>();

        // Oldest first, so the highest Id in the returned list is the bound to pass to
        // updateAnswerStatus afterwards.
        String query = "SELECT * FROM AnswerHistory WHERE SENT = 0 ORDER BY Id ASC LIMIT " + String.valueOf(maxRecords);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        while (cursor.moveToNext())
            answers.add(new Answer(cursor));

        cursor.close();
        return answers;
    }

    public List<ScanRecord2> getUnsyncdRecords(int maxRecords){
        List<ScanRecord2> aList = new ArrayList<>();

        // Scans without a picture path, oldest first; the last element's Id is the lastId that
        // updateSyncRecordStatus expects.
        String query = "SELECT * FROM SCANHISTORY WHERE PicturePath IS NULL AND SENT = " + ScanRecord2.Synchronized.NO.ordinal() + " ORDER BY Id ASC LIMIT " + String.valueOf(maxRecords);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        while (cursor.moveToNext())
            aList.add(new ScanRecord2(cursor));

        cursor.close();
        return aList;
    }

    public List<ScanRecord2> getUnsyncdPhotoRecords(int maxRecords){
        List<ScanRecord2> aList = new ArrayList<>();

        // The counterpart for scans that do carry a PicturePath; updateSyncRecordStatus does not
        // mark these.
        String query = "SELECT * FROM SCANHISTORY WHERE PicturePath IS NOT NULL AND SENT = " + ScanRecord2.Synchronized.NO.ordinal() + " ORDER BY Id ASC LIMIT " + String.valueOf(maxRecords);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        while (cursor.moveToNext())
            aList.add(new ScanRecord2(cursor));

        cursor.close();
        return aList;
    }

    public PhotoRecord getNextUnsyncdPhoto(long lastId) {
        // Walks unsent pictures one at a time: start with a lastId below every Id, such as 0, then
        // pass each returned photo's Id; only pictures whose scan row is already marked sent
        // qualify, and null means none are left.
        String query = "SELECT Picture.*, ScanHistory.scandate, ScanHistory.licenseid FROM Picture INNER JOIN ScanHistory ON Picture.ScanId == ScanHistory.Id WHERE Picture.Id > " + String.valueOf(lastId) + " AND ScanHistory.Sent = " + ScanRecord2.Synchronized.YES.ordinal() + " AND Sync = 0 LIMIT 1";
        Cursor cursor = null;
        PhotoRecord result = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(query, null);
            cursor.getCount();
            if(cursor.moveToFirst()) {
                result = new PhotoRecord(cursor);
            }
        }
        catch (Exception e) {
        }
        finally {
            if(cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Marks every unsent plain scan up to and including lastId, relying on the ascending-Id
     * batches from getUnsyncdRecords. Those not kept locally are then deleted. Returns false only
     * when an exception was thrown.
     */
    public synchronized boolean updateSyncRecordStatus(long lastId)
    {
        final SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            ScanRecord2.Synchronized synchronizedYes = ScanRecord2.Synchronized.YES;
            ScanRecord2.Synchronized synchronizedNo = ScanRecord2.Synchronized.NO;
            String sql = "UPDATE ScanHistory SET Sent = " + synchronizedYes.ordinal() + " WHERE Id <= " + String.valueOf(lastId) + " AND Sent = " + synchronizedNo.ordinal() + " AND PicturePath IS NULL";
            Log.e(TAG, TABLE_SCAN_RECORD + " Query = " + sql);
            db.execSQL(sql);

            // Uses the same Id bound and PicturePath filter as the update but does not test Sent,
            // so every non-kept plain scan at or below lastId is removed while SaveLocal rows
            // remain, now marked sent.
            sql = "DELETE FROM ScanHistory WHERE Id <= " + String.valueOf(lastId) + " AND SaveLocal = 0 AND PicturePath IS NULL";
            db.execSQL(sql);
            Log.e(TAG, "Data Updated into : " + TABLE_SCAN_RECORD);
        }
        catch(Throwable t)
        {
            Log.e(TAG, "Error in updateRecordStatus method" + t.toString());
            return false;
        }
        finally {
            db.close();
        }

        return true;
    }

    /**
     * Marks every answer with Id <= lastId as sent.
     */
    public synchronized boolean updateAnswerStatus(long lastId)
    {
        final SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            String sql = "UPDATE AnswerHistory SET Sent = 1 WHERE Id <= " + String.valueOf(lastId);
            Log.e(TAG, TABLE_SCAN_RECORD + " Query = " + sql);
            db.execSQL(sql);

            // saveAnswer always writes SaveLocal = 1, so answers inserted by this class are marked
            // sent here but not deleted.
            sql = "DELETE FROM AnswerHistory WHERE Id <= " + String.valueOf(lastId) + " AND SaveLocal = 0";
            db.execSQL(sql);
            Log.e(TAG, "Answer Status update");
        }
        catch(Throwable t)
        {
            Log.e(TAG, "Error in updateAnwerStatus method" + t.toString());
            return false;
        }
        finally {
            db.close();
        }

        return true;
    }

    public boolean updatePhotoStatus(long photoId)
    {
        final SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            ScanRecord2.Synchronized synchronizedYes = ScanRecord2.Synchronized.YES;
            ScanRecord2.Synchronized synchronizedNo = ScanRecord2.Synchronized.NO;
            String sql = "UPDATE Picture SET Sync = 1 WHERE Id = " + String.valueOf(photoId);
            Log.e(TAG, TABLE_SCAN_RECORD + " Query = " + sql);
            db.execSQL(sql);
        }
        catch(Throwable t)
        {
            Log.e(TAG, "Error in updateRecordStatus method" + t.toString());
            return false;
        }
        finally {
            db.close();
        }

        return true;
    }

    public boolean deletePhoto(PhotoRecord photoRecord)
    {
        final SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            String sql = "DELETE FROM Picture WHERE Id = " + String.valueOf(photoRecord.getPhotoId());
            Log.e(TAG, TABLE_SCAN_RECORD + " Query = " + sql);
            db.execSQL(sql);
        }
        catch(Throwable t)
        {
            Log.e(TAG, "Error in updateRecordStatus method" + t.toString());
            return false;
        }
        finally {
            db.close();
        }

        return true;
    }

    public Date recordSeenIn(ScanRecord2 rec, int minutes) {
        // The long literal keeps the product in long arithmetic; for 30 minutes the cutoff is now
        // minus 1,800,000 ms. Returns the most recent ScanDate for this patron after the cutoff,
        // or null when there is none.
        long compareTime = new Date().getTime() - minutes * 60000L;
        String query = "SELECT ScanDate FROM SCANHISTORY WHERE PatronId = ? AND ScanDate > " + compareTime + " ORDER BY ScanDate DESC";
        SQLiteDatabase db = this.getReadableDatabase();
        // The patron id must be non-null, since Android rejects null string bind arguments.
        Cursor cursor = db.rawQuery(query, new String[] { rec.getPatronId() });
        Date res = null;
        if (cursor.moveToNext()) {
            long msecs = cursor.getLong(0);
            res = new Date(msecs);
        }

        cursor.close();
        return res;
    }

    public Cursor getAllScansOrderByDate(boolean ascending, String filter) {
        // Lists only SaveLocal rows; the _id alias is the column name Android cursor adapters
        // require. The caller owns the returned cursor and must close it.
        String query = "SELECT *, Id as _id FROM SCANHISTORY WHERE SaveLocal = 1 {{filter}} ORDER BY ScanDate " + (ascending ? "ASC" : "DESC");
        String[] args = null;
        if(filter != null && filter.length() > 0) {
            // The filter matches the concatenated names, so First "Ann" and Last "Lee" give
            // "AnnLee" and filter "nle" matches, since LIKE ignores ASCII case; if either name is
            // NULL the concatenation is NULL and the row never matches.
            query = query.replace("{{filter}}", " AND first || last LIKE(?)");
            args = new String[] { "%" + filter + "%" };
        }
        else
            query = query.replace("{{filter}}", "");

        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(query, args);
    }

    public Cursor getAllScansOrderByFirst(boolean ascending, String filter) {
        // Same query and filter as getAllScansOrderByDate, sorted by first name instead.
        String query = "SELECT *, Id as _id FROM SCANHISTORY WHERE SaveLocal = 1 {{filter}} ORDER BY First " + (ascending ? "ASC" : "DESC");
        String[] args = null;
        if(filter != null && filter.length() > 0) {
            query = query.replace("{{filter}}", "AND first || last LIKE(?)");
            args = new String[] { "%" + filter + "%" };
        }
        else
            query = query.replace("{{filter}}", "");

        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(query, args);
    }

    public Cursor getAllScansOrderByLast(boolean ascending, String filter) {
        // Same query and filter as getAllScansOrderByDate, sorted by last name.
        String query = "SELECT *, Id as _id FROM SCANHISTORY WHERE SaveLocal = 1 {{filter}} ORDER BY Last " + (ascending ? "ASC" : "DESC");
        String[] args = null;
        if(filter != null && filter.length() > 0) {
            query = query.replace("{{filter}}", "AND first || last LIKE(?)");
            args = new String[] { "%" + filter + "%" };
        }
        else
            query = query.replace("{{filter}}", "");

        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(query, args);
    }

    public Cursor getAllScansOrderByAge(boolean ascending, String filter) {
        // Sorted by DOB, so ascending order lists the earliest birth date first.
        String query = "SELECT *, Id as _id FROM SCANHISTORY WHERE SaveLocal = 1 {{filter}} ORDER BY DOB " + (ascending ? "ASC" : "DESC");
        String[] args = null;
        if(filter != null && filter.length() > 0) {
            query = query.replace("{{filter}}", "AND first || last LIKE(?)");
            args = new String[] { "%" + filter + "%" };
        }
        else
            query = query.replace("{{filter}}", "");

        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(query, args);
    }

    public int getMaleCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts every ScanHistory row, including unsent rows not kept locally, whose Gender is
        // exactly 'Male'; count(*) always returns one row, so moveToNext needs no check.
        Cursor cursor = db.rawQuery("SELECT count(*) FROM SCANHISTORY WHERE Gender = 'Male'", null);
        cursor.moveToNext();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public int getFemaleCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Same as getMaleCount, for Gender exactly 'Female'.
        Cursor cursor = db.rawQuery("SELECT count(*) FROM SCANHISTORY WHERE Gender = 'Female'", null);
        cursor.moveToNext();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public int getTotalCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts all ScanHistory rows whatever their sync or SaveLocal state.
        Cursor cursor = db.rawQuery("SELECT count(*) FROM SCANHISTORY", null);
        cursor.moveToNext();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public int saveAnswer(long scanDate, String md5, Map<Integer, String> answers) {
        // Inserts one AnswerHistory row per map entry, all sharing the scan's date and MD5, with
        // Sent 0 and SaveLocal 1. There is no transaction, so rows inserted before a failure stay
        // in the table.
        int count = 0;
        try {
            Iterator<Map.Entry<Integer, String>> iterator = answers.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<Integer, String> entry = iterator.next();
                ContentValues values = new ContentValues();
                values.put("ScanDate", scanDate);
                values.put("MD5", md5);
                values.put("Sent", 0);
                values.put("QuestionID", entry.getKey());
                values.put("Answer", entry.getValue());
                values.put("SaveLocal", 1);

                SQLiteDatabase db = this.getWritableDatabase();
                db.insert("AnswerHistory", null, values);
                count++;
            }
        }
        catch (Exception e) {
            // stop at the first failure and report how many answers were saved
        }

        return count;
    }

    public List<Answer> getAnswerRecords(ScanRecord2 rec) {
        List<Answer> answers = new ArrayList<>();

        // Answers link to scans only through ScanDate and MD5, so both must equal the values
        // passed to saveAnswer; any exception yields whatever was read so far.
        String query = "SELECT * FROM AnswerHistory WHERE ScanDate = " + rec.getScanDate() + " AND MD5 = ?";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(query, new String[] { rec.getMd5() });

            while (cursor.moveToNext())
                answers.add(new Answer(cursor));
        }
        catch (Exception e) {
        }
        finally {
            if(cursor != null)
                cursor.close();
        }

        return answers;
    }

    public boolean updateAddressVerification(ScanRecord2 rec) {
        // An id of -1 is what saveScanRecord stores when the insert fails, so there is no row to
        // update.
        if(rec.getScanId() == -1)
            return false;

        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            String sql = "UPDATE ScanHistory SET AddressVerification = " + rec.getAddressVerified().ordinal() + " WHERE Id = " + String.valueOf(rec.getScanId());
            Log.e(TAG, TABLE_SCAN_RECORD + " Query = " + sql);
            db.execSQL(sql);
        }
        catch(Throwable t)
        {
            Log.e(TAG, "Error in updateRecordStatus method" + t.toString());
            return false;
        }
        finally {
            db.close();
        }

        return true;
    }

    public boolean updateNotes(ScanRecord2 rec) {
        if(rec.getScanId() == -1)
            return false;

        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            String sql = null;
            int bindParams = 2;
            // Records marked DONT only get their notes changed; any other state is reset to NO so
            // getUnsyncdRecords sends the edited record again.
            if(rec.getSynchronized() == ScanRecord2.Synchronized.DONT)
                sql = "UPDATE ScanHistory SET Notes = ? WHERE Id = ?";
            else {
                sql = "UPDATE ScanHistory SET Notes = ?, SENT = ? WHERE Id = ?";
                bindParams = 3;
            }
            SQLiteStatement statement = db.compileStatement(sql);

            // Notes are bound rather than concatenated, so quotes need no escaping; a null note
            // makes bindString throw, and the method then returns false.
            statement.bindString(1, rec.getNotes());

            if(bindParams == 2) {
                statement.bindLong(2, rec.getScanId());
            }
            else {
                statement.bindLong(2, ScanRecord2.Synchronized.NO.ordinal());
                statement.bindLong(3, rec.getScanId());
            }

            Log.e(TAG, TABLE_SCAN_RECORD + " Query = " + sql);
            statement.executeUpdateDelete();
        }
        catch(Throwable t)
        {
            Log.e(TAG, "Error in updateRecordStatus method" + t.toString());
            return false;
        }
        finally {
            db.close();
        }

        return true;
    }

    public boolean updateBlacklistedStatus(ScanRecord2 rec) {
        if(rec.getScanId() == -1)
            return false;

        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Writes the blacklisted flag into Seen as 1 or 0 for the saved row.
            String sql = "UPDATE ScanHistory SET Seen = " + (rec.isBlacklisted() ? "1": "0") + " WHERE Id = " + String.valueOf(rec.getScanId());
            Log.e(TAG, TABLE_SCAN_RECORD + " Query = " + sql);
            db.execSQL(sql);
        }
        catch(Throwable t)
        {
            Log.e(TAG, "Error in updateBlacklistedStatus method" + t.toString());
            return false;
        }
        finally {
            db.close();
        }

        return true;
    }

    public int getScanRecordForImage(String path){
        // Returns the matching scan Id, 0 when no row has this path (Ids start at 1), or -1 when
        // the query throws.
        String query = "SELECT id FROM ScanHistory WHERE PicturePath = ?";

        Cursor cursor = null;
        int res = 0;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(query, new String[] { path });

            if(cursor.moveToFirst())
                res = cursor.getInt(0);
        }
        catch (Exception ex){
            res = -1;
        }
        finally {
            if(cursor != null)
                cursor.close();
        }

        return res;
    }

    /**
     * For photos that already exist on the server: stored with Sync 1 and the caller's taken time
     * and guid, so they are never offered for upload.
     */
    public void addGroupPhotoSyncd(String memberId, byte [] bytes, Date taken, String guid) {
        addGroupPhoto(memberId, bytes, taken, true, guid);
    }

    /**
     * For new local photos: Sync 0, taken now, and a fresh guid that is returned so the caller can
     * fetch or remove the photo later.
     */
    public String addGroupPhoto(String memberId, byte [] bytes) {
        return addGroupPhoto(memberId, bytes, new Date(), false, null);
    }

    String addGroupPhoto(String memberId, byte [] bytes, Date taken, boolean sync, String guid) {
        // A null or empty guid is replaced with a random UUID string, so every stored row has a
        // Guid.
        if(guid == null || guid.length() == 0) {
            UUID uuid = UUID.randomUUID();
            guid = uuid.toString();
        }
        ContentValues values = new ContentValues();
        values.put("Picture", bytes);
        // The member id is stored only in transformed form, so every lookup by member applies the
        // same helper before comparing.
        values.put("MemberId", Firebase.stringToMD5(memberId));
        values.put("Sync", sync ? 1 : 0);
        values.put("Taken", taken.getTime());
        values.put("LastAccess", new Date().getTime());
        values.put("Deleted", 0);
        values.put("Guid", guid);

        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("GroupPhotos", null, values);

        return guid;
    }

    public Bitmap getGroupPhoto(String guid, String memberId) {
        // Matches on Guid alone among non-deleted rows; memberId is used only to refresh
        // LastAccess after a successful read.
        String query = "SELECT Picture FROM GroupPhotos WHERE Guid = ? AND Deleted = 0";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[] { guid });

        Bitmap bitmap = null;

        if(cursor.moveToNext()) {
            byte [] blob = cursor.getBlob(0);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length, options);
            updateGroupPhotoLastAccess(memberId);
        }

        cursor.close();

        return bitmap;
    }

    public void updateGroupPhotoLastAccess(String memberId) {
        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Refreshes LastAccess on every live photo of the member, not only the one just read;
            // failures are logged and ignored.
            db.execSQL("UPDATE GroupPhotos SET LastAccess = " + String.valueOf(new Date().getTime()) + " WHERE MemberId = ? AND Deleted = 0", new Object[] { Firebase.stringToMD5(memberId) });
        } catch (Exception ex) {
            Log.e("DBHelper", "Exception updating last access time for group photo" + ex.getMessage());
        }
    }

    public GroupPhotoRecord getNextUnsyncdGroupPhoto(long lastId) {
        // Same walk as getNextUnsyncdPhoto, starting with a lastId such as 0; soft-deleted rows
        // are included because removeGroupPhoto resets Sync to 0, which is how removals reach the
        // sync step.
        String query = "SELECT * FROM GroupPhotos WHERE Id > " + lastId + " AND Sync = 0 LIMIT 1";
        Cursor cursor = null;
        GroupPhotoRecord result = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(query, null);
            cursor.getCount();
            if(cursor.moveToFirst()) {
                result = new GroupPhotoRecord(cursor);
            }
        }
        catch (Exception ex) {
            Log.e("DBHElper", "exception uploading group photo " + ex);
        }
        finally {
            if(cursor != null)
                cursor.close();
        }

        return result;
    }

    public boolean updateGroupPhotoStatus(long photoId)
    {
        final SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            ScanRecord2.Synchronized synchronizedYes = ScanRecord2.Synchronized.YES;
            ScanRecord2.Synchronized synchronizedNo = ScanRecord2.Synchronized.NO;
            String sql = "UPDATE GroupPhotos SET Sync = 1 WHERE Id = " + String.valueOf(photoId);
            Log.e(TAG, TABLE_SCAN_RECORD + " Query = " + sql);
            db.execSQL(sql);
        }
        catch(Throwable t)
        {
            Log.e(TAG, "Error in updateRecordStatus method" + t.toString());
            return false;
        }
        finally {
            db.close();
        }

        return true;
    }


    public boolean removeGroupPhoto(String guid, String memberId)
    {
        final SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            String sql = "UPDATE GroupPhotos SET DELETED = " + String.valueOf(new Date().getTime()) + ", SYNC = 0 WHERE MemberId = ? AND Guid = ?";
            Log.e(TAG, TABLE_SCAN_RECORD + " Query = " + sql);
            db.execSQL(sql, new Object[] { Firebase.stringToMD5(memberId), guid });
        }
        catch(Throwable t)
        {
            Log.e(TAG, "Error in removeGroupPhoto method" + t.toString());
            return false;
        }
        finally {
            db.close();
        }

        return true;
    }

    public void updateForPassportChanges(ScanRecord2 scanRecord2) {
        // Rewrites eye colour and scan result, sets Warnings to 0, which also drops any +1000
        // local-parse offset, and resets Sent to NO so the scan is uploaded again. A scan id of -1
        // matches no row, and errors are only logged.
        final SQLiteDatabase db = this.getWritableDatabase();
        try {

            ScanRecord2.Synchronized synchronizedNo = ScanRecord2.Synchronized.NO;
            String sql = "UPDATE ScanHistory SET EyeColor = ?, Warnings = 0, ScanResult = " + String.valueOf(scanRecord2.getScanResult().ordinal()) + ", Sent = " + String.valueOf(synchronizedNo.ordinal()) + "  WHERE id = " + String.valueOf(scanRecord2.getScanId());
            Log.e(TAG, "updateForPassportChanges update query = " + sql);

            db.execSQL(sql, new Object[] { scanRecord2.getEyeColor() });
        }
        catch(Throwable t)
        {
            Log.e(TAG, "Error in removeGroupPhoto method" + t.toString());
        }
        finally {
            db.close();
        }
    }
}
