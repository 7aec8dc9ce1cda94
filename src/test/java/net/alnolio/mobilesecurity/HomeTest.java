/*
 * Robolectric tests that build the home and settings screens against a freshly extracted scan
 * database and check what a user would see. The items and texts helpers walk the service list's
 * adapter views depth-first and flatten them into one pipe-separated string: visible text, button
 * captions in brackets, and drawable resource names after @. Assertions compare that string whole.
 * Each test seeds the "common" preferences or the stored scan results before calling home(),
 * because every call builds a new activity from the current state.
 */
package net.alnolio.mobilesecurity;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.*;
import android.os.Environment;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.*;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Home screen (summary, counters, service rows, ad, drawer, rate prompt) and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    Application app;
    /**
     * The "common" preferences file, which holds the rate-prompt counter, the threat and file
     * counters and the latest scan date that these tests seed and read.
     */
    SharedPreferences common;

    @Before
    public void setUp() {
        app = Application.getInstance();
        common = app.getSharedPreferences("common", 0);
        // Marks the setup wizard and the plan choice as done, then mounts external storage before
        // the database is extracted and reloaded, so the header's database date comes from the
        // extracted file.
        Host.finishSetup();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Utils.extractDatabase(app);
        app.getScanner().reloadDatabase(app);
    }

    static HomeActivity home() {
        // setup() takes the activity through create, start and resume, so state read during those
        // steps is already on screen.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Visible texts ([button]) and icons (@name) of the list's headers, or of its rows. */
    static String items(HomeActivity a, boolean headers) {
        ListView list = a.mListViewServices;
        // The ListView adapter puts header views first, so positions 0 to n-1 are headers and n to
        // getCount()-1 are service rows. For example, 2 headers and 4 rows give a count of 6:
        // headers reads 0 and 1, rows read 2 to 5.
        int n = list.getHeaderViewsCount();
        StringBuilder s = new StringBuilder();
        for (int i = headers ? 0 : n; i < (headers ? n : list.getCount()); i++)
            texts(list.getAdapter().getView(i, null, list), s);
        return s.toString();
    }

    static void texts(View v, StringBuilder s) {
        // Returning early also skips every child, so a hidden or gone button leaves no trace in
        // the string.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Button is a subclass of TextView, so it takes this branch and only gets brackets added;
        // each piece ends with '|'.
        if (v instanceof TextView)
            s.append(v instanceof Button ? "[" + ((TextView) v).getText() + "]" : ((TextView) v).getText()).append('|');
        if (v instanceof ImageView)
            s.append('@').append(v.getResources().getResourceEntryName(
                    shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId())).append('|');
        // Children are visited in layout order, so the string follows the on-screen order.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), s);
    }

    @Test
    public void summaryCountersAndAd() {
        // These counters are written before home() runs, which is when they are read.
        common.edit().putLong("threat_detected_count", 3).putLong("files_scanned_count", 1234).commit();
        HomeActivity a = home();
        String db = new SimpleDateFormat().format(new Date(app.getScanner().getDatabaseTimestamp()));
        // With no stored scan results, the header shows the clean summary, the database date, a
        // Scan button and then the two counters.
        assertEquals("No issues found|Database: " + db + "|[Scan]|3|1234|", items(a, true));
        // an ad was requested and its failed load removed it
        assertNotNull(a.mAdView0);
        assertEquals(2, a.mListViewServices.getHeaderViewsCount());

        ScanResult result = new ScanResult();
        result.detectedThreats.add(new ScanResult.ThreatFile());
        result.detectedThreats.add(new ScanResult.ThreatSetting());
        // Two stored threats, one file and one setting, make the summary read "2 issue(s) found".
        Prefs.saveScanResults(result);
        // A latest scan time of 1000 ms adds a "Latest scan" line above the database line, joined
        // by \r\n.
        common.edit().putLong("latest_scan_date", 1000).commit();
        a = home();
        assertEquals("2 issue(s) found|Latest scan: " + new SimpleDateFormat().format(new Date(1000))
                + "\r\nDatabase: " + db + "|[Resolve issues]|3|1234|", items(a, true));
        // The same buttonScan view is now labelled "Resolve issues" and opens ScanResultsActivity
        // rather than a new scan.
        a.mHeader.findViewById(R.id.buttonScan).performClick();
        assertEquals(ScanResultsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serviceRowsAndPurchaseState() throws Exception {
        HomeActivity a = home();
        String up = "|Upgrade to enable this protection|[Upgrade]|";
        // The four rows are Scan, Wi-Fi security, Cleaner and App locker. Without premium, Wi-Fi
        // security and App locker show the buy icon and the upgrade suffix.
        assertEquals("@ok|Scan|No threat found|[Scan]|@buy|Wi-Fi security" + up + "@ok|Cleaner|Enabled|[Clean]|@buy|App locker" + up,
                items(a, false));

        // joined an open Wi-Fi, then premium bought while Home is shown
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiConfiguration open = new WifiConfiguration();
        // The SSID is wrapped in quotes, as the system reports it. With no key management set, the
        // network counts as open.
        open.SSID = "\"CafeNet\"";
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        // The network id from addNetwork ties the connection info to the configuration above.
        shadowOf(info).setNetworkId(wifi.addNetwork(open));
        shadowOf(wifi).setConnectionInfo(info);
        Host.buy(Billing.PACK_PREMIUM_ONE_YEAR);
        // The same activity a is read again without being rebuilt, so the purchase is applied to
        // rows that are already shown.
        assertEquals("@ok|Scan|No threat found|[Scan]|@error|Wi-Fi security|Wi-Fi network not secured: \"CafeNet\" - "
                + "The network is open: anyone can see your traffic.|@ok|Cleaner|Enabled|[Clean]|"
                + "@ok|App locker|Enabled|[Setup]|", items(a, false));
        a.mNavigationView.getMenu().performIdentifierAction(R.id.nav_app_lock, 0);
        assertEquals("net.alnolio.mobilesecurity.applocker.AppLockerAppListActivity",
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // premium: no ad requested; only ultimate hides the upgrade button
        a = home();
        assertNull(a.mAdView0);
        // A premium pack leaves the upgrade button visible. Only the ultimate pack below hides it,
        // and it does so on the live activity.
        assertEquals(View.VISIBLE, a.mButtonUpgrade.getVisibility());
        Host.buy(Billing.PACK_ULTIMATE_ONE_YEAR);
        assertEquals(View.GONE, a.mButtonUpgrade.getVisibility());
    }

    @Test
    public void drawerOpensEachScreen() {
        HomeActivity a = home();
        Menu menu = a.mNavigationView.getMenu();
        StringBuilder opened = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Every menu item must report that it was handled, and each one starts exactly one
            // intent, which is taken next.
            assertTrue(menu.performIdentifierAction(menu.getItem(i).getItemId(), 0));
            Intent next = shadowOf(a).getNextStartedActivity();
            // The regex removes everything up to the last dot, leaving the simple class name.
            // Intents with no component, such as link and store intents, are recorded by their
            // data URI instead.
            opened.append(next.getComponent() != null ? next.getComponent().getClassName().replaceAll(".*\\.", "")
                    : next.getData()).append(' ');
        }
        assertEquals("ScanActivity CloudActivity CleanerActivity FileLockerActivity UpgradeActivity "
                + "PasswordGeneratorActivity MainSettingsActivity https://cloud.app-vendor.example/?page=privacy_policy "
                + "http://www.app-vendor.example market://search?q=pub:Sample+Developer+Apps "
                + "market://details?id=net.alnolio.mobilesecurity ", opened.toString());
    }

    /** The latest dialog after pressing its button (which = 0: none). */
    static AlertDialog press(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (which != 0) {
            dialog.getButton(which).performClick();
            // The click's effects are posted to the main looper, so it is drained before the
            // caller asserts on preferences or started activities.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return dialog;
    }

    @Test
    public void ratePromptAndCounter() {
        // The first start shows no prompt. The second start is the one that asks.
        home();
        assertNull(ShadowDialog.getLatestDialog());
        home();
        AlertDialog dialog = press(0);
        assertEquals("Do you like the app? Please rate it on the store.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Declining sets the launch counter to 1 and leaves "rated" false.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, common.getInt("ask_rate_launch_count", -1));
        assertFalse(common.getBoolean("rated", false));

        // the 30th start wraps the counter to 0 silently; the next asks again
        common.edit().putInt("ask_rate_launch_count", 29).commit();
        home();
        // The same dialog instance as before means this start showed no new prompt, even though
        // the counter moved from 29 to 0.
        assertSame(dialog, press(0));
        assertEquals(0, common.getInt("ask_rate_launch_count", -1));
        HomeActivity a = home();
        // Accepting stores "rated" and opens the app's store page.
        dialog = press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(common.getBoolean("rated", false));
        assertEquals("market://details?id=net.alnolio.mobilesecurity", shadowOf(a).getNextStartedActivity().getDataString());

        // once rated: no prompt, no counting
        home();
        assertSame(dialog, press(0));
        assertEquals(0, common.getInt("ask_rate_launch_count", -1));
    }

    /** Taps the settings row of this key. */
    static void tap(PreferenceFragmentCompat f, String key) {
        RecyclerView list = f.getListView();
        // The adapter position comes from the preference key. findViewHolderForAdapterPosition
        // returns null for a row that is not laid out, so this only reaches rows the test's view
        // shows.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void settingsSwitchesStoreAndApply() {
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) Robolectric.buildActivity(MainSettingsActivity.class)
                .setup().get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // One alarm is scheduled from the start, the periodic scan.
        assertEquals(1, alarms.getScheduledAlarms().size());

        String[] keys = {"real_time_scan_enabled", "periodic_scan_enabled", "scan_permissions",
                "ignore_app_from_unknown_sources", "scan_archive_content", "auto_update_enabled_only_wifi"};
        boolean[] defaults = {true, true, false, false, false, true};
        for (int i = 0; i < keys.length; i++) {
            // Reading with the opposite default proves the default is actually stored. An absent
            // key would return the fallback and fail the check.
            assertEquals(keys[i], defaults[i], p.getBoolean(keys[i], !defaults[i]));
            tap(f, keys[i]);
            assertEquals(keys[i], !defaults[i], p.getBoolean(keys[i], defaults[i]));
        }
        // The loop turned off both real-time and periodic scanning, so by this point the alarm has
        // been cancelled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Turning real-time back on posts notification 112, and turning it off again removes it.
        tap(f, "real_time_scan_enabled");
        assertNotNull(notifications.getNotification(112));
        tap(f, "real_time_scan_enabled");
        assertNull(notifications.getNotification(112));
        tap(f, "periodic_scan_enabled");
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
