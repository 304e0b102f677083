/*
 * Drives the app's History, Statistics and Settings tabs through Robolectric, with each test first
 * registering a fresh e-mail so it works on its own user's lists. Helpers save scans straight into
 * DBHelper and add ban, VIP and group entries through the list managers. They then poll with
 * StandIns.waitFor until the managers report the change. UI steps click views and then idle the
 * main looper, so posted work has run before the asserts read list rows, tab labels or the latest
 * dialog. Exports are checked by catching the ACTION_SEND intent and reading the FileProvider file
 * from the cache folder, or by reading what the server stored in the user's uploads folder.
 */
package com.calveno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calveno.adminpasscode.AdminSettingsFragment;
import com.calveno.model.AdminPasscodeManager;
import com.calveno.model.BanVipListManager;
import com.calveno.model.BanVipRecord;
import com.calveno.model.CustomListManager;
import com.calveno.model.CustomListRecord;
import com.calveno.model.ScanRecord2;
import com.calveno.server.DBHelper;
import com.calveno.server.Firebase;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** History, export, statistics and Admin Settings' Manage Groups, driven from the tab bar as a user does. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
    /**
     * main, db and uid are set by startRegistered, which every test calls first; uid also keys the
     * uploads folder and the database paths used below.
     */
    MainActivity main;
    DBHelper db;
    String uid;

    @BeforeClass
    public static void servers() throws Exception {
        // Runs once before any test, so server data outlives each test; records left by earlier
        // tests sit under other user ids because each test registers its own e-mail.
        StandIns.start();
    }

    /** FileProvider keeps each authority's roots in a static cache: the next test's exports have their own folders. */
    @After
    public void dropFileProviderRoots() throws Exception {
        // getDeclaredField is needed because the field is private; if the androidx class had no
        // such field it would throw NoSuchFieldException at teardown and fail every test in the
        // class.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Starts the app and registers a fresh e-mail on the app's own screen: the lists live under that user. */
    void startRegistered() throws Exception {
        // Registration runs after launch, so getUserId_2 returns the id of the account just
        // registered.
        main = AppStartTest.launch();
        registerNewEmail();
        uid = BCS_App.getUserId_2();
        // A DBHelper on the running activity, used by scan() to save records and by the export
        // test to save a photo.
        db = new DBHelper(main);
    }

    /** Registers a fresh e-mail on the app's own screen. */
    static void registerNewEmail() throws Exception {
        // setup() runs create, start and resume, so the form's views exist before their text is
        // set.
        RegisterEmailActivity reg = Robolectric.buildActivity(RegisterEmailActivity.class).setup().get();
        // A random UUID makes the address new on every call, so every call registers a separate
        // account.
        String email = "history-" + UUID.randomUUID() + "@example.com";
        ((EditText) reg.findViewById(R.id.editEmail1)).setText(email);
        ((EditText) reg.findViewById(R.id.editEmail2)).setText(email);
        // Both fields hold the same address, so the confirmation matches; the test then polls
        // until the screen finishes, with a limit of 10.
        reg.findViewById(R.id.buttonSubmit).performClick();
        StandIns.waitFor(reg::isFinishing, 10);
    }

    /** A parsed licence saved as DecodingEngine saves a scan; dob is yyyy-MM-dd. */
    ScanRecord2 scan(String first, String last, String dob, String gender) throws Exception {
        // Numeric values (dob, expires, warnings) go in as Double, the type this map gives
        // ScanRecord2 for them.
        Map<String, Object> id = new HashMap<>();
        id.put("first", first);
        id.put("last", last);
        id.put("address1", "1 Main St");
        id.put("city", "Springfield");
        id.put("state", "IL");
        id.put("zip", "62701");
        // dob is midnight of that date in the JVM's default zone as epoch milliseconds; for
        // example 1990-05-01 becomes the millis of 1990-05-01T00:00 local time.
        id.put("dob", (double) new SimpleDateFormat("yyyy-MM-dd").parse(dob).getTime());
        // 365L keeps the product in long: 365 * 86400000 is 31,536,000,000, beyond the int range,
        // so an int multiply would overflow before the add.
        id.put("expires", (double) (System.currentTimeMillis() + 365L * 86400000));
        // A random licence number keeps each saved scan distinct even when names repeat.
        id.put("licenseid", "D" + UUID.randomUUID());
        id.put("gender", gender);
        id.put("height", "5-10");
        id.put("eyecolor", "BRO");
        id.put("valid", true);
        id.put("warnings", 0.0);
        id.put("display", "Driver License");
        ScanRecord2 rec = new ScanRecord2(id);
        rec.setScanSource(ScanRecord2.ScanSource.CAMERA);
        // Saved straight to the database, so the History tab finds it when it loads.
        db.saveScanRecord(rec);
        // The Date Added sort and the pager order need different scan times; without the pause two
        // scans could share a millisecond and their order would be unsettled.
        Thread.sleep(5); // distinct scan times
        return rec;
    }

    /** Bans or VIPs a scanned person as the detail screen's buttons do, and waits for the list to hold it. */
    void banVip(ScanRecord2 rec, boolean ban) throws Exception {
        BanVipRecord record = rec.toBanVipRecord();
        record.banned = ban;
        // before sums both lists, so the wait ends whether a ban or a VIP arrives; add returning
        // true only accepts the record, and the rising count shows the list holds it.
        int before = BanVipListManager.getInstance().getBannedCount() + BanVipListManager.getInstance().getVIPCount();
        assertTrue(BanVipListManager.getInstance().add(record));
        StandIns.waitFor(() -> BanVipListManager.getInstance().getBannedCount() + BanVipListManager.getInstance().getVIPCount() > before, 10);
    }

    /** Makes a group and puts the scanned person in it, as Manage Groups and the groups dialog do. */
    void member(ScanRecord2 rec, String group) throws Exception {
        CustomListManager lists = CustomListManager.getInstance();
        // The group is made only on first use; later calls with the same name reuse it and only
        // add the member.
        if (!lists.groupExists(group)) {
            lists.addUpdateGroup(group, true);
            StandIns.waitFor(() -> lists.groupExists(group), 10);
        }
        // Members are looked up by first name, last name, birth date string and gender.
        CustomListRecord member = lists.getOrCreateRecord(rec.getFirst(), rec.getLast(), rec.getDOBString(), rec.getGender());
        // "door staff" is the notes value; the group export test looks for it at the end of the
        // member's row.
        member.addGroup(group, new Date(), "door staff");
        // membershipUpdated passes the change on; memberCount rising above zero shows it has
        // reached the list.
        lists.membershipUpdated(member);
        StandIns.waitFor(() -> lists.memberCount(group) > 0, 10);
    }

    void idle() {
        // Runs every task queued on the main looper, so click handlers' posted work and adapter
        // refreshes finish before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tab(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /** The names the list shows, row by row. */
    static List<String> rows(ListView lv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // getView is asked for each position with no recycled view, so rows not laid out on
            // screen are read too.
            String name = ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.username_tv)).getText().toString();
            // Drops a trailing bracketed part, so a row reading "Zeta, Ann (note)" counts as
            // "Zeta, Ann".
            names.add(name.replaceAll(" \\(.*\\)$", ""));
        }
        return names;
    }

    List<String> scanRows() {
        return rows(main.findViewById(R.id.paired_listview));
    }

    void sortBy(int position) {
        ((Spinner) main.findViewById(R.id.spinnerSort)).setSelection(position);
        idle();
    }

    List<String> tabTexts() {
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Labels carry counts, such as "Ban (2)"; String.valueOf turns a null label into
            // "null" rather than throwing.
            texts.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return texts;
    }

    @Test
    public void historyTabsSortFilterAndOpenRecords() throws Exception {
        startRegistered();
        // A random suffix keeps the group name distinct on each run; its tab label is the name
        // with the member count appended.
        String group = "Crew" + UUID.randomUUID().toString().substring(0, 4);
        ScanRecord2 ann = scan("Ann", "Zeta", "1990-05-01", "Female");
        ScanRecord2 carl = scan("Carl", "Young", "1980-03-02", "Male");
        ScanRecord2 bob = scan("Bob", "Xavier", "2000-07-03", "Male");
        // Two bans and one VIP give "Ban (2)" and "VIP (1)"; only Bob joins the group, so its tab
        // reads the name followed by "(1)" with no space.
        banVip(carl, true);
        banVip(bob, true);
        banVip(ann, false);
        member(bob, group);

        tab(R.id.tab_2_ll);
        assertEquals(List.of("Scans (3)", "Ban (2)", "VIP (1)", group + "(1)"), tabTexts());
        TextView arrow = main.findViewById(R.id.sortdirection);
        // The down arrow marks descending order, which for Date Added puts the newest scan first:
        // Bob, then Carl, then Ann.
        assertEquals("\u2B07\uFE0F", arrow.getText().toString());
        // Date Added (the default), newest first; then Age (by birth date), First Name, Last Name
        assertEquals(List.of("Xavier, Bob", "Young, Carl", "Zeta, Ann"), scanRows());
        sortBy(0);
        // Age sorts by birth date descending: 2000, 1990, 1980, so Bob, Ann, Carl.
        assertEquals(List.of("Xavier, Bob", "Zeta, Ann", "Young, Carl"), scanRows());
        sortBy(1);
        // First names descending: Carl, Bob, Ann.
        assertEquals(List.of("Young, Carl", "Xavier, Bob", "Zeta, Ann"), scanRows());
        sortBy(2);
        // Last names descending: Zeta, Young, Xavier.
        assertEquals(List.of("Zeta, Ann", "Young, Carl", "Xavier, Bob"), scanRows());
        // Flipping the arrow to up keeps the Last Name choice and reverses it to Xavier, Young,
        // Zeta.
        arrow.performClick();
        idle();
        assertEquals("\u2B06\uFE0F", arrow.getText().toString());
        assertEquals(List.of("Xavier, Bob", "Young, Carl", "Zeta, Ann"), scanRows());
        EditText filter = main.findViewById(R.id.editNameFilter);
        // The filter ignores case ("carl" finds Carl) and applies as the text changes, with no
        // idle before the read.
        filter.setText("carl");
        assertEquals(List.of("Young, Carl"), scanRows());
        main.findViewById(R.id.txtFilterClear).performClick();
        idle();
        assertEquals(3, scanRows().size());

        // the ban list sorts in memory; its rows, like the VIP and group rows, open their dialogs
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        idle();
        sortBy(1);
        ListView bans = main.findViewById(R.id.ban_listview);
        // The arrow is still up from the scans tab, so First Name runs ascending, Bob before Carl;
        // flipping it gives Carl, Bob.
        assertEquals(List.of("Xavier, Bob", "Young, Carl"), rows(bans));
        arrow.performClick();
        idle();
        assertEquals(List.of("Young, Carl", "Xavier, Bob"), rows(bans));
        // The same filter box serves the ban tab: "bob" leaves one row.
        filter.setText("bob");
        idle();
        assertEquals(List.of("Xavier, Bob"), rows(bans));
        // idle has laid out the list, so getChildAt(0) is a real row; the click opens the record's
        // dialog, which dialogText reads and dismisses.
        bans.getChildAt(0).performClick();
        assertEquals("Xavier, Bob", dialogText(R.id.text_name));
        tabs.getTabAt(2).select();
        idle();
        // Selecting another tab empties the filter box.
        assertEquals("", filter.getText().toString());
        ListView vips = main.findViewById(R.id.vip_listview);
        assertEquals(List.of("Zeta, Ann"), rows(vips));
        vips.getChildAt(0).performClick();
        assertEquals("Zeta, Ann", dialogText(R.id.text_name));
        tabs.getTabAt(3).select();
        idle();
        ListView members = main.findViewById(R.id.lv_members);
        assertEquals(List.of("Xavier, Bob"), rows(members));
        // A member row opens the groups dialog listing its one group; the dialog's name reads
        // first then last, unlike the list rows.
        members.getChildAt(0).performClick();
        assertEquals(1, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_groups)).getCount());
        assertEquals("Bob Xavier", dialogText(R.id.text_name));

        // a scan row opens the detail pager at that scan; swiping moves to the next one
        tabs.getTabAt(0).select();
        idle();
        ListView lv = main.findViewById(R.id.paired_listview);
        // Index 1 is Young, Carl in the list as it stands, and the pager opens at that same index,
        // so the pager follows the list's order; index 2 then gives Zeta, Ann.
        lv.getChildAt(1).performClick();
        idle();
        ViewPager pager = main.findViewById(R.id.history_pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, main.findViewById(R.id.tab_container).getVisibility());
        assertEquals("Young, Carl", detailName(pager));
        // A smooth setCurrentItem plays the part of a swipe; idle lets the scroll finish before
        // the page is read.
        pager.setCurrentItem(2, true);
        idle();
        assertEquals("Zeta, Ann", detailName(pager));
    }

    static String dialogText(int id) {
        // Reads one field of the newest dialog and dismisses it, so no shown dialog is left for
        // the next row click to be confused with.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(id)).getText().toString();
        dialog.dismiss();
        return text;
    }

    String detailName(ViewPager pager) {
        // instantiateItem returns the page fragment at that position, and finishUpdate commits the
        // pager's pending fragment transaction so getView is non-null.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        pager.getAdapter().finishUpdate(pager);
        return ((TextView) page.getView().findViewById(R.id.name_tv)).getText().toString();
    }

    /** Presses Export on the shown list and picks the dialog's button: btn_REMOVE shares on the device, btn_OK sends. */
    void export(int button) {
        // reset forgets earlier alert dialogs, so alertTitle waits for the one this export raises,
        // not an older one.
        ShadowAlertDialog.reset();
        main.findViewById(R.id.btnExport).performClick();
        // The export choice is a plain Dialog, found as the latest one.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    Intent shared() throws Exception {
        // The array lets the lambda keep the intent it finds; getNextStartedActivity consumes each
        // started intent, so intents other than ACTION_SEND are passed over as they come.
        Intent[] send = new Intent[1];
        StandIns.waitFor(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && Intent.ACTION_SEND.equals(next.getAction())) send[0] = next;
            return send[0] != null;
        }, 20);
        // Also waits for the progress overlay to hide, so the next export does not start while
        // this one is still shown as busy.
        StandIns.waitFor(() -> main.findViewById(R.id.progressFrame).getVisibility() == View.GONE, 5);
        return send[0];
    }

    /** The file a FileProvider URI names: its "cache" root is the cache folder. */
    File file(Uri uri) {
        // Fails with the path as message when the URI is outside the cache root; otherwise
        // "/cache/ScanDetailsX.zip" maps to ScanDetailsX.zip in the cache folder.
        assertTrue(uri.getPath(), uri.getPath().startsWith("/cache/"));
        return new File(main.getCacheDir(), uri.getPath().substring("/cache/".length()));
    }

    String alertTitle() throws Exception {
        // Waits with a limit of 20 for any alert; callers reset ShadowAlertDialog first so an
        // older alert does not satisfy it.
        StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20);
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** The file the backend stand-in stored for this user: its uploads folder is the server's standin.uploads. */
    String uploaded(String prefix) throws Exception {
        try (var files = Files.list(uploads())) {
            // Takes the first file whose name starts with prefix; orElseThrow fails the test when
            // none was stored.
            Path file = files.filter(f -> f.getFileName().toString().startsWith(prefix)).findFirst().orElseThrow();
            return Files.readString(file);
        }
    }

    Path uploads() {
        // The system property overrides the default target/standin/uploads, and uid selects this
        // user's folder inside it.
        return Paths.get(System.getProperty("standin.uploads", "target/standin/uploads"), uid);
    }

    @Test
    public void exportShownListsOnDeviceAndToServer() throws Exception {
        startRegistered();
        String group = "Door" + UUID.randomUUID().toString().substring(0, 4);
        ScanRecord2 ann = scan("Ann", "Zeta", "1990-05-01", "Female");
        ScanRecord2 carl = scan("Carl", "Young", "1980-03-02", "Male");
        // The bytes begin with FF D8, the JPEG start marker, and are saved against Ann's scan id,
        // so her export carries a photo.
        db.savePicture(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3}, (int) ann.getScanId());
        banVip(carl, true);
        banVip(ann, false);
        member(carl, group);
        tab(R.id.tab_2_ll);
        TabLayout tabs = main.findViewById(R.id.tabLayout);

        // the shown scans (filtered to Ann, who has a photo): a ZIP of the photo and Scans.csv, shared through the
        // FileProvider
        ((EditText) main.findViewById(R.id.editNameFilter)).setText("zeta");
        export(R.id.btn_REMOVE);
        Intent send = shared();
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calveno.provider", uri.getAuthority());
        // The name must contain ScanDetails and end in .zip; anything between is left open.
        assertTrue(uri.getPath(), uri.getPath().matches(".*/ScanDetails.*\\.zip"));
        Map<String, String> zip = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(file(uri)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                zip.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Exactly two entries, a numbered photo and Scans.csv; Carl is absent because the filter
        // left only Ann.
        assertEquals(2, zip.size());
        assertTrue(zip.keySet().toString(), zip.keySet().stream().anyMatch(n -> n.matches("photos/\\d+\\.jpg")));
        assertTrue(zip.get("Scans.csv").contains("\"Zeta, Ann\""));
        assertFalse(zip.get("Scans.csv").contains("Carl"));

        // VIP list: a CSV on the device
        tabs.getTabAt(2).select();
        idle();
        export(R.id.btn_REMOVE);
        uri = shared().getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.getPath(), uri.getPath().matches(".*/VIPList.*\\.csv"));
        try (InputStream in = new FileInputStream(file(uri))) {
            String csv = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // After the quoted header come Ann's fields: an empty column after the id, the names,
            // the birth date as 05-01-1990, the gender.
            assertTrue(csv, csv.startsWith("\"RECORD ID\"") && csv.contains(",,Ann,Zeta,05-01-1990,Female,"));
        }

        // the group's members: each row has the date and the time it was added, under those headings
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (String.valueOf(tabs.getTabAt(i).getText()).startsWith(group)) tabs.getTabAt(i).select();
        }
        idle();
        export(R.id.btn_REMOVE);
        try (InputStream in = new FileInputStream(file(shared().getParcelableExtra(Intent.EXTRA_STREAM)))) {
            String[] rows = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
            // rows[0] is the header; rows[1] is Carl: an id, an empty field, names, birth date,
            // the added date and time as digits, then the notes given in member().
            assertTrue(rows[1], rows[1].matches("[^,]+,,Carl,Young,03-02-1980,Male,\\d\\d-\\d\\d-\\d{4},\\d\\d:\\d\\d:\\d\\d,door staff"));
        }

        // to the server: the stand-in cannot store the file (its folder for this user is a plain file) -> Export Error
        Files.createDirectories(uploads().getParent());
        Files.write(uploads(), new byte[0]);
        try {
            tabs.getTabAt(1).select();
            idle();
            export(R.id.btn_OK);
            assertEquals("Export Error", alertTitle());
        } finally {
            // Deleted even when the assert fails, so the later sends in this test can create the
            // folder.
            Files.delete(uploads());
        }
        export(R.id.btn_OK);
        assertEquals("Export Sent", alertTitle());
        // The ban list's first column is the MD5 of first name, last name and birth date joined by
        // XXX, computed with the app's own Firebase.stringToMD5.
        assertTrue(uploaded("BanList").contains(Firebase.stringToMD5("CarlXXXYoungXXX03-02-1980") + ",,Carl,Young,03-02-1980,Male,"));
        tabs.getTabAt(3).select();
        idle();
        export(R.id.btn_OK);
        assertEquals("Export Sent", alertTitle());
        // The group export puts the same joined key in its first column without hashing it.
        assertTrue(uploaded("Group-" + group).contains("CarlXXXYoungXXX03-02-1980,,Carl,Young,03-02-1980,Male,"));
        assertEquals(View.GONE, main.findViewById(R.id.progressFrame).getVisibility());
    }

    /** Whether this process holds the file open (Linux lists its open descriptors under /proc/self/fd). */
    static boolean openHere(File file) throws Exception {
        // toRealPath resolves links to match the real paths that readSymbolicLink returns; it
        // throws if the file no longer exists.
        Path real = file.toPath().toRealPath();
        try (var fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    // A descriptor can close between listing and reading; such errors count as not
                    // this file.
                    return Files.readSymbolicLink(fd).equals(real);
                } catch (Exception e) {
                    return false;
                }
            });
        }
    }

    /**
     * Notes holding a comma, quotes and a line break stay one quoted CSV value in each list's export, and
     * the written file is closed; a list file that cannot be made is reported and the list is usable again.
     */
    @Test
    public void exportQuotesValuesAndReportsFileErrors() throws Exception {
        startRegistered();
        String group = "Note" + UUID.randomUUID().toString().substring(0, 4);
        String notes = "table 4, \"front\"\nlate";
        // notes written as one CSV value: a leading comma, then quotes around it, each inner quote
        // doubled, the line break kept, and the row's newline at the end.
        String quoted = ",\"table 4, \"\"front\"\"\nlate\"\n";
        ScanRecord2 ann = scan("Ann", "Zeta", "1990-05-01", "Female");
        ScanRecord2 carl = scan("Carl", "Young", "1980-03-02", "Male");
        // Carl is banned and Ann is VIP, both with the same notes, so the ban, VIP and group
        // exports should all end in quoted.
        for (ScanRecord2 rec : List.of(carl, ann)) {
            BanVipRecord record = rec.toBanVipRecord();
            record.banned = rec == carl;
            record.notes = notes;
            assertTrue(BanVipListManager.getInstance().add(record));
        }
        // == 2 rather than a rise, since the newly registered user starts with empty lists.
        StandIns.waitFor(() -> BanVipListManager.getInstance().getBannedCount() + BanVipListManager.getInstance().getVIPCount() == 2, 10);
        CustomListManager lists = CustomListManager.getInstance();
        lists.addUpdateGroup(group, true);
        StandIns.waitFor(() -> lists.groupExists(group), 10);
        CustomListRecord member = lists.getOrCreateRecord("Carl", "Young", carl.getDOBString(), "Male");
        member.addGroup(group, new Date(), notes);
        lists.membershipUpdated(member);
        StandIns.waitFor(() -> lists.memberCount(group) > 0, 10);
        tab(R.id.tab_2_ll);
        TabLayout tabs = main.findViewById(R.id.tabLayout);

        // Tabs 1 to 3 are Ban, VIP and the group; tab 0, the scans, is not exported here.
        for (int i = 1; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            idle();
            export(R.id.btn_REMOVE);
            File file = file(shared().getParcelableExtra(Intent.EXTRA_STREAM));
            String csv = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            assertTrue(csv, csv.endsWith(quoted));
            // Only the group's export file is checked for a handle still open.
            if (i == 3) {
                assertFalse("the group's export file is still open", openHere(file));
            }
        }

        // the cache folder is a plain file, so the export file cannot be made there
        File cache = main.getCacheDir();
        // The real cache folder is moved aside and an empty file takes its name; finally restores
        // the folder for later tests and for FileProvider.
        Path moved = Files.move(cache.toPath(), cache.toPath().resolveSibling("cache.moved"));
        Files.createFile(cache.toPath());
        try {
            tabs.getTabAt(1).select();
            idle();
            export(R.id.btn_REMOVE);
            assertEquals("Export List Error", alertTitle());
            assertEquals(View.GONE, main.findViewById(R.id.progressFrame).getVisibility());
            // After the failure the overlay is hidden and the ban list enabled again, so the
            // screen is not left busy.
            assertTrue(main.findViewById(R.id.ban_listview).isEnabled());
        } finally {
            Files.delete(cache.toPath());
            Files.move(moved, cache.toPath());
        }
    }

    /** The History tab showing a group's members is rebuilt when the system recreates the screen (a rotation). */
    @Test
    public void historyWithGroupTabSurvivesRecreation() throws Exception {
        startRegistered();
        String group = "Turn" + UUID.randomUUID().toString().substring(0, 4);
        member(scan("Ann", "Zeta", "1990-05-01", "Female"), group);
        // Built through an ActivityController so recreate() can run the destroy and re-create
        // cycle on it.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        // The spinner view hides once the screen has finished loading.
        StandIns.waitFor(() -> main.findViewById(R.id.spinner).getVisibility() == View.GONE, 20);
        tab(R.id.tab_2_ll);
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        tabs.getTabAt(3).select();
        idle();
        assertEquals(List.of("Zeta, Ann"), rows(main.findViewById(R.id.lv_members)));
        screen.recreate();
        // recreate leaves a new activity instance, so main is read again before any view is
        // touched.
        main = screen.get();
        StandIns.waitFor(() -> main.findViewById(R.id.spinner).getVisibility() == View.GONE, 20);
        tab(R.id.tab_2_ll);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(3).select();
        idle();
        assertEquals(List.of("Zeta, Ann"), rows(main.findViewById(R.id.lv_members)));
    }

    void clickAlert(int button) {
        // button is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE; idle runs the click's
        // posted work, which may show the next alert.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(button).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void statisticsAndClearHistory() throws Exception {
        startRegistered();
        scan("Ann", "Zeta", "1990-05-01", "Female");
        scan("Carl", "Young", "1980-03-02", "Male");
        scan("Bob", "Xavier", "2000-07-03", "Male");
        tab(R.id.tab_4_ll);
        // Three scans, two male and one female: 2/3 shows as 66% and 1/3 as 33%, so the
        // percentages are cut, not rounded.
        assertEquals(List.of("3", "66%", "33%"), List.of(text(R.id.total_scan_tv), text(R.id.male_perc_tv), text(R.id.female_perc_tv)));

        // the second confirmation's Cancel keeps the history
        main.findViewById(R.id.clear_history_tv).performClick();
        // The first positive button leads to a second confirmation that asks "Are You Sure?".
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Are You Sure?", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        clickAlert(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("3", text(R.id.total_scan_tv));
        main.findViewById(R.id.clear_history_tv).performClick();
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        // With no scans both percentages read 0% rather than failing on the zero count.
        assertEquals(List.of("0", "0%", "0%"), List.of(text(R.id.total_scan_tv), text(R.id.male_perc_tv), text(R.id.female_perc_tv)));
        tab(R.id.tab_2_ll);
        assertEquals("Scans (0)", tabTexts().get(0));
        assertEquals(0, scanRows().size());
    }

    static String database(String path) throws Exception {
        // Reads the JSON at path from the HTTP service on local port 9000; a missing node reads
        // back as the text null.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9000" + path + ".json").openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    @Test
    public void manageGroupsFromAdminSettings() throws Exception {
        startRegistered();
        tab(R.id.tab_5_ll);
        // No admin passcode is set, so Admin Settings opens straight away.
        assertFalse(AdminPasscodeManager.getInstance().hasAdminPasscode());
        main.findViewById(R.id.tvAdminSettings).performClick();
        idle();
        assertTrue(screen() instanceof AdminSettingsFragment);
        main.findViewById(R.id.tvManageGroups).performClick();
        idle();
        assertTrue(screen() instanceof GroupsManageFragment);

        EditText name = main.findViewById(R.id.edit_group);
        Switch notify = main.findViewById(R.id.switch_notify);
        ListView groups = main.findViewById(R.id.list_groups);
        // The database node of the group Staff in this user's lists.
        String node = "/bcs_config/users/" + uid + "/lists/r4dfetbher/Staff";
        // " ab " is refused with Group Name Error and the list stays empty.
        name.setText(" ab ");
        main.findViewById(R.id.group_add).performClick();
        assertEquals("Group Name Error", alertTitle());
        assertEquals(0, groups.getCount());

        name.setText("Staff");
        notify.setChecked(true);
        main.findViewById(R.id.group_add).performClick();
        // After a good add the name box and switch are reset and the node stores notify true.
        StandIns.waitFor(() -> groups.getCount() == 1, 10);
        assertEquals("", name.getText().toString());
        assertFalse(notify.isChecked());
        assertTrue(database(node).contains("\"notify\":true"));
        ShadowAlertDialog.reset();
        // Names compare without regard to case: "staff" clashes with "Staff".
        name.setText("staff");
        main.findViewById(R.id.group_add).performClick();
        assertEquals("Group Exists Error", alertTitle());

        // idle lays out the list so getChildAt(0) returns a row.
        idle();
        View row = groups.getChildAt(0);
        assertEquals("Staff", ((TextView) row.findViewById(R.id.textGroup)).getText().toString());
        ImageView bell = row.findViewById(R.id.imageNotify);
        bell.performClick();
        // The bell's drawable changes at once; the database follows later, so the notify false
        // check is polled.
        assertEquals(R.drawable.group_notify_off, shadowOf(bell.getDrawable()).getCreatedFromResId());
        StandIns.waitFor(() -> {
            try {
                return database(node).contains("\"notify\":false");
            } catch (Exception e) {
                // The poll condition cannot throw checked exceptions, so a failed read becomes an
                // AssertionError and fails the test.
                throw new AssertionError(e);
            }
        }, 10);

        ShadowAlertDialog.reset();
        row.findViewById(R.id.imageDelete).performClick();
        assertEquals("Confirm Group Delete", alertTitle());
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        StandIns.waitFor(() -> groups.getCount() == 0, 10);
        // The deleted node reads back as null, and the manager no longer knows the group.
        assertEquals("null", database(node));
        assertFalse(CustomListManager.getInstance().groupExists("Staff"));
    }

    /**
     * The lists follow the database: a group another client writes without "notify", a member deleted with the
     * last group it was in; once another e-mail is registered, the earlier account's lists and admin node no
     * longer reach the app.
     */
    @Test
    public void listsFollowTheDatabase() throws Exception {
        startRegistered();
        CustomListManager lists = CustomListManager.getInstance();
        // Name in capitals and gender "F", unlike the other tests.
        ScanRecord2 rec = scan("IDA", "MAY", "1990-04-05", "F");
        member(rec, "Staff");
        // RecordsJobsTest.rest writes straight to the database as another client would; Bar has a
        // color but no notify, and the manager still takes it up.
        RecordsJobsTest.rest("PUT", "users/" + uid + "/lists/r4dfetbher/Bar", "{\"color\":\"000000\"}");
        StandIns.waitFor(() -> lists.groupExists("Bar"), 10);
        // Staff was Ida's only group, so removing it removes her membership and the lookup returns
        // null.
        lists.removeGroup("Staff");
        StandIns.waitFor(() -> lists.getGroupMembership(rec) == null, 10);

        String earlier = uid;
        // After this registration the earlier uid's writes below must not reach the app, while the
        // new uid's Lounge must.
        registerNewEmail();
        RecordsJobsTest.rest("PUT", "users/" + earlier + "/lists/r4dfetbher/Door", "{\"notify\":true}");
        RecordsJobsTest.rest("PUT", "users/" + earlier + "/admin/passcode", "\"1357\"");
        RecordsJobsTest.rest("PUT", "users/" + BCS_App.getUserId_2() + "/lists/r4dfetbher/Lounge", "{\"notify\":true}");
        // Lounge arriving shows the app follows the new account before the negative checks run.
        StandIns.waitFor(() -> CustomListManager.getInstance().groupExists("Lounge"), 10);
        // 2.5 seconds of idling covers more than two one-second rereads, so a Door group or
        // passcode that leaked through would have arrived.
        for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle(); // the database is read again every second
        }
        assertFalse(CustomListManager.getInstance().groupExists("Door"));
        assertFalse(AdminPasscodeManager.getInstance().isAdminPasscode("1357"));
    }
}
