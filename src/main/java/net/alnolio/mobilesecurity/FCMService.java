package net.alnolio.mobilesecurity;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Messages from the cloud through Firebase Cloud Messaging. A message whose data holds
 * action=locate sends the last known location to the cloud when the cloud pack is bought, else
 * asks for the upgrade. Both callbacks run on a worker thread.
 */
public class FCMService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Application.getInstance().getCloudProxy().setToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (!"locate".equals(remoteMessage.getData().get("action")))
            return;

        Utils.createNotificationChannelLow(this);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, Utils.BACKGROUND_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo_action)
                .setAutoCancel(true);

        if (Application.getInstance().getBilling().packCloudOneYearPurchased()) {
            Location location = getLastKnownLocation();
            if (location != null && Application.getInstance().getCloudProxy().sendLocation(location)) {
                notification.setContentTitle(getString(R.string.notification_device_localized_title))
                        .setContentText(getString(R.string.notification_device_localized_content));
                notificationManager.notify(Constants.NOTIFICATION_DEVICE_LOCALIZED, notification.build());
            }
        } else {
            Intent intent = new Intent(getApplicationContext(), UpgradeActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            notification.setContentTitle(getString(R.string.notification_cloud_upgrade_title))
                    .setContentText(getString(R.string.notification_cloud_upgrade_content))
                    .setContentIntent(pendingIntent);
            notificationManager.notify(Constants.NOTIFICATION_CLOUD_SERVICES_NEED_UPGRADE, notification.build());
        }
    }

    /**
     * The newest last known location over the enabled providers; null without a location permission.
     */
    Location getLastKnownLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            return null;
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location result = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (result == null || location.getTime() > result.getTime())) {
                result = location;
            }
        }
        return result;
    }
}
