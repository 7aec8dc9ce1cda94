/*
 * Runs a step-by-step setup wizard. Its states run Intro, Permissions, overlay window, battery
 * optimisation, a vendor autostart screen on some manufacturers, device admin, Cloud and Success.
 * Each press of the Next button either asks the system for whatever the current step still lacks
 * and stays put, or moves mState on and redraws the screen with updateState. Answers from the
 * system screens arrive in onRequestPermissionsResult and onActivityResult, which check the
 * requirement again and advance only when it is met. Reaching Success stores a setup-done flag,
 * closes the wizard and starts the app's foreground startup.
 */
package net.alnolio.mobilesecurity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsActivity extends AppCompatActivity {

    /**
     * These request codes route results in onActivityResult; each system screen opened by the
     * wizard has its own code.
     */
    static final int REQUEST_CODE_ENABLE_ADMIN = 0;
    static final int REQUEST_CODE_BATTERY_OPTIMIZATIONS = 1;
    static final int REQUEST_CODE_CHINESE_ROM = 2;
    static final int REQUEST_CODE_WINDOW_ABOVE = 3;
    static final int REQUEST_CODE_CLOUD = 4;

    Activity mActivity;
    TextView mText;
    ImageView mImage;
    Button mButton;
    ComponentName mDeviceAdmin;

    /**
     * The steps are listed in the order the wizard visits them. ChineseROM is entered only for the
     * manufacturers listed in isChineseROM.
     */
    enum State {
        Intro,
        Permissions,
        WindowAbove,
        Battery,
        ChineseROM,
        Admin,
        Cloud,
        Success
    }

    State mState = State.Intro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mDeviceAdmin = new ComponentName(this, AdminReceiver.class);
        setContentView(R.layout.activity_permissions);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mText = (TextView)findViewById(R.id.textViewRequirement);
        mImage = (ImageView)findViewById(R.id.imageViewRequirement);
        mButton = (Button)findViewById(R.id.buttonNext);

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If a step's requirement is still missing, the request is made and mState stays
                // the same, so pressing Next again after a refusal asks again.
                switch(mState) {
                    case Intro:
                        mState = State.Permissions;
                        updateState();
                        break;
                    case Permissions:
                        // Advancing after a successful request happens in
                        // onRequestPermissionsResult, not here.
                        if(!haveAllPermissions()) {
                            askPermissions();
                        }
                        else {
                            mState = State.WindowAbove;
                            updateState();
                        }
                        break;
                    case WindowAbove:
                        // Below API 23 there is no runtime overlay check, because
                        // SYSTEM_ALERT_WINDOW is then part of the normal permission list, so this
                        // step passes straight on.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.canDrawOverlays(mActivity)) {
                                askWindowAbove();
                                break;
                            }
                        }
                        mState = State.Battery;
                        updateState();
                        break;
                    case Battery:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // A true result means the app is still battery-optimised, so the user
                            // is sent to the settings screen and the step does not advance.
                            if(checkBatteryOptimizations()) {
                                askBatteryOptimizations();
                                break;
                            }
                        }

                        if(isChineseROM())
                            mState = State.ChineseROM;
                        else
                            mState = State.Admin;
                        updateState();
                        break;
                    case ChineseROM:
                        // Either opens the vendor screen, in which case onActivityResult moves on
                        // to Admin, or jumps to Admin directly when no such screen resolves.
                        askDisableChineseROM();
                        break;
                    case Admin:
                        if(!checkAdmin()) {
                            askAdmin();
                        }
                        else {
                            mState = State.Cloud;
                            updateState();
                        }
                        break;
                    case Cloud:
                    {
                        // The Cloud step completes whatever CloudActivity returns, because
                        // onActivityResult ignores the result code for REQUEST_CODE_CLOUD.
                        Intent intent = new Intent(mActivity, CloudActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_CLOUD);
                        break;
                    }
                    case Success:
                    {
                        Context context = getApplicationContext();
                        // The flag records that setup is complete. commit() writes it
                        // synchronously before the activity finishes and startup begins.
                        SharedPreferences sharedPreferences = context.getSharedPreferences(Prefs.PREF_GROUP_NAME_COMMON, Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                        sharedPreferencesEditor.putBoolean(Prefs.PREF_NAME_REQUIREMENTS_SETUP_CLOUD, Boolean.valueOf(true));
                        sharedPreferencesEditor.commit();

                        finish();

                        // finish() only schedules the activity to close, so this startup call
                        // still runs.
                        Application.startupForegroundStep(mActivity);
                        break;
                    }
                }
            }
        });

        updateState();
    }

    /**
     * Only sets the text for Intro, so the image from the layout is kept for that step.
     */
    void updateState() {
        switch(mState) {
            case Intro:
                mText.setText(R.string.permissions_intro);
                break;
            case Permissions:
                mImage.setImageResource(R.drawable.permissions);
                mText.setText(R.string.permissions_permissions);
                break;
            case WindowAbove:
                mImage.setImageResource(R.drawable.popup);
                mText.setText(R.string.permissions_popup);
                break;
            case Battery:
                mImage.setImageResource(R.drawable.battery);
                mText.setText(R.string.permissions_battery);
                break;
            case ChineseROM:
                mImage.setImageResource(R.drawable.battery);
                mText.setText(R.string.permissions_chinese_rom);
                break;
            case Admin:
                mImage.setImageResource(R.drawable.admin);
                mText.setText(R.string.permissions_admin);
                break;
            case Cloud:
                mImage.setImageResource(R.drawable.cloud);
                mText.setText(R.string.permissions_cloud);
                break;
            case Success:
                mImage.setImageResource(R.drawable.success);
                mText.setText(R.string.permissions_success);
                break;
        }
    }

    boolean checkAdmin() {
        DevicePolicyManager devicePolicyManager =
                (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
        return devicePolicyManager.isAdminActive(mDeviceAdmin);
    }

    void askWindowAbove() {
        // The package URI opens the overlay settings page for this app only. The result comes back
        // under REQUEST_CODE_WINDOW_ABOVE.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_CODE_WINDOW_ABOVE);
    }

    void askAdmin() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                getString(R.string.admin_explanation));
        startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);
    }

    boolean checkBatteryOptimizations() {
        return Utils.isBatteryOptimized(this);
    }

    void askBatteryOptimizations() {
        // The battery-optimisation settings action exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivityForResult(intent, REQUEST_CODE_BATTERY_OPTIMIZATIONS);
        }
    }

    /**
     * Builds the list fresh on each call so that the API-level checks apply. SYSTEM_ALERT_WINDOW
     * is requested here only below API 23, because from API 23 the overlay step handles it.
     * REQUEST_DELETE_PACKAGES is added only from API 28.
     */
    String[] getRequestedPermissions() {
        ArrayList<String> permissions = new ArrayList<String>();

        permissions.add(android.Manifest.permission.WAKE_LOCK);
        permissions.add(android.Manifest.permission.INTERNET);
        permissions.add(android.Manifest.permission.ACCESS_NETWORK_STATE);
        permissions.add(android.Manifest.permission.ACCESS_WIFI_STATE);
        permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(android.Manifest.permission.CAMERA);
        permissions.add(android.Manifest.permission.RECEIVE_BOOT_COMPLETED);

        permissions.add(android.Manifest.permission.READ_PHONE_STATE);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            permissions.add(android.Manifest.permission.SYSTEM_ALERT_WINDOW);

        permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            permissions.add(android.Manifest.permission.REQUEST_DELETE_PACKAGES);

        return permissions.toArray(new String[permissions.size()]);
    }

    boolean haveAllPermissions() {
        boolean result = true;

        String[] requestedPermissions = getRequestedPermissions();

        for (int i = 0; i < requestedPermissions.length; i++) {
            // One denied permission is enough to return false, so the loop stops at the first one.
            if (ContextCompat.checkSelfPermission(this, requestedPermissions[i]) == PackageManager.PERMISSION_DENIED) {
                result = false;
                break;
            }
        }

        return result;
    }

    void askPermissions() {
        String[] requestedPermissions = getRequestedPermissions();
        ActivityCompat.requestPermissions(this, requestedPermissions, REQUEST_CODE_ENABLE_ADMIN);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request delivers no results, which grants nothing.
        boolean granted = grantResults.length > 0;

        // A single permission that is not granted keeps the wizard on the Permissions step.
        for(int i : grantResults) {
            if(i != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }


        if(granted) {

            // Below API 23 the overlay step is skipped, for the same reason as in the button
            // handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                mState = State.WindowAbove;
            else
                mState = State.Battery;
            updateState();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch checks the requirement again instead of trusting resultCode. If it is still
        // missing, mState is left as it is and the next press asks again.
        if(requestCode == REQUEST_CODE_ENABLE_ADMIN) {
            if (checkAdmin()) {
                mState = State.Cloud;
                updateState();
            }
        }
        else if(requestCode == REQUEST_CODE_BATTERY_OPTIMIZATIONS) {
            // A false result here means the app is no longer battery-optimised, so the wizard
            // moves on.
            if(!checkBatteryOptimizations()) {
                if(isChineseROM())
                    mState = State.ChineseROM;
                else
                    mState = State.Admin;
                updateState();
            }
        }
        else if(requestCode == REQUEST_CODE_CHINESE_ROM) {
            // The vendor screen cannot be checked afterwards, so any return from it counts as
            // done.
            mState = State.Admin;
            updateState();
        }
        else if(requestCode == REQUEST_CODE_WINDOW_ABOVE) {
            // Repeats the API-level skip so that returning from the overlay screen on an older API
            // still advances.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(mActivity)) {
                mState = State.Battery;
                updateState();
            }
        }
        else if(requestCode == REQUEST_CODE_CLOUD) {
            mState = State.Success;
            updateState();
        }
    }

    boolean isChineseROM() {
        boolean result = false;

        // Matches the lowercased manufacturer name against a fixed list. The same list drives the
        // switch in askDisableChineseROM.
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
        if(manufacturer.equals("xiaomi") || manufacturer.equals("oppo")
                || manufacturer.equals("vivo") || manufacturer.equals("honor")
                || manufacturer.equals("htc") || manufacturer.equals("asus")) {
            result = true;
        }

        return result;
    }

    void askDisableChineseROM() {
        Intent intent = new Intent();

        // Open the vendor's autostart / background protection settings
        switch(android.os.Build.MANUFACTURER.toLowerCase()) {
            case "xiaomi":
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                break;
            case "oppo":
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                break;
            case "vivo":
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
                break;
            case "honor":
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                break;
            case "htc":
                intent.setComponent(new ComponentName("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity"));
                break;
            case "asus":
                intent.setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity"));
                break;
        }

        // Checking that an activity resolves avoids starting an intent whose vendor screen is
        // absent on this device. In that case the step is skipped and the wizard goes to Admin.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if  (list.size() > 0) {
            startActivityForResult(intent, REQUEST_CODE_CHINESE_ROM);
        }
        else {
            mState = State.Admin;
            updateState();
        }
    }

}
