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
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calveno.model.BanVipListManager;
import com.calveno.model.BanVipRecord;
import com.calveno.model.CustomListManager;
import com.calveno.model.CustomListRecord;
import com.calveno.model.ScanRecord2;
import com.calveno.server.DBHelper;
import com.google.android.material.tabs.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** J27 history, J28 export, J29 statistics and J31's Manage Groups, driven from the tab bar as a user does. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
    MainActivity main;
    DBHelper db;
    String uid;

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    /** Starts the app and registers a fresh e-mail on the app's own screen: the lists live under that user. */
    void startRegistered() throws Exception {
        main = AppStartTest.launch();
        RegisterEmailActivity reg = Robolectric.buildActivity(RegisterEmailActivity.class).setup().get();
        String email = "history-" + UUID.randomUUID() + "@example.com";
        ((EditText) reg.findViewById(R.id.editEmail1)).setText(email);
        ((EditText) reg.findViewById(R.id.editEmail2)).setText(email);
        reg.findViewById(R.id.buttonSubmit).performClick();
        StandIns.waitFor(reg::isFinishing, 10);
        uid = BCS_App.getUserId_2();
        db = new DBHelper(main);
    }

    /** A parsed licence saved as DecodingEngine saves a scan; dob is yyyy-MM-dd. */
    ScanRecord2 scan(String first, String last, String dob, String gender) throws Exception {
        Map<String, Object> id = new HashMap<>();
        id.put("first", first);
        id.put("last", last);
        id.put("address1", "1 Main St");
        id.put("city", "Springfield");
        id.put("state", "IL");
        id.put("zip", "62701");
        id.put("dob", (double) new SimpleDateFormat("yyyy-MM-dd").parse(dob).getTime());
        id.put("expires", (double) (System.currentTimeMillis() + 365L * 86400000));
        id.put("licenseid", "D" + UUID.randomUUID());
        id.put("gender", gender);
        id.put("height", "5-10");
        id.put("eyecolor", "BRO");
        id.put("valid", true);
        id.put("warnings", 0.0);
        id.put("display", "Driver License");
        ScanRecord2 rec = new ScanRecord2(id);
        rec.setScanSource(ScanRecord2.ScanSource.CAMERA);
        db.saveScanRecord(rec);
        Thread.sleep(5); // distinct scan times
        return rec;
    }

    /** Bans or VIPs a scanned person as the detail screen's buttons do, and waits for the list to hold it. */
    void banVip(ScanRecord2 rec, boolean ban) throws Exception {
        BanVipRecord record = rec.toBanVipRecord();
        record.banned = ban;
        int before = BanVipListManager.getInstance().getBannedCount() + BanVipListManager.getInstance().getVIPCount();
        assertTrue(BanVipListManager.getInstance().add(record));
        StandIns.waitFor(() -> BanVipListManager.getInstance().getBannedCount() + BanVipListManager.getInstance().getVIPCount() > before, 10);
    }

    /** Makes a group and puts the scanned person in it, as Manage Groups and the groups dialog do. */
    void member(ScanRecord2 rec, String group) throws Exception {
        CustomListManager lists = CustomListManager.getInstance();
        if (!lists.groupExists(group)) {
            lists.addUpdateGroup(group, true);
            StandIns.waitFor(() -> lists.groupExists(group), 10);
        }
        CustomListRecord member = lists.getOrCreateRecord(rec.getFirst(), rec.getLast(), rec.getDOBString(), rec.getGender());
        member.addGroup(group, new Date(), "door staff");
        lists.membershipUpdated(member);
        StandIns.waitFor(() -> lists.memberCount(group) > 0, 10);
    }

    void idle() {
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
            String name = ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.username_tv)).getText().toString();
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
            texts.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return texts;
    }

    @Test
    public void historyTabsSortFilterAndOpenRecords() throws Exception {
        startRegistered();
        String group = "Crew" + UUID.randomUUID().toString().substring(0, 4);
        ScanRecord2 ann = scan("Ann", "Zeta", "1990-05-01", "Female");
        ScanRecord2 carl = scan("Carl", "Young", "1980-03-02", "Male");
        ScanRecord2 bob = scan("Bob", "Xavier", "2000-07-03", "Male");
        banVip(carl, true);
        banVip(bob, true);
        banVip(ann, false);
        member(bob, group);

        tab(R.id.tab_2_ll);
        assertEquals(List.of("Scans (3)", "Ban (2)", "VIP (1)", group + "(1)"), tabTexts());
        TextView arrow = main.findViewById(R.id.sortdirection);
        assertEquals("\u2B07\uFE0F", arrow.getText().toString());
        // Date Added (the default), newest first; then Age (by birth date), First Name, Last Name
        assertEquals(List.of("Xavier, Bob", "Young, Carl", "Zeta, Ann"), scanRows());
        sortBy(0);
        assertEquals(List.of("Xavier, Bob", "Zeta, Ann", "Young, Carl"), scanRows());
        sortBy(1);
        assertEquals(List.of("Young, Carl", "Xavier, Bob", "Zeta, Ann"), scanRows());
        sortBy(2);
        assertEquals(List.of("Zeta, Ann", "Young, Carl", "Xavier, Bob"), scanRows());
        arrow.performClick();
        idle();
        assertEquals("\u2B06\uFE0F", arrow.getText().toString());
        assertEquals(List.of("Xavier, Bob", "Young, Carl", "Zeta, Ann"), scanRows());
        EditText filter = main.findViewById(R.id.editNameFilter);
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
        assertEquals(List.of("Xavier, Bob", "Young, Carl"), rows(bans));
        arrow.performClick();
        idle();
        assertEquals(List.of("Young, Carl", "Xavier, Bob"), rows(bans));
        filter.setText("bob");
        idle();
        assertEquals(List.of("Xavier, Bob"), rows(bans));
        bans.getChildAt(0).performClick();
        assertEquals("Xavier, Bob", dialogText(R.id.text_name));
        tabs.getTabAt(2).select();
        idle();
        assertEquals("", filter.getText().toString());
        ListView vips = main.findViewById(R.id.vip_listview);
        assertEquals(List.of("Zeta, Ann"), rows(vips));
        vips.getChildAt(0).performClick();
        assertEquals("Zeta, Ann", dialogText(R.id.text_name));
        tabs.getTabAt(3).select();
        idle();
        ListView members = main.findViewById(R.id.lv_members);
        assertEquals(List.of("Xavier, Bob"), rows(members));
        members.getChildAt(0).performClick();
        assertEquals(1, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_groups)).getCount());
        assertEquals("Bob Xavier", dialogText(R.id.text_name));

        // a scan row opens the detail pager at that scan; swiping moves to the next one
        tabs.getTabAt(0).select();
        idle();
        ListView lv = main.findViewById(R.id.paired_listview);
        lv.getChildAt(1).performClick();
        idle();
        ViewPager pager = main.findViewById(R.id.history_pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, main.findViewById(R.id.tab_container).getVisibility());
        assertEquals("Young, Carl", detailName(pager));
        pager.setCurrentItem(2, true);
        idle();
        assertEquals("Zeta, Ann", detailName(pager));
    }

    static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(id)).getText().toString();
        dialog.dismiss();
        return text;
    }

    String detailName(ViewPager pager) {
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        pager.getAdapter().finishUpdate(pager);
        return ((TextView) page.getView().findViewById(R.id.name_tv)).getText().toString();
    }
}
