/*
 * Guides the user through creating a password-protected encryption key for the file locker when
 * none exists yet. Each time the window gains focus and FileLocker reports no key, a dialog for
 * the current step appears. The intro dialog moves the state to PasswordCreation. The password
 * dialog either creates and saves the key, or cancels and finishes this activity together with
 * those below it in the task. Closing a dialog gives focus back to the window, which shows the
 * next step, so the state field drives the sequence.
 */
package net.alnolio.mobilesecurity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import net.alnolio.mobilesecurity.filelocker.FileLocker;

public class FileLockerActivity extends AppCompatActivity {

    /**
     * Intro is the starting step; Finished and Canceled have no case below, so in those states no
     * dialog appears.
     */
    enum State
    {
        Intro,
        PasswordCreation,
        Finished,
        Canceled
    }

    FileLocker mFileLocker;
    State mState = State.Intro;
    Activity mActivity;
    String mPassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        mFileLocker = new FileLocker(this);

        setContentView(R.layout.activity_file_locker);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        // Using focus changes instead of onCreate makes the dialogs appear only once the window is
        // shown, and again each time a dialog closes.
        getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                if (!hasFocus)
                    return;
                // Once a key exists, nothing is shown whatever the state.
                if (mFileLocker.keyExists()==false)
                {
                    switch (mState)
                    {
                        case Intro:
                            // The dialog cannot be cancelled, so only OK moves the user forward.
                            new AlertDialog.Builder(mActivity)
                                    .setTitle("Assistant de création de mot de passe")
                                    .setMessage("Le coffre fort de fichiers vous permet de protéger vos fichiers en les cryptant avec un mot de passe. La première étape est de créer une clef de chiffrement. Elle sera utilisée pour protéger par le mot de passe de votre choix.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // After the dismiss, the window regains focus and the
                                            // switch then shows the password dialog.
                                            mState = State.PasswordCreation;
                                            dialog.dismiss();
                                        }
                                    }).show();
                        break;

                        case PasswordCreation:
                            AlertDialog.Builder builder;

                            builder = new AlertDialog.Builder(mActivity);

                            builder.setTitle("Création de la clef de chiffrement");

                            final EditText input = new EditText(mActivity);
                            // The variation masks the typed characters.
                            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            builder.setView(input);

                            builder.setMessage("Entrez le mot de passe qui protégera votre clef de chiffrement.");

                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The text is taken as entered, so an empty password is passed
                                    // on too.
                                    mPassword = input.getText().toString();
                                    mState = State.Finished;

                                    // The key is created first and then saved using the entered
                                    // password; the state is already Finished, so no further
                                    // dialog follows.
                                    mFileLocker.createKey();
                                    mFileLocker.saveKey(mPassword);
                                }
                            })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Canceled matches no case, so the focus change that
                                            // follows shows nothing more.
                                            mState = State.Canceled;
                                            dialog.cancel();
                                            finishAffinity();
                                        }
                                    }).show();
                        break;
                    }
                }
            }
        });
    }
}
