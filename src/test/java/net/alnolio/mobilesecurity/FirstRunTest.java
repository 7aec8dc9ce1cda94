package net.alnolio.mobilesecurity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** First run: splash, setup wizard, plan choice and upgrade, on the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void startShowsPolicyThenWizard() throws Exception {
        Activity splash = Start.launch();
        View start = splash.findViewById(R.id.buttonStart);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.textViewReadUserDataPolicy).getVisibility());
        click(splash, R.id.buttonStart);
        assertFalse(common().getBoolean("first_start", true));
        step(open(PermissionsActivity.class, started(splash, PermissionsActivity.class)),
                R.string.permissions_intro, R.drawable.ic_logo_action);
    }

    @Test
    public void wizardStepsLeadToPlanChoice() {
        PermissionsActivity a = open(PermissionsActivity.class, null);
        next(a);
        step(a, R.string.permissions_permissions, R.drawable.permissions);
        next(a);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        shadowOf(Application.getInstance()).grantPermissions(asked.requestedPermissions);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
        step(a, R.string.permissions_popup, R.drawable.popup);
        next(a);
        Intent overlay = asked(a, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        ShadowSettings.setCanDrawOverlays(true);
        result(a, overlay, Activity.RESULT_OK);
        step(a, R.string.permissions_battery, R.drawable.battery);
        next(a);
        Intent battery = asked(a, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        unoptimize(a);
        result(a, battery, Activity.RESULT_OK);
        step(a, R.string.permissions_admin, R.drawable.admin);
        next(a);
        Intent admin = asked(a, DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        shadowOf((DevicePolicyManager) a.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(a, AdminReceiver.class));
        result(a, admin, Activity.RESULT_OK);
        step(a, R.string.permissions_cloud, R.drawable.cloud);
        next(a);
        Intent cloud = asked(a, CloudActivity.class.getName());
        CloudActivity c = open(CloudActivity.class, cloud);
        click(c, R.id.buttonSkip);
        assertTrue(c.isFinishing());
        result(a, cloud, shadowOf(c).getResultCode());
        step(a, R.string.permissions_success, R.drawable.success);
        next(a);
        assertTrue(common().getBoolean("requirement_setup_cloud2", false));
        assertTrue(a.isFinishing());
        started(a, AdsActivity.class);
    }

    @Test
    public void continueStoresPlanAndOpensHome() {
        common().edit().putBoolean("requirement_setup_cloud2", true).commit();
        Activity ads = open(AdsActivity.class, null);
        click(ads, R.id.buttonContinue);
        assertTrue(common().getBoolean("plan_choosen", false));
        assertTrue(ads.isFinishing());
        started(ads, HomeActivity.class);
    }

    @Test
    public void subscribeOpensUpgradeWhoseFlowsLeaveUnpaid() {
        final List<String> flows = new ArrayList<>();
        Application app = Application.getInstance();
        // Records each flow the buttons launch on the stand-in.
        app.mBilling = new Billing(app) {
            @Override
            public int subscribe(Activity activity, String id) {
                flows.add(id);
                return super.subscribe(activity, id);
            }
        };
        Activity ads = open(AdsActivity.class, null);
        click(ads, R.id.buttonSubscribe);
        assertTrue(common().getBoolean("plan_choosen", false));
        Activity up = open(UpgradeActivity.class, started(ads, UpgradeActivity.class));
        click(up, R.id.buttonPremiumUpgrade);
        click(up, R.id.buttonCloudUpgrade);
        click(up, R.id.buttonUltimateUpgrade);
        assertEquals(Arrays.asList(Billing.PACK_PREMIUM_ONE_YEAR, Billing.PACK_CLOUD_ONE_YEAR,
                Billing.PACK_ULTIMATE_ONE_YEAR), flows);
        assertFalse(app.getBilling().packPremiumOneYearPurchased());
        assertNull(shadowOf(up).getNextStartedActivity());
    }

    @Test
    public void premiumSkipsPlanChoiceAndUpgradeReturnsHome() throws Exception {
        common().edit().putBoolean("requirement_setup_cloud2", true).commit();
        Activity up = open(UpgradeActivity.class, null);
        Application.startupForegroundStep(up);
        started(up, AdsActivity.class);
        Host.buy(Billing.PACK_PREMIUM_ONE_YEAR);
        started(up, HomeActivity.class);
        Application.startupForegroundStep(up);
        started(up, HomeActivity.class);
    }

    @Test
    public void secondStartSkipsPolicy() throws Exception {
        common().edit().putBoolean("first_start", false).commit();
        Host.finishSetup();
        Activity splash = Start.launch();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.buttonStart).getVisibility());
        assertTrue(splash.isFinishing());
        started(splash, HomeActivity.class);
    }

    @Test
    public void wizardBranches() {
        // Permissions denied: the step stays.
        PermissionsActivity a = open(PermissionsActivity.class, null);
        next(a);
        next(a);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        step(a, R.string.permissions_permissions, R.drawable.permissions);
        // All granted, listed vendor: Battery leads to the ROM step; no vendor screen goes to Admin.
        shadowOf(Application.getInstance()).grantPermissions(asked.requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        unoptimize(a);
        ShadowBuild.setManufacturer("Xiaomi");
        next(a);
        next(a);
        next(a);
        step(a, R.string.permissions_chinese_rom, R.drawable.battery);
        next(a);
        step(a, R.string.permissions_admin, R.drawable.admin);
        // Admin not granted: stays on Admin.
        next(a);
        result(a, asked(a, DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN), Activity.RESULT_CANCELED);
        step(a, R.string.permissions_admin, R.drawable.admin);
        // Vendor screen present: it opens, and its result (any) moves to Admin.
        ComponentName vendor = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(vendor);
        PermissionsActivity b = open(PermissionsActivity.class, null);
        for (int i = 0; i < 5; i++)
            next(b);
        result(b, asked(b, vendor.getClassName()), Activity.RESULT_CANCELED);
        step(b, R.string.permissions_admin, R.drawable.admin);
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static SharedPreferences common() {
        return Application.getInstance().getSharedPreferences("common", Context.MODE_PRIVATE);
    }

    static void unoptimize(Activity a) {
        shadowOf((PowerManager) a.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(a.getPackageName(), true);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static void next(Activity a) {
        click(a, R.id.buttonNext);
    }

    /** The wizard shows the step's text and image. */
    static void step(Activity a, int text, int image) {
        assertEquals(a.getString(text), ((TextView) a.findViewById(R.id.textViewRequirement)).getText().toString());
        ImageView view = a.findViewById(R.id.imageViewRequirement);
        assertEquals(image, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    /** The screen asked for a result, by action or by class; returns its intent. */
    static Intent asked(Activity a, String what) {
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(what, intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName());
        return intent;
    }

    static void result(Activity a, Intent asked, int code) {
        shadowOf(a).receiveResult(asked, code, null);
        shadowOf(getMainLooper()).idle();
    }

    static Intent started(Activity a, Class<?> cls) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
