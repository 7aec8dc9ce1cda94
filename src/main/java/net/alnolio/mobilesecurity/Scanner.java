package net.alnolio.mobilesecurity;

import android.content.Context;

/**
 * Wrapper around the native scanner. The constructor loads the databases, hash first and then
 * logical.
 */
public class Scanner {

    private Context mContext;
    private IListener mListener = null;

    public interface IListener {
        void onSubFile (String filename);
    }

    public Scanner (Context context) {
        mContext = context;
        reloadDatabase(context);
    }

    public void reloadDatabase (Context context) {
        loadDatabase (Database.getHashFilename(context), true);
        loadDatabase (Database.getLogicalDBFilename(context), false);
    }

    void setListener (IListener listener) {
        mListener = listener;
    }

    String scanFile (String filename) {
        return scanFile (filename, false);
    }

    /**
     * Returns the detected virus name, or null when nothing matches. The one-argument overload
     * passes false for archives.
     */
    String scanFile (String filename, boolean scanArchives) {

        boolean threatDetected = scanFileNative(filename, scanArchives);

        if (threatDetected)
            return getLatestScanVirusNameNative ();

        return null;
    }

    public native boolean loadDatabase (String filename, boolean isHashDatabase);
    public native void resetCancel();
    public native void cancel();
    public native boolean scanFileNative(String filename, boolean scanArchives);
    public native boolean getLatestScanPositiveNative();
    public native String  getLatestScanVirusNameNative();
    public native long getDatabaseTimestamp();
}
