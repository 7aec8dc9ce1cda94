/*
 * Shows a full-screen splash, starts the billing connection and after about one second either
 * opens the home flow or, on first start, reveals the privacy-policy text and a start button.
 * launchHome clears the first-start flag, so later launches go straight to home once the timer
 * ends.
 */
package net.alnolio.mobilesecurity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    private TextView mTextPolicy;
    private Button mStartButton;
    private ImageView mDevelopperLogo;
    private Activity mActivity;

    /**
     * A single one-second countdown; onTick is empty and only onFinish acts. It is started on each
     * onStart and cancelled in onStop.
     */
    CountDownTimer countDownTimer = new CountDownTimer(1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) { }

        @Override
        public void onFinish() {

            boolean firstStart = getApplicationContext().getSharedPreferences(Prefs.PREF_GROUP_NAME_COMMON, Context.MODE_PRIVATE).getBoolean(Prefs.PREF_NAME_FIRST_START, true);
            if (firstStart) {
                mTextPolicy.setVisibility(View.VISIBLE);
                mStartButton.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the logo's layout space while the policy text and button are
                // shown.
                mDevelopperLogo.setVisibility(View.INVISIBLE);
            }
            else {
                launchHome();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mActivity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mStartButton = (Button)findViewById(R.id.buttonStart);
        mTextPolicy = (TextView)findViewById(R.id.textViewReadUserDataPolicy);
        mTextPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/?page=privacy_policy"));
                startActivity(browserIntent);
            }
        });
        mDevelopperLogo = (ImageView)findViewById(R.id.imageViewDevelopperLogo);
        // Lets links inside the policy text respond to taps, besides the click listener above that
        // opens the policy page.
        mTextPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchHome();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every onStart, including each return to this screen.
        Application.getInstance().getBilling().startConnection ();

        countDownTimer.start();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Started again by onStart, so a screen left within the second launches nothing.
        countDownTimer.cancel();
    }

    /**
     * Shared by the button and the timer. The first-start flag is cleared with a synchronous
     * commit before the activity finishes, so the policy step is not shown again.
     */
    void launchHome () {
        SharedPreferences.Editor prefsEditor = getApplicationContext().getSharedPreferences(Prefs.PREF_GROUP_NAME_COMMON, Context.MODE_PRIVATE).edit();
        prefsEditor.putBoolean(Prefs.PREF_NAME_FIRST_START, false);
        prefsEditor.commit();

        Application.startupForegroundStep(mActivity);
        finish();
    }
}
