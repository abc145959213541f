/*
 * Passes one install-referrer broadcast to Google Analytics' CampaignTrackingReceiver and then to
 * MdotmReceiver, giving both the same context and intent, and then logs that it arrived.
 */
package com.galtator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class CustomTracker extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new CampaignTrackingReceiver().onReceive(context, intent);
        new MdotmReceiver().onReceive(context, intent);
        Log.i("CustomTracker", "refferer received");
    }
}
