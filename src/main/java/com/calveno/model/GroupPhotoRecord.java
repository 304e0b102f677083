/*
 * Loads one group member's photo row from a Cursor and turns it into either a JSON upload body or
 * a Bitmap. Times are read as epoch milliseconds. toJson shifts them to local wall-clock time and
 * Base64-encodes the image bytes.
 */
package com.calveno.model;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calveno.util.Base64;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class GroupPhotoRecord {
    long photoId;
    String memberId;
    byte[] photo;
    Date taken;
    String guid;
    Date deleted;

    public GroupPhotoRecord(Cursor c) {
        photoId = c.getLong(c.getColumnIndex("Id"));
        memberId = c.getString((c.getColumnIndex("MemberId")));
        photo = c.getBlob(c.getColumnIndex("Picture"));
        taken = new Date(c.getLong(c.getColumnIndex("Taken")));
        guid = c.getString(c.getColumnIndex("Guid"));
        long d = c.getLong(c.getColumnIndex("Deleted"));

        // A stored Deleted value of 0 means not deleted. It is kept as null so that toJson leaves
        // the Deleted key out.
        if(d != 0) {
            deleted = new Date(d);
        } else {
            deleted = null;
        }
    }

    public long getPhotoId() {
        return photoId;
    }

    public String getMemberId() {
        return memberId;
    }

    /**
     * Returns null if building the JSON throws. On success MemberId, Guid, Taken and the encoded
     * photo are all present.
     */
    public String toJson() {
        try {
            JSONObject jsonScan = new JSONObject();

            // This shifts UTC milliseconds to local wall-clock milliseconds. At UTC-5,
            // 1,000,000,000,000 becomes 999,982,000,000. Deleted takes the offset of its own time.
            long offset = TimeZone.getDefault().getOffset(taken.getTime());
            jsonScan.put("Taken", taken.getTime()+offset);
            jsonScan.put("Guid", guid);

            if(deleted != null) {
                jsonScan.put("Deleted", deleted.getTime() + TimeZone.getDefault().getOffset(deleted.getTime()));
            }

            jsonScan.put("MemberId", memberId);


            String photoStr = Base64.encode(photo);

            jsonScan.put("photo", photoStr);

            return jsonScan.toString();

        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Decodes the stored bytes into a mutable bitmap. BitmapFactory returns null if the bytes are
     * not an image.
     */
    public Bitmap getBitmap() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        return BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
    }
}
