package net.alnolio.mobilesecurity;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Talks to the cloud (https://cloud.mobilesecurity.example/?page=...). The account is kept in
 * "common" under cloud_login and cloud_password, so the connected state survives a restart.
 */
public class CloudProxy {

    static final String CLOUD_URL = "https://cloud.mobilesecurity.example/?page=";

    String mEmail;
    String mPassword;
    // Device token from Firebase, sent to the cloud with the account
    String mToken;

    public CloudProxy() {
        SharedPreferences prefs = Application.getInstance().getSharedPreferences(Prefs.PREF_GROUP_NAME_COMMON, Context.MODE_PRIVATE);
        mEmail = prefs.getString(Prefs.PREF_NAME_CLOUD_LOGIN, null);
        mPassword = prefs.getString(Prefs.PREF_NAME_CLOUD_PASSWORD, null);
    }

    public boolean isConnected() {
        return mEmail != null;
    }

    public void logout() {
        mEmail = null;
        mPassword = null;
        SharedPreferences.Editor editor = Application.getInstance().getSharedPreferences(Prefs.PREF_GROUP_NAME_COMMON, Context.MODE_PRIVATE).edit();
        editor.remove(Prefs.PREF_NAME_CLOUD_LOGIN);
        editor.remove(Prefs.PREF_NAME_CLOUD_PASSWORD);
        editor.commit();
    }

    /**
     * Creates the account or signs in, off the main thread. The handler gets a message what 1 whose
     * data holds "success" 1 or 0.
     */
    public void register(final String login, final String password, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = post("register", "login", login, "password", password, "token", mToken);
                if (success) {
                    SharedPreferences.Editor editor = Application.getInstance().getSharedPreferences(Prefs.PREF_GROUP_NAME_COMMON, Context.MODE_PRIVATE).edit();
                    editor.putString(Prefs.PREF_NAME_CLOUD_LOGIN, login);
                    editor.putString(Prefs.PREF_NAME_CLOUD_PASSWORD, password);
                    editor.commit();
                    mPassword = password;
                    mEmail = login;
                }

                Message msg = handler.obtainMessage(1);
                Bundle data = new Bundle();
                data.putInt("success", success ? 1 : 0);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Keeps the device token and, when connected, hands it to the cloud (off the main thread).
     */
    public void setToken(final String token) {
        mToken = token;
        if (isConnected()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    post("token", "login", mEmail, "password", mPassword, "token", token);
                }
            }).start();
        }
    }

    /**
     * Sends the device's location to the cloud account. Blocks: call it off the main thread.
     * Returns false when not connected or the cloud refused it.
     */
    public boolean sendLocation(Location location) {
        if (!isConnected())
            return false;
        return post("locate", "login", mEmail, "password", mPassword,
                "latitude", String.valueOf(location.getLatitude()), "longitude", String.valueOf(location.getLongitude()));
    }

    // POST the name/value pairs (null values left out) to a page of the cloud; true when it answers success 1.
    boolean post(String page, String... params) {
        HttpURLConnection connection = null;
        try {
            String form = "";
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (params[i + 1] != null) {
                    form += (form.isEmpty() ? "" : "&") + params[i] + "=" + URLEncoder.encode(params[i + 1], "UTF-8");
                }
            }

            URL url = new URL(CLOUD_URL + page);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream output = connection.getOutputStream();
            output.write(form.getBytes("UTF-8"));
            output.close();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            String json = "";
            while ((line = reader.readLine()) != null) {
                json += line;
            }
            reader.close();
            return new JSONObject(json).optInt("success") == 1;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
