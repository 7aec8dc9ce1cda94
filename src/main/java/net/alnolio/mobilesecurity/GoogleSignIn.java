/*
 * Holds a single app-wide Google Sign-In client and the current account. The constructor sets up
 * sign-in that requests the email and a server auth code, and loads the last signed-in account.
 * signIn starts the sign-in screen, and the caller must pass the returned Intent to
 * onSignInResult, which stores the account on success. getAccount returns null while nobody has
 * signed in.
 */
package net.alnolio.mobilesecurity;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    GoogleSignInClient mGoogleSignInClient;
    GoogleSignInAccount mAccount = null;


    /**
     * Created when the class is first used; the constructor calls Application.getInstance(), so
     * that instance must exist by then.
     */
    private static final GoogleSignIn ourInstance = new GoogleSignIn();

    public static GoogleSignIn getInstance() {
        return ourInstance;
    }

    GoogleSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(Application.getInstance(), gso);
        // This is null when no account has signed in on this device before.
        mAccount = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(Application.getInstance());


    }

    void signIn(Activity activity, int signInActivityValue)
    {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The caller picks the request code, and its onActivityResult must match that code and
        // pass the data to onSignInResult.
        activity.startActivityForResult(signInIntent, signInActivityValue);
    }

    /**
     * requestCode is not read here; only the Intent data is used.
     */
    protected void onSignInResult(int requestCode, Intent data)
    {
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        Task<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data);
        handleSignInResult(task);
    }


    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try  {
            // getResult throws ApiException when sign-in failed, and in that case mAccount keeps
            // its previous value.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            mAccount  = account;
        } catch (ApiException e) {
        }
    }

    /**
     * This may be null before any successful sign-in.
     */
    GoogleSignInAccount getAccount()
    {
        return mAccount;
    }
}
