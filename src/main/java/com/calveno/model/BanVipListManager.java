/*
 * Keeps an in-memory mirror of one user's ban and VIP entries, which are stored in the Realtime
 * Database under a path built from the user id, and writes, deletes and looks up those entries.
 * The constructor attaches a child listener. Add and change events parse each stored map into a
 * BanVipRecord and put it in lstBanVip under the key "firstXXXlastXXXdob". Remove events rebuild
 * that key and drop the entry. Scan lookups build the same key from a ScanRecord2, so the key
 * format has to match everywhere. getInstance creates the single instance lazily, and updateUserId
 * discards it so the next instance listens on the current user's path.
 */
package com.calveno.model;

import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calveno.BCS_App;
import com.calveno.server.Firebase;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BanVipListManager
{
    /**
     * Created on first getInstance call; updateUserId sets it back to null so a new one is built.
     */
    static BanVipListManager instance;
    /**
     * Keyed by "firstXXXlastXXXdob". Entries arrive through the listener callbacks and leave
     * through onChildRemoved or remove.
     */
    Map<String, BanVipRecord> lstBanVip;
    /**
     * The user's ban-vip-list node. Children written by add are named by the MD5 of the
     * name-and-dob key.
     */
    final DatabaseReference fb_banvip;
    static final public MediaType TEXTPLAIN = MediaType.get("text/plain");
    /**
     * Sends the removal notifications.
     */
    OkHttpClient client;

    /**
     * Content type of the JSON body posted by sendRemovalNotification.
     */
    public static final MediaType MEDIA_TYPE = MediaType.get("application/octet-stream");


    /**
     * The user id is read once here, so this instance stays bound to that user's path until
     * updateUserId builds another one.
     */
    BanVipListManager()
    {
        lstBanVip = new HashMap<String, BanVipRecord>();
        client = new OkHttpClient.Builder()
                .build();

        Formatter fmt = new Formatter(Locale.ENGLISH);
        String url = fmt.format("https://rtdb.example/%s/ban-vip-lists/%s/ban-vip-list", "bcs_config", BCS_App.getUserId_2()).toString();
        fb_banvip = FirebaseDatabase.getInstance().getReferenceFromUrl(url);
        // The listener reports each existing child and then each later one, so lstBanVip fills
        // asynchronously and lookups made just after construction can miss entries.
        fb_banvip.addChildEventListener(new ChildEventListener()
        {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey)
            {
                Object obj = snapshot.getValue();
                // Children whose value is not a map are ignored.
                if (obj instanceof HashMap)
                {
                    HashMap<String, Object>data = (HashMap<String, Object>)obj;
                    addRecordFromFB(data, snapshot.getKey());
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey)
            {
                Object obj = snapshot.getValue();
                if (obj instanceof HashMap)
                {
                    HashMap<String, Object>data = (HashMap<String, Object>)obj;
                    addRecordFromFB(data, snapshot.getKey());
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot)
            {
                Object obj =  snapshot.getValue();
                // The key is rebuilt from the stored fields rather than taken from the snapshot,
                // because the map is keyed by name and dob, not by child id.
                if (obj instanceof HashMap)
                {
                    HashMap<String, Object>data = (HashMap<String, Object>)obj;
                    removeFromMap(data);
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey)
            {
                Log.d("Blah","blah");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error)
            {
                Log.d("Blah","blah");
            }
        });
    }


    /**
     * The first call builds the instance and attaches its listener; later calls return the same
     * object.
     */
    static public BanVipListManager getInstance()
    {
        if (instance == null)
        {
            instance = new BanVipListManager();
        }
        return instance;
    }

    /**
     * The userid argument is not read. The constructor takes the id from BCS_App, so that value
     * must already be updated before this is called.
     */
    static public BanVipListManager updateUserId(String userid)
    {
        instance = null;
        return getInstance();
    }

    /**
     * For first "ANN", last "LEE" and DOB string "01-02-1990" the key is "ANNXXXLEEXXX01-02-1990".
     * The DOB text must equal the stored dob exactly. Returns null when there is no entry.
     */
    public BanVipRecord getRecord(ScanRecord2 rec)
    {
        Formatter fmt = new Formatter(Locale.ENGLISH);
        String key = fmt.format("%sXXX%sXXX%s", rec.getFirst(), rec.getLast(), rec.getDOBString()).toString();
        if (lstBanVip.containsKey(key))
            return lstBanVip.get(key);

        return null;
    }
    /**
     * No entry gives NEITHER. An entry with banned set gives BAN, and any other entry gives VIP.
     */
    public BanVipRecord.BAN_VIP isBanOrVip(ScanRecord2 rec)
    {
        Formatter fmt = new Formatter(Locale.ENGLISH);
        String key = fmt.format("%sXXX%sXXX%s", rec.first, rec.last, rec.getDOBString()).toString();

        if (lstBanVip.containsKey(key))
        {
            if (lstBanVip.get(key).banned)
            {
                return BanVipRecord.BAN_VIP.BAN;
            }
            else
                return BanVipRecord.BAN_VIP.VIP;
        }
        return BanVipRecord.BAN_VIP.NEITHER;
    }


    /**
     * Writes only when a registration email is stored; otherwise it returns false and touches
     * nothing. The child is named by the MD5 of the key, so adding the same person again
     * overwrites that child. lstBanVip is not changed here: the entry arrives through the
     * listener.
     */
    public boolean add(BanVipRecord rec)
    {
        String email = BCS_App.getPreferences("registration_email");
        if (!TextUtils.isEmpty(email))
        {
            Formatter fmt = new Formatter(Locale.ENGLISH);
            String val = fmt.format("%sXXX%sXXX%s", rec.firstname, rec.lastname, rec.dateofbirth).toString();
            String id = Firebase.stringToMD5(val);

            DatabaseReference dbRoot = fb_banvip.child(id);
            Map<String, Object> data = new HashMap<String, Object>();
            DateFormat df = new DateFormat();
            // The date is yyyy-MM-dd and the time HH:mm:ss on a 24-hour clock. addRecordFromFB
            // reformats the date and parses both with "MM-dd-yyyy HH:mm:ss".
            CharSequence now = df.format("yyyy-MM-dd", new Date());
            String userid = BCS_App.getUserId_2();
            CharSequence timestamp = df.format("HH:mm:ss", new Date());


            // addRecordFromFB accepts only these two words, compared without regard to case.
            if (!rec.banned)
                data.put("banvip", "vip");
            else
                data.put("banvip", "ban");

            data.put("added", now.toString());
            data.put("added_by", userid);
            data.put("added_time",timestamp.toString());
            data.put("notes", rec.notes);
            data.put("gender", rec.gender);
            // The stored names are trimmed but the child id is hashed from the untrimmed ones.
            // Names with outer spaces therefore come back under a trimmed map key.
            data.put("last_name", rec.lastname.trim());
            data.put("first_name", rec.firstname.trim());
            data.put("dob", rec.dateofbirth);
            // setValue replaces the whole child, so any stored field not put into data above is
            // dropped.
            dbRoot.setValue(data);
            return true;
        }
        return false;
    }
    /**
     * Deletes the child, then removes the local entry at once. The later remove event therefore
     * finds nothing to drop. The record taken from the map, which is null when the map has no such
     * entry, is what gets posted.
     */
    public void remove(BanVipRecord rec)
    {
        Formatter fmt = new Formatter(Locale.ENGLISH);
        String val = fmt.format("%sXXX%sXXX%s", rec.firstname, rec.lastname, rec.dateofbirth).toString();
        String id = Firebase.stringToMD5(val);

        fb_banvip.child(id).removeValue();
        BanVipRecord record = lstBanVip.remove(val);
        sendRemovalNotification(record);
    }

    /**
     * Appends "/" and a userid query parameter to the URL kept in preferences, then posts the
     * record as JSON. enqueue runs the call asynchronously, and both the response and any failure
     * are ignored.
     */
    void sendRemovalNotification(BanVipRecord rec)
    {
        String notifyUrl = BCS_App.getPreferences("url.banvipremoval");

        Uri.Builder b = Uri.parse(notifyUrl + "/").buildUpon();
        b.appendQueryParameter("userid", BCS_App.getUserId_2());

        String notificationUrl = b.build().toString();
        Gson gson= new Gson();
        String jsonpayload = gson.toJson(rec);

        final Request request = new Request.Builder()
                .url(notificationUrl)
                .post(RequestBody.create(MEDIA_TYPE, jsonpayload))
                .build();
        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e)
            {
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException
            {
            }
        });

    }

    /**
     * Skips the entry when banvip is missing or is neither "ban" nor "vip". A missing value throws
     * inside the try and is logged.
     */
    void addRecordFromFB(HashMap<String, Object> data, String id)
    {
        String banvip;
        try
        {
            banvip= data.get("banvip").toString();
            if (!banvip.toLowerCase().equals("ban") && !banvip.toLowerCase().equals("vip"))
                return;
        }
        catch (Exception ee)
        {
            Log.e("BanVipManager", "Record does not have banvip value. Skipping");
            return;
        }


        BanVipRecord rec = new BanVipRecord();
        try
        {
            // A missing first or last name throws here; the outer catch logs it and the entry is
            // not added.
            String last = data.get("last_name").toString();
            String first = data.get("first_name").toString();
            String dob = "";
            boolean bMigrateRecord = false;
            // dob is read from "dob", or else from the legacy "date_of_birth", which marks the
            // entry for rewriting.
            if (data.containsKey("dob"))
                dob = data.get("dob").toString();
            else if (data.containsKey("date_of_birth"))
            {
                dob = data.get("date_of_birth").toString();
                bMigrateRecord = true;
            }

            String notes = "";
            if (data.containsKey("notes"))
                notes = data.get("notes").toString();
            String added = "";
            if (data.containsKey("added"))
            {
                added = data.get("added").toString();
                // Turns a stored yyyy-MM-dd date into MM-dd-yyyy. If the text does not parse, it
                // is kept as stored.
                try
                {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    Date d2 = df.parse(added);
                    SimpleDateFormat pdf = new SimpleDateFormat("MM-dd-yyyy");
                    added = pdf.format(d2);
                }
                catch (Exception e)
                {
                    //do nothing.
                }
            }
            String gender = "";
            if (data.containsKey("gender"))
                gender = data.get("gender").toString();

            String addedTime = "";
            if (data.containsKey("added_time"))
                addedTime = data.get("added_time").toString();

            rec.lastname = last;
            rec.firstname = first;
            rec.dateofbirth = dob;
            rec.dateadded = added;
            rec.notes = notes;
            rec.gender = gender;
            rec.timeadded = addedTime;

            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            // The date and time must together parse as "MM-dd-yyyy HH:mm:ss". An entry lacking
            // "added" or "added_time" fails here and, through the catch, is never put in the map.
            Date dt = sdf.parse(added + " " + addedTime);
            rec.added = dt;

            if (banvip.toLowerCase().equals("ban"))
                rec.banned = true;
            else
                rec.banned = false;

            rec.id = id;

            Formatter fmt = new Formatter(Locale.ENGLISH);
            String key = fmt.format("%sXXX%sXXX%s", first, last, dob ).toString();
            lstBanVip.put(key, rec);

            // Rewrite records stored with the old "date_of_birth" key
            if (bMigrateRecord)
            {
                // add writes the record back under "dob", to a child named by the hash, and only
                // when a registration email is stored.
                add(rec);
            }

        }
        catch (Exception e)
        {
            String msg = e.getMessage();
            Log.e("BanVipListManager", "Exception loading ban/vip list. " + msg);
        }
    }

    /**
     * Rebuilds the key the same way addRecordFromFB does, including the legacy dob field, so the
     * entry it removes is the one that was added.
     */
    void removeFromMap(HashMap<String, Object> data)
    {
        String last = data.get("last_name").toString();
        String first = data.get("first_name").toString();
        String dob = "";
        if (data.containsKey("dob"))
            dob = data.get("dob").toString();
        else if (data.containsKey("date_of_birth"))
            dob = data.get("date_of_birth").toString();
        Formatter fmt = new Formatter(Locale.ENGLISH);
        String key = fmt.format("%sXXX%sXXX%s", first, last, dob ).toString();
        BanVipRecord record = lstBanVip.remove(key);

    }

    /**
     * Returns a new list built on each call from entries whose banned flag is set. The order
     * follows HashMap iteration.
     */
    public ArrayList<BanVipRecord> getBannedList()
    {
        ArrayList<BanVipRecord> banlist = new ArrayList<BanVipRecord>();
        for (BanVipRecord record : lstBanVip.values())
        {
            if (record.banned)
                banlist.add(record);
        }
        return banlist;
    }

    /**
     * Returns a new list built on each call from entries whose banned flag is clear.
     */
    public ArrayList<BanVipRecord> getVIPList()
    {
        ArrayList<BanVipRecord> viplist = new ArrayList<BanVipRecord>();
        for (BanVipRecord record : lstBanVip.values())
        {
            if (!record.banned)
                viplist.add(record);
        }
        return viplist;
    }



    /**
     * Counts the same entries that getBannedList returns, without building the list.
     */
    public int getBannedCount()
    {
        int banned = 0;
        for(BanVipRecord record : lstBanVip.values())
        {
            if(record.banned)
                banned++;
        }
        return banned;
    }

    /**
     * Counts the same entries that getVIPList returns.
     */
    public int getVIPCount()
    {
        int vip = 0;
        for(BanVipRecord record : lstBanVip.values())
        {
            if(!record.banned)
                vip++;
        }
        return vip;
    }

}
