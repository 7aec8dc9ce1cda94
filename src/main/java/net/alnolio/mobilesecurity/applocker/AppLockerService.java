package net.alnolio.mobilesecurity.applocker;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import net.alnolio.mobilesecurity.Application;

/**
 * Accessibility service that watches window state changes (see res/xml/app_locker_service.xml).
 * When a locked app's window comes to the front, the user is sent to the home screen.
 */
public class AppLockerService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getPackageName() == null) {
            return;
        }

        if (Application.getInstance().getLockedApps().isLocked(event.getPackageName().toString())) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home);
        }
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * Opens the screen that leads the user to the accessibility settings. Callers may pass a
     * non-activity context, hence the NEW_TASK flag.
     */
    public static void askReEnable(Context context) {
        Intent intent = new Intent(context, AccessibilityServiceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
