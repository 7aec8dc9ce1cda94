package net.alnolio.mobilesecurity;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Firebase Cloud Messaging: the cloud reaches the device (FCMService) through its token, which goes
 * to CloudProxy. Without Google's messaging server no token comes; a failure leaves the start as it is.
 */
public class Firebase {

    public void initialize(Context context) {
        try {
            // The app's own config (no google-services.json)
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId("1:0:android:0")
                    .setProjectId("mobilesecurity-example")
                    .setApiKey("AIzaSyStandInPlaceholder000000000000000")
                    .build();
            FirebaseApp.initializeApp(context, options);
        } catch (Exception e) {
            // Ignored: already initialized, or no messaging
        }
    }

    public void askDeviceToken() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        Application.getInstance().getCloudProxy().setToken(task.getResult());
                    }
                }
            });
        } catch (Exception e) {
            // Ignored: the app runs without cloud messages
        }
    }
}
