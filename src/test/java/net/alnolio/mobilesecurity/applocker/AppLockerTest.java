/*
 * Tests the app locker under Robolectric with two installed launcher apps. It covers reaching the
 * app list from the home screen's menu and service row, saving locks by ticking boxes, and the
 * branches of startupBackground on purchase, locked apps and accessibility settings. It also
 * checks that the accessibility service sends a locked app home. Helpers read and drain the
 * activities and services the application started, so each assertion sees only what came after the
 * previous read.
 */
package net.alnolio.mobilesecurity.applocker;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import net.alnolio.mobilesecurity.Application;
import net.alnolio.mobilesecurity.Billing;
import net.alnolio.mobilesecurity.HomeActivity;
import net.alnolio.mobilesecurity.Host;
import net.alnolio.mobilesecurity.R;
import net.alnolio.mobilesecurity.UpgradeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** App locker: opened from Home, its app list, the start's branches, the blocking service. */
@RunWith(RobolectricTestRunner.class)
public class AppLockerTest {
    /**
     * LOCKER is the service's class name; it is matched against started service names and written
     * into the enabled-services setting.
     */
    static final String CHAT = "com.example.chat", MAPS = "com.example.maps", LOCKER = AppLockerService.class.getName();
    Application app;

    @Before
    public void setUp() {
        app = Application.getInstance();
        // Both packages get launcher entries so the list screen has rows for them, found by the
        // label "<pkg> app".
        install(CHAT);
        install(MAPS);
    }

    /** Installs a package with a launcher activity labelled "<pkg> app". */
    void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // installPackage makes the package known, and the ResolveInfo makes it answer the launcher
        // query.
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        launcher.nonLocalizedLabel = pkg + " app";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    String nextActivity() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Pops the next started activity and returns its class name, or the action for an implicit
        // intent such as opening settings, or null when none is left.
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    String startedServices() {
        String names = "";
        // Drains every started service, so a call also clears earlier ones; each name is followed
        // by a space.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            names += i.getComponent().getClassName() + " ";
        return names;
    }

    /** The list's row (as shown) whose view textId shows text. */
    View row(ListView list, int textId, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh for position i, with no view to reuse.
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(textId);
            if (name != null && text.contentEquals(name.getText()))
                return row;
        }
        // Returns null when no row matches, and callers then fail on findViewById.
        return null;
    }

    /** The app's lock checkbox on a newly opened list screen. */
    CheckBox checkBox(String pkg) {
        // A new activity on each call, so the box shows the saved state rather than what an
        // earlier click left on screen.
        ListView list = Robolectric.buildActivity(AppLockerAppListActivity.class).setup().get().findViewById(R.id.listViewApps);
        return row(list, R.id.textViewAppName, pkg + " app").findViewById(R.id.checkBoxLocked);
    }

    @Test
    public void homeOpensLockerForPremiumOnly() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView nav = home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_app_lock, 0);
        // Without a purchase, the menu item leads to the upgrade screen instead of the list.
        assertEquals(UpgradeActivity.class.getName(), nextActivity());

        Host.buy(Billing.PACK_PREMIUM_ONE_YEAR);
        nav.getMenu().performIdentifierAction(R.id.nav_app_lock, 0);
        assertEquals(AppLockerAppListActivity.class.getName(), nextActivity());
        // The home row's Setup button.
        row(home.findViewById(R.id.listViewServices), R.id.textViewServiceName,
                home.getString(R.string.service_apps_locker_title)).findViewById(R.id.buttonServiceAction).performClick();
        assertEquals(AppLockerAppListActivity.class.getName(), nextActivity());
    }

    @Test
    public void listShowsAppsAndTickingSaves() throws Exception {
        Host.buy(Billing.PACK_PREMIUM_ONE_YEAR);
        assertFalse(checkBox(MAPS).isChecked());
        CheckBox chat = checkBox(CHAT);
        assertFalse(chat.isChecked());
        // A click saves at once; load() reads the stored list back.
        chat.performClick();
        BlockedAppList saved = new BlockedAppList();
        saved.load(app);
        assertTrue(saved.isLocked(CHAT));
        assertFalse(saved.isLocked(MAPS));
        // Accessibility off: asks to turn it on.
        assertEquals(AccessibilityServiceActivity.class.getName(), nextActivity());

        // A new screen shows it ticked; unticking saves.
        chat = checkBox(CHAT);
        assertTrue(chat.isChecked());
        chat.performClick();
        saved.load(app);
        // Unticking the only locked app leaves none locked.
        assertFalse(saved.hasLockedApps());
    }

    @Test
    public void startFollowsPurchaseLocksAndAccessibility() throws Exception {
        Host.finishSetup();
        app.getLockedApps().addApp(CHAT);
        // Discards the services started so far, so the checks below see only those started by
        // startupBackground.
        startedServices();
        app.startupBackground();  // unpaid: nothing
        assertNull(nextActivity());
        assertFalse(startedServices().contains(LOCKER));

        Host.buy(Billing.PACK_PREMIUM_ONE_YEAR);
        app.getLockedApps().removeApp(CHAT);
        app.startupBackground();  // nothing locked: nothing
        assertNull(nextActivity());
        assertFalse(startedServices().contains(LOCKER));

        // Accessibility off with this service listed, then on without it: asks to re-enable.
        app.getLockedApps().addApp(CHAT);
        ContentResolver settings = app.getContentResolver();
        // A colon-separated list of component names: another app's service, then this package's
        // locker.
        String services = "other/other.S:" + app.getPackageName() + "/" + LOCKER;
        // Round 0 has accessibility off with the locker listed, and round 1 has it on without the
        // locker. Both rounds must ask through AccessibilityServiceActivity and not start the
        // service.
        for (int enabled = 0; enabled < 2; enabled++) {
            Settings.Secure.putInt(settings, Settings.Secure.ACCESSIBILITY_ENABLED, enabled);
            Settings.Secure.putString(settings, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabled == 0 ? services : "other/other.S");
            app.startupBackground();
            Intent ask = shadowOf(app).getNextStartedActivity();
            assertEquals(AccessibilityServiceActivity.class.getName(), ask.getComponent().getClassName());
            assertFalse(startedServices().contains(LOCKER));
            // The screen is built from the intent that asked for it.
            AccessibilityServiceActivity screen = Robolectric.buildActivity(AccessibilityServiceActivity.class, ask).setup().get();
            screen.findViewById(R.id.buttonAccessibilitySettings).performClick();
            // The button sends an implicit settings intent, so nextActivity returns its action.
            assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity());
        }

        // ACCESSIBILITY_ENABLED is still 1 from the last round, so listing the locker completes
        // the setup: the service starts and nothing is asked.
        Settings.Secure.putString(settings, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services);
        app.startupBackground();
        assertNull(nextActivity());
        assertTrue(startedServices().contains(LOCKER));
    }

    @Test
    public void serviceSendsLockedAppHome() {
        app.getLockedApps().addApp(CHAT);
        AppLockerService service = Robolectric.buildService(AppLockerService.class).create().get();
        // Neither a window change in an unlocked app nor a click inside the locked app starts
        // anything.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, MAPS));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, CHAT));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A window-state change to the locked app starts the home screen.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, CHAT));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    static AccessibilityEvent event(int type, String pkg) {
        AccessibilityEvent event = new AccessibilityEvent(type);
        event.setPackageName(pkg);
        return event;
    }
}
