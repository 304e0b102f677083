/*
 * Fills an about screen with the app version, scanner id, venue, registration email, user id,
 * parser signature version and build date, and the database file size, all read once when the view
 * is created. Tapping the venue opens a rename-venue fragment through the tab bar layout. Five
 * quick taps on the database size set a preference that asks for the database to be pushed on the
 * next start.
 */
package com.calveno;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calveno.parser.JSParser;
import com.calveno.server.DBHelper;

import java.util.ArrayList;

import org.apache.commons.lang3.tuple.Pair;

public class AboutFragment extends TabBaseFragment {

    Context context;
    private TextView versionTv;
    private TextView uuidTv;
    private TextView venueTv;
    private TextView emailTv;
    private TextView tvUserId;
    private TextView tvBuildDate;
    private TextView tvDbSize;
    private TextView tvJSParserVersion;
    /**
     * Timestamps in milliseconds of the most recent taps on the database size line. The click
     * handler trims this list to at most five entries.
     */
    ArrayList<Long> taps = new ArrayList<>();

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_fragment_layout, container, false);
        context = view.getContext();
        versionTv = view.findViewById(R.id.version_tv);
        uuidTv = view.findViewById(R.id.uuid_tv);
        venueTv = view.findViewById(R.id.venue_tv);
        emailTv = view.findViewById(R.id.email_tv);
        tvUserId = view.findViewById(R.id.tvUserId);
        tvBuildDate = view.findViewById(R.id.txtBuildDate);
        tvJSParserVersion = view.findViewById(R.id.txtJSParserVersion);
        tvDbSize = view.findViewById(R.id.txtDbSize);

        try {

            // The package lookup can throw; if it does, the version line keeps whatever text the
            // layout gives it.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String appVersionName = pInfo.versionName;
            int appVersionCode = pInfo.versionCode;
            String text = getResources().getString(R.string.version);
            // For example, a version name "2.1" and code 40 give the version label followed by "
            // 2.1 (40)".
            String versionText = text + " " + appVersionName + " (" + appVersionCode + ")";
            versionTv.setText(versionText);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String scannerId = BCS_App.getScannerId();
        String text = getResources().getString(R.string.uuid);
        String uuidText = text + " " + scannerId;
        uuidTv.setText(uuidText);

        String userId = BCS_App.getUserId_2();

        String venueName = BCS_App.getPreferences("venueName");
        // Without a saved venue name, the line keeps its layout text and gets no click handler, so
        // renaming is offered only once a venue exists.
        if (venueName != null) {
            text = "Venue: " + venueName;
            venueTv.setText(text);
            venueTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String op = "tabRenameVenueFragment";
                    RenameVenueFragment fragment = new RenameVenueFragment();
                    fragment.setTabBarLayoutParam(tabBarLayout, op);
                    RenameVenueFragment.tabBarLayout.startFragment(fragment, true);
                }
            });
        }

        String email = BCS_App.getPreferences("registration_email");
        if (email != null) {
            text = "Email: " + email;
            emailTv.setText(text);
        }

        // The user id line is written only when the layout actually contains that view.
        if ( tvUserId != null)
            tvUserId.setText("User Id: " + userId);

        // The pair carries the signatures version on the left and the build date on the right.
        Pair<String, String> vers = JSParser.getParserVersion();
        tvJSParserVersion.setText("Signatures Version: " + vers.getLeft());
        tvBuildDate.setText("Build Date: " + vers.getRight());

        DBHelper db = new DBHelper(getActivity());
        long dbSize = db.getDBFileSize(getActivity().getApplicationInfo().dataDir);
        String sizeText;
        // Sizes use 1024-based units with two decimals: 900 stays "900 bytes", 1536 becomes "1.50
        // KB" and 3145728 becomes "3.00 MB".
        if ( dbSize < 1024)
            sizeText  = String.format("%d bytes", dbSize);
        else if ( dbSize < 1024 * 1024)
            sizeText  = String.format("%.2f KB", (float) dbSize / 1024);
        else
            sizeText  = String.format("%.2f MB", (float) dbSize / (1024 * 1024));
        tvDbSize.setText("Database Size: " + sizeText);

        // If the user taps the DB size 5 times inside 5 seconds, set the
        // preference that will cause the DB to be loaded to the server.
        tvDbSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                taps.add(now);
                // Dropping the oldest entry keeps a window of the last five taps, so the check
                // below compares the newest tap with the one four taps earlier.
                if ( taps.size() > 5)
                    taps.remove(0);
                // Taps at 0, 1000, 2000, 3000 and 4900 ms trigger the push. A fifth tap at 5000 ms
                // does not, because the gap must be strictly under 5000.
                if ( taps.size() == 5 && now - taps.get(0) < 5000) {
                    BCS_App.alert(getActivity(), "Db Push", "Going to push database on next start", null);
                    // Clearing the list means a fresh set of five taps is needed before the alert
                    // and the preference write happen again.
                    taps.clear();
                    BCS_App.savePreferences("pushDBtoServer", true);
                }

            }
        });


        return view;
    }
}
