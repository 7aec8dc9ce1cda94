package net.alnolio.mobilesecurity;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device-admin component PermissionsActivity asks the user to activate.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
