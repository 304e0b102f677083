/*
 * Sets up a DataWedge scanning profile by sending broadcast intents. CreateDWProfile first creates
 * the profile by name. It then sends three SET_CONFIG broadcasts that reuse one base bundle,
 * replacing its PLUGIN_CONFIG each time. The barcode plugin reads only PDF417 and QR code, scans
 * go out as broadcasts under the app's own action, and keystroke output is switched off. Every
 * request asks for a complete result, which arrives later as a broadcast rather than as a return
 * value. getDataWedgeProfile requests the default profile's config, and dumpBundle logs a nested
 * Bundle tree.
 */
package com.calveno.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class DataWedgeUtilities {

    /**
     * The CREATE_PROFILE extra carries a plain String, the profile name; SET_CONFIG carries a
     * Bundle, which is why the send helper has two overloads.
     */
    private static final String EXTRA_CREATE_PROFILE = "com.symbol.datawedge.api.CREATE_PROFILE";
    private static final String EXTRA_SET_CONFIG = "com.symbol.datawedge.api.SET_CONFIG";
    private static final String PROFILE_NAME = "BCS Id Scanner";
    private static final String ACTION_DATAWEDGE = "com.symbol.datawedge.api.ACTION";

    /**
     * Neither key appears in decoders, so the loop in CreateDWProfile never turns these two off.
     */
    static String decoderPdf417 = "decoder_pdf417";
    static String decoderQRCode = "decoder_qrcode";

    /**
     * Every decoder key in this list is set to false. A key added here is disabled unless it is
     * one of the two enabled after the loop.
     */
    static String[] decoders = new String[] {"decoder_code11","decoder_code128","decoder_code39",
            "decoder_dotcode","decoder_ean13","decoder_ean8","decoder_korean_3of5","decoder_d2of5",
            "decoder_trioptic39","decoder_code93", "decoder_msi","decoder_codabar",
            "decoder_upce0","decoder_upce1","decoder_upca","decoder_us4state","decoder_tlc39",
            "decoder_mailmark","decoder_hanxin", "decoder_signature","decoder_matrix_2of5",
            "decoder_i2of5","decoder_gs1_databar", "decoder_gs1_databar_exp","decoder_datamatrix",
            "decoder_grid_matrix","decoder_gs1_datamatrix","decoder_gs1_qrcode","decoder_composite_ab",
            "decoder_composite_c","decoder_microqr","decoder_aztec","decoder_maxicode",
            "decoder_micropdf","decoder_micr_e13b", "decoder_us_currency","decoder_uspostnet",
            "decoder_usplanet","decoder_australian_postal","decoder_uk_postal","decoder_japanese_postal",
            "decoder_canadian_postal","decoder_dutch_postal","decoder_finnish_postal_4s",
            "decoder_ocr_a","decoder_ocr_b"};

    /**
     * The create broadcast must go first, because the later SET_CONFIG calls use CONFIG_MODE
     * UPDATE against this same profile name.
     */
    public static void CreateDWProfile(Context context) {
//--------------------create dw profile-----------------------------
        sendDataWedgeIntentWithExtra(context,ACTION_DATAWEDGE, EXTRA_CREATE_PROFILE,PROFILE_NAME);
//-----------------set barcode config----------------------------
        Bundle bMain = new Bundle();  // Base config settings.
        // These base keys stay in bMain for all three SET_CONFIG sends, so each send names the
        // same profile and keeps it enabled.
        bMain.putString("PROFILE_NAME", PROFILE_NAME);
        bMain.putString("PROFILE_ENABLED", "true"); // Enable the profile.
        bMain.putString("CONFIG_MODE", "UPDATE");

        Bundle bundleConfig = new Bundle();
        Bundle bundleParams = new Bundle();
        bundleConfig.putString("PLUGIN_NAME", "BARCODE");
        bundleConfig.putString("RESET_CONFIG", "true");
        bundleParams.putString("scanner_selection", "auto");
        bundleParams.putString("scanner_input_enabled", "true");

        // Disable every decoder, then enable only PDF417 and QR code.
        for (String decoderName : decoders) {
            bundleParams.putString(decoderName, "false");
        }

        // These puts must stay after the loop. If either key were ever added to decoders, putting
        // true last is what overwrites its false.
        bundleParams.putString(decoderPdf417, "true");
        bundleParams.putString(decoderQRCode, "true");

        bundleConfig.putBundle("PARAM_LIST", bundleParams);

        bMain.putBundle("PLUGIN_CONFIG", bundleConfig);

        Bundle[] bundleConfigs = new Bundle[1]; // One for each APP_LIST entry.
        Bundle bundleConfig1 = new Bundle();
        bundleConfig1.putString("PACKAGE_NAME", context.getPackageName()); // Pass context in via the calling Service/Activity context.
        // The profile is tied to this package and, inside it, to com.calveno.MainActivity only.
        bundleConfig1.putStringArray("ACTIVITY_LIST", new String[]{"com.calveno.MainActivity"});
        bundleConfigs[0] = bundleConfig1;
        bMain.putParcelableArray("APP_LIST", bundleConfigs);

        // This first SET_CONFIG carries the BARCODE plugin. APP_LIST remains in bMain, so the two
        // later sends repeat the same association.
        sendDataWedgeIntentWithExtra(context,ACTION_DATAWEDGE, EXTRA_SET_CONFIG, bMain);

//--------------set intent config--------------------------
        bMain.remove("PLUGIN_CONFIG");
        // A fresh bundle is needed here. Reusing the earlier one would leave the barcode params
        // inside the INTENT plugin config.
        bundleConfig = new Bundle();
        bundleConfig.putString("PLUGIN_NAME","INTENT"); // Configure the Intent plugin in the profile.
        bundleConfig.putString("RESET_CONFIG", "true");
        bundleParams = new Bundle();
        bundleParams.putString("intent_output_enabled", "true");
        // Scan data is delivered under this action string, so whatever consumes scans must filter
        // on exactly the same value.
        bundleParams.putString("intent_action", "com.bcs.datawedge.ACTION");
        bundleParams.putString("intent_delivery", "2"); // Use 2 for broadcast.
        bundleConfig.putBundle("PARAM_LIST", bundleParams);
        bMain.putBundle("PLUGIN_CONFIG", bundleConfig);
        sendDataWedgeIntentWithExtra(context, ACTION_DATAWEDGE, EXTRA_SET_CONFIG, bMain);

//---------------------disable keystroke config -----------------------------------------
        bMain.remove("PLUGIN_CONFIG");
        bundleConfig = new Bundle();
        bundleConfig.putString("PLUGIN_NAME","KEYSTROKE"); // Configure the Keystroke plugin in the profile.
        bundleConfig.putString("RESET_CONFIG", "true");
        bundleParams = new Bundle();
        bundleParams.putString("keystroke_output_enabled", "false");
        bundleConfig.putBundle("PARAM_LIST", bundleParams);
        bMain.putBundle("PLUGIN_CONFIG", bundleConfig);
        // With keystroke output off, scans reach the app only through the intent output configured
        // above.
        sendDataWedgeIntentWithExtra(context, ACTION_DATAWEDGE, EXTRA_SET_CONFIG, bMain);
    }

    /**
     * Overload for String extras; the profile-name request uses it.
     */
    private static void sendDataWedgeIntentWithExtra(Context context, String action, String extraKey, String extraValue) {
        Intent dwIntent = new Intent();
        dwIntent.setAction(action);
        dwIntent.putExtra(extraKey, extraValue);
        // Asks DataWedge to send back the outcome of this request as a result broadcast.
        dwIntent.putExtra("SEND_RESULT","COMPLETE_RESULT");
        context.sendBroadcast(dwIntent);
    }

    /**
     * Overload for Bundle extras; each SET_CONFIG request uses it.
     */
    private static void sendDataWedgeIntentWithExtra(Context context, String action, String extraKey, Bundle extras) {
        Intent dwIntent = new Intent();
        dwIntent.setAction(action);
        dwIntent.putExtra(extraKey, extras);
        dwIntent.putExtra("SEND_RESULT","COMPLETE_RESULT");
        context.sendBroadcast(dwIntent);
    }

    /**
     * Requests the configuration of the profile named "Profile0 (default)"; any reply comes back
     * asynchronously as a broadcast.
     */
    public static void getDataWedgeProfile(Context context) {
//--------------------get default profile config-----------------------------
        Intent i = new Intent();
        i.setAction("com.symbol.datawedge.api.ACTION");
        i.putExtra("com.symbol.datawedge.api.GET_CONFIG", "Profile0 (default)");
        i.putExtra("SEND_RESULT","COMPLETE_RESULT");

        context.sendBroadcast(i);
    }

    /**
     * Walks the bundle recursively, descending into nested Bundles and into Bundles held in
     * ArrayLists. Start and end markers bracket each level, so nesting shows in the log. Any other
     * value is logged with its key.
     */
    private static void dumpBundle(Bundle bundle) {

        Log.d( "datawedge","-> start bundle "+ bundle.getClass().getCanonicalName());

        Iterator iterator = bundle.keySet().iterator( );
        while(iterator.hasNext( )) {
            String key = (String)iterator.next( );
            Object objectData = bundle.get(key);
            if (objectData instanceof Bundle) {
                dumpBundle((Bundle) objectData);
            } else if(objectData instanceof ArrayList) {
                Iterator it2 = ((ArrayList) objectData).iterator();
                while(it2.hasNext()) {
                    Object object2 = it2.next();
                    if (object2 instanceof Bundle) {
                        dumpBundle((Bundle)object2);
                    } else {
                        Log.d("datawedge", "Key: " + key + ", Value: " + objectData);
                    }
                }
            } else {
                Log.d("datawedge", "Key: " + key + ", Value: " + objectData);
            }
        }
        Log.d( "datawedge","<- end bundle");
    }

}
