package net.alnolio.mobilesecurity;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Cloud account (CloudActivity, CloudProxy) and cloud messages (FCMService), on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    static final String EMAIL = "user@mail.example";
    StandInServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = StandInServer.start(Application.getInstance().getCacheDir(), 443);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void newAccountRegistersStaysAfterRestartAndLogsOut() throws Exception {
        // The start initialised Firebase.
        assertFalse(FirebaseApp.getApps(Application.getInstance()).isEmpty());
        CloudActivity a = open();
        register(a, EMAIL, "secret");
        assertEquals(a.getString(R.string.cloud_toast_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonMap(EMAIL, "secret"), mServer.accounts());
        connected(a);
        // Restart: the account comes back from the preferences.
        Application.getInstance().mCloudProxy = new CloudProxy();
        CloudActivity b = open();
        connected(b);
        b.findViewById(R.id.buttonNext).performClick();
        disconnected(b);
        assertFalse(new CloudProxy().isConnected());
    }

    @Test
    public void refusals() throws Exception {
        // The account exists already (made from another device).
        assertTrue(new CloudProxy().post("register", "login", EMAIL, "password", "secret"));
        CloudActivity a = open();
        register(a, EMAIL, "wrong");
        assertEquals(a.getString(R.string.cloud_toast_connection_error), ShadowToast.getTextOfLatestToast());
        disconnected(a);
        register(a, "new@mail.example", "");
        assertEquals(a.getString(R.string.cloud_toast_connection_error), ShadowToast.getTextOfLatestToast());
        disconnected(a);
        assertEquals(Collections.singletonMap(EMAIL, "secret"), mServer.accounts());
        // Skip hands RESULT_OK back to the wizard.
        a.findViewById(R.id.buttonSkip).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void locateSendsLocationOnlyWithCloudPack() throws Exception {
        register(open(), EMAIL, "secret");
        Application app = Application.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);

        // Unpaid: only the upgrade request, nothing sent.
        locate();
        Notification upgrade = notifications.getNotification(Constants.NOTIFICATION_CLOUD_SERVICES_NEED_UPGRADE);
        assertEquals(UpgradeActivity.class.getName(),
                shadowOf(upgrade.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNull(notifications.getNotification(Constants.NOTIFICATION_DEVICE_LOCALIZED));
        assertTrue(mServer.locations().isEmpty());

        manager.cancelAll();
        Host.buy(Billing.PACK_CLOUD_ONE_YEAR);
        locate();
        assertNotNull(notifications.getNotification(Constants.NOTIFICATION_DEVICE_LOCALIZED));
        assertNull(notifications.getNotification(Constants.NOTIFICATION_CLOUD_SERVICES_NEED_UPGRADE));
        assertEquals(Collections.singletonList(new StandInServer.Location(EMAIL, 48.85, 2.35)), mServer.locations());
    }

    /** The messaging server's part: a locate message delivered to the service. */
    static void locate() {
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("action", "locate").build());
    }

    static CloudActivity open() {
        return Robolectric.buildActivity(CloudActivity.class).setup().get();
    }

    /** Fills the form, presses Next and waits for the answer's toast (the answer comes from a thread). */
    static void register(CloudActivity a, String login, String password) throws Exception {
        ((EditText) a.findViewById(R.id.editTextLogin)).setText(login);
        ((EditText) a.findViewById(R.id.editTextPassword)).setText(password);
        int toasts = ShadowToast.shownToastCount();
        a.findViewById(R.id.buttonNext).performClick();
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    static void connected(CloudActivity a) {
        assertTrue(text(a, R.id.text).contains(EMAIL));
        assertEquals(View.GONE, a.findViewById(R.id.formLayout).getVisibility());
        assertEquals(a.getString(R.string.logout), text(a, R.id.buttonNext));
        assertEquals(a.getString(R.string.close), text(a, R.id.buttonSkip));
    }

    static void disconnected(CloudActivity a) {
        assertFalse(Application.getInstance().getCloudProxy().isConnected());
        assertEquals(a.getString(R.string.cloud_account_creation_message), text(a, R.id.text));
        assertEquals(View.VISIBLE, a.findViewById(R.id.formLayout).getVisibility());
        assertEquals(a.getString(R.string.go_on), text(a, R.id.buttonNext));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
