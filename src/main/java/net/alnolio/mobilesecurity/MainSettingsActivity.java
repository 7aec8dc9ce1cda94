package net.alnolio.mobilesecurity;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

/**
 * Hosts MainSettingsFragment and applies a change of the real-time scanning or periodic scan
 * preference at once: the real-time notification is shown or hidden, the daily alarm set or
 * cancelled.
 */
public class MainSettingsActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new MainSettingsFragment())
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (getString(R.string.preference_realtime_app_scanning_enabled).equals(key)) {
            if (sharedPreferences.getBoolean(key, true))
                Application.getInstance().showRealTimeScanningNotification();
            else
                Application.getInstance().hideRealTimeScanningNotification();
        }
        else if ("periodic_scan_enabled".equals(key)) {
            Utils.updatePeriodicScan();
        }
    }
}
