/*
 * Holds one person's name, birth date, gender and photo id, plus the groups they belong to, with
 * each group mapped to the date added and notes. First, last and dob are the record's identity:
 * firebaseKey, equals and hashCode each use exactly those three fields. getPhoto first asks the
 * local DBHelper cache for the photo. On a miss it fetches from a server URL built from a
 * preference, the user id and an MD5 of firebaseKey. It caches the fetched photo when the response
 * carries metadata.
 */
package com.calveno.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calveno.BCS_App;
import com.calveno.server.DBHelper;
import com.calveno.server.Firebase;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CustomListRecord {
    String first;
    String last;
    String dob;
    String gender;
    String photoid;
    /**
     * Keyed by group name, and null after the no-arg constructor until addGroup creates it.
     * addGroup and isMemberOf accept a null map, while the other group methods expect it to be
     * set.
     */
    Map<String, GroupMemberRecord> memberOf;

    CustomListRecord() {
    }

    public CustomListRecord(String first, String last, String dob, String gender, String photoid) {
        this.first = first;
        this.last = last;
        this.dob = dob;
        this.gender = gender;
        this.photoid = photoid;
        this.memberOf = new HashMap<>();
    }

    public String firebaseKey()
    {
        return firebaseKey(first, last, dob);
    }

    public Set<String> getGroups() { return memberOf.keySet(); }

    public String getFirst() { return first; }

    public String getLast() {
        return last;
    }
    public String getDOBStr() { return dob; }
    public String getGender() {
        return gender;
    }

    /**
     * Joins the three identity fields with XXX between them, so a, b and c give aXXXbXXXc. A null
     * part is written as the text null.
     */
    static String firebaseKey(String first, String last, String dob)
    {
        return new Formatter(Locale.ENGLISH).format("%sXXX%sXXX%s", first, last, dob).toString();
    }

    /**
     * Adding a group that is already present replaces its date and notes.
     */
    public void addGroup(String group, Date dateadded, String notes) {
        GroupMemberRecord mr = new GroupMemberRecord();
        mr.dateadded = dateadded;
        mr.notes = notes;

        if(memberOf == null) {
            memberOf = new HashMap<>();
        }

        memberOf.put(group,mr);
    }

    /**
     * Returns true only if the group was present and has now been removed.
     */
    public boolean removeGroup(String group) {
        if(memberOf.containsKey(group)) {
            memberOf.remove(group);
            return true;
        }

        return false;
    }

    public String getName() {
        return first + " " + last;
    }

    public boolean hasPhoto() {
        return photoid != null && photoid.length() > 0;
    }

    public interface GroupMemberPhotoInterface {
        public void onComplete(Bitmap bitmap);
        public void onError(String error);
    }

    public boolean isMemberOf(String group) {
        return memberOf != null && memberOf.containsKey(group);
    }

    /**
     * Runs asynchronously, and completion is called from OkHttp's callback thread. It gets null
     * for a network failure, a non-200 status or an empty body. Otherwise it gets the decoded
     * bitmap, which is itself null if the bytes are not an image.
     */
    void getPhotoFromServer(DBHelper helper, GroupMemberPhotoInterface completion)
    {
        OkHttpClient client = new OkHttpClient.Builder()
                .build();

        // The id parameter is the MD5 of firebaseKey and pid is this record's photoid.
        String url = String.format("%s?userid=%s&id=%s&pid=%s",BCS_App.getPreferences("url.getgroupphoto"), BCS_App.getUserId_2(), Firebase.stringToMD5(firebaseKey()), photoid);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                completion.onComplete(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.networkResponse().code() != 200)
                    completion.onComplete(null);
                else {
                    byte[] b = response.body().bytes();

                    if(b == null || b.length <= 0) {
                        completion.onComplete(null);
                    } else {
                        // response is JSON metadata, a zero byte, then the image bytes
                        int splitJSON = 0;

                        // Finds the first zero byte. For a 10-byte body with a zero at index 3,
                        // splitJSON ends at 3.
                        for(; splitJSON < b.length; splitJSON++) {
                            if(b[splitJSON] == 0)
                                break;
                        }

                        // no separator found: no metadata, the whole body is the image
                        if(splitJSON >= b.length)
                            splitJSON = -1;

                        // In that example the first 3 bytes are the JSON. When splitJSON is -1 the
                        // length is 0, so the metadata string is empty.
                        String metaJSON = new String(b, 0, Math.max(splitJSON, 0));
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inMutable = true;
                        // The image starts just after the separator: offset 4 and length 10-3-1 =
                        // 6 in the example. With splitJSON at -1 it is offset 0 and the whole
                        // body.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(b, splitJSON+1, (b.length-splitJSON)-1, options);
                        // The caller gets the bitmap before the metadata is parsed and the photo
                        // is cached.
                        completion.onComplete(bitmap);

                        Map m = new Gson().fromJson(metaJSON, Map.class);
                        // Without metadata there is no guid to find the photo by, so it is not
                        // cached.
                        if(m == null)
                            return;
                        // Gson parses JSON numbers into a Map as Double, so taken is cast and then
                        // cut to epoch milliseconds.
                        Date taken = new Date(((Double)m.get("taken")).longValue());
                        String guid = m.get("guid").toString();
                        // The raw image bytes are cached under this record's key, not the decoded
                        // bitmap.
                        byte[] photobytes = Arrays.copyOfRange(b, splitJSON+1, b.length);

                        helper.addGroupPhotoSyncd(CustomListRecord.this.firebaseKey(), photobytes, taken, guid);
                    }
                }
            }
        });
    }

    /**
     * Formats the added date as two-digit month, two-digit day and four-digit year, in the default
     * time zone. Returns an empty string when the person is not in the group.
     */
    public String getAddedDateStr(String group) {
        GroupMemberRecord res = memberOf.get(group);
        if(res != null)  {
            return new SimpleDateFormat("MM-dd-yyyy").format(res.dateadded);
        }

        return "";
    }

    public Date getAddedDate(String group) {
        GroupMemberRecord res = memberOf.get(group);
        if(res != null)  {
            return res.dateadded;
        }

        return null;
    }

    public String getNotes(String group) {
        GroupMemberRecord res = memberOf.get(group);
        if(res != null)  {
            return res.notes;
        }

        return "";
    }

    public String getPhotoId() {
        return photoid;
    }

    /**
     * Changes the notes only if the group exists and the text differs, and true means a change was
     * made. The stored notes must be non-null for the comparison.
     */
    public boolean setNotes(String group, String notes) {
        if(memberOf.containsKey(group)) {
            GroupMemberRecord r = memberOf.get(group);
            if(!r.notes.equals(notes)) {
                r.notes = notes;
                return true;
            }
        }

        return false;
    }

    public class GroupMemberRecord {
        Date dateadded;
        String notes;
    }

    /**
     * Returns true as soon as any of the record's groups, as looked up in CustomListManager, has
     * notifyOnScan set. With no groups it returns false.
     */
    public boolean shouldAlert() {
        CustomListManager m = CustomListManager.getInstance();
        for(String group : memberOf.keySet()) {
            if(m.getGroup(group).notifyOnScan)
                return true;
        }

        return false;
    }

    /**
     * On a cache hit, onCompletion runs on the calling thread before this returns. On a miss it
     * runs later, when the server request finishes. Returns true in every case.
     */
    public boolean getPhoto(Context context, GroupMemberPhotoInterface onCompletion) {
        DBHelper helper = new DBHelper(context);
        Bitmap bitmap = helper.getGroupPhoto(photoid, firebaseKey());

        if(bitmap == null) {
            getPhotoFromServer(helper, new GroupMemberPhotoInterface() {
                @Override
                public void onComplete(Bitmap bitmap) {
                    onCompletion.onComplete(bitmap);
                }

                @Override
                public void onError(String error) {
                    onCompletion.onError(error);
                }
            });
        } else {
            onCompletion.onComplete(bitmap);
        }

        return true;
    }

    /**
     * Built from the same fields as equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(first, last, dob);
    }

    /**
     * Compares the same three fields that make up firebaseKey, so equal records produce the same
     * key.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == this)
            return true;

        if(!(obj instanceof CustomListRecord))
            return false;

        CustomListRecord d = (CustomListRecord)obj;

        return Objects.equals(first, d.first) && Objects.equals(last, d.last) && Objects.equals(dob, d.dob);
    }
}
