/*
 * Handles package broadcasts for one app, whose name comes from the intent's data URI. On removal,
 * the package is dropped from the stored scan results and from the ignored-app list, and both are
 * saved. For any other action, a replaced app is first dropped from the ignored list. Then, if the
 * one-year premium pack is purchased and the realtime preference is on, a one-app scan for that
 * package is queued on ScanService.
 */
package net.alnolio.mobilesecurity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Package broadcasts carry a "package:" URI, so the scheme-specific part is the bare
        // package name.
        String packageName = intent.getData().getEncodedSchemeSpecificPart();

        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {

            // This is a read, edit and write cycle: the removal only persists because the whole
            // result set is saved back.
            ScanResult results = Prefs.readScanResults();
            results.removePackage(packageName);
            Prefs.saveScanResults(results);

            Application.getInstance().mIgnoredApps.removeApp(packageName);
            Application.getInstance().mIgnoredApps.save(context);

        }
        else {
            if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
                // The updated app is dropped from the ignored list and saved at once, so the
                // change holds even when no scan is queued below.
                Application.getInstance().mIgnoredApps.removeApp(packageName);
                Application.getInstance().mIgnoredApps.save(context);

            }

            if (Application.getInstance().getBilling().packPremiumOneYearPurchased()) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // A missing preference reads as true, the same default as
                // Application.isRealTimeScanningEnabled, so realtime scanning stays on until the
                // user turns it off.
                if (sharedPreferences.getBoolean(context.getString(R.string.preference_realtime_app_scanning_enabled), true)) {
                    // Scan the installed or updated app in real time
                    Intent oneAppIntent = new Intent();
                    oneAppIntent.putExtra(ScanService.mJobIntentExtraKeyAction, ScanService.mJobIntentExtraParamActionOneApp);
                    oneAppIntent.putExtra(ScanService.mJobIntentExtraKeyPackageName, packageName);
                    ScanService.enqueueWork(context, oneAppIntent);
                }
            }
        }
    }
}
