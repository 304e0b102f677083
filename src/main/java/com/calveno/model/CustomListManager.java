/*
 * Mirrors a user's custom lists from the Realtime Database: person records that each belong to
 * named groups, and a group table kept under one reserved child key. The constructor attaches a
 * child listener. The reserved child fills the static groups list, other map children become
 * CustomListRecords in the static list map keyed "firstXXXlastXXXdob", and each event then calls
 * the registered ListChangeNotifiers. Writes go straight to the database, and local state follows
 * when the listener reports them; removeGroup also edits local state at once. list and groups are
 * static and outlive an instance, so updateUserId detaches the listener and clears them before
 * building the next instance.
 */
package com.calveno.model;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calveno.BCS_App;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CustomListManager
{
    static CustomListManager instance;
    /**
     * Static so that CustomGroup.getMemberCount can scan it directly.
     */
    static Map<String, CustomListRecord> list;
    final DatabaseReference fb_list;
    final ChildEventListener fb_listener;
    /**
     * The child under the lists node that holds the group table instead of a person.
     * addGroupToFirebase refuses it as a group name.
     */
    final String groups_list_key = "r4dfetbher";

    /**
     * Appended to on the add event and rebuilt on the change event of the reserved child.
     */
    static List<CustomGroup> groups;
    /**
     * Held per instance, so registrations are lost when updateUserId builds a new instance.
     */
    List<ListChangeNotifier> changenotify;

    public interface ListChangeNotifier
    {
        void onChange();
    }


    /**
     * An inner class, so each group needs an enclosing manager instance. The name is stored
     * trimmed.
     */
    public class CustomGroup
    {
        boolean notifyOnScan;
        public String name;

        CustomGroup(String name, boolean notify)
        {
            this.name =name.trim();
            this.notifyOnScan = notify;
        }

        public String getName()
        {
            return name;
        }
        public boolean notifyOnScan()
        {
            return notifyOnScan;
        }

        /**
         * A separate object: changing its flag does not affect the group held in groups.
         */
        public CustomGroup copy()
        {
            return new CustomGroup(this.name, this.notifyOnScan);
        }

        public int getMemberCount()
        {
            int cnt = 0;
            for(CustomListRecord record : CustomListManager.list.values())
            {
                if (record.isMemberOf(name))
                    cnt++;
            }
            return cnt;
        }
    }

    /**
     * Created once when the class loads and only cleared afterwards, never replaced.
     */
    static
    {
        list = new HashMap<String, CustomListRecord>();
        groups = new ArrayList<CustomGroup>();
    }


    /**
     * The user id is read once to build the lists path, which this instance then keeps.
     */
    CustomListManager()
    {
        changenotify = new ArrayList<ListChangeNotifier>();
        Formatter fmt = new Formatter(Locale.ENGLISH);
        String url = fmt.format("https://rtdb.example/bcs_config/users/%s/lists", BCS_App.getUserId_2()).toString();
        fb_list = FirebaseDatabase.getInstance().getReferenceFromUrl(url);
        fb_listener = fb_list.addChildEventListener(new ChildEventListener()
        {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey)
            {
                Log.i("listmanager", "child added");
                Object obj = snapshot.getValue();
                // The reserved child's value is a map from group name to a settings map.
                if (snapshot.getKey().equals(groups_list_key))
                {
                    HashMap<String, Object> mapGroups = (HashMap<String, Object>) obj;
                    for (String group : mapGroups.keySet())
                    {
                        if (mapGroups.get(group) instanceof Map)
                        {
                            Map<String, Object>data = (Map<String, Object>)mapGroups.get(group);
                            // notify defaults to true unless a Boolean is stored.
                            boolean notify = true;
                            if (data.get("notify") instanceof Boolean)
                            {
                                notify = (boolean)data.get("notify");
                            }

                            CustomGroup cgroup = new CustomGroup(group.trim(), notify);
                            // Appended without clearing. updateUserId empties the list first, so
                            // entries do not mix across users.
                            groups.add(cgroup);
                        }
                        else
                        {
                            String from = mapGroups.get(group).getClass().getName();
                            Log.e("CustomListMgr", "Incorrect group entry type, expected map got " + from);
                        }
                    }
                }
                else if (obj instanceof HashMap)
                {
                    HashMap<String, Object> data = (HashMap<String, Object>) obj;
                    addRecordFromFB(data, previousChildKey);
                }
                callNotifiers();
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildKey)
            {
                Log.i("listmanager", "child changed");
                Object obj = snapshot.getValue();

                if (snapshot.getKey().equals(groups_list_key))
                {
                    HashMap<String, Object> mapgroups = (HashMap<String, Object>)obj;
                    // Rebuilds the group list from scratch. notify is true unless stored as
                    // Boolean false, so a stored string "false" gives true.
                    groups.clear();
                    for (String group: mapgroups.keySet())
                    {
                        if (mapgroups.get(group) instanceof Map)
                        {
                            boolean notifyonscan = !Boolean.FALSE.equals(((Map<String, Object>)mapgroups.get(group)).get("notify"));
                            CustomGroup cgroup = new CustomGroup(group, notifyonscan);
                            groups.add(cgroup);
                        }
                        else
                        {
                            String from = mapgroups.get(group).getClass().getName();
                            Log.e("CustomListMgr", "Incorrect group entry type, expected map got " + from);
                        }
                    }
                }
                else if  (obj instanceof HashMap)
                {
                    HashMap<String, Object>data = (HashMap<String, Object>)obj;
                    addRecordFromFB(data, previousChildKey);
                }
                callNotifiers();
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot)
            {
                Log.i("listmanager", "child moved");
                Object obj =  snapshot.getValue();
                if (obj instanceof HashMap)
                {
                    HashMap<String, Object> data = (HashMap<String, Object>) obj;
                    // A removed map with exactly one key is the last group (see
                    // removeFromGroupMap); a removed person record leaves the local map.
                    // Notifiers fire in every case.
                    removeFromGroupMap(data);
                    list.remove(snapshot.getKey());
                }

                callNotifiers();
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
     * The first call builds the instance and attaches its listener.
     */
    static public CustomListManager getInstance()
    {
        if (instance == null)
        {
            instance = new CustomListManager();
        }
        return instance;
    }

    /**
     * Writes only when a registration email is stored, and returns false otherwise. setValue
     * replaces the whole child under record.firebaseKey(), so photoid disappears from it when
     * hasPhoto reports false.
     */
    public boolean updateInFirebase(CustomListRecord record)
    {
        String email = BCS_App.getPreferences("registration_email");
        if (!TextUtils.isEmpty(email)) {
            String id = record.firebaseKey();
            DatabaseReference dbRoot = fb_list.child(id);
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("last", record.last.trim());
            data.put("first", record.first.trim());
            data.put("gender", record.gender);
            data.put("dob", record.dob);

            if (record.hasPhoto())
                data.put("photoid", record.photoid);

            Map<String, Object> memberOfList = new HashMap<String, Object>();
            data.put("memberof", memberOfList);

            for (String group : record.getGroups())
            {
                Date d = record.getAddedDate(group);
                String notes = record.getNotes(group);

                Map<String, Object> extra = new HashMap<String, Object>();
                // Stored as epoch milliseconds; addRecordFromFB reads the value back as either a
                // Long or a Double.
                extra.put("dateadded", d.getTime());
                extra.put("notes", notes);
                memberOfList.put(group, extra);
            }
            dbRoot.setValue(data);
            return true;
        }
        return false;
    }

    /**
     * Stops the old instance listening and clears the shared data before building the new
     * instance. Otherwise the previous user's records and groups would mix with the new user's
     * events.
     */
    public static CustomListManager updateUserId(String userid)
    {
        if (instance != null)
            instance.fb_list.removeEventListener(instance.fb_listener);
        instance = null;
        CustomListManager.list.clear();
        CustomListManager.groups.clear();
        return getInstance();
    }

    /**
     * last, first and dob are required: a missing one throws, the error is logged and the entry is
     * skipped. The record replaces any earlier one under the same key, so groups dropped remotely
     * also vanish locally.
     */
    void addRecordFromFB(HashMap<String, Object> data, String id)
    {
        CustomListRecord rec = new CustomListRecord();
        try
        {
            String last = data.get("last").toString();
            String first = data.get("first").toString();
            String dob = data.get("dob").toString();
            String gender = data.getOrDefault("gender", "Unknown").toString();
            String photoid = null;
            if (data.containsKey("photoid"))
                photoid = data.get("photoid").toString();

            rec.last = last;
            rec.first = first;
            rec.dob = dob;
            rec.gender = gender;
            rec.photoid = photoid;

            if (data.containsKey("memberof"))
            {
                Map<String, Object>grps = (Map<String, Object>)data.get("memberof");
                for (String group : grps.keySet())
                {
                    Log.e("CustomGroup", "got a group!");
                    Map<String, Object> extra = (Map<String, Object>)grps.get(group);
                    String notes = "";
                    if (extra.containsKey("notes"))
                        notes = extra.get("notes").toString();
                    Date date = new Date();
                    if (extra.containsKey("dateadded"))
                    {
                        Object val = extra.get("dateadded");
                        // Database numbers can arrive as Double or Long. Any other type, or a
                        // missing value, leaves the current time.
                        if (val instanceof Double)
                        {
                            date = new Date(((Double) extra.get("dateadded")).longValue());
                        }
                        else if (val instanceof Long)
                            date = new Date(((Long) extra.get("dateadded")));
                    }
                    rec.addGroup(group, date, notes);
                }
            }

            Formatter fmt = new Formatter(Locale.ENGLISH);
            String key = fmt.format("%sXXX%sXXX%s", first, last, dob ).toString();
            list.put(key, rec);
        }
        catch (Exception e)
        {
            String msg = e.getMessage();
            Log.e("CustomList", "Exception loading custom list record. " + msg);
        }
    }

    /**
     * The boolean result of the write is discarded.
     */
    public void membershipUpdated(CustomListRecord r)
    {
        updateInFirebase(r);
    }

    /**
     * Acts only when the removed map has exactly one key. That key is compared case-sensitively
     * with group names, and the first match leaves groups.
     */
    void removeFromGroupMap(HashMap<String, Object> data)
    {
        // A removed entry with a single key is treated as a group name
        Set<String> keys = data.keySet();
        if (keys.size()==1)
        {
            CustomGroup found = null;
            for (CustomGroup group : groups)
            {
                if (group.name.equals(keys.toArray()[0]))
                {
                    found= group;
                    break;
                }
            }
            if (found!=null)
                groups.remove(found);
        }

    }

    /**
     * Returns the shared live list, so callers see later listener updates and any change they make
     * alters shared state.
     */
    public List<CustomGroup> getGroups()
    {
        return groups;
    }

    /**
     * The trimmed name is used as the child key. setValue overwrites an existing group's settings,
     * which is how flipNotifyOnScan stores a new flag. The local list changes only when the
     * listener reports the write.
     */
    boolean addGroupToFirebase(String group, boolean notify)
    {
        String key = group.trim();
        if (!key.equals(groups_list_key) && !groups.contains(key))
        {
            DatabaseReference groupRef = fb_list.child(groups_list_key).child(key);
            Map<String, Object> newgroup = new HashMap<String, Object>();
            newgroup.put("notify", notify);
            newgroup.put("color", "000000");
            newgroup.put("shortname", "BL");
            groupRef.setValue(newgroup);
            return true;
        }
        else
        {
            return false;
            //group name clash.
        }
    }

    /**
     * Matching is exact. The group is dropped locally first, then each member record has the group
     * removed and is rewritten. A record left with no groups is deleted remotely and leaves list
     * when its removal is reported. The group's table entry is deleted last.
     */
    public void removeGroup(String group)
    {
        //Clear the group list first
        CustomGroup found = null;
        for(CustomGroup g : groups)
        {
            if (g.name.equals(group))
            {
                found = g;
                break;
            }
        }
        if (found !=null)
            groups.remove(found);

        //now cycle through all the records and remove any references
        for(CustomListRecord rec : list.values())
        {
            if (rec.isMemberOf(group))
            {
                rec.removeGroup(group);
                if (rec.getGroups().size()>0)
                    membershipUpdated(rec);
                else
                    removeMember(rec);
            }
        }
        //remove the group in firebase.
        fb_list.child(groups_list_key).child(group).removeValue();
    }

    private void removeMember(CustomListRecord rec)
    {
        fb_list.child(rec.firebaseKey()).removeValue();
    }

    /**
     * Exact, case-sensitive match; null when no group has that name.
     */
    CustomGroup getGroup(String name)
    {
        for(CustomGroup group: groups)
        {
            if (group.name.equals(name))
                return group;
        }
        return null;
    }

    /**
     * For an existing name this overwrites its notify flag.
     */
    public boolean addUpdateGroup(String groupname, boolean notify)
    {
        return addGroupToFirebase(groupname, notify);
    }

    /**
     * The local flag is flipped before the write so it reads correctly before the listener
     * rebuilds groups. Returns true whenever the group exists, whatever the write returns.
     */
    public boolean flipNotifyOnScan(String group)
    {
        CustomGroup cgroup = getGroup(group);
        if (cgroup != null)
        {
            cgroup.notifyOnScan = !cgroup.notifyOnScan;
            addGroupToFirebase(group, cgroup.notifyOnScan);
            return true;
        }
        return false;
    }

    /**
     * Same count as CustomGroup.getMemberCount for that name.
     */
    public int memberCount(String group)
    {
        int count = 0;
        for (CustomListRecord rec : list.values())
        {
            if (rec.isMemberOf(group))
                count++;
        }
        return count;
    }

    /**
     * Trimmed and case-insensitive, unlike getGroup: "  Staff " matches a group named "staff".
     */
    public boolean groupExists(String newgroup)
    {
        String name = newgroup.trim();
        for (CustomGroup g : groups)
        {
            if (g.name.equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    /**
     * A new record is not put into list here; it appears once it is written and the listener
     * reports it.
     */
    public CustomListRecord getOrCreateRecord(String first, String last, String dob, String gender)
    {
        String key = CustomListRecord.firebaseKey(first, last, dob);
        if (list.containsKey(key))
            return list.get(key);
        return new CustomListRecord(first, last, dob, gender, null);
    }
    //return a CustomListRecord or NULL if not in a group.
    public CustomListRecord getGroupMembership(ScanRecord2 rec)
    {
        String key = CustomListRecord.firebaseKey(rec.getFirst(), rec.getLast(), rec.getDOBString());
        if (list.containsKey(key))
            return list.get(key);

        return null;
    }

    /**
     * Returns a new list on each call, in HashMap iteration order.
     */
    public List<CustomListRecord> getGroupMembers(String group)
    {
        List<CustomListRecord> members = new ArrayList<CustomListRecord>();
        for (CustomListRecord rec : list.values())
        {
            if (rec.isMemberOf(group))
                members.add(rec);
        }
        return members;
    }

    //Returns null if the record doesn't require an alert or the record itself if it
    //does.
    public CustomListRecord shouldAlert(ScanRecord2 rec)
    {
        CustomListRecord listrec = null;
        // Whether an alert is due is decided by CustomListRecord.shouldAlert.
        if ((listrec = getGroupMembership(rec))!=null)
        {
            if (listrec.shouldAlert())
            {
                return listrec;
            }
        }
        return null;
    }

    /**
     * The rewrite leaves photoid out once it is null (when hasPhoto reports false), and setValue
     * then drops it from the stored child.
     */
    public void removePhoto(CustomListRecord rec)
    {
        rec.photoid = null;
        membershipUpdated(rec);
    }

    public void setPhotoId(CustomListRecord listrec, String localid)
    {
        listrec.photoid =localid;
        membershipUpdated(listrec);
    }

    public void addChangeNotifier(ListChangeNotifier notifier)
    {
        changenotify.add(notifier);
    }

    public void removeChangeNotifier(ListChangeNotifier notifier)
    {
        changenotify.remove(notifier);
    }

    /**
     * Notifiers run in registration order. One that adds or removes a notifier from inside
     * onChange alters the list while it is being iterated.
     */
    void callNotifiers()
    {
        for (ListChangeNotifier change : changenotify)
        {
            change.onChange();
        }
    }
}
