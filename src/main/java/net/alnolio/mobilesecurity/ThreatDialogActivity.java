/*
 * Shows a scan or Wi-Fi report in a small dialog-style activity that can be launched from any
 * context. The two static show methods put a type tag and a serializable result into the launch
 * intent. onCreate reads the tag back and passes the result to the matching configure method,
 * which fills the title, the description and the two buttons. The static sVisible flag, kept up to
 * date by the lifecycle callbacks, stops a second launch while a dialog is in the foreground. For
 * app scans only the first detected threat is shown, and the resolve button hands the whole result
 * on to ScanResultsActivity.
 */
package net.alnolio.mobilesecurity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import net.alnolio.mobilesecurity.wifichecker.WifiChecker;

// Displays detection report in a dialog.
public class ThreatDialogActivity extends Activity {
	/**
	 * Intent extra keys and the two accepted values of the type extra; onCreate compares the type
	 * against these two values, so any other value leaves the texts and buttons unconfigured.
	 */
	static final String INTENT_SERIALIZABLE_THREAT_TYPE_NAME = "threat_type";
	static final String INTENT_SERIALIZABLE_RESULTS_NAME = "results";
	static final String INTENT_SERIALIZABLE_THREAT_TYPE_VALUE_APP_SCAN = "app_scan";
	static final String INTENT_SERIALIZABLE_THREAT_TYPE_VALUE_WIFI = "wifi";
	/**
	 * Read later by the resolve button, after configureScanAppReport has returned; it stays null
	 * when the scan had no threats.
	 */
	ScanResult mResults;
	TextView mTextViewTitle, mTextViewDescription;
	Button mButton1, mButton2;
	/**
	 * Set in onStart and onResume and cleared in onPause and onStop, so it is true only while the
	 * dialog is in the foreground; it is static, so the launch helpers can read it without an
	 * instance.
	 */
	static boolean sVisible = false;

	/**
	 * Does nothing while a dialog is visible, so a report that arrives meanwhile is dropped, not
	 * queued.
	 */
	public static void showAppScanReport(Context context, ScanResult results) {
		if (!sVisible) {
			// Show dialog.
			Intent intent = new Intent(context, ThreatDialogActivity.class);
			// NEW_TASK lets a service or application context start this activity, since such a
			// context has no task of its own.
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(INTENT_SERIALIZABLE_THREAT_TYPE_NAME, INTENT_SERIALIZABLE_THREAT_TYPE_VALUE_APP_SCAN);
			intent.putExtra(INTENT_SERIALIZABLE_RESULTS_NAME, results);
			context.startActivity(intent);
		}
	}
	
	public static void showWifiReport(Context context, WifiChecker.WifiStatus results) {
		if (!sVisible) {
			// Show dialog.
			Intent intent = new Intent(context, ThreatDialogActivity.class);
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(INTENT_SERIALIZABLE_THREAT_TYPE_NAME, INTENT_SERIALIZABLE_THREAT_TYPE_VALUE_WIFI);
			intent.putExtra(INTENT_SERIALIZABLE_RESULTS_NAME, results);
			context.startActivity(intent);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Full-width, content-height parameters with no flags and a translucent format; they are
		// passed to setContentView as the layout parameters of the inflated root, placed at the
		// start edge and centred vertically with no offset.
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 
				0, 
				PixelFormat.TRANSLUCENT);
		layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		layoutParams.x = 0; 
		layoutParams.y = 0; 

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.activity_threat_dialog, null);
		setContentView(view, layoutParams);
				
		mTextViewTitle = (TextView)findViewById(R.id.textViewThreatType);
		mTextViewDescription = (TextView)findViewById(R.id.textViewThreatDesc);
		mButton1 = (Button)findViewById(R.id.button1);
		mButton2 = (Button)findViewById(R.id.button2);
		
		// Requires the type extra, which both show helpers always set; the value was stored as a
		// String, so toString returns it unchanged.
		String type = getIntent().getSerializableExtra(INTENT_SERIALIZABLE_THREAT_TYPE_NAME).toString();
		if (type.equals(INTENT_SERIALIZABLE_THREAT_TYPE_VALUE_APP_SCAN)) {
			ScanResult results = (ScanResult)getIntent().getSerializableExtra(INTENT_SERIALIZABLE_RESULTS_NAME);
			configureScanAppReport(results);		
		} else if (type.equals(INTENT_SERIALIZABLE_THREAT_TYPE_VALUE_WIFI)) {
			WifiChecker.WifiStatus results = (WifiChecker.WifiStatus)getIntent().getSerializableExtra(INTENT_SERIALIZABLE_RESULTS_NAME);
			configureWifiReport(results);
		}
		
		// Outside touches do not close the dialog, so only the buttons dismiss it.
		this.setFinishOnTouchOutside(false);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		sVisible = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		sVisible = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		sVisible = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		sVisible = false;
	}
	
	/**
	 * With an empty threat list, the texts keep their layout defaults and mResults stays null, but
	 * both buttons are still set up.
	 */
	void configureScanAppReport(ScanResult results) {		
		if (results.detectedThreats.size() != 0) {
			PackageManager pm = getApplicationContext().getPackageManager();
			PackageInfo packageInfo = null;
			String malwareName = null;
			
			try {
				mResults = results;
	
				// Display the first threat.
				ScanResult.Threat threat = results.detectedThreats.get(0);
				// Only app threats fill the texts; other threat kinds leave the layout defaults in
				// place.
				if (threat instanceof ScanResult.ThreatApp) {
					ScanResult.ThreatApp threatApp = (ScanResult.ThreatApp)threat;
					// Throws when the package is no longer installed, and the catch below then
					// finishes the dialog.
					packageInfo = pm.getPackageInfo(threatApp.packageName, PackageManager.GET_META_DATA);
					
					// A malware name is passed only for malware threats; for other app threats
					// getThreatDescription receives null.
					if (threatApp instanceof ScanResult.ThreatAppMalware) {
						malwareName = ((ScanResult.ThreatAppMalware)threatApp).malwareName;
					}
					
					mTextViewTitle.setText(Html.fromHtml(Utils.getThreatTitle(this, threat)));
					mTextViewDescription.setText(Html.fromHtml(Utils.getThreatDescription(
							getApplicationContext(), threat, malwareName, packageInfo)));
				}
		
			} catch (Exception e) {
				// Application is no longer installed: nothing is left to show.
				finish();
			}
		}
		
		mButton1.setVisibility(View.VISIBLE);
		mButton1.setText(getResources().getText(R.string.action_resolve));
		mButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the full results screen with the stored result; this dialog is not
				// finished here.
				ScanResultsActivity.showReport(getApplicationContext(), mResults, true);
			}
		});
		
		mButton2.setVisibility(View.VISIBLE);
		mButton2.setText(getResources().getText(R.string.action_ignore));
		mButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * The description is the not-secured text, then the SSID and " - " when a current
	 * configuration is found, then the threat message, e.g. prefix + SSID + " - " + message.
	 */
	void configureWifiReport(WifiChecker.WifiStatus results) {
		WifiConfiguration wifiConfiguration = WifiChecker.getCurrentWifiConfiguration(this);
		mTextViewTitle.setText(getResources().getString(R.string.service_wifi_title));
		
		String text = getResources().getString(R.string.service_wifi_status_not_secured);
		if (wifiConfiguration != null) {
			text += wifiConfiguration.SSID + " - ";
		}
		text += WifiChecker.getThreatMessage(this, results);
		mTextViewDescription.setText(text);
		
		mButton2.setVisibility(View.VISIBLE);
		mButton2.setText(getResources().getText(R.string.action_ok));
		mButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
			
		// INVISIBLE instead of GONE keeps the space of the unused button in the layout.
		mButton1.setVisibility(View.INVISIBLE);
	}
}
