/*
 * Shows the plan-choice screen with two buttons. Either button first stores "plan_choosen" = true
 * in the private "common" preferences. Subscribe then opens UpgradeActivity on top of this screen.
 * Continue finishes this screen and reruns Application.startupForegroundStep, which now skips the
 * plan step because the flag is set.
 */
package net.alnolio.mobilesecurity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class AdsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ads);

        Button buttonSubscribe;
        Button buttonContinue;

        buttonSubscribe = findViewById(R.id.buttonSubscribe);
        buttonSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpgrade();
            }
        });
        buttonContinue = findViewById(R.id.buttonContinue);
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startHome();
            }
        });
    }

    void startHome() {
        // The flag must be stored before startupForegroundStep reads it; otherwise the routing
        // there would open AdsActivity again.
        savePlanChoosen();
        finish();
        Application.startupForegroundStep(this);
    }

    void startUpgrade() {
        // Opening the upgrade screen also counts as a choice, so later startups skip this screen
        // even if no purchase follows.
        savePlanChoosen();

        Intent intent = new Intent(this, UpgradeActivity.class);
        startActivity(intent);
    }

    void savePlanChoosen() {
        Context context = this.getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("common", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("plan_choosen", true);
        // commit writes synchronously, so the flag is stored before startHome goes on to read it.
        editor.commit();
    }
}
