/*
 * Robolectric tests for a full device scan. setUp installs five apps, writes an EICAR file and a
 * plain file, and turns on two global settings, so every scan meets a known mix of threats.
 * report() queues a "scanAll" work item, runs it with Host.runQueued, and opens
 * ScanResultsActivity on the results stored by Prefs. kinds() flattens those results into a short
 * string for comparison. The tests cover the scan screen's progress, the notification and
 * counters, resolving and ignoring, cancelling, which apps count as threats, and the daily alarm.
 */
package net.alnolio.mobilesecurity;

import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.os.*;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.text.SimpleDateFormat;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Full scan: started, shown, reported, resolved; cancel, rules, alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Queue.class)
public class ScanTest {
    /**
     * SETTINGS starts with a space so it can be appended directly to kinds() output, which puts a
     * space before each entry.
     */
    static final String SMS = "android.permission.SEND_SMS", STORE = "com.android.vending", SETTINGS = " adb_enabled data_roaming";
    Application app = Application.getInstance();
    File eicar = new File(Environment.getExternalStorageDirectory(), "eicar.com");

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Utils.extractDatabase(app);
        app.getScanner().reloadDatabase(app);
        Host.takeQueued();
        // Permission checks are off unless this preference is set, and com.sms relies on it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("scan_permissions", true).commit();
        for (String setting : SETTINGS.trim().split(" "))
            Settings.Global.putInt(app.getContentResolver(), setting, 1);
        // The apps: com.evil holds EICAR and comes from the store; com.side has no installer;
        // com.sms is from the store and has SEND_SMS granted (2 is the granted flag); com.ignored
        // is on the ignore list; com.system has the system flag.
        install("com.evil", Host.EICAR, STORE, 0, 0);
        install("com.side", "", null, 0, 0);
        install("com.sms", "", STORE, 0, 2, SMS);
        install("com.ignored", "", null, 0, 0);
        app.mIgnoredApps.addApp("com.ignored");
        install("com.system", "", null, 1, 0); // FLAG_SYSTEM
        new FileOutputStream(eicar).write(Host.EICAR.getBytes());
        new FileOutputStream(new File(eicar.getParent(), "notes.txt")).write(1);
    }

    void install(String pkg, String apk, String installer, int flags, int grantedFlag, String... perms) throws Exception {
        // Host.install writes the APK and registers the package with no installer. The info is
        // then edited and installed again so the package manager sees the flags and permissions.
        PackageInfo info = Host.install(pkg, apk, null);
        info.applicationInfo.flags = flags;
        info.requestedPermissions = perms;
        // Every requested permission gets the same flag, either 0 (not granted) or 2 (granted).
        Arrays.fill(info.requestedPermissionsFlags = new int[perms.length], grantedFlag);
        shadowOf(app.getPackageManager()).installPackage(info);
        app.getPackageManager().setInstallerPackageName(pkg, installer);
    }

    /** Threats in order; root (found where "su" runs) left out. */
    static String kinds(ScanResult r) {
        String s = "";
        for (ScanResult.Threat t : r.detectedThreats)
            s += " " + (t instanceof ScanResult.ThreatSetting ? ((ScanResult.ThreatSetting) t).setting : t instanceof ScanResult.ThreatFile
                    ? "File" : t.getClass().getSimpleName().substring(9) + ":" + ((ScanResult.ThreatApp) t).packageName);
        // The root finding depends on the machine running the tests, so it is removed to keep
        // expected strings fixed.
        return s.replace(" ROOT_ENABLED", "");
    }

    ScanResultsActivity report() {
        ScanService.enqueueWork(app, new Intent().putExtra("action", "scanAll"));
        Host.runQueued();
        // The results read back from Prefs are passed in as the "results" extra that the report
        // screen displays.
        return Robolectric.buildActivity(ScanResultsActivity.class, new Intent().putExtra("results", Prefs.readScanResults())).setup().get();
    }

    static TextView row(ScanResultsActivity r, int i, int id) {
        return r.mAdapter.getView(i, null, r.mListViewResults).findViewById(id);
    }

    @Test
    public void scanFromHomeShownAndReported() {
        var home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.mHeader.findViewById(R.id.buttonScan).performClick();
        var go = shadowOf(home).getNextStartedActivity();
        assertEquals(".ScanActivity", go.getComponent().getShortClassName());
        // the screen shows each broadcast
        var sc = Robolectric.buildActivity(ScanActivity.class, go).setup();
        // Running the scan posts its progress broadcasts to the main looper rather than delivering
        // them at once.
        Host.runQueued();
        var seen = new HashSet<String>();
        var looper = shadowOf(Looper.getMainLooper());
        ArcProgress arc = sc.get().findViewById(R.id.arcProgress);
        while (!looper.isIdle()) {
            looper.runOneTask();
            // The loop runs one task at a time and records every line of the screen plus the arc's
            // progress/max after each task, so short-lived states such as "5/5" are caught.
            seen.addAll(List.of((arc.getProgress() + "/" + arc.getMax() + "\n" + Start.show(sc.get())).split("\n")));
        }
        assertTrue(seen.toString(), seen.containsAll(List.of("Scanning apps…", "com.system", "5/5", "Scanning files…",
                eicar.getPath(), "1/1", "4 issue(s) found")));

        // The root finding adds one threat on a rooted host.
        int count = Utils.isPhoneRooted() ? 7 : 6;
        var c = app.getSharedPreferences("common", 0);
        // Notification 111, the latest scan date, the stored threat count and the two counters are
        // compared in one string. The file counter reads 8 after this scan.
        assertEquals(count + " issue(s) found true " + count + " " + count + " 8", shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(111).extras.getString(Notification.EXTRA_TEXT) + " "
                + (c.getLong("latest_scan_date", 0) > 0) + " " + Prefs.readScanResults().detectedThreats.size() + " "
                + c.getLong("threat_detected_count", 0) + " " + c.getLong("files_scanned_count", 0));

        var r = Robolectric.buildActivity(ScanResultsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        String rows = "";
        for (int i = 0; i < r.mAdapter.getCount(); i++)
            rows += row(r, i, R.id.textViewThreatType).getText() + ": " + row(r, i, R.id.textViewTreatDescription).getText() + "\n";
        assertEquals("Malware detected: EICAR-Test-File was found in the app com.evil.\n"
                + "Dangerous permissions: com.sms has dangerous permissions.\n\nCan cost you money\n" + SMS + "\n"
                + "App from an unknown source: com.side was not installed from a trusted store.\n"
                + "Malware detected: EICAR-Test-File was found in the file " + eicar.getPath() + ".\n"
                + "Dangerous setting: USB debugging (ADB) is enabled.\nDangerous setting: Data roaming is enabled.\n"
                + (count == 7 ? "Dangerous setting: The device is rooted.\n" : ""), rows);

        // Rescan; the old scan screen is gone (no history)
        r.findViewById(R.id.buttonRescan).performClick();
        sc.pause().stop().destroy();
        // finished while paused: the report opens on resume
        sc = Robolectric.buildActivity(ScanActivity.class, shadowOf(r).getNextStartedActivity()).setup().pause();
        Host.runQueued();
        looper.idle();
        // Finishing while paused opens nothing. Resuming opens the report exactly once.
        assertNull(shadowOf(app).getNextStartedActivity());
        sc.resume();
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void resolveIgnoreAndFab() throws Exception {
        var r = report();
        var sr = shadowOf(r);
        // Row 2 is com.side's unknown-source threat, and ignoring it removes it. Row 0 is
        // com.evil, whose resolve asks to uninstall it for a result.
        row(r, 2, R.id.buttonIgnore).performClick();
        row(r, 0, R.id.buttonResolve).performClick();
        var uninstall = sr.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE + " package:com.evil", uninstall.getAction() + " " + uninstall.getData());
        // An OK result drops com.evil, which moves the file threat to row 1. Resolving that
        // deletes the file, and row 1 then holds the ADB setting, which only opens the developer
        // settings.
        sr.receiveResult(uninstall, Activity.RESULT_OK, null);
        row(r, 1, R.id.buttonResolve).performClick();
        assertFalse(eicar.exists());
        row(r, 1, R.id.buttonResolve).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, sr.getNextStartedActivity().getAction());
        // Opening the settings does not clear the setting threats, so they stay along with
        // com.sms.
        assertEquals(" Permission:com.sms" + SETTINGS, kinds(Prefs.readScanResults()));

        // the ignore list reloaded: a later scan skips it; then the fab
        app.mIgnoredApps = new IgnoredApps();
        app.mIgnoredApps.load(app);
        new FileOutputStream(eicar).write(Host.EICAR.getBytes());
        r = report();
        sr = shadowOf(r);
        // com.evil is still installed, so it is found again. com.side does not come back because
        // the reloaded ignore list still holds it.
        assertEquals(" Malware:com.evil Permission:com.sms File" + SETTINGS, kinds(r.mResults));
        r.findViewById(R.id.fab).performClick();
        // The fab asks for two uninstalls in turn, com.evil and com.sms. Each OK result moves the
        // chain on, and the file is deleted along the way.
        for (int i = 0; i < 2; i++)
            sr.receiveResult(sr.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertFalse(eicar.exists());
        assertEquals(SETTINGS, kinds(Prefs.readScanResults()));

        // a listed file already gone stays listed and ends the chain
        ScanResult.ThreatFile gone = new ScanResult.ThreatFile();
        gone.filename = eicar.getPath();
        r.mResults.detectedThreats.add(0, gone);
        r.findViewById(R.id.fab).performClick();
        // After the failed file resolve, the chain stops, so only that file and the settings
        // remain.
        assertEquals(" File" + SETTINGS, kinds(r.mResults));
    }

    @Test
    @LooperMode(LooperMode.Mode.LEGACY)
    public void cancelStopsLoops() {
        // delivered as sent: Cancel when the first app shows
        var scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // Under LEGACY looper mode broadcasts are delivered during sendBroadcast, so this receiver
        // clicks Cancel while the scan is still running.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scan.findViewById(R.id.buttonCancel).performClick();
            }
        }, new IntentFilter(ScanService.mBroadcastScanApp));
        ScanService.enqueueWork(app, new Intent().putExtra("action", "scanAll"));
        Host.runQueued();
        ScanResult partial = (ScanResult) shadowOf(app).getNextStartedActivity().getSerializableExtra("results");
        // The partial result has one app scanned and only the setting threats, so the app loop
        // stopped after the first app and the file pass found nothing.
        assertEquals("1" + SETTINGS, partial.appScannedCount + kinds(partial));
        // A cancelled scan stores no results.
        assertTrue(Prefs.readScanResults().detectedThreats.isEmpty());
    }

    @Test
    public void permissionAndUnknownSourceRules() throws Exception {
        install("com.google.maps", "", STORE, 0, 2, SMS);
        install("com.evil.sms", Host.EICAR, STORE, 0, 2, SMS);
        install("com.asked", "", null, 0, 0, SMS);
        install("com.sysperm", "", null, 1, 2, SMS);
        // Granted SEND_SMS is not flagged for the maps package or com.evil.sms, whose malware
        // finding is the only one listed. com.asked, which requested but was not granted the
        // permission, shows only as an unknown source. The system app com.sysperm is not flagged
        // at all.
        assertEquals(" Malware:com.evil Malware:com.evil.sms Permission:com.sms UnknownSource:com.side UnknownSource:com.asked File"
                + SETTINGS, kinds(report().mResults));
    }

    @Test
    public void dailyAlarmQueuesScan() throws Exception {
        var alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // RTC_WAKEUP, every day, at midnight
        assertEquals("0 86400000 00:00:00", alarm.getType() + " " + alarm.getIntervalMs() + " "
                + new SimpleDateFormat("HH:mm:ss").format(alarm.getTriggerAtMs()));

        // The alarm's own pending intent plus two direct broadcasts, one with the "wakeup" action
        // and one with none, together queue exactly one scanAll.
        alarm.operation.send();
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("action", "wakeup"));
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        var q = Host.takeQueued();
        assertEquals("1 scanAll", q.size() + " " + q.get(0).getStringExtra("action"));
    }
}
