/*
 * On each broadcast it receives, calls Utils.isConnectedToInternet and discards the result; it
 * never reads the intent.
 */
package com.calveno.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calveno.util.Utils;

public class WifiChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Handle change to wifi state
        Utils.isConnectedToInternet();
    }

}
