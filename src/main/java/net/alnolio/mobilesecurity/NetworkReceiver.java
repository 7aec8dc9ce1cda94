/*
 * Handles connectivity broadcasts. Whenever the active network is connected, it starts FCMService
 * and queues a database-update job on ScanService. When a premium user joins Wi-Fi, it also checks
 * the network's security and shows a report if the network is not secured. The static mConnected
 * flag carries the last seen connection state from one broadcast to the next, so the Wi-Fi check
 * runs only on a change from disconnected to connected.
 */
package net.alnolio.mobilesecurity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.app.JobIntentService;

import net.alnolio.mobilesecurity.wifichecker.WifiChecker;

public class NetworkReceiver extends BroadcastReceiver {

    Application mApp;

    static Boolean mStarted = false;
    /**
     * Starts as true, so the first connected broadcast after the process starts is treated as
     * already connected and runs no Wi-Fi check.
     */
    static Boolean mConnected = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        mApp = (Application)context.getApplicationContext();

        mStarted = true;

        ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conn.getActiveNetworkInfo();
        if(netInfo != null) {
            if(netInfo.isConnected()) {
                context.startService(new Intent(context, FCMService.class));

                Intent i = new Intent();
                i.putExtra(ScanService.mJobIntentExtraKeyAction, ScanService.mJobIntentExtraParamActionUpdateDB);
                JobIntentService.enqueueWork(context, ScanService.class, ScanService.JOB_ID, i);

                // Check the Wi-Fi security only when it has just been connected
                if (mApp.getBilling().packPremiumOneYearPurchased() && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (!mConnected) {
                        WifiChecker.WifiStatus wifiStatus = WifiChecker.checkWifi(context);
                        // NotConnected and Secured both skip the report; every other status opens
                        // the threat dialog.
                        if (wifiStatus != WifiChecker.WifiStatus.NotConnected && wifiStatus != WifiChecker.WifiStatus.Secured) {
                            ThreatDialogActivity.showWifiReport(context, wifiStatus);
                        }
                    }
                }

            }
            // Records the state even when a network exists but is not connected, so the next
            // successful connection counts as fresh.
            mConnected = netInfo.isConnected();
        }
        else {
            // No active network at all also counts as disconnected.
            mConnected = false;
        }

    }

}
