/*
 * Process-wide singleton that builds the app's shared helpers in onCreate: cloud, scanner, locked
 * and ignored app lists, and billing. Receivers and activities reach these helpers through
 * getInstance and the getters. Setup progress is kept as two booleans in the "common" preferences,
 * "requirement_setup_cloud2" and "plan_choosen". startupForegroundStep uses them to send the UI to
 * permissions, the plan screen or home. startupBackground uses them to decide on the ongoing
 * realtime-scan notification and the app-locker services. The one-year premium purchase gates the
 * locker and realtime scans, and it sets the notification wording.
 */
package net.alnolio.mobilesecurity;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import net.alnolio.mobilesecurity.applocker.AccessibilityServiceActivity;
import net.alnolio.mobilesecurity.applocker.AppLockerService;
import net.alnolio.mobilesecurity.applocker.BlockedAppList;

public class Application extends android.app.Application {
    Firebase mFirebase;
    CloudProxy mCloudProxy;
    Scanner mScanner;
    BlockedAppList mLockedApps;
    IgnoredApps mIgnoredApps;
    Billing mBilling;
    /**
     * Holds null until onCreate assigns it, so getInstance is only usable after the application
     * object is created.
     */
    static Application sApplication;
    // Holds the notification regarding realtime scanning
    NotificationCompat.Builder mNotification;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any helper is built, so anything that calls getInstance during the rest
        // of onCreate gets this object and not null.
        sApplication = this;

        mFirebase = new Firebase();
        mCloudProxy = new CloudProxy();
        mLockedApps = new BlockedAppList();
        mIgnoredApps = new IgnoredApps();
        mBilling = new Billing(getApplicationContext());
        mBilling.startConnection();
        // The lists are loaded here so that startupBackground, at the end of onCreate, queries
        // hasLockedApps against the stored data rather than an empty list.
        mLockedApps.load(getBaseContext());
        mIgnoredApps.load(getBaseContext());
        Utils.registerReceiver(this);
        Utils.extractDatabase(this);

        mScanner = new Scanner(this);
        mFirebase.initialize(this);

        mFirebase.askDeviceToken();

        // Schedule periodic scanning of this device
        Utils.updatePeriodicScan();

        // Start resident service
        try {
            Intent resident = new Intent(getApplicationContext(), ResidentService.class);
            // If starting the resident service throws, the exception is swallowed so application
            // startup still finishes.
            startService(resident);
        }
        catch (Exception e) {
            // Ignored
        }

        // Called last, because it reads billing, the locked apps and preferences, which must all
        // exist by now.
        startupBackground();
    }

    public boolean isSetup() {
        // Both flags default to false, so a fresh install counts as set up only after both the
        // permissions step and the plan step have stored their flag.
        boolean setupCloud = getSharedPreferences("common", MODE_PRIVATE).getBoolean("requirement_setup_cloud2", false);
        boolean setupAds   = getSharedPreferences("common", MODE_PRIVATE).getBoolean("plan_choosen", false);
        if (setupCloud && setupAds) return true;
        else return false;
    }

    public static void startupForegroundStep(Context context) {

        boolean setupCloud = context.getSharedPreferences("common", Context.MODE_PRIVATE).getBoolean("requirement_setup_cloud2", false);
        boolean setupAds   = context.getSharedPreferences("common", Context.MODE_PRIVATE).getBoolean("plan_choosen", false);

        Intent intent = null;

        // Checks run in order: no cloud setup goes to permissions whatever the purchase state. For
        // example, with cloud set, no plan chosen and premium purchased, neither of the first two
        // cases matches, so the user goes home.
        if (!setupCloud) {
            intent = new Intent(context, PermissionsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        else if (!setupAds && !getInstance().getBilling().packPremiumOneYearPurchased()) {
            intent = new Intent(context, AdsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        else {
            if (getInstance().isRealTimeScanningEnabled()) {
                getInstance().showRealTimeScanningNotification();
            }

            intent = new Intent(context, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // Each branch sets the intent, so it is never null here.
        context.startActivity(intent);
    }

    public void startupBackground() {

        // Only a device that has completed both setup steps gets the notification and the locker
        // check.
        if (isSetup()) {

            // Show real-time scanning notification when enabled
            if (isRealTimeScanningEnabled()) {
                showRealTimeScanningNotification();
            }

            // The locker runs only for premium users with at least one locked app. If
            // accessibility is off, the user is asked to re-enable it instead of the service being
            // started.
            if (getBilling().packPremiumOneYearPurchased() && getLockedApps().hasLockedApps()) {

                if (!Utils.isAccessibilitySettingsOn(this)) {
                    AppLockerService.askReEnable(this);
                }
                else {
                    try {
                        // Start service if missing
                        Intent locker = new Intent(getApplicationContext(), AppLockerService.class);
                        startService(locker);
                    } catch (Exception e) {
                        // Ignored
                    }
                }
            }
        }

        // Unlike the block above, this check does not depend on isSetup.
        if (getBilling().packPremiumOneYearPurchased()) {
            try {
                Intent access = new Intent(this, AccessibilityServiceActivity.class);
                startService(access);
            } catch (Exception e) {
            }
        }
    }

    public static Application getInstance() {
        return sApplication;
    }

    public Scanner getScanner() {
        return mScanner;
    }

    public BlockedAppList getLockedApps() {
        return mLockedApps;
    }

    public Billing getBilling() {
        return mBilling;
    }

    public Firebase getFirebase() {return mFirebase;}

    public CloudProxy getCloudProxy() { return mCloudProxy; }


    void showRealTimeScanningNotification() {

        // Show Notification
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // The builder is kept in mNotification, and the branch below adds the text that depends on
        // the purchase state.
        mNotification = new NotificationCompat.Builder(this, Utils.BACKGROUND_NOTIFICATION_CHANNEL_ID)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo_action))
                .setSmallIcon(R.drawable.ic_logo_action)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(R.string.notification_realtime_title));

        // Premium users get the short content text; others get a short line plus a BigTextStyle
        // with the longer not-premium text.
        if (getBilling().packPremiumOneYearPurchased()) {
            mNotification.setContentText(getString(R.string.notification_realtime_content));
        }
        else {
            Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo_action);
            mNotification
                    .setLargeIcon(largeIcon)
                    .setContentText(getString(R.string.notification_realtime_content_not_premium))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.notification_realtime_content_not_premium_long)));
        }

        // Showing and hiding both use the same ID, so showing again replaces the existing
        // notification and hideRealTimeScanningNotification removes it.
        notificationManager.notify(Constants.NOTIFICATION_REALTIME_ENBALED_ID, mNotification.build());
    }

    void hideRealTimeScanningNotification() {
        NotificationManagerCompat.from(this).cancel(Constants.NOTIFICATION_REALTIME_ENBALED_ID);
    }
    boolean isRealTimeScanningEnabled() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the same key and default (true) as AppReceiver, so both agree when the setting has
        // never been stored.
        return sp.getBoolean(getString(R.string.preference_realtime_app_scanning_enabled), true);
    }
}
