/*
 * Drives the main screen: a drawer-navigated list whose headers show the latest scan summary, an
 * optional ad and lifetime scan counters, followed by one row per protection feature. onCreate
 * inflates and wires the views once. onStart loads the saved scan results and timestamps into the
 * header. Both onStart and onResume register this activity as billing listener, request purchases,
 * and rebuild the headers, the feature rows and the stats. The premium and ultimate packs reported
 * by the application's billing object decide which rows show upgrade prompts, whether an ad header
 * is added and whether the upgrade button stays visible. Drawer items and row buttons end in
 * launch methods that start other activities or, for a scan, queue background work.
 */
package net.alnolio.mobilesecurity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.alnolio.mobilesecurity.applocker.AppLockerAppListActivity;
import net.alnolio.mobilesecurity.cleaner.CleanerActivity;
import net.alnolio.mobilesecurity.wifichecker.WifiChecker;

/**
 * Implements the drawer item listener and the billing listener, so drawer selections and purchase
 * updates call back into this activity.
 */
public class HomeActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, Billing.Listener {
    /**
     * Number of starts counted by askRate between one rating prompt and the next; the stored
     * counter wraps to 0 on reaching this value, and 0 is the value that shows the dialog.
     */
    static final int RATE_POPUP_LAUNCH_COUNT = 30;

    /**
     * One row of the feature list as bound by ServiceAdapter; a plain holder with no behavior of
     * its own.
     */
    class Service
    {
        String mTitle;
        String mStatus;
        /**
         * An empty string hides the row button; it must not be null, because getView calls
         * length() on it.
         */
        String mButtonText;
        /**
         * -1 means no icon is set here and the layout's own image stays.
         */
        int iIconId = -1;
        /**
         * Null leaves the row button without a click handler even when the button is shown.
         */
        View.OnClickListener mButtonListener = null;
    }

    Toolbar mToolbar;
    Button mButtonScan, mButtonUpgrade;
    TextView mIssueCount;
    TextView mLatestScan;
    ListView mListViewServices;
    View mHeader;
    View mScanStats;
    NavigationView mNavigationView;
    /**
     * Ad header built by refreshHeaders while the premium pack is not purchased; kept so the next
     * refresh can detach it before adding a new one.
     */
    View mAdView0 = null;
    View mAdView1 = null;
    Application mApp;
    /**
     * Loaded in onStart and read by resolveIssues, so it is null until the first onStart.
     */
    ScanResult mLastScanResults;
    /**
     * Same object as this; lets the adapter and anonymous listeners reach the activity context.
     */
    Activity mActivity;

    /**
     * Binds each Service to a fragment_service_status row.
     */
    public class ServiceAdapter extends ArrayAdapter<Service> {

        public ServiceAdapter(List<Service> services) {
            super(mActivity, R.layout.fragment_service_status, services);
        }

        /**
         * Reads the item from the activity's mServices, which refreshUpgrade sets to the same list
         * it passes to this adapter's constructor, so positions match. A new row is inflated on
         * every call instead of reusing convertView, because the listener, text and visibility
         * below are set only in some branches and a reused row could keep another service's button
         * or icon.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            Service service = mServices.get(position);
            // Always inflate a fresh view
            convertView = ((LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_service_status, parent, false);

            TextView title = (TextView)convertView.findViewById(R.id.textViewServiceName);
            TextView status_description = (TextView)convertView.findViewById(R.id.textViewServiceDescription);
            Button status_button_text = (Button)convertView.findViewById(R.id.buttonServiceAction);
            ImageView status_icon = (ImageView)convertView.findViewById(R.id.imageViewServiceStatus);

            title.setText(service.mTitle);
            status_description.setText(service.mStatus);
            // Example: the Wi-Fi row of a premium user has empty button text, so its button is
            // hidden; for a free user it shows the upgrade label and gets the listener.
            if(service.mButtonText.length() > 0) {
                if (service.mButtonListener != null)
                    status_button_text.setOnClickListener(service.mButtonListener);
                status_button_text.setText(service.mButtonText);
            }
            else
            {
                // INVISIBLE rather than GONE keeps the button's space in the row layout.
                status_button_text.setVisibility(View.INVISIBLE);
            }

            if(service.iIconId != -1)
                status_icon.setImageResource(service.iIconId);

            // Return the completed view to render on screen
            return convertView;
        }
    }

    /**
     * Current feature rows; replaced as a whole by refreshUpgrade rather than edited in place.
     */
    List<Service> mServices = new ArrayList<>();

    /**
     * Builds the view tree once: toolbar with drawer toggle, the navigation listener, and the
     * detached header and stats views that refreshHeaders later attaches to the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initializes the mobile ads SDK before any AdView made by createAd loads a request.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mApp=(Application)getApplication();
        mActivity = this;

        // Must run after mApp is assigned, because getServices reads billing state through it; the
        // rows are shown only once refreshUpgrade sets an adapter.
        mServices = getServices();

        setContentView(R.layout.activity_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState aligns the toolbar's drawer icon with the drawer's current open state.
        toggle.syncState();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);


        mListViewServices = (ListView)findViewById(R.id.listViewServices);
        // Inflated without a parent so they can be attached later as ListView headers.
        mHeader = getLayoutInflater().inflate(R.layout.fragment_home_header, null);
        mScanStats = getLayoutInflater().inflate(R.layout.fragment_scan_stats, null);

        // The scan button lives in the header view, so it is looked up there rather than in the
        // activity layout.
        mButtonScan = (Button)mHeader.findViewById(R.id.buttonScan);
        mButtonScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resolveIssues();
            }
        });

        // The upgrade button, by contrast, belongs to the activity layout itself.
        mButtonUpgrade = (Button)findViewById(R.id.buttonUpgrade);
        mButtonUpgrade.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                upgrade();
            }
        });

        mIssueCount = (TextView)mHeader.findViewById(R.id.textViewIssueCount);
        mLatestScan = (TextView)mHeader.findViewById(R.id.textViewLastScan);
    }

    /**
     * Reattaches the headers in a fixed order: summary header, then an ad only while the premium
     * pack is not purchased, then the stats. Existing headers are removed first so the calls from
     * both onStart and onResume don't stack duplicates. Each call while unpurchased builds and
     * loads a new ad view.
     */
    void refreshHeaders()
    {
        // Any header count above zero is taken to mean the earlier set is attached, so each known
        // view is removed; removing a view that is not a header has no effect.
        if(mListViewServices.getHeaderViewsCount() != 0)
        {
            mListViewServices.removeHeaderView(mHeader);
            if(mAdView0 != null)
                mListViewServices.removeHeaderView(mAdView0);
            mListViewServices.removeHeaderView(mScanStats);
            if(mAdView1 != null)
                mListViewServices.removeHeaderView(mAdView1);
        }

        mListViewServices.addHeaderView(mHeader);
        if(mApp.getBilling().packPremiumOneYearPurchased() == false)
        {
            mAdView0 = createAd(R.layout.fragment_home_ad_0);
            mListViewServices.addHeaderView(mAdView0);
        }
        mListViewServices.addHeaderView(mScanStats);
    }

    /**
     * Inflates the given ad layout, which must contain an AdView with id adView, and starts
     * loading an ad at once. The container is returned before loading ends; if loading fails, the
     * listener removes that same container from the list headers, so a failed ad leaves no empty
     * slot.
     */
    View createAd(int layoutId)
    {
        final View adContainer = ((LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);
        AdView mAdView = (AdView) adContainer.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mAdView.setAdListener(new AdListener(){
            // Code to be executed when an ad finishes loading.
            public void onAdLoaded() {

            }

            // Code to be executed when an ad request fails.
            @Override
            public void onAdFailedToLoad(int errorCode) {
                mListViewServices.removeHeaderView(adContainer);
            }

            // Code to be executed when an ad opens an overlay that
            // covers the screen.
            public void onAdOpened() {
            }

            // Code to be executed when the user has left the app.
            public void onAdLeftApplication() {
            }

            // Code to be executed when the user is about to return
            // to the app after tapping on an ad.
            public void onAdClosed() {
            }
        });

        mAdView.loadAd(adRequest);
        return adContainer;
    }

    /**
     * Fills the summary header from persisted state, then refreshes the billing-dependent parts
     * and may ask for a rating.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Default pattern and symbols for the device locale.
        SimpleDateFormat formatter =  new SimpleDateFormat();

        Application app = (Application)getApplication();
        // Reloaded on every start so resolveIssues acts on the latest saved scan.
        mLastScanResults = Prefs.readScanResults();
        // No threats: no-issues text, scan label, background animation stopped. Otherwise: the
        // count, the resolve label and the animation started. The drawable is checked against both
        // the platform and the compat animated classes because either may back the background; any
        // other drawable type is left as it is.
        if(mLastScanResults.detectedThreats.size() == 0)
        {
            mIssueCount.setText(getResources().getString(R.string.service_scan_status_no_issues));
            mButtonScan.setText(R.string.service_scan_action_scan);
            Drawable drawable = mButtonScan.getBackground();
            if(drawable instanceof AnimatedVectorDrawable)
                ((AnimatedVectorDrawable)drawable).stop();
            else if(drawable instanceof AnimatedVectorDrawableCompat)
                ((AnimatedVectorDrawableCompat)drawable).stop();
        }
        else {
            int issuesCount = mLastScanResults.detectedThreats.size();
            mIssueCount.setText(getResources().getString(R.string.service_scan_status_issues_count, issuesCount));
            mButtonScan.setText(R.string.service_scan_action_resolve_issues);
            Drawable drawable = mButtonScan.getBackground();
            if(drawable instanceof AnimatedVectorDrawable)
                ((AnimatedVectorDrawable)drawable).start();
            else if(drawable instanceof AnimatedVectorDrawableCompat)
                ((AnimatedVectorDrawableCompat)drawable).start();
        }

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(Prefs.PREF_GROUP_NAME_COMMON, MODE_PRIVATE);

        // 0 is the default when no scan was ever recorded; then the latest-scan line is left out
        // and only the database line shows.
        long mScanPerformedDate = prefs.getLong(Prefs.PREF_NAME_LATEST_SCAN_TIMESTAMP, 0);
        String newText = "";
        if(mScanPerformedDate != 0)
        {
            Date mScanDate = new Date(mScanPerformedDate);
            String stextDate = formatter.format(mScanDate);
            newText = getString(R.string.latest_scan, stextDate);
            // Line break between the scan line and the database line that follows.
            newText+="\r\n";
        }

        // The database line is always added; Date reads the scanner's timestamp as epoch
        // milliseconds.
        Date sdbDate = new Date(app.getScanner().getDatabaseTimestamp());
        String textDbDate = formatter.format(sdbDate);
        newText+= getString(R.string.database_version, textDbDate);
        mLatestScan.setText(newText);

        // Registers this activity for purchase callbacks before requesting purchases, so an update
        // coming from the request reaches onPurchaseUpdated.
        Application.getInstance().getBilling().setListener(this);
        Application.getInstance().getBilling().requestPurchases();
        // These read the purchase state billing reports right now; later changes arrive through
        // onPurchaseUpdated.
        refreshHeaders();
        refreshUpgrade();
        refreshStats();

        // The rating prompt is tied to starts only, not to every resume.
        askRate();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Application.getInstance().getBilling().setListener(this);
        Application.getInstance().getBilling().requestPurchases();
        refreshHeaders();
        refreshUpgrade();
        refreshStats();
    }

    /**
     * Shows the lifetime counters stored in the common preference group; each shows 0 when never
     * written.
     */
    void refreshStats()
    {
        TextView ThreatResolveCount = (TextView)mScanStats.findViewById(R.id.ThreatResolveCount);
        TextView FilesScannedCount = (TextView)mScanStats.findViewById(R.id.FilesScannedCount);
        ThreatResolveCount.setText(Long.toString(getApplicationContext().getSharedPreferences(Prefs.PREF_GROUP_NAME_COMMON, MODE_PRIVATE).getLong(Prefs.PREF_NAME_THREAT_DETECTED_COUNT, 0)));
        FilesScannedCount.setText(Long.toString(getApplicationContext().getSharedPreferences(Prefs.PREF_GROUP_NAME_COMMON, MODE_PRIVATE).getLong(Prefs.PREF_NAME_FILES_SCANNED_COUNT, 0)));
    }

    /**
     * Hides the upgrade button once the ultimate pack is purchased, then rebuilds the feature rows
     * and sets a new adapter, since row text, icons and listeners depend on the premium pack.
     * Nothing here makes the button visible again, so it only goes from shown to hidden.
     */
    void refreshUpgrade()
    {
        if(mApp.getBilling().packUltimateOneYearPurchased() == true)
            mButtonUpgrade.setVisibility(View.GONE);

        mServices = getServices();
        ServiceAdapter adapter = new ServiceAdapter(mServices);
        mListViewServices.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does it leave the
        // activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the toolbar shows no options items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches drawer items to launch methods; ids not listed do nothing. The drawer is closed
     * after every selection, and returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch(id)
        {
            case R.id.nav_app_lock:
                launchAppLocker();
                break;

            case R.id.nav_cloud:
                launchCloud();
                break;

            case R.id.nav_cleaner:
                launchCleaner();
                break;

            case R.id.nav_file_locker:
                launchFileLocker();
                break;

            case R.id.nav_scan:
                launchScan();
                break;

            case R.id.nav_settings:
                launchSettings();
                break;

            case R.id.nav_password_generator:
                launchPasswordGenerator();
                break;

            case R.id.nav_privacy_policy:
                // Opens the privacy policy page in whatever app handles web links.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cloud.app-vendor.example/?page=privacy_policy")));
                break;

            case R.id.nav_website:
                openWebsite();
                break;

            case R.id.nav_my_apps:
                openMyApps();
                break;

            case R.id.nav_rate_us:
                rate();
                break;

        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Header button action: with no stored threats it starts a scan, otherwise it opens the report
     * for the last results. Relies on mLastScanResults having been set by onStart.
     */
    void resolveIssues()
    {
        if(mLastScanResults.detectedThreats.size() ==0) //Scan then
            launchScan();
        else
        {
            ScanResultsActivity.showReport(this, mLastScanResults, true);
        }
    }

    /**
     * Shows the scan screen and, separately, queues the scan itself as background work in
     * ScanService. NO_HISTORY drops the scan screen from the back stack once the user leaves it.
     */
    void launchScan()
    {
        Intent intent = new Intent(this, ScanActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);

        Intent onDemandJob = new Intent();
        // The extra carries ScanService's scan-all action; the intent needs no component because
        // enqueueWork targets ScanService.class.
        onDemandJob.putExtra(ScanService.mJobIntentExtraKeyAction, ScanService.mJobIntentExtraParamActionScanAll);
        JobIntentService.enqueueWork(this, ScanService.class, ScanService.JOB_ID, onDemandJob);
    }

    /**
     * Gated on the premium pack: without it the user goes to the upgrade screen instead.
     */
    void launchAppLocker()
    {
        if (!mApp.getBilling().packPremiumOneYearPurchased()) {
            upgrade();
        }
        else {
            Intent intent = new Intent(this, AppLockerAppListActivity.class);
            startActivity(intent);
        }
    }

    void launchCloud()
    {
        Intent intent = new Intent(this, CloudActivity.class);
        startActivity(intent);
    }

    void launchFileLocker()
    {
        Intent intent = new Intent(this, FileLockerActivity.class);
        startActivity(intent);
    }

    void launchCleaner()
    {
        Intent intent = new Intent(this, CleanerActivity.class);
        startActivity(intent);
    }

    void launchPasswordGenerator()
    {
        Intent intent = new Intent(this, PasswordGeneratorActivity.class);
        startActivity(intent);
    }

    void launchSettings()
    {
        Intent intent = new Intent(this, MainSettingsActivity.class);
        // NO_HISTORY removes the settings screen from the back stack once it is left.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    void upgrade()
    {
        Intent myIntent = new Intent(this, UpgradeActivity.class);
        startActivity(myIntent);
    }

    /**
     * Tries the store app through a market URI for this package. If no activity handles that
     * scheme, startActivity throws ActivityNotFoundException and the web listing opens instead.
     * The flags open the target in a new task of its own and keep it out of history.
     */
    void rate()
    {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Same pattern as rate: the vendor site first, and this app's web store listing if no activity
     * handles the first intent.
     */
    void openWebsite()
    {
        Uri uri = Uri.parse("http://www.app-vendor.example");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Same pattern: a store search for the publisher's apps, then the publisher's web page.
     */
    void openMyApps()
    {
        Uri uri = Uri.parse("market://search?q=pub:Sample+Developer+Apps");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/developer?id=Sample+Developer+Apps")));
        }
    }

    /**
     * Purchase changes rebuild the rows and the upgrade button but not the ad header, which waits
     * for the next start or resume.
     */
    @Override
    public void onPurchaseUpdated() {
        refreshUpgrade();
    }

    /**
     * Product details are not used on this screen.
     */
    @Override
    public void onSkuDetailsReceived() {
    }

    /**
     * Builds the four feature rows in display order: scan, Wi-Fi, cleaner, app locker. Each block
     * has its own scope for its locals. Wi-Fi and app-locker content depend on the premium pack;
     * the scan and cleaner rows are fixed, and the scan row always shows the no-threat text and ok
     * icon.
     */
    List<Service> getServices()
    {
        List<Service> Services = new ArrayList<>();
        Service WifiService;

        {
            Service scanService = new Service();
            scanService.mTitle = getResources().getString(R.string.service_scan_title);
            scanService.mStatus = getResources().getString(R.string.service_scan_status_no_threat);
            scanService.mButtonText = getResources().getString(R.string.service_scan_action_scan);
            scanService.iIconId = R.drawable.ok;
            scanService.mButtonListener = new View.OnClickListener() {
                public void onClick(View v) {
                    launchScan();
                }
            };
            Services.add(scanService);
        }

        {
            // Wi-Fi is checked even for free users, but the result only shapes the status and icon
            // when the premium pack is purchased.
            WifiChecker.WifiStatus wifiStatus = WifiChecker.checkWifi(this);

            WifiService = new Service();
            WifiService.mTitle = getResources().getString(R.string.service_wifi_title);
            // Status priority: upgrade prompt for free users, then secured, then not connected;
            // any other status reads as not secured, followed by the network name when known and a
            // threat message.
            if(mApp.getBilling().packPremiumOneYearPurchased() == false)
                WifiService.mStatus = getResources().getString(R.string.service_status_need_to_upgrade);
            else if(wifiStatus == WifiChecker.WifiStatus.Secured)
                WifiService.mStatus = getResources().getString(R.string.service_wifi_status_secured);
            else if(wifiStatus == WifiChecker.WifiStatus.NotConnected)
                WifiService.mStatus = getResources().getString(R.string.service_wifi_status_desc_not_connected);
            else {
                WifiService.mStatus = getResources().getString(R.string.service_wifi_status_not_secured);
                WifiChecker.getCurrentWifiInfo(this);
                WifiConfiguration wifiConfiguration = WifiChecker.getCurrentWifiConfiguration(this);
                if(wifiConfiguration != null)
                    WifiService.mStatus += wifiConfiguration.SSID+" - ";
                WifiService.mStatus += WifiChecker.getThreatMessage(this, wifiStatus);
            }

            WifiService.mButtonText = mApp.getBilling().packPremiumOneYearPurchased()?"":getResources().getString(R.string.service_action_upgrade);
            // Worked cases: premium with Secured or NotConnected gives ok; premium with any other
            // status gives error; no premium gives buy, whatever the Wi-Fi state.
            WifiService.iIconId = mApp.getBilling().packPremiumOneYearPurchased()?(wifiStatus == WifiChecker.WifiStatus.Secured || wifiStatus == WifiChecker.WifiStatus.NotConnected)?R.drawable.ok:R.drawable.error:R.drawable.buy;

            WifiService.mButtonListener = new View.OnClickListener() {
                public void onClick(View v) {
                    // Checks the pack again at click time; if it was bought by then, a click does
                    // nothing.
                    if(mApp.getBilling().packPremiumOneYearPurchased() == false)
                    {
                        upgrade();
                    }
                }
            };
            Services.add(WifiService);
        }

        {
            Service cleanerService = new Service();
            cleanerService.mTitle = getResources().getString(R.string.service_cleaner_title);
            cleanerService.mStatus = getResources().getString(R.string.service_status_enabled);
            cleanerService.mButtonText = getResources().getString(R.string.service_cleaner_action_clean);
            cleanerService.iIconId = R.drawable.ok;
            cleanerService.mButtonListener = new View.OnClickListener() {
                public void onClick(View v) {
                    launchCleaner();
                }
            };
            Services.add(cleanerService);
        }

        {
            Service appLocker = new Service();
            appLocker.mTitle = getResources().getString(R.string.service_apps_locker_title);
            // Premium gives enabled, setup and the ok icon; otherwise need-to-upgrade, upgrade and
            // the buy icon.
            appLocker.mStatus = mApp.getBilling().packPremiumOneYearPurchased()?getResources().getString(R.string.service_status_enabled):getResources().getString(R.string.service_status_need_to_upgrade);
            appLocker.mButtonText = mApp.getBilling().packPremiumOneYearPurchased()?getResources().getString(R.string.service_action_setup):getResources().getString(R.string.service_action_upgrade);
            appLocker.iIconId = mApp.getBilling().packPremiumOneYearPurchased()?R.drawable.ok:R.drawable.buy;
            appLocker.mButtonListener = new View.OnClickListener() {
                public void onClick(View v) {
                    // Rechecked at click time; launchAppLocker tests the pack once more before
                    // opening the locker.
                    if(mApp.getBilling().packPremiumOneYearPurchased() == true)
                    {
                        launchAppLocker();
                    }
                    else
                    {
                        upgrade();
                    }
                }
            };
            Services.add(appLocker);
        }

        return Services;
    }

    /**
     * Shows the rating prompt on a cycle of starts until the user agrees. The counter reads -1
     * when absent, goes up by one on each start without a prompt and wraps to 0 at
     * RATE_POPUP_LAUNCH_COUNT; a stored 0 shows the dialog. Example: first start stores 0, the
     * second start prompts, No stores 1, later starts store 2 through 29, the start that reaches
     * 30 stores 0, and the next start prompts again.
     */
    void askRate()
    {
        //Rate!
        SharedPreferences prefs = getSharedPreferences(Prefs.PREF_GROUP_NAME_COMMON, MODE_PRIVATE);
        // Once the user agrees, the flag stays true and neither prompting nor counting happens
        // again.
        if(prefs.getBoolean(Prefs.PREF_NAME_RATED, false) == false)
        {
            int launchCount = getSharedPreferences(Prefs.PREF_GROUP_NAME_COMMON, MODE_PRIVATE).getInt(Prefs.PREF_NAME_ASK_RATE_LAUNCH_COUNT, -1);
            // Dismissing the dialog without pressing either button leaves the counter at 0, so the
            // prompt returns on the next start.
            if(launchCount == 0) {
                {
                    new AlertDialog.Builder(this)
                            .setTitle(mActivity.getString(R.string.rate_dialog_title))
                            .setMessage(mActivity.getString(R.string.rate_dialog_description))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The rated flag is committed synchronously before the store
                                    // opens.
                                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(Prefs.PREF_GROUP_NAME_COMMON, MODE_PRIVATE).edit();
                                    editor.putBoolean(Prefs.PREF_NAME_RATED, true);
                                    editor.commit();

                                    rate();
                                }

                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Default 0 because the dialog only shows at 0; storing 1
                                    // moves off the prompting value and restarts the cycle.
                                    int launchCount = getSharedPreferences(Prefs.PREF_GROUP_NAME_COMMON, MODE_PRIVATE).getInt(Prefs.PREF_NAME_ASK_RATE_LAUNCH_COUNT, 0) + 1;
                                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(Prefs.PREF_GROUP_NAME_COMMON, MODE_PRIVATE).edit();
                                    editor.putInt(Prefs.PREF_NAME_ASK_RATE_LAUNCH_COUNT, launchCount);
                                    editor.commit();
                                }
                            })
                            .setIcon(R.drawable.ic_rate_us)
                            .show();
                }
            }
            else
            {
                launchCount++;
                // Wrapping to 0 makes the next start show the prompt.
                if(launchCount >= RATE_POPUP_LAUNCH_COUNT)
                    launchCount = 0;
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(Prefs.PREF_GROUP_NAME_COMMON, MODE_PRIVATE).edit();
                editor.putInt(Prefs.PREF_NAME_ASK_RATE_LAUNCH_COUNT, launchCount);
                editor.commit();
            }
        }
    }
}
