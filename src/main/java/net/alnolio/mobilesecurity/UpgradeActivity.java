/*
 * Offers three one-year subscription packs and shows their prices. onCreate wires each button to a
 * billing subscribe call with its product id, registers this activity as the billing listener and
 * requests offers. Prices arrive later through onSkuDetailsReceived, so the product id strings
 * must match in both places.
 */
package net.alnolio.mobilesecurity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.SkuDetails;

public class UpgradeActivity extends AppCompatActivity implements Billing.Listener {
	/**
	 * Held so the anonymous click listeners can pass the activity to subscribe.
	 */
	Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		
		setContentView(R.layout.activity_upgrade);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Button button = (Button)findViewById(R.id.buttonUltimateUpgrade);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Application.getInstance().getBilling().subscribe(mActivity, "ultimate_pack_one_year");
			}
		});
		
		button = (Button)findViewById(R.id.buttonCloudUpgrade);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Application.getInstance().getBilling().subscribe(mActivity, "cloud_pack_one_year");
			}
		});
		
		button = (Button)findViewById(R.id.buttonPremiumUpgrade);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Application.getInstance().getBilling().subscribe(mActivity, "premium_pack_one_year");
			}
		});
		
		
		// The listener is set before offers are requested, so that even an immediate reply reaches
		// this activity.
		Application.getInstance().getBilling().setListener(this);
		Application.getInstance().getBilling().requestOffers();
	}
	
	@Override
	public void onSkuDetailsReceived() {
		TextView textView;
		SkuDetails details;
		
		textView = (TextView)findViewById(R.id.textViewPremiumPrice);
		details = Application.getInstance().getBilling().getSkuDetails("premium_pack_one_year");
		// A product without details keeps the default price text from the layout.
		if (details != null) {
			textView.setText(details.getPrice());
		}

		textView = (TextView)findViewById(R.id.textViewCloudPrice);
		details = Application.getInstance().getBilling().getSkuDetails("cloud_pack_one_year");
		if (details != null) {
			textView.setText(details.getPrice());
		}
		
		textView = (TextView)findViewById(R.id.textViewUltimatePrice);
		details = Application.getInstance().getBilling().getSkuDetails("ultimate_pack_one_year");
		if (details != null) {
			textView.setText(details.getPrice());
			
		}
	}
	
	@Override
	public void onPurchaseUpdated() {
		// Only a premium pack purchase makes the screen navigate home; other purchases leave it
		// open.
		if (Application.getInstance().getBilling().packPremiumOneYearPurchased()) {
			onBackPressed();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back opens HomeActivity instead of finishing this screen.
		Intent intent = new Intent(this, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
}
