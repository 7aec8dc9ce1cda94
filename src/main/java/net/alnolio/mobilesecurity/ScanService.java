/*
 * Runs one queued job per intent on the JobIntentService worker thread. onHandleWork reads the
 * action extra, may refresh the signature database, then scans either one package or everything. A
 * full scan walks installed packages, then files under external storage, then global settings, and
 * collects all findings into one ScanResult that the notify helpers fill and announce by
 * broadcast. The static scanCanceled flag, set by cancelScan from another thread, ends the app and
 * file loops early. The notification builder is created at the start of scanAll and reused by
 * scanApps and scanExternalFiles, so those two must run after it.
 */
package net.alnolio.mobilesecurity;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.alnolio.mobilesecurity.common.FileUtils;

/**
 * Background job that updates the signature database and scans installed apps, files on external
 * storage and a few global settings. It reports progress through broadcasts and a progress
 * notification with id 111, and relays entries that the scanner finds inside a scanned
 * file.
 */
public class ScanService extends JobIntentService implements Scanner.IListener {

    /**
     * Extra keys for the job intent and the state broadcast; the value under
     * mJobIntentExtraKeyState is a State, which is Serializable so it can travel in an Intent.
     */
    public static final String mJobIntentExtraKeyAction = "action";
    public static final String mJobIntentExtraKeyState = "state";
    public static final String mJobIntentExtraKeyPackageName = "packageName";

    /**
     * Values for the action extra, compared with equalsIgnoreCase so letter case does not matter;
     * scanAll also refreshes the database first, scanOneApp does not.
     */
    public static final String mJobIntentExtraParamActionUpdateDB = "updateDB";
    public static final String mJobIntentExtraParamActionOneApp = "scanOneApp";
    public static final String mJobIntentExtraParamActionScanAll = "scanAll";

    /**
     * Actions of the broadcasts this service sends. Threat broadcasts carry a "count" extra, the
     * size of the current ScanResult's threat list at that moment.
     */
    public static final String mBroadcastStateChanged = "SCAN_SERVICE.STATE_CHANGED";
    public static final String mBroadcastScanProgress = "SCAN_SERVICE.SCAN_PROGRESS";
    public static final String mBroadcastScanFinished = "SCAN_SERVICE.SCAN_FINISHED";
    public static final String mBroadcastScanCanceled = "SCAN_SERVICE.SCAN_CANCELED";
    public static final String mBroadcastScanStarted = "SCAN_SERVICE.SCAN_STARTED";
    public static final String mBroadcastScanApp = "SCAN_SERVICE.SCAN_APP";
    public static final String mBroadcastScanAppInternal = "SCAN_SERVICE.SCAN_APP_INTERNAL";
    public static final String mBroadcastScanFile = "SCAN_SERVICE.SCAN_FILE";
    public static final String mBroadcastDatabaseUpdateStarted = "SCAN_SERVICE.DATABASE_UPDATE_STARTED";
    public static final String mBroadcastDatabaseUpdateFinished = "SCAN_SERVICE.DATABASE_UPDATE_FINISHED";
    public static final String mBroadcastThreatDetected = "SCAN_SERVICE.THREAT_DETECTED";

    /**
     * Passed with every enqueueWork call; JobIntentService expects one fixed id per service class.
     */
    public static final int JOB_ID = 1;

    /**
     * Permission groups tested in scanApp; a requested permission counts only when its granted
     * flag is set. A permission can sit in more than one group: ACCESS_FINE_LOCATION is in both
     * the battery and the location group, so one granted fine-location permission is recorded
     * twice for the same app.
     */
    private static String [] can_cost_money =  {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.USE_SIP
    };

    private static String [] can_impact_battery =  {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static String [] can_change_system =  {
    };

    private static String [] can_see_location_info =  {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static String [] can_see_personal_info =  {
            Manifest.permission.ACCEPT_HANDOVER,
            Manifest.permission.ADD_VOICEMAIL,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.BODY_SENSORS,
            Manifest.permission.CAMERA,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.NFC
    };

    /**
     * The intent must carry the action extra, because onHandleWork calls equalsIgnoreCase on it
     * directly.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ScanService.class, JOB_ID, work);
    }

    /**
     * Phase reported through mBroadcastStateChanged; every job ends in Stopped, which onHandleWork
     * sets after the work returns.
     */
    public enum State implements Serializable {
        Stopped,
        UpdatingDatabase,
        ScanningApp,
        ScanningFiles
    }
    /**
     * Current phase, written only through setState so every change is broadcast.
     */
    State mState = State.Stopped;
    /**
     * Assigned only in scanAll and reused by scanApps and scanExternalFiles; it stays null until
     * the first scanAll of this service instance.
     */
    NotificationCompat.Builder mNotification;

    /**
     * Static and volatile because cancelScan writes it from another thread while the job thread
     * polls it in each loop condition. onHandleWork clears it at the start of every job, so an
     * earlier cancel does not stop the next one.
     */
    static volatile boolean scanCanceled = false;

    /**
     * Ends the app and file loops here and any Scanner file scan in progress. A cancelled scanAll
     * still finishes its remaining steps and reports partial results, but those results are not
     * saved as the latest scan.
     */
    public static void cancelScan () {
        scanCanceled = true;
        Application.getInstance().getScanner().cancel();
    }

    /**
     * Stores the phase and broadcasts it at once, so listeners see phase changes in the order the
     * job makes them.
     */
    private void setState (State state) {
        mState = state;
        notifyState();
    }

    private void notifyState () {
        Intent i = new Intent();
        i.setAction(mBroadcastStateChanged);
        i.putExtra(mJobIntentExtraKeyState, mState);
        sendBroadcast(i);
    }

    /**
     * Records a signature match for an installed package and announces it; count covers every kind
     * of finding recorded so far in this ScanResult.
     */
    private void notifyMalware (PackageInfo packageInfo, ScanResult scanResults, String virusName) {
        ScanResult.ThreatAppMalware threatAppMalware = new ScanResult.ThreatAppMalware();
        threatAppMalware.packageName = packageInfo.packageName;
        threatAppMalware.malwareName = virusName;
        scanResults.detectedThreats.add (threatAppMalware);

        Intent i = new Intent();
        i.setAction(mBroadcastThreatDetected);
        i.putExtra("packageName", packageInfo.packageName);
        i.putExtra ("count", scanResults.detectedThreats.size());
        sendBroadcast(i);
    }

    /**
     * Same as notifyMalware for a file on external storage, with the absolute path sent under
     * "filename" instead of a package name.
     */
    private void notifyFileMalware (String filename, ScanResult scanResults, String virusName) {
        ScanResult.ThreatFile threatFile = new ScanResult.ThreatFile();
        threatFile.filename = filename;
        threatFile.malwareName = virusName;
        scanResults.detectedThreats.add (threatFile);

        Intent i = new Intent();
        i.setAction(mBroadcastThreatDetected);
        i.putExtra("filename", filename);
        i.putExtra ("count", scanResults.detectedThreats.size());
        sendBroadcast(i);
    }

    /**
     * Keeps at most one permission finding per package: the first dangerous permission creates a
     * ThreatAppPermission and later ones are added to its lists. If the package already has
     * another kind of app threat, the permission is dropped and nothing is broadcast. Example: an
     * app granted SEND_SMS and CAMERA gives one entry with one cost-money and one personal-info
     * permission, and two broadcasts with the same count.
     */
    private void notifyAppPermissionDangerous (PackageInfo packageInfo, ScanResult scanResults, ScanResult.PermissionType permissionType, String permissionName) {

        ScanResult.ThreatApp existingThreat = scanResults.getThreatForPackageName(packageInfo.packageName);
        ScanResult.ThreatAppPermission threatAppPermission = null;

        if (existingThreat == null) {
            threatAppPermission = new ScanResult.ThreatAppPermission();
            threatAppPermission.packageName = packageInfo.packageName;
            scanResults.detectedThreats.add (threatAppPermission);
        }
        else if (existingThreat instanceof ScanResult.ThreatAppPermission) {
            threatAppPermission = (ScanResult.ThreatAppPermission)existingThreat;
        }
        else {
            return;
        }

        switch (permissionType) {
            case CanCostMoney:
                threatAppPermission.canCostMoneyPermissions.add (permissionName);
                break;
            case CanSeeLocation:
                threatAppPermission.canSeeLocationInfoPermissions.add (permissionName);
                break;
            case CanImpactBattery:
                threatAppPermission.canImpactBatteryPermissions.add (permissionName);
                break;
            case CanSeePersonalInfo:
                threatAppPermission.canSeePersonalInfoPermissions.add (permissionName);
                break;
            case CanChangeSystemSettings:
                threatAppPermission.canChangeSystemSettingsPermissions.add (permissionName);
                break;
        }

        // Sent for every permission, including ones merged into an existing entry, so the same
        // count can appear in several broadcasts.
        Intent i = new Intent();
        i.setAction(mBroadcastThreatDetected);
        i.putExtra("packageName", packageInfo.packageName);
        i.putExtra ("count", scanResults.detectedThreats.size());
        sendBroadcast(i);
    }

    /**
     * Marks a package that came neither from a store nor with the system; scanApp calls this only
     * when no other threat was found for that package.
     */
    private void notifyAppDangerous (PackageInfo packageInfo, ScanResult scanResults) {
        ScanResult.ThreatAppUnknownSource threatAppUnknownSource = new ScanResult.ThreatAppUnknownSource();
        threatAppUnknownSource.packageName = packageInfo.packageName;
        scanResults.detectedThreats.add (threatAppUnknownSource);

        Intent i = new Intent();
        i.setAction(mBroadcastThreatDetected);
        i.putExtra("packageName", packageInfo.packageName);
        i.putExtra ("count", scanResults.detectedThreats.size());
        sendBroadcast(i);
    }

    /**
     * Runs the three scan steps in a fixed order against one ScanResult, then publishes it. The
     * builder must exist before scanApps, which uses it immediately.
     */
    private void scanAll () {
        Intent i = new Intent();
        i.setAction(mBroadcastScanStarted);
        sendBroadcast(i);

        Date scanStarted = new Date ();
        ScanResult scanResults = new ScanResult();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        Intent resultIntent = new Intent (getApplicationContext(), ScanActivity.class);
        // While the scan runs, tapping the notification opens ScanActivity; the content intent is
        // replaced with the results screen at the end.
        PendingIntent pendingIntent = PendingIntent.getActivity (this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotification = new NotificationCompat.Builder(this, Utils.BACKGROUND_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_scan_notification)
                .setOnlyAlertOnce(true)
                .setDefaults(0)
                .setContentIntent(pendingIntent)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setPriority(Notification.PRIORITY_LOW);

        // Apps and files stop early after a cancel, but scanSettings has no cancel check and
        // always runs.
        scanApps(scanResults);
        scanExternalFiles (scanResults);
        scanSettings(scanResults);

        // Short pause before the final notification; an interrupt only ends the pause early.
        try {
            Thread.sleep (250);
        } catch (InterruptedException e) {
        }

        // Sorting comes after every step, settings included, so the stored and broadcast lists are
        // already in SortByDangerosity order.
        Collections.sort(scanResults.detectedThreats, new ScanResult.SortByDangerosity());
        Date scanEnded = new Date();
        // Whole seconds, truncated: a scan of 2999 ms is stored as 2.
        long difference = (scanEnded.getTime() - scanStarted.getTime())/1000;
        scanResults.durationSecs = (int)difference;


        String notificationContent;
        resultIntent = new Intent (getApplicationContext(), ScanResultsActivity.class);
        resultIntent.putExtra("results", scanResults);
        // Same request code 0 as the progress intent; FLAG_CANCEL_CURRENT drops the earlier
        // PendingIntent so the new one carries these results rather than a stale extra.
        pendingIntent = PendingIntent.getActivity (this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        mNotification.setContentTitle(getApplicationContext().getResources().getString(R.string.service_scan_status_scan_results));
        if (scanResults.detectedThreats.size() == 0) {
            notificationContent = getApplicationContext().getResources().getString(R.string.service_scan_status_no_threat);
            mNotification.setContentText(notificationContent);
        }
        else {
            notificationContent = getApplicationContext().getResources().getString(R.string.service_scan_status_issues_count, scanResults.detectedThreats.size());
            mNotification.setContentText(notificationContent);
        }
        // Zero max and progress with indeterminate false remove the progress bar from the final
        // notification.
        mNotification.setProgress(0, 0, false);
        mNotification.setContentIntent(pendingIntent);
        notificationManager.notify(Constants.NOTIFICATION_SCAN_ID, mNotification.build());

        // A clean result stays on screen only while ScanActivity is visible; otherwise the
        // notification just posted is removed right away.
        if (scanResults.detectedThreats.size() == 0 && !ScanActivity.isVisible()) {
            notificationManager.cancel(Constants.NOTIFICATION_SCAN_ID);
        }

        // Lifetime counters kept beside the latest-scan values; they are read, increased and
        // written back in the single commit below.
        long threatDetectedCount = getApplicationContext().getSharedPreferences(Prefs.PREF_GROUP_NAME_COMMON, Context.MODE_PRIVATE).getLong(Prefs.PREF_NAME_THREAT_DETECTED_COUNT, 0);
        long filesScannedCount = getApplicationContext().getSharedPreferences(Prefs.PREF_GROUP_NAME_COMMON, Context.MODE_PRIVATE).getLong(Prefs.PREF_NAME_FILES_SCANNED_COUNT, 0);

        SharedPreferences.Editor prefsEditor = getApplicationContext().getSharedPreferences(Prefs.PREF_GROUP_NAME_COMMON, Context.MODE_PRIVATE).edit();

        // save date and results for latest scan only if full scan
        if (!scanCanceled) {
            prefsEditor.putLong(Prefs.PREF_NAME_LATEST_SCAN_TIMESTAMP, scanStarted.getTime());
            prefsEditor.putString(Prefs.PREF_NAME_LATEST_SCAN_RESULTS, Prefs.scanResult2String(scanResults));
        }
        // These totals grow even for a cancelled scan, by whatever was reached before the cancel.
        threatDetectedCount += scanResults.detectedThreats.size();
        filesScannedCount += scanResults.filesScannedCount;
        prefsEditor.putLong(Prefs.PREF_NAME_THREAT_DETECTED_COUNT, threatDetectedCount);
        prefsEditor.putLong(Prefs.PREF_NAME_FILES_SCANNED_COUNT, filesScannedCount);
        // commit writes synchronously, so the values are stored before the finished broadcast is
        // sent.
        prefsEditor.commit();

        i = new Intent();
        i.setAction(mBroadcastScanFinished);
        i.putExtra("results", scanResults);
        sendBroadcast(i);
    }

    /**
     * Scans one package with no notification, progress broadcasts, preference updates or finished
     * broadcast; only a non-empty result is shown, through ThreatDialogActivity. A package that is
     * no longer installed ends in the empty catch and nothing is shown.
     */
    private void scanOneApp (String packageName) {
        PackageManager packageManager = getPackageManager();
        try {
            Date scanStarted = new Date ();
            ScanResult scanResults = new ScanResult();
            // Permissions are requested because scanApp reads requestedPermissions and their
            // flags.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA);
            scanApp(packageInfo, scanResults);

            Collections.sort(scanResults.detectedThreats, new ScanResult.SortByDangerosity());
            Date scanEnded = new Date();
            long difference = (scanEnded.getTime() - scanStarted.getTime())/1000;
            scanResults.durationSecs = (int)difference;

            if (scanResults.detectedThreats.size() != 0) {
                ThreatDialogActivity.showAppScanReport (getApplicationContext(), scanResults);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Goes through every installed package in the order PackageManager returns them, sending a
     * per-app broadcast, a progress broadcast and a notification update before each scan, so
     * listeners show the app currently being checked.
     */
    private void scanApps(ScanResult senderScanResults) {
        int progress = 0;

        setState (State.ScanningApp);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        mNotification.setContentTitle(getApplicationContext().getResources().getString(R.string.service_scan_status_scanning_apps));
        notificationManager.notify(Constants.NOTIFICATION_SCAN_ID, mNotification.build());

        PackageManager packageManager = getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA);
        // The flag is checked before each package; the package in progress when a cancel arrives
        // still finishes scanApp, though its signature check gives no match once the Scanner is
        // cancelled.
        for (int i=0; i<packages.size() && !scanCanceled; i++) {
            PackageInfo packageInfo = packages.get (i);
            String appName = Utils.getAppName(this, packageInfo);

            Intent scanAppEvent = new Intent();
            scanAppEvent.setAction(mBroadcastScanApp);
            scanAppEvent.putExtra("packageName", packageInfo.packageName);
            scanAppEvent.putExtra("appName", appName);
            sendBroadcast(scanAppEvent);

            mNotification.setContentText(appName);
            // Progress runs from 0 against a max of size-1: with 5 packages it goes 0,1,2,3,4 of
            // 4, so the bar is full on the last app. The progress broadcast sends the same pair.
            mNotification.setProgress (packages.size()-1, progress, false);
            notificationManager.notify(Constants.NOTIFICATION_SCAN_ID, mNotification.build());

            Intent scanProgress = new Intent();
            scanProgress.setAction(mBroadcastScanProgress);
            scanProgress.putExtra("progress", progress);
            scanProgress.putExtra("max", packages.size()-1);
            sendBroadcast(scanProgress);
            progress++;

            scanApp(packageInfo, senderScanResults);
        }
    }

    /**
     * Checks one package in three ordered steps: a signature match on its APK, then granted
     * dangerous permissions, then its origin. Each later step runs only when no earlier step found
     * a threat, so a package gets at most one kind of finding. Ignored packages and this app
     * itself are skipped but still counted.
     */
    private void scanApp (PackageInfo packageInfo, ScanResult senderScanResults) {

        boolean ignored = Application.getInstance().mIgnoredApps.isIgnored(packageInfo.packageName);
        if (!ignored && !packageInfo.packageName.equals (getApplication().getPackageName())) {
            // System apps are exempt from the permission and origin checks, not from the signature
            // check.
            boolean system = (packageInfo.applicationInfo != null) && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            boolean installedFromStore = Utils.isInstalledFromStore(this, packageInfo.packageName);
            boolean threatDetected = false;

            // The one-argument scanFile passes false for archives, so the entries inside an APK
            // are never opened and the archive preference does not apply to apps.
            String virusName = Application.getInstance().getScanner().scanFile(packageInfo.applicationInfo.sourceDir);
            if (virusName != null) {
                notifyMalware(packageInfo, senderScanResults, virusName);
                threatDetected = true;
            }
            // Only the permission step honours this exemption; these packages still get the
            // signature check, and the origin step uses its own store test.
            boolean trusted = Utils.isInstalledFromPlayStore(this, packageInfo.packageName) &&
                    packageInfo.packageName.startsWith ("com.google.");

            // Off by default. The two null checks cover packages with no requested permissions;
            // the flags array is indexed alongside the names, one flag per requested permission.
            if (PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).getBoolean("scan_permissions", false) &&
                    !threatDetected && !system && !trusted && packageInfo.requestedPermissions != null && packageInfo.requestedPermissionsFlags != null) {
                for (int j = 0; j < packageInfo.requestedPermissions.length; j++) {
                    String permission = packageInfo.requestedPermissions[j];
                    if ((packageInfo.requestedPermissionsFlags[j] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0 && Arrays.asList(can_cost_money).contains(permission)) {
                        notifyAppPermissionDangerous(packageInfo, senderScanResults, ScanResult.PermissionType.CanCostMoney, permission);
                        threatDetected = true;
                    }
                    if ((packageInfo.requestedPermissionsFlags[j] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0 && Arrays.asList(can_see_personal_info).contains(permission)) {
                        notifyAppPermissionDangerous(packageInfo, senderScanResults, ScanResult.PermissionType.CanSeePersonalInfo, permission);
                        threatDetected = true;
                    }
                    if ((packageInfo.requestedPermissionsFlags[j] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0 && Arrays.asList(can_impact_battery).contains(permission)) {
                        notifyAppPermissionDangerous(packageInfo, senderScanResults, ScanResult.PermissionType.CanImpactBattery, permission);
                        threatDetected = true;
                    }
                    if ((packageInfo.requestedPermissionsFlags[j] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0 && Arrays.asList(can_change_system).contains(permission)) {
                        notifyAppPermissionDangerous(packageInfo, senderScanResults, ScanResult.PermissionType.CanChangeSystemSettings, permission);
                        threatDetected = true;
                    }
                    if ((packageInfo.requestedPermissionsFlags[j] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0 && Arrays.asList(can_see_location_info).contains(permission)) {
                        notifyAppPermissionDangerous(packageInfo, senderScanResults, ScanResult.PermissionType.CanSeeLocation, permission);
                        threatDetected = true;
                    }
                }
            }

            // With the default false, apps from outside a store are flagged unless the user turns
            // this on.
            boolean ignoreAppFromUnknownSources = PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).getBoolean("ignore_app_from_unknown_sources", false);
            if (!ignoreAppFromUnknownSources && !threatDetected && !installedFromStore && !system) {
                notifyAppDangerous(packageInfo, senderScanResults);
            }
        }

        // Counted for every package passed in, including ignored packages and this app; each app
        // also adds one to the file count, so a full scan's filesScannedCount is apps plus
        // external files.
        senderScanResults.appScannedCount++;
        senderScanResults.filesScannedCount++;

    }

    /**
     * Adds device-wide findings without broadcasting them, so the running count in threat
     * broadcasts never includes these.
     */
    private void scanSettings (ScanResult senderScanResults) {
        if (Utils.isGlobalSettingEnabled(this, Settings.Global.ADB_ENABLED)) {
            ScanResult.ThreatSetting threatSetting = new ScanResult.ThreatSetting();
            threatSetting.setting = Settings.Global.ADB_ENABLED;
            senderScanResults.detectedThreats.add (threatSetting);
        }
        if (Utils.isGlobalSettingEnabled(this, Settings.Global.DATA_ROAMING)) {
            ScanResult.ThreatSetting threatSetting = new ScanResult.ThreatSetting();
            threatSetting.setting = Settings.Global.DATA_ROAMING;
            senderScanResults.detectedThreats.add (threatSetting);
        }

        // The root finding stores Utils.ROOT_ENABLED as its setting name, alongside the two
        // Settings.Global keys above.
        if (Utils.isPhoneRooted()) {
            ScanResult.ThreatSetting threatSetting = new ScanResult.ThreatSetting();
            threatSetting.setting = Utils.ROOT_ENABLED;
            senderScanResults.detectedThreats.add (threatSetting);
        }
    }

    /**
     * Lists every file first and then scans them one by one, so the progress max is known before
     * the first file. Each file gets a notification update, a file broadcast and a progress
     * broadcast before it is scanned.
     */
    private void scanExternalFiles (ScanResult senderScanResults) {
        setState (State.ScanningFiles);
        int progress = 0;

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        mNotification.setContentTitle(getApplicationContext().getResources().getString(R.string.service_scan_status_scanning_files));
        notificationManager.notify(Constants.NOTIFICATION_SCAN_ID, mNotification.build());

        ArrayList<File> files = new ArrayList<>();
        // The whole list is built before the cancel flag is read; a cancel during listing takes
        // effect at the first loop check.
        FileUtils.getFiles(Environment.getExternalStorageDirectory(), true, files, null);
        for (int i=0; i<files.size() && !scanCanceled; i++) {
            File file = files.get(i);

            mNotification.setContentText(file.getAbsolutePath());
            mNotification.setProgress(files.size() - 1, progress, false);
            notificationManager.notify(Constants.NOTIFICATION_SCAN_ID, mNotification.build());

            Intent scanFileEvent = new Intent();
            scanFileEvent.setAction(mBroadcastScanFile);
            scanFileEvent.putExtra("filename", file.getAbsolutePath());
            sendBroadcast(scanFileEvent);

            Intent scanProgress = new Intent();
            scanProgress.setAction(mBroadcastScanProgress);
            scanProgress.putExtra("progress", progress);
            scanProgress.putExtra("max", files.size()-1);
            sendBroadcast(scanProgress);
            progress++;

            // Read for each file, so changing the preference mid-scan affects the files still to
            // come. When it is on, Scanner opens apk, jar and zip files and reports each entry
            // through onSubFile.
            boolean scanArchive = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("scan_archive_content", false);
            String virusName = Application.getInstance().getScanner().scanFile(file.getAbsolutePath(), scanArchive);
            if (virusName != null) {
                notifyFileMalware(file.getAbsolutePath(), senderScanResults, virusName);
            }
            // Counted even when the file could not be read, since Scanner then just reports no
            // match.
            senderScanResults.filesScannedCount++;
        }
    }

    /**
     * Refreshes the signature database only when a network is connected and, if the Wi-Fi-only
     * preference is on (its default), Utils.isWifiConnected also returns true. Example: on mobile
     * data with the default, allowUpdate is false and no broadcasts are sent; with the preference
     * off it is true.
     */
    private void updateDatabase() {

        setState (State.UpdatingDatabase);
        Context applicationContext = getApplicationContext();

        boolean autoUpdateWifiOnly = PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean("auto_update_enabled_only_wifi", true);
        boolean isWifiConnected = Utils.isWifiConnected(applicationContext);

        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                               activeNetwork.isConnected();

        boolean allowUpdate = isConnected && !(autoUpdateWifiOnly && !isWifiConnected);
        if (allowUpdate) {
            Intent i = new Intent();
            i.setAction(mBroadcastDatabaseUpdateStarted);
            sendBroadcast(i);

            UpdateDatabaseTask task = new UpdateDatabaseTask(getApplicationContext());
            // Called directly on this job thread, so the finished broadcast is sent only after the
            // task body returns.
            task.doInBackground();

            i = new Intent();
            i.setAction(mBroadcastDatabaseUpdateFinished);
            sendBroadcast(i);
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        String action = intent.getStringExtra(mJobIntentExtraKeyAction);
        // Both cancel flags are cleared before any work, so a cancel sent between jobs is
        // forgotten.
        scanCanceled = false;
        Application.getInstance().getScanner().resetCancel();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off for the whole job; it is
        // released after the final Stopped state.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ScanService.class.getName());
        wakeLock.acquire();
        // Routes the Scanner's per-entry callbacks to onSubFile here while this job runs.
        Application.getInstance().getScanner().setListener(this);

        Utils.createNotificationChannelLow(this);

        // updateDB and scanAll both refresh the database first; scanOneApp goes straight to its
        // scan, and any other action only passes through the state changes.
        boolean updateDb = (action.equalsIgnoreCase(mJobIntentExtraParamActionScanAll) || action.equalsIgnoreCase(mJobIntentExtraParamActionUpdateDB));
        if (updateDb) {
            updateDatabase ();
        }

        if (action.equalsIgnoreCase(mJobIntentExtraParamActionOneApp)) {
            String packageName = intent.getStringExtra(mJobIntentExtraKeyPackageName);
            scanOneApp(packageName);
        }
        else if (action.equalsIgnoreCase(mJobIntentExtraParamActionScanAll)) {
            scanAll();
        }

        setState(State.Stopped);
        wakeLock.release();
    }

    /**
     * Called by the Scanner for each archive entry it is about to check; sent under its own
     * action, apart from mBroadcastScanFile, so receivers can tell entries from files on storage.
     */
    @Override
    public void onSubFile(String filename) {
        Intent scanFileEvent = new Intent();
        scanFileEvent.setAction(mBroadcastScanAppInternal);
        scanFileEvent.putExtra("filename", filename);
        sendBroadcast(scanFileEvent);
    }
}
