/*
 * Defines the shared-preferences file name and its keys. It also converts a ScanResult to and from
 * a string, so that the latest scan can be stored under one key. The conversion uses Java
 * serialization and Utils.hashToString/stringToHash to map bytes to text. readScanResults and
 * saveScanResults reach the preferences through Application.getInstance(), so they depend on that
 * instance being available.
 */
package net.alnolio.mobilesecurity;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Prefs {

    //Preferences File
    public static final String PREF_GROUP_NAME_COMMON = "common";

    //Preferences Keys
    public static final String PREF_NAME_LATEST_DATABASE_UPDATE_TIMESTAMP = "latest_database_update_date";
    public static final String PREF_NAME_LATEST_SCAN_RESULTS = "latest_scan_results";
    public static final String PREF_NAME_LATEST_SCAN_TIMESTAMP = "latest_scan_date";
    public static final String PREF_NAME_PASSWORD = "password";
    public static final String PREF_NAME_FIRST_START = "first_start";
    public static final String PREF_NAME_PLAN_CHOOSEN = "plan_choosen";
    public static final String PREF_NAME_ASK_RATE_LAUNCH_COUNT = "ask_rate_launch_count";
    public static final String PREF_NAME_RATED = "rated";
    public static final String PREF_NAME_CLOUD_LOGIN = "cloud_login";
    public static final String PREF_NAME_CLOUD_PASSWORD = "cloud_password";
    public static final String PREF_NAME_REAL_TIME_SCAN_ENABLED = "real_time_scan_enabled";
    public static final String PREF_NAME_REQUIREMENTS_SETUP_CLOUD = "requirement_setup_cloud2";
    public static final String PREF_NAME_THREAT_DETECTED_COUNT = "threat_detected_count";
    public static final String PREF_NAME_FILES_SCANNED_COUNT = "files_scanned_count";

    /**
     * Any failure to decode or deserialize falls back to an empty ScanResult. So does a stored
     * object of another type. The method never returns null.
     */
    public static ScanResult string2ScanResult(String string) {
        ScanResult result = new ScanResult();

        try {
            byte[] data = Utils.stringToHash(string);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            Object objectResult = objectInputStream.readObject();
            if(objectResult instanceof ScanResult)
                result = (ScanResult)objectResult;
        }
        catch(Exception ex) {

        }

        return result;
    }

    /**
     * A serialization IOException yields an empty string, and that empty string is what gets
     * stored.
     */
    public static String scanResult2String(ScanResult scanResult) {
        String result = "";

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(scanResult);
            // The flush pushes the object stream's buffered data into the byte array before
            // toByteArray reads it.
            objectOutputStream.flush();
            byte[] bytes = byteArrayOutputStream.toByteArray();
            result = Utils.hashToString(bytes);
        }
        catch(IOException ex) {

        }

        return result;
    }

    public static ScanResult readScanResults() {
        Application app = Application.getInstance();
        SharedPreferences prefs = app.getSharedPreferences(PREF_GROUP_NAME_COMMON, Activity.MODE_PRIVATE);
        // The value is null when no scan has been saved yet. Exceptions raised while decoding are
        // caught inside string2ScanResult.
        String str = prefs.getString(PREF_NAME_LATEST_SCAN_RESULTS, null);
        ScanResult result = string2ScanResult(str);
        if(result == null)
            result = new ScanResult();
        return result;
    }

    public static void saveScanResults(ScanResult scanResult) {
        Application app = Application.getInstance();
        SharedPreferences prefs = app.getSharedPreferences(PREF_GROUP_NAME_COMMON, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_NAME_LATEST_SCAN_RESULTS, scanResult2String(scanResult));
        // commit() writes synchronously, so the result is on disk once this returns.
        editor.commit();
    }

}
