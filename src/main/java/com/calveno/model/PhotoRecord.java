/*
 * Reads a scan photo row from a Cursor and provides its raw bytes, a Bitmap, or a JSON body with
 * local-time timestamps and a Base64 photo.
 */
package com.calveno.model;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calveno.util.Base64;

import java.util.TimeZone;

import org.json.JSONObject;

public class PhotoRecord {
    long photoId;
    long scanTime;
    String notes;
    String licenseHash;
    long taken;
    long scanId;
    byte[] photo;
    ScanRecord2.Synchronized sync;

    public PhotoRecord(Cursor c) {
        photoId = c.getLong(c.getColumnIndex("Id"));
        scanTime = c.getLong((c.getColumnIndex("ScanDate")));
        licenseHash = c.getString(c.getColumnIndex("LicenseId"));
        scanId = c.getLong(c.getColumnIndex("ScanId"));
        notes = c.getString(c.getColumnIndex("Notes"));
        photo = c.getBlob(c.getColumnIndex("Picture"));
        taken = c.getLong(c.getColumnIndex("Taken"));
    }

    /**
     * Returns null if any step of building the JSON throws.
     */
    public String toJson() {
        try {
            JSONObject jsonScan = new JSONObject();

            // One offset, computed at scanTime, shifts both ScanDate and taken. At UTC-5 it is
            // -18,000,000 ms, so each value drops by five hours.
            long offset = TimeZone.getDefault().getOffset(scanTime);
            jsonScan.put("ScanDate", scanTime+offset);

            jsonScan.put("Notes", notes);
            // The value read from the LicenseId column is sent under the key licenseHash.
            jsonScan.put("licenseHash", licenseHash);
            jsonScan.put("taken", taken+offset);
            String photoStr = Base64.encode(photo);

            jsonScan.put("photo", photoStr);

            return jsonScan.toString();

        } catch (Exception ex) {
        }

        return null;
    }

    public long getPhotoId() {
        return photoId;
    }

    public byte[] getPhotoBytes() {
        return photo;
    }

    /**
     * Builds a mutable bitmap from the stored bytes, or returns null when they cannot be decoded.
     */
    public Bitmap getBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        return BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
    }
}
