package net.alnolio.mobilesecurity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class AlarmReceiver extends BroadcastReceiver {

    static final String EXTRA_ACTION = "action";
    static final String EXTRA_ACTION_WAKEUP = "wakeup";
    static final String EXTRA_ACTION_SCAN = "scan";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only "scan" starts work. "wakeup", any other value or a missing extra does nothing.
        String action = intent.getStringExtra(EXTRA_ACTION);

        // Periodic task is wakeup alarm, ignore it
        if (intent != null && action != null && action.equalsIgnoreCase(EXTRA_ACTION_SCAN)) {
            Intent packIntent = new Intent();
            packIntent.putExtra(ScanService.mJobIntentExtraKeyAction, ScanService.mJobIntentExtraParamActionScanAll);
            // JobIntentService needs one job id per service class, so direct enqueues to
            // ScanService must also use ScanService.JOB_ID.
            JobIntentService.enqueueWork(context, ScanService.class, ScanService.JOB_ID, packIntent);
        }
    }
}
