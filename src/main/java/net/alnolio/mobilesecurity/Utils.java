/*
 * Static helpers shared by the rest of the app: installer checks, file hashing and hex conversion,
 * localized titles, descriptions and ranks for scan threats, device-state checks, and a one-time
 * copy of bundled databases out of assets. The daily scan is driven by an AlarmManager alarm that
 * fires a broadcast to AlarmReceiver. Its scheduling state lives in the "periodic_scan_set"
 * preference: schedulePeriodicScan and cancelPeriodicScan write it, and updatePeriodicScan reads
 * it to decide whether to act. The class keeps no fields of its own beyond two constants. Several
 * methods take their context from Application.getInstance(), so they assume that instance already
 * exists.
 */
package net.alnolio.mobilesecurity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.List;

import net.alnolio.mobilesecurity.applocker.AppLockerService;

public class Utils {

    public final static String BACKGROUND_NOTIFICATION_CHANNEL_ID = "BACKGROUND_NOTIFICATION_CHANNEL";
    public final static String ROOT_ENABLED = "ROOT_ENABLED";

    /**
     * Any non-empty installer name counts, so one store is not told apart from another. A null or
     * empty installer, or any Throwable from the lookup such as an unknown package, yields false.
     */
    public static boolean isInstalledFromStore(Context context, String packageName)
    {
        boolean res = false;

        try {
            String installerInfo = context.getPackageManager().getInstallerPackageName(packageName);
            // For example, for myApp.apk com.android.packageinstaller
            if (!TextUtils.isEmpty(installerInfo))
                res = true;
        } catch (Throwable t) {}

        return res;
    }

    /**
     * Only the Play Store installer id matches. A null installer makes equals throw, and the catch
     * turns that into false, the same as an unknown package.
     */
    public static boolean isInstalledFromPlayStore(Context context, String packageName) {

        boolean res = false;

        try {
            String installerInfo = context.getPackageManager().getInstallerPackageName(packageName);
            // For example, for myApp.apk com.android.packageinstaller
            if (installerInfo.equals("com.android.vending"))
                res = true;
        } catch (Throwable t) {

        }

        return res;
    }

    public static void createNotificationChannelLow(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.background_notifications_channel_name);
            String description = context.getString(R.string.background_notifications_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Notifications must be posted with BACKGROUND_NOTIFICATION_CHANNEL_ID to land in this
            // low-importance channel.
            NotificationChannel channel = new NotificationChannel(BACKGROUND_NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * Streams the file through the named MessageDigest in 8 KB chunks and returns the raw digest
     * bytes. A missing file, a read error or an unknown algorithm name prints the stack trace and
     * returns null instead of throwing.
     */
    public static byte[] getHash(String path, String algo) {
        try (FileInputStream fis = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance(algo);
            byte[] dataBytes = new byte[8192];

            int nread = 0;
            while ((nread = fis.read(dataBytes)) > 0) {
                md.update(dataBytes, 0, nread);
            }
            return md.digest();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Raw digest bytes of one input. The fields are package-private and stay null for any digest
     * that could not be computed.
     */
    public static class Hashes {
        byte[] md5;
        byte[] sha1;
        byte[] sha256;
    }

    /**
     * Returns null only when the file cannot be opened. The stream overload reports its own
     * failures through null fields instead.
     */
    public static Hashes getHashes(String path) {

        try (FileInputStream fis = new FileInputStream(path)) {
            return getHashes(fis);
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Feeds each chunk to all three digests so the stream is read only once. On an IOException or
     * a missing algorithm it still returns the Hashes object, with the fields assigned so far and
     * the rest null. The caller owns the stream, which is not closed here.
     */
    public static Hashes getHashes(InputStream fis) {

        Hashes hashes = new Hashes();

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            MessageDigest sha256 = MessageDigest.getInstance("SHA256");

            byte[] dataBytes = new byte[8192];

            int nread = 0;
            while ((nread = fis.read(dataBytes)) > 0) {
                md5.update(dataBytes, 0, nread);
                sha1.update(dataBytes, 0, nread);
                sha256.update(dataBytes, 0, nread);
            }
            hashes.md5 = md5.digest();
            hashes.sha1 = sha1.digest();
            hashes.sha256 = sha256.digest();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hashes;
    }

    /**
     * Hashes the string's bytes in the platform default charset, so non-ASCII text can digest
     * differently where defaults differ. It returns null only if MD5 is unavailable, and a null
     * input throws NullPointerException.
     */
    public static byte[] stringToMD5(String input) {

        MessageDigest md = null;
        byte[] digest = null;

        try {
            md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes(), 0, input.getBytes().length);
            digest = md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return digest;
    }

    /**
     * Each byte becomes two lowercase hex digits, negative bytes included. For example, {0x0a,
     * (byte)0xff} gives "0aff", and an empty array gives "".
     */
    public static String hashToString(byte[] hash) {

        String result = new String();

        for (byte b : hash) {
            result += String.format("%02x", b);
        }

        return result;
    }

    /**
     * Inverse of hashToString: each pair of hex characters becomes one byte, high nibble first, so
     * "0aff" gives {10, -1}. An odd length makes charAt(i+1) throw on the last character.
     * Character.digit returns -1 for a non-hex character, and that -1 is folded into the byte
     * without any error.
     */
    public static byte[] stringToHash(String hashString) {

        byte[] b = new byte[hashString.length() / 2];

        for (int i = 0; i < hashString.length(); i += 2) {

            b[i / 2] = (byte)((Character.digit(hashString.charAt(i), 16) << 4)
                                 + Character.digit(hashString.charAt(i+1), 16));
        }
        return b;
    }

    /**
     * File.length returns 0 for a missing or unreadable file, so 0 does not prove the file is
     * empty.
     */
    static long getFileSize(String filename) {
        File f = new File(filename);
        return f.length();
    }

    /**
     * pInfo and its applicationInfo must be non-null. "Unknown" is used only when the label comes
     * back null.
     */
    public static String getAppName(Context context, PackageInfo pInfo) {

        PackageManager packageManager = context.getPackageManager();
        CharSequence cs = packageManager.getApplicationLabel(pInfo.applicationInfo);

        return cs != null? cs.toString() : "Unknown";
    }


    /**
     * Asks about the Wi-Fi network specifically rather than the active one, so the result is true
     * whenever Wi-Fi is connected, whichever network is the default.
     */
    public static boolean isWifiConnected(Context context) {

        ConnectivityManager cm =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (activeNetwork != null) {
            if(activeNetwork.isConnected())
                return true;
        }
        return false;
    }

    /**
     * The receivers are registered on the given context at runtime, so they hear broadcasts only
     * while that registration lasts.
     */
    static void registerReceiver(Context context) {

        IntentFilter filterApp = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        IntentFilter filterApp1 = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        IntentFilter filterApp2 = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: data URI, and a filter without this scheme would not
        // match them.
        filterApp.addDataScheme("package");
        filterApp1.addDataScheme ("package");
        filterApp2.addDataScheme("package");

        // One AppReceiver instance serves all three actions, so it has to tell them apart by the
        // intent action.
        AppReceiver appReceiver = new AppReceiver();
        context.registerReceiver(appReceiver, filterApp);
        context.registerReceiver(appReceiver, filterApp1);
        context.registerReceiver(appReceiver, filterApp2);

        IntentFilter filterNetwork = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        IntentFilter filterNetwork1 = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        NetworkReceiver networkReceiver = new NetworkReceiver();
        context.registerReceiver(networkReceiver, filterNetwork);
    }


    /**
     * Copies the bundled assets "hash" and "logical" to the paths Database supplies, but only
     * while external storage is mounted. An existing target is left untouched, so a newer asset
     * never replaces an already extracted copy. The try wraps the whole loop, so a failure on the
     * first database also skips the second.
     */
    static void extractDatabase(Context context) {
        final String state = Environment.getExternalStorageState();

        AssetManager aman = context.getAssets();

        try {
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                String[] databaseNames = new String[]{"hash", "logical"};
                String[] targetDbNames = new String[]{Database.getHashFilename(context), Database.getLogicalDBFilename(context)};
                for (int i = 0; i < databaseNames.length; i++) {
                    File outFile = new File(targetDbNames[i]);
                    if (!outFile.exists()) {
                        try (InputStream myInput = aman.open(databaseNames[i]);
                             OutputStream myOutput = new FileOutputStream(outFile)) {
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = myInput.read(buffer)) != -1) {
                                myOutput.write(buffer, 0, length);
                            }
                            myInput.close();
                            myOutput.flush();
                            myOutput.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Maps a threat subtype to a localized title. Malware and file threats share one title, and
     * any other subtype gives "".
     */
    static String getThreatTitle(Context context, ScanResult.Threat threat) {

        return  threat instanceof ScanResult.ThreatAppMalware ||
                threat instanceof ScanResult.ThreatFile?
                context.getResources().getString(R.string.service_scan_status_malware_detected) :
                threat instanceof ScanResult.ThreatAppUnknownSource?
                        context.getResources().getString(R.string.service_scan_status_app_from_unknown_source) :
                        threat instanceof ScanResult.ThreatAppPermission?
                                context.getResources().getString(R.string.service_scan_status_dangerous_permissions) :
                                threat instanceof ScanResult.ThreatSetting?
                                        context.getResources().getString(R.string.service_scan_status_dangerous_parameter) : "";
    }

    /**
     * For malware, both the given appName and the label read from pInfo go into the format. File
     * threats use the filename. Unknown-source and permission threats replace appName with the
     * label, so pInfo must be non-null for those three cases. An unmatched type or setting returns
     * "".
     */
    static String getThreatDescription(Context context, ScanResult.Threat threat, String appName, PackageInfo pInfo) {

        String desc = "";
        if (threat instanceof ScanResult.ThreatAppMalware) {

            desc =  context.getResources().getString(
                    R.string.service_scan_status_desc_malware_detected_in_app, appName,getAppName(context, pInfo));

        } else if (threat instanceof ScanResult.ThreatFile) {

            ScanResult.ThreatFile threatFile = (ScanResult.ThreatFile)threat;
            desc =  context.getResources().getString(
                    R.string.service_scan_status_desc_malware_detected_in_file, appName, threatFile.filename);

        } else if (threat instanceof ScanResult.ThreatAppUnknownSource) {

            appName = getAppName(context, pInfo);

            desc = context.getResources().getString(
                    R.string.service_scan_status_desc_app_from_unknown_source, appName);

        } else if (threat instanceof ScanResult.ThreatAppPermission) {

            appName = getAppName(context, pInfo);

            ScanResult.ThreatAppPermission threatAppPermission = (ScanResult.ThreatAppPermission)threat;

            // Builds an HTML fragment. Each non-empty category adds a blank line, a bold heading,
            // then one permission per line. Empty categories add nothing, so with no listed
            // permissions the fragment stays "". Example: a single cost-money permission X gives
            // "<br /><br /><b>heading</b><br />X".
            String permissions = "";

            if (threatAppPermission.canCostMoneyPermissions.size() > 0) {
                permissions += "<br /><br />";
                permissions += "<b>" + context.getString(R.string.service_scan_status_desc_perm_can_cost_money) + "</b>";
                for (String p : threatAppPermission.canCostMoneyPermissions) {
                    permissions += "<br />" + p;
                }
            }

            if (threatAppPermission.canSeePersonalInfoPermissions.size() > 0) {
                permissions += "<br /><br />";
                permissions += "<b>" + context.getString(R.string.service_scan_status_desc_perm_can_see_personal_info) + "</b>";
                for (String p : threatAppPermission.canSeePersonalInfoPermissions) {
                    permissions += "<br />" + p;
                }
            }

            if (threatAppPermission.canImpactBatteryPermissions.size() > 0) {
                permissions += "<br /><br />";
                permissions += "<b>" + context.getString(R.string.service_scan_status_desc_perm_can_impact_battery) + "</b>";
                for (String p : threatAppPermission.canImpactBatteryPermissions) {
                    permissions += "<br />" + p;
                }
            }

            if (threatAppPermission.canChangeSystemSettingsPermissions.size() > 0) {
                permissions += "<br /><br />";
                permissions += "<b>" + context.getString(R.string.service_scan_status_desc_perm_can_change_system_settings) + "</b>";
                for (String p : threatAppPermission.canChangeSystemSettingsPermissions) {
                    permissions += "<br />" + p;
                }
            }

            if (threatAppPermission.canSeeLocationInfoPermissions.size() > 0) {
                permissions += "<br /><br />";
                permissions += "<b>" + context.getString(R.string.service_scan_status_desc_perm_can_see_location) + "</b>";
                for (String p : threatAppPermission.canSeeLocationInfoPermissions) {
                    permissions += "<br />" + p;
                }
            }

            desc = context.getResources().getString(
                    R.string.service_scan_status_desc_dangerous_permissions, appName, permissions);

        } else if (threat instanceof ScanResult.ThreatSetting) {

            // The setting name must be non-null. It is compared against two Settings.Global keys
            // and the ROOT_ENABLED pseudo-key, which is not a system setting.
            ScanResult.ThreatSetting threatSetting = (ScanResult.ThreatSetting) threat;

            if (threatSetting.setting.equals(Settings.Global.ADB_ENABLED)) {

                desc = context.getResources().getString(
                        R.string.service_scan_status_desc_adb_enabled);

            }
            else if (threatSetting.setting.equals(Settings.Global.DATA_ROAMING)) {

                desc = context.getResources().getString(
                        R.string.service_scan_status_desc_roaming_enabled);

            }
            else if (threatSetting.setting.equals(Utils.ROOT_ENABLED)) {

                desc = context.getResources().getString(
                        R.string.service_scan_status_desc_device_rooted);

            }
        }

        return desc;
    }

    /**
     * Fixed ranks: malware 10, permissions 20, unknown source 30. Everything else, file and
     * setting threats included, gets Integer.MAX_VALUE.
     */
    static int getPriority(ScanResult.Threat threat) {
        return  threat instanceof ScanResult.ThreatAppMalware ? 10 :
                threat instanceof ScanResult.ThreatAppPermission ? 20 :
                threat instanceof ScanResult.ThreatAppUnknownSource ? 30 : Integer.MAX_VALUE;
    }

    /**
     * dest is created or truncated before copying. The result is true only when the whole copy
     * finished. Any exception gives false and may leave a partial dest behind.
     */
    public static boolean copyFile(File src, File dest) {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dest)) {

            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Compares the canonical name, ignoring case, with each task's base activity only, so an
     * activity stacked above another in the same task is not found. Since Android 5.0,
     * getRunningTasks returns only the caller's own tasks.
     */
    public static boolean isActivityRunning(Class activityClass) {

        ActivityManager activityManager = (ActivityManager) Application.getInstance().getSystemService (Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                return true;
        }

        return false;
    }

    /**
     * Rebuilds a PendingIntent that matches the scheduled one: same receiver and request code 0.
     * Extras are not part of PendingIntent matching, so leaving out EXTRA_ACTION still cancels it.
     * Afterwards the flag is cleared.
     */
    public static void cancelPeriodicScan() {

        Context context = Application.getInstance();

        // Cancel the periodic scan
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmManager.cancel(
                PendingIntent.getBroadcast(context, 0, alarmIntent, 0));

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("periodic_scan_set", false);
        edit.commit();
    }

    /**
     * Registers a daily RTC_WAKEUP alarm that sends the scan action to AlarmReceiver. It also sets
     * the flag so that updatePeriodicScan does not register the alarm again and shift its timing.
     */
    public static void schedulePeriodicScan() {

        Context context = Application.getInstance();

        Intent alarmIntent = new Intent(context, AlarmReceiver.class);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmIntent.putExtra(AlarmReceiver.EXTRA_ACTION, AlarmReceiver.EXTRA_ACTION_SCAN);
        PendingIntent alarmSender = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

        // First run at midnight of the next day
        Calendar time = Calendar.getInstance();
        // Adding a day and then zeroing hour, minute and second lands on the start of the next
        // day: 15:30 on day D becomes 15:30 on D+1, then 00:00 on D+1. Milliseconds keep their
        // current value.
        time.setTimeInMillis(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarmSender);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("periodic_scan_set", true);
        edit.commit();
    }

    /**
     * Reflects only the flag written by schedule and cancel, not whether AlarmManager still holds
     * the alarm.
     */
    public static boolean isPeriodicScanSet() {

        Context context = Application.getInstance();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("periodic_scan_set", false);
    }

    /**
     * periodic_scan_enabled defaults to true, so a fresh install gets scanning scheduled. When
     * enabled, the alarm is scheduled only if the flag is clear, which keeps an existing alarm's
     * timing. When disabled, every call cancels the alarm and clears the flag.
     */
    public static void updatePeriodicScan() {

        Context context = Application.getInstance();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        if(pref.getBoolean("periodic_scan_enabled", true)) {
            if (!Utils.isPeriodicScanSet()) {
                Utils.schedulePeriodicScan();
            }
        }
        else
            Utils.cancelPeriodicScan();
    }

    /**
     * Returns the text after the last dot: "a.tar.gz" gives "gz", "name." gives "", and a name
     * without a dot gives "".
     */
    static String getExtension(String filename) {
        int pos;
        if ((pos = filename.lastIndexOf('.')) != -1) {
            return filename.substring(pos + 1);
        }
        return "";
    }

    /**
     * Hands off to the system uninstaller. EXTRA_RETURN_RESULT makes it report the outcome back to
     * the activity's onActivityResult under requestCode.
     */
    static void uninstallApplication(Activity activity, String packageName, int requestCode) {

        Uri packageURI = Uri.parse("package:" + packageName);
        Intent uninstallIntent =
                new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
        uninstallIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        activity.startActivityForResult(uninstallIntent, requestCode);
    }

    /**
     * True only when the global integer equals 1. A missing setting logs the exception and returns
     * false, and any other value, such as 0, also gives false.
     */
    static boolean isGlobalSettingEnabled(Context context, String name) {
        try {
            return (Settings.Global.getInt(context.getContentResolver(),
                    name) == 1);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The device counts as rooted when starting "su" succeeds. The process is destroyed in finally
     * without waiting for it. If exec fails, for instance because no su binary exists, the result
     * is false.
     */
    static public boolean isPhoneRooted() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The exemption check exists only from API 23, so older devices always report false.
     */
    static boolean isBatteryOptimized(Context context) {

        PowerManager pwrm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        String name = context.getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return !pwrm.isIgnoringBatteryOptimizations(name);
        }
        return false;
    }

    // To check if service is enabled
    static public boolean isAccessibilitySettingsOn(Context mContext) {
        int accessibilityEnabled = 0;
        final String service = mContext.getPackageName() + "/" + AppLockerService.class.getCanonicalName();
        try {
            accessibilityEnabled = Settings.Secure.getInt(mContext.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);

        } catch (Settings.SettingNotFoundException ignored) {  }

        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(mContext.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                colonSplitter.setString(settingValue);
                while (colonSplitter.hasNext()) {
                    String accessibilityService = colonSplitter.next();

                    if (accessibilityService.equalsIgnoreCase(service)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
