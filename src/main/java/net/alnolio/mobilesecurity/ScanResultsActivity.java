/*
 * Shows a finished scan's threats and lets the user resolve or ignore them one at a time or all at
 * once. Results arrive in the results extra sent by showReport and are bound to a
 * ScanResultAdapter through setResults. Every removal goes through removeFromResult, which saves
 * the list with Prefs and refreshes the counts. Resolving everything runs as a chain: the floating
 * button sets mResolveAll and resolves index 0. The chain continues at index 0 after each deleted
 * file and after each uninstall that returns RESULT_OK.
 */
package net.alnolio.mobilesecurity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;

public class ScanResultsActivity extends AppCompatActivity {

    static final int UNINSTALL_REQUEST_CODE = 0;

    ListView mListViewResults;
    ScanResultAdapter mAdapter;
    Button mButtonRescan;
    ScanResult mResults;
    Activity mActivity;
    Application mApp;

    TextView mTextViewIssuesCount, mTextViewAppScannedCount;

    Toolbar mToolbar;
    FloatingActionButton mFloatActionButton;

    /**
     * True only while a resolve-all chain runs; resolveThreat and a failed file deletion clear it.
     */
    boolean mResolveAll = false;

    static public void showReport(Context context, ScanResult results, boolean newTask) {
        Intent intent = new Intent(context, ScanResultsActivity.class);
        // The results travel as a Serializable extra. Without newTask, the context must be an
        // activity, since only an activity starts another in its own task.
        intent.putExtra("results", results);

        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_results);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mApp = (Application)getApplication();
        mActivity = this;
        mButtonRescan = (Button)findViewById(R.id.buttonRescan);
        mListViewResults = (ListView)findViewById(R.id.listViewResults);
        mTextViewIssuesCount = (TextView)findViewById(R.id.textViewIssuesCount);
        mTextViewAppScannedCount = (TextView)findViewById(R.id.textViewItemScannedCount);
        mFloatActionButton = (FloatingActionButton)findViewById(R.id.fab);

        // The ad header is added only when the one-year pack is not owned, and createAd removes it
        // again if the ad fails to load.
        if (!mApp.getBilling().packPremiumOneYearPurchased()) {
            View v = createAd(R.layout.fragment_results_ad_1);
            mListViewResults.addHeaderView(v);
        }

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mButtonRescan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Queues a full scan with ScanService and then shows ScanActivity;
                // FLAG_ACTIVITY_NO_HISTORY keeps that scan screen off the back stack once the user
                // leaves it.
                Intent intentScan = new Intent();
                intentScan.putExtra(ScanService.mJobIntentExtraKeyAction, ScanService.mJobIntentExtraParamActionScanAll);
                JobIntentService.enqueueWork(mActivity, ScanService.class, ScanService.JOB_ID, intentScan);

                Intent intentGoScan = new Intent(mActivity, ScanActivity.class);
                intentGoScan.setFlags(intentGoScan.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);

                startActivity(intentGoScan);
            }
        });

        mFloatActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mResolveAll = true;

                // Index 0 is always the next target, because each completed step removes that
                // entry and shifts the next threat into its place.
                if (mResults != null && mResults.detectedThreats.size() > 0) {
                    resolveThreatInternal(0);
                }
            }
        });

        ScanResult results = (ScanResult)getIntent().getSerializableExtra("results");

        if (results != null) {
            setResults(results);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Opening the report dismisses the scan notification.
        NotificationManagerCompat.from(this).cancel(Constants.NOTIFICATION_SCAN_ID);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // requestCode is the threat index that resolveThreatInternal passes to
        // Utils.uninstallApplication, so uninstalling entry 2 returns requestCode 2 and removes
        // entry 2. Any other result code leaves the list as it is and starts no next step.
        if (resultCode == RESULT_OK) {
            removeFromResult(requestCode);

            if (mResolveAll) {
                if (mResults != null && mResults.detectedThreats.size() > 0) {
                    resolveThreatInternal(0);
                }
            }
        }
    }

    /**
     * A new adapter is created on each call, so the list shows the threats of the object passed
     * in.
     */
    void setResults(ScanResult results) {
        if (results != null) {
            mResults = results;
            mAdapter = new ScanResultAdapter(getApplication(), this, mResults);
            mListViewResults.setAdapter(mAdapter);

            // The summary takes the app count and the duration in seconds, for example 42 apps in
            // 7 seconds.
            mTextViewAppScannedCount.setText(getResources().getString(R.string.service_scan_status_app_scanned_count, mResults.appScannedCount, mResults.durationSecs));

            updateCount();
        }
    }

    void updateCount() {
        if (mResults != null) {
            // INVISIBLE hides the resolve-all button but keeps its layout space once no threats
            // remain.
            mFloatActionButton.setVisibility(mResults.detectedThreats.size() == 0 ? View.INVISIBLE : View.VISIBLE);
            mTextViewIssuesCount.setText(mResults.detectedThreats.size() == 0 ? getResources().getString(R.string.service_scan_status_no_threat) : getResources().getString(R.string.service_scan_status_issues_count, mResults.detectedThreats.size()));
        }
    }

    /**
     * The index must be valid in detectedThreats. The threat is fetched before removal so the
     * adapter can be told which object went, and the shorter list is saved before the counts
     * refresh.
     */
    void removeFromResult(int index) {
        ScanResult.Threat threat = mResults.detectedThreats.get(index);

        mResults.detectedThreats.remove(index);

        Prefs.saveScanResults(mResults);

        mAdapter.remove(threat);
        updateCount();
    }

    public void ignoreThreat(int index) {
        // Only app threats can be ignored: their package is added to the saved ignore list and the
        // entry leaves the results. Any other threat type is left untouched.
        Application app = Application.getInstance();
        ScanResult.Threat threat  = mResults.detectedThreats.get(index);

        if (threat instanceof ScanResult.ThreatApp) {
            app.mIgnoredApps.addApp(((ScanResult.ThreatApp) threat).packageName);
            app.mIgnoredApps.save(app);

            removeFromResult(index);
        }
    }

    void resolveThreat(int index) {
        // A single resolve stops any resolve-all chain that is running.
        mResolveAll = false;
        resolveThreatInternal(index);
    }

    private void resolveThreatInternal(int index) {
        if (mResults != null) {
            ScanResult.Threat threat = mResults.detectedThreats.get(index);

            if (threat instanceof ScanResult.ThreatApp) {
                ScanResult.ThreatApp infectedApp = (ScanResult.ThreatApp)threat;

                // The uninstall runs in another activity, and the entry is removed only when
                // onActivityResult receives RESULT_OK for this index.
                Utils.uninstallApplication(this, infectedApp.packageName, index);
            } else if (threat instanceof ScanResult.ThreatFile) {
                ScanResult.ThreatFile infectedFile = (ScanResult.ThreatFile) threat;
                File file = new File(infectedFile.filename);

                // Deletion is synchronous. A file that cannot be deleted stays in the list and
                // ends a resolve-all chain, which would come back to it at index 0.
                if (file.delete()) {
                    removeFromResult(index);
                } else {
                    mResolveAll = false;
                }

                if (mResolveAll) {
                    if (mResults != null && mResults.detectedThreats.size() > 0) {
                        resolveThreatInternal(0);
                    }
                }
            } else if (threat instanceof ScanResult.ThreatSetting) {
                // Setting threats open the matching system settings screen and stay in the list,
                // and nothing here continues a resolve-all chain. The root setting and any
                // unrecognised setting build no intent, so nothing opens for them.
                Intent intent = null;
                ScanResult.ThreatSetting threatSetting = (ScanResult.ThreatSetting) threat;

                if (threatSetting.setting.equals(Settings.Global.ADB_ENABLED)) {
                    intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                } else if (threatSetting.setting.equals(Settings.Global.DATA_ROAMING)) {
                    intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                } else if (threatSetting.setting.equals(Utils.ROOT_ENABLED)) {

                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
        }
    }

    View createAd(int layoutId) {
        // Inflated with no parent so that it can be added as a ListView header.
        final View v = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);
        final AdView mAdMobView = v.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        // Only a load failure is acted on: it removes the header view, so the list then starts
        // with the first threat.
        mAdMobView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int i) {
                mListViewResults.removeHeaderView(v);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }
        });

        // The request runs asynchronously; the header is already added to the list by the caller
        // while the ad loads.
        mAdMobView.loadAd(adRequest);

        return v;
    }
}
