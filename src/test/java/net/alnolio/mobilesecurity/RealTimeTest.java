/*
 * Robolectric tests for real-time protection. They broadcast package and connectivity intents to
 * the receivers the application registers, then run any queued ScanService work with
 * Host.runQueued. The Host.Queue shadow named in @Config keeps every work intent that is enqueued,
 * so a test can assert on what was queued or run it. Findings come back either as a started
 * ThreatDialogActivity, which dialog() builds, or as notification 112. Tests buy premium through
 * Host.buy when the path under test needs it.
 */
package net.alnolio.mobilesecurity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Real-time protection: the app and network receivers, their dialogs, and notification 112. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Queue.class)
public class RealTimeTest {
    static final String EVIL = "com.example.evil", OTHER = "com.example.other";
    Application app;
    ShadowApplication host;
    ConnectivityManager conn;

    @Before
    public void setUp() {
        // The test application object is the app's own Application subclass, so its scanner and
        // ignore list can be used directly.
        app = (Application) RuntimeEnvironment.getApplication();
        host = shadowOf(app);
        conn = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Utils.extractDatabase(app);
        app.getScanner().reloadDatabase(app);
        // Queue.sWork is static and outlives a test, so leftover work items are dropped before
        // each test starts.
        Host.takeQueued();
    }

    @Test
    public void installedMalwareOpensThreatDialog() throws Exception {
        Host.buy(Billing.PACK_PREMIUM_ONE_YEAR);
        // The APK file holds the EICAR text and its installer is the store, so only the malware
        // check can flag it.
        Host.install(EVIL, Host.EICAR, "com.android.vending");
        send(Intent.ACTION_PACKAGE_ADDED, EVIL);
        // The broadcast only queues a scan. The scan runs here, and that run is what starts the
        // threat dialog.
        Host.runQueued();

        Activity dialog = dialog();
        assertEquals(app.getString(R.string.service_scan_status_malware_detected), text(dialog, R.id.textViewThreatType));
        assertTrue(text(dialog, R.id.textViewThreatDesc).endsWith(" was found in the app " + EVIL + "."));
        // button1 opens the results screen. Its intent is then used to build that screen and
        // render its text.
        dialog.findViewById(R.id.button1).performClick();
        Intent resolve = host.getNextStartedActivity();
        assertEquals(ScanResultsActivity.class.getName(), resolve.getComponent().getClassName());
        String report = Start.show(Robolectric.buildActivity(ScanResultsActivity.class, resolve).setup().get());
        assertTrue(report.contains("EICAR-Test-File was found in the app " + EVIL));
        // button2 only closes the dialog.
        dialog.findViewById(R.id.button2).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void appScanNeedsPremiumPreferenceAndThreat() throws Exception {
        Host.install(EVIL, Host.EICAR, "com.android.vending");
        send(Intent.ACTION_PACKAGE_ADDED, EVIL);
        // Without premium, an added package queues no work.
        assertTrue(Host.takeQueued().isEmpty());
        Host.buy(Billing.PACK_PREMIUM_ONE_YEAR);
        realTime(false);
        send(Intent.ACTION_PACKAGE_ADDED, EVIL);
        // With premium but with the real-time app-scanning preference off, still nothing is
        // queued.
        assertTrue(Host.takeQueued().isEmpty());
        realTime(true);
        Host.install(OTHER, "clean", "com.android.vending");
        send(Intent.ACTION_PACKAGE_ADDED, OTHER);
        // The work item carries the package name as an extra. get(0) only peeks, and runQueued
        // below drains the queue.
        assertEquals(OTHER, Host.Queue.sWork.get(0).getStringExtra("packageName"));
        Host.runQueued();
        // A clean app produces no dialog.
        assertNull(host.getNextStartedActivity());
    }

    @Test
    public void removedAppLeavesResultsAndIgnoreListReplacedIsUnignored() {
        ScanResult stored = new ScanResult();
        for (String pkg : new String[] {EVIL, OTHER}) {
            ScanResult.ThreatAppMalware threat = new ScanResult.ThreatAppMalware();
            threat.packageName = pkg;
            stored.detectedThreats.add(threat);
            // Both packages get a stored threat and are added to the ignore list, and both are
            // then saved.
            app.mIgnoredApps.addApp(pkg);
        }
        Prefs.saveScanResults(stored);
        app.mIgnoredApps.save(app);

        // Removing EVIL drops only EVIL's threat and its ignore entry. A fresh IgnoredApps loaded
        // from storage shows that the change was saved.
        send(Intent.ACTION_PACKAGE_REMOVED, EVIL);
        ScanResult results = Prefs.readScanResults();
        assertNull(results.getThreatForPackageName(EVIL));
        assertNotNull(results.getThreatForPackageName(OTHER));
        IgnoredApps saved = new IgnoredApps();
        saved.load(app);
        assertFalse(saved.isIgnored(EVIL));
        assertTrue(saved.isIgnored(OTHER));

        // A replaced package loses its ignore entry.
        send(Intent.ACTION_PACKAGE_REPLACED, OTHER);
        saved.load(app);
        assertFalse(saved.isIgnored(OTHER));
    }

    @Test
    public void connectionQueuesUpdateAndOpenWifiShowsReport() throws Exception {
        Host.buy(Billing.PACK_PREMIUM_ONE_YEAR);
        // Disconnecting first makes the Wi-Fi join count as a new connection.
        disconnect();
        joinWifi("\"OpenCafe\"", null);
        List<Intent> queued = Host.takeQueued();
        assertEquals(1, queued.size());
        // A connection queues exactly one work item, a database update.
        assertEquals("updateDB", queued.get(0).getStringExtra("action"));

        // An open network gets a dialog titled with the Wi-Fi service name, and its description
        // names the quoted SSID.
        Activity dialog = dialog();
        assertEquals(app.getString(R.string.service_wifi_title), text(dialog, R.id.textViewThreatType));
        assertEquals("Wi-Fi network not secured: \"OpenCafe\" - "
                + app.getString(R.string.service_wifi_status_desc_opened_network), text(dialog, R.id.textViewThreatDesc));
        dialog.findViewById(R.id.button2).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void wifiCheckNeedsPremiumNewConnectionAndOpenNetwork() throws Exception {
        disconnect();
        // Without premium, joining an open network starts nothing.
        joinWifi("\"OpenCafe\"", null);
        assertNull(host.getNextStartedActivity());
        Host.buy(Billing.PACK_PREMIUM_ONE_YEAR);
        disconnect();
        // With premium, a new connection to a WPA2-PSK network starts no dialog.
        joinWifi("\"Home\"", "\"secret\"");
        assertNull(host.getNextStartedActivity());
        joinWifi("\"OpenCafe\"", null); // still connected: no check
        assertNull(host.getNextStartedActivity());
    }

    @Test
    public void startAfterSetupPostsRealTimeNotification() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Before setup is done, nothing is posted.
        assertNull(shadowOf(manager).getNotification(112));
        Host.finishSetup();
        // Starting the resident service after setup posts notification 112 with the non-premium
        // title, text and expanded text.
        Robolectric.buildService(ResidentService.class).create().startCommand(0, 1);
        Notification shown = shadowOf(manager).getNotification(112);
        assertEquals(app.getString(R.string.notification_realtime_title), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_realtime_content_not_premium),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.notification_realtime_content_not_premium_long),
                shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        Host.buy(Billing.PACK_PREMIUM_ONE_YEAR);
        // After a purchase, startupBackground replaces notification 112's text with the premium
        // wording.
        app.startupBackground();
        shown = shadowOf(manager).getNotification(112);
        assertEquals(app.getString(R.string.notification_realtime_content),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** A broadcast to the receivers registered at start, delivered as the host does. */
    void send(String action, String pkg) {
        Intent intent = new Intent(action);
        if (pkg != null)
            intent.setData(Uri.parse("package:" + pkg));
        app.sendBroadcast(intent);
        // Registered receivers run on the main looper, so it is drained before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void realTime(boolean on) {
        // The preference key is read from resources, so it matches the key the app checks.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_realtime_app_scanning_enabled), on).commit();
    }

    void disconnect() {
        shadowOf(conn).setActiveNetworkInfo(null);
        send(ConnectivityManager.CONNECTIVITY_ACTION, null);
    }

    /** Joins a Wi-Fi network (no key: open; else WPA2-PSK) and announces the connection. */
    void joinWifi(String ssid, String key) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.preSharedKey = key;
        if (key != null) {
            // RSN with WPA_PSK key management makes the network WPA2-PSK. With no key, neither is
            // set, which leaves it open.
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(wifi.addNetwork(config));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        // The active network is reported as connected Wi-Fi before the connectivity broadcast goes
        // out.
        shadowOf(conn).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        send(ConnectivityManager.CONNECTIVITY_ACTION, null);
    }

    /** Builds the dialog activity the app started. */
    Activity dialog() {
        Intent started = host.getNextStartedActivity();
        // The next started activity must be the threat dialog. Taking it also removes it from the
        // shadow's list.
        assertEquals(ThreatDialogActivity.class.getName(), started.getComponent().getClassName());
        // The activity is only created, not resumed, which is enough for its views to be read and
        // clicked.
        Activity dialog = Robolectric.buildActivity(ThreatDialogActivity.class, started).create().get();
        System.out.println(Start.show(dialog));
        return dialog;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
