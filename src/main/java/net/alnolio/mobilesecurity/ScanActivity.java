/*
 * Shows the live progress of a scan run by ScanService and opens the report when the scan ends.
 * onCreate registers a receiver for the service's broadcasts, and it stays registered until
 * onDestroy. Each broadcast action updates the progress arc, the current app or file name, the
 * action label or the threat count. The static sVisible flag is true between onStart/onResume and
 * onPause/onStop, and it decides whether a finished scan opens ScanResultsActivity at once. If the
 * screen is hidden, mScanFinished keeps the finish pending until onResume calls onScanFinished.
 * The cancel button only asks ScanService to cancel, so the screen changes again only through
 * later broadcasts.
 */
package net.alnolio.mobilesecurity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.github.lzyzsd.circleprogress.ArcProgress;

public class ScanActivity extends AppCompatActivity {
    /**
     * Stays null until the SCAN_FINISHED broadcast arrives, then is handed unchanged to the report
     * screen.
     */
    private ScanResult mResults;
    /**
     * Holds the total the service reports; each threat broadcast replaces it with the sent count
     * rather than adding one.
     */
    private int mThreatCount;
    private boolean mScanFinished = false;
    private IntentFilter mIntentFilter;
    private TextView mTextThreatStatus, mTextViewAppName, mTextViewFileName, mTextViewAction;
    private ArcProgress mProgressBar;
    private Activity mActivity;

    /**
     * Static, so isVisible can report it without an instance; one value is shared by every
     * instance of the activity.
     */
    static boolean sVisible;

    public static boolean isVisible() {
        return sVisible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        setContentView(R.layout.activity_scan);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mProgressBar = (ArcProgress) findViewById(R.id.arcProgress);
        mTextViewAction = (TextView) findViewById(R.id.textViewAction);
        mTextViewAppName = (TextView) findViewById(R.id.textViewAppName);
        mTextViewFileName = (TextView) findViewById(R.id.textViewFilename);

        mTextThreatStatus = (TextView) findViewById(R.id.textViewFoundIssues);

        Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScanService.cancelScan();
            }
        });

        // The animation starts for both framework and AppCompat animated vector drawables; any
        // other drawable type is shown without animation.
        ImageView image = (ImageView)findViewById(R.id.imageViewAnimation);
        Drawable drawable = image.getDrawable();

        if (drawable instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable) drawable).start();
        } else if (drawable instanceof AnimatedVectorDrawableCompat) {
            ((AnimatedVectorDrawableCompat) drawable).start();
        }

        // Of the eleven actions registered, the receiver below acts on seven; the database-update,
        // scan-started and scan-canceled broadcasts are delivered but match no branch of its if
        // chain.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ScanService.mBroadcastDatabaseUpdateStarted);
        mIntentFilter.addAction(ScanService.mBroadcastDatabaseUpdateFinished);
        mIntentFilter.addAction(ScanService.mBroadcastScanStarted);
        mIntentFilter.addAction(ScanService.mBroadcastScanCanceled);
        mIntentFilter.addAction(ScanService.mBroadcastScanFinished);
        mIntentFilter.addAction(ScanService.mBroadcastScanProgress);
        mIntentFilter.addAction(ScanService.mBroadcastScanApp);
        mIntentFilter.addAction(ScanService.mBroadcastScanAppInternal);
        mIntentFilter.addAction(ScanService.mBroadcastThreatDetected);
        mIntentFilter.addAction(ScanService.mBroadcastStateChanged);
        mIntentFilter.addAction(ScanService.mBroadcastScanFile);

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Because unregistering
        // happens only in onDestroy, the receiver stays live while the screen is stopped and keeps
        // updating its views in the background.
        ContextCompat.registerReceiver(this, mReceiver, mIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only the counter is cleared on each start; the threat text keeps its last value until a
        // new threat broadcast arrives.
        mThreatCount = 0;
        sVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared on pause as well as on stop, so a paused screen that is still partly on screen
        // already counts as hidden.
        sVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A SCAN_FINISHED that arrived while hidden only sets mScanFinished. The report is opened
        // here instead, once the screen counts as visible.
        sVisible = true;
        if (mScanFinished) {
            onScanFinished();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        sVisible = false;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The first matching action wins; an action that matches no branch is ignored.
            if (intent.getAction().equals(ScanService.mBroadcastStateChanged)) {
                ScanService.State state = (ScanService.State)intent.getSerializableExtra(ScanService.mJobIntentExtraKeyState);
                updateState(state);
            } else if (intent.getAction().equals(ScanService.mBroadcastScanProgress)) {
                // Missing extras default to 0, so a progress broadcast without them sets both max
                // and progress to 0.
                int maxProgress = intent.getIntExtra("max", 0);
                int progress = intent.getIntExtra("progress", 0);
                mProgressBar.setMax(maxProgress);
                mProgressBar.setProgress(progress);
            } else if (intent.getAction().equals(ScanService.mBroadcastScanApp)) {
                String appName = intent.getStringExtra("appName");
                mTextViewAppName.setText(appName);
                updateState(ScanService.State.ScanningApp);
            } else if (intent.getAction().equals(ScanService.mBroadcastScanAppInternal)) {
                String filename = intent.getStringExtra("filename");
                mTextViewFileName.setText(filename);
                updateState(ScanService.State.ScanningApp);
            } else if (intent.getAction().equals(ScanService.mBroadcastScanFile)) {
                String filename = intent.getStringExtra("filename");
                mTextViewAppName.setText(filename);
                updateState(ScanService.State.ScanningFiles);
            } else if (intent.getAction().equals(ScanService.mBroadcastThreatDetected)) {
                // The count is a running total: a count of 3 shows the issues string formatted
                // with 3.
                mThreatCount = intent.getIntExtra("count", 0);
                mTextThreatStatus.setText(context.getResources().getString(R.string.service_scan_status_issues_count, mThreatCount));
            } else if (intent.getAction().equals(ScanService.mBroadcastScanFinished)) {
                // The flag is set before the call so that, if the screen is hidden now, onResume
                // can still open the report later with the stored mResults.
                mScanFinished = true;
                mResults = (ScanResult)intent.getSerializableExtra("results");
                onScanFinished();
            }
        }
    };

    /**
     * Maps a service state to the action label; any state not listed here leaves the label
     * unchanged.
     */
    private void updateState(ScanService.State state) {
        switch (state) {
            case UpdatingDatabase:
                mTextViewAction.setText(R.string.service_scan_status_updating_database);
                break;
            case ScanningApp:
                mTextViewAction.setText(R.string.service_scan_status_scanning_apps);
                break;
            case ScanningFiles:
                mTextViewAction.setText(R.string.service_scan_status_scanning_files);
                break;
            default:
                break;
        }
    }

    /**
     * The report opens in a new task. When the screen is hidden nothing happens here, and onResume
     * makes the call again.
     */
    private void onScanFinished() {
        if (sVisible) {
            ScanResultsActivity.showReport(mActivity, mResults, true);
        }
    }
}
