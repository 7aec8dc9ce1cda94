/*
 * Screen that either invites the user to register a cloud account or, when the app-wide cloud
 * proxy reports a connection, shows the account email and offers logout. updateUI reads the proxy
 * state on every start and after each action, then switches the text, button labels and form
 * visibility between the two modes. The next button logs out or registers depending on that state,
 * and registration answers through a Handler message whose bundle carries a success flag. The skip
 * button finishes the screen with RESULT_OK.
 */
package net.alnolio.mobilesecurity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class CloudActivity extends AppCompatActivity implements View.OnClickListener {

    Activity mActivity;
    TextView mText;
    Button mButtonNext;
    Button mButtonSkip;
    EditText mLogin;
    EditText mPassword;
    TableLayout mFormLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;
        setContentView(R.layout.activity_cloud);

        mText = findViewById(R.id.text);
        // open the data policy page when the text is clicked
        mText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobilesecurity.example/data_policy.html"));
                startActivity(browserIntent);
            }
        });
        // LinkMovementMethod makes the links inside the HTML-formatted text respond to taps.
        mText.setMovementMethod(LinkMovementMethod.getInstance());

        mLogin = (EditText)findViewById(R.id.editTextLogin);
        mPassword = (EditText)findViewById(R.id.editTextPassword);
        mButtonNext = (Button)findViewById(R.id.buttonNext);
        mButtonSkip = (Button)findViewById(R.id.buttonSkip);
        mFormLayout = (TableLayout) findViewById(R.id.formLayout);

        mButtonNext.setOnClickListener(this);
        mButtonSkip.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View  view){
                                               close();
                                           }
                                       }
        );

    }


    @Override
    protected void onStart() {
        super.onStart();
        updateUI();
    }

    protected void updateUI()
    {
        Spanned spanned = null;

        if (Application.getInstance().getCloudProxy().isConnected())
        {
            // The email field of the proxy is inserted into the formatted string before the HTML
            // is parsed.
            spanned = Html.fromHtml(getString(R.string.cloud_connected, Application.getInstance().getCloudProxy().mEmail));
            // set text
            mText.setText(spanned);
            mButtonSkip.setText(R.string.close);
            mButtonNext.setText(R.string.logout);
            // The login and password form is hidden while connected, and shown again in the other
            // branch.
            mFormLayout.setVisibility(View.GONE);

        } else {
            spanned = Html.fromHtml(getString(R.string.cloud_account_creation_message));
            // set text
            mText.setText(spanned);
            mButtonSkip.setText(R.string.skip);
            mButtonNext.setText(R.string.go_on);
            mFormLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view)
    {
        // The state is checked at click time, so the same button means logout when connected and
        // register otherwise.
        if (Application.getInstance().getCloudProxy().isConnected()) {
            // Clicking on this button will logout if on authenticated state
            Application.getInstance().getCloudProxy().logout();
            updateUI();
        } else {
            // The Handler is created on the main thread inside onClick, so handleMessage runs
            // there and can show a toast and update views.
            Application.getInstance().getCloudProxy().register(mLogin.getText().toString(), mPassword.getText().toString(), new Handler() {
                public void handleMessage(Message msg) {
                    // Only messages with what equal to 1 are handled; any other message is
                    // ignored.
                    if (msg.what == 1) {
                        Bundle data = msg.getData();

                        if (data != null) {
                            // Only 1 selects the connected toast; any other value, including 0
                            // when the key is absent, selects the error toast.
                            int success = data.getInt("success");
                            String text = mActivity.getString(success==1?R.string.cloud_toast_connected:R.string.cloud_toast_connection_error);

                            Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();

                        }
                        // The UI is refreshed even when the bundle is null, so the buttons match
                        // the proxy state.
                        updateUI();

                    }
                }
            });
        }
    }

    // close activity with return value to say that is has finished
    void close()
    {
        // The result is RESULT_OK with no data, whether or not an account was created.
        setResult(Activity.RESULT_OK, null);
        finish();
    }
}
