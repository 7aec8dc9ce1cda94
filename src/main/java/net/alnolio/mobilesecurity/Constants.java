/*
 * Shared app-wide values: separate notification ids, so each kind of notification can be posted or
 * replaced on its own, and the privacy policy address.
 */
package net.alnolio.mobilesecurity;

public class Constants {

    // Notifications
    public static final int NOTIFICATION_SCAN_ID = 111;
    public final static int NOTIFICATION_REALTIME_ENBALED_ID = 112;
    public final static int NOTIFICATION_DEVICE_LOCALIZED = 113;
    public final static int NOTIFICATION_CLOUD_SERVICES_NEED_UPGRADE = 114;


    // Strings
    public final static String STRING_PRIVACY_POLICY_URL = "https://cloud.mobilesecurity.example/?page=privacy_policy";

}
