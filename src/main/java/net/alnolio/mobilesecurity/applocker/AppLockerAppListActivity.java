package net.alnolio.mobilesecurity.applocker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

import net.alnolio.mobilesecurity.Application;
import net.alnolio.mobilesecurity.R;
import net.alnolio.mobilesecurity.Utils;

/**
 * Lists the installed apps that have a launcher entry, each with a checkbox ticked when the app
 * is locked. HomeActivity opens this screen for premium users only.
 */
public class AppLockerAppListActivity extends AppCompatActivity {

    ListView mListView;

    public class AppAdapter extends ArrayAdapter<ResolveInfo> {

        public AppAdapter(List<ResolveInfo> apps) {
            super(AppLockerAppListActivity.this, R.layout.app_locker_app_item, apps);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PackageManager pm = getPackageManager();
            final String packageName = getItem(position).activityInfo.packageName;
            // Always inflate a fresh view, so no listener of another row is left on the checkbox.
            convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.app_locker_app_item, parent, false);

            ImageView icon = (ImageView) convertView.findViewById(R.id.imageViewAppIcon);
            TextView name = (TextView) convertView.findViewById(R.id.textViewAppName);
            CheckBox locked = (CheckBox) convertView.findViewById(R.id.checkBoxLocked);

            icon.setImageDrawable(getItem(position).loadIcon(pm));
            name.setText(getItem(position).loadLabel(pm));
            // Set before the listener, so showing the row saves nothing.
            locked.setChecked(Application.getInstance().getLockedApps().isLocked(packageName));
            locked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    BlockedAppList lockedApps = Application.getInstance().getLockedApps();
                    if (isChecked) {
                        lockedApps.addApp(packageName);
                    }
                    else {
                        lockedApps.removeApp(packageName);
                    }
                    lockedApps.save(AppLockerAppListActivity.this);
                    startLocker();
                }
            });

            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_locker_app_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.app_locker_title);

        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(launcher, 0);

        mListView = (ListView) findViewById(R.id.listViewApps);
        mListView.setAdapter(new AppAdapter(apps));
    }

    /**
     * Same as Application.startupBackground: with apps locked, the service starts when its
     * accessibility service is on, otherwise the user is asked to turn it back on.
     */
    void startLocker() {
        if (!Application.getInstance().getLockedApps().hasLockedApps()) {
            return;
        }

        if (!Utils.isAccessibilitySettingsOn(this)) {
            AppLockerService.askReEnable(this);
        }
        else {
            try {
                startService(new Intent(this, AppLockerService.class));
            } catch (Exception e) {
                // Ignored
            }
        }
    }
}
