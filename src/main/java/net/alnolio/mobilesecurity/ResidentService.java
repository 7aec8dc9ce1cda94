/*
 * A started service whose only job is to call startupBackground on each start command. It refuses
 * binding, and START_REDELIVER_INTENT asks the system to restart it with the last intent if the
 * process is killed.
 */
package net.alnolio.mobilesecurity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ResidentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Application app = (Application)getApplicationContext();
        app.startupBackground();
        return START_REDELIVER_INTENT;
    }

}
