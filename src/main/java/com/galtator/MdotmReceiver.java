/*
 * Handles an install-referrer broadcast in two stages. onReceive runs on the calling thread and
 * reads the referrer extra, the telephony device id and the Android id. It then starts a
 * background thread that looks up the advertising id and its limit-ad-tracking flag. That thread
 * builds a postback URL from the referrer, package name, advertising id and flag, and requests it.
 * The thread reads the context and referrer fields that onReceive sets, so onReceive must run
 * before the thread starts.
 */
package com.galtator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

public class MdotmReceiver extends BroadcastReceiver {
    private Thread makePostBack;
    private Context context;
    private String referrer;
    /**
     * Left empty until the background thread builds the URL.
     */
    public String postBackUrl = "";
    /**
     * A value of "0" means the id was unavailable, and onReceive puts it back to "0" whenever a
     * lookup returns null or throws.
     */
    public String deviceId = "0";
    public String androidId = "0";
    public String gaid = "";
    public String ate = "";

    public MdotmReceiver() {
        // Looks up the advertising id and opens the postback URL off the main thread
        makePostBack = new Thread() {
            @Override
            public void run() {
                AdvertisingIdClient.Info adInfo = null;
                boolean isLAT = false;

                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());

                } catch (IOException e) {
                    // Error connecting to Google Play services.
                } catch (GooglePlayServicesNotAvailableException e) {
                    // Google Play services is not available entirely.
                } catch (IllegalStateException e) {
                    // Google Play services not available at present on device.
                } catch (GooglePlayServicesRepairableException e) {
                    // Google Play Services is not available, but user can fix this
                }

                // adInfo stays null when one of the lookup failures above was caught. In that case
                // gaid keeps its empty default and isLAT stays false, so ate becomes "0".
                if (adInfo != null) {
                    gaid = adInfo.getId();
                    isLAT = adInfo.isLimitAdTrackingEnabled();
                }

                ate = isLAT ? "1" : "0";
                String package_name;
                Context app_con = context.getApplicationContext();
                if (app_con == null) package_name = "null_package";
                else package_name = app_con.getPackageName();
                // Every query value except ate is URL-encoded, and ate is always "1" or "0". For
                // example, a referrer of "utm_source=x" is sent as "utm_source%3Dx".
                postBackUrl = "http://postback.example/slots/receiver.php?referrer=" + URLEncoder.encode(referrer) + "&package=" + URLEncoder.encode(package_name) + "&gaid=" + URLEncoder.encode(gaid) + "&ate=" + ate;
                try {
                    // Opening and then closing the stream sends the request without reading the
                    // response body. Any failure here, such as a network error, is logged instead
                    // of thrown.
                    new URL(postBackUrl).openStream().close();
                    Log.i("MdotmReceiver-url", postBackUrl);
                } catch (Exception e) {
                    Log.e("MdotmReceiver-url", postBackUrl, e);
                }
            }
        };
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        try {
            referrer = intent.getStringExtra("referrer");
            // A missing extra becomes a fixed marker string, so the URL builder never has to
            // encode a null referrer.
            if (referrer == null) referrer = "null_referrer_found";

        } catch (Exception e) {
            referrer = "exception_found_retrieving_referrer";
        }

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
            if (deviceId == null) deviceId = "0";

        } catch (Exception e) {
            deviceId = "0";
        }

        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null) androidId = "0";

        } catch (Exception e) {
            androidId = "0";
        }

        // Started last, so that context and referrer are already set when run reads them.
        makePostBack.start();

    }
}
