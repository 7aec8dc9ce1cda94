package net.alnolio.mobilesecurity;

import android.content.Context;

import net.alnolio.mobilesecurity.common.BoyerMoore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Signature scanner over the Database. The constructor loads the databases, hash first and then
 * logical.
 */
public class Scanner {

    private Context mContext;
    private IListener mListener = null;
    private Database mDatabase = new Database();
    // Set from another thread by cancel, read by a running scan at each entry and read.
    private volatile boolean mCanceled = false;
    private boolean mLatestScanPositive = false;
    private String mLatestScanVirusName = null;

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

    /**
     * The hash database is loaded first and starts from an empty list, the logical one is added to
     * it. A missing or unreadable file loads nothing and gives false.
     */
    public boolean loadDatabase (String filename, boolean isHashDatabase) {
        if (isHashDatabase) {
            mDatabase.hash.clear();
            mDatabase.mTimestamp = 0;
        }
        return mDatabase.loadBinary(filename);
    }

    public void resetCancel() {
        mCanceled = false;
    }

    public void cancel() {
        mCanceled = true;
    }

    /**
     * Scans the file itself and then, with scanArchives, each entry of a zip file (apk, jar, zip).
     * The first match ends the scan. A missing or unreadable file, or a cancel, gives no match.
     */
    public boolean scanFileNative(String filename, boolean scanArchives) {
        mLatestScanPositive = false;
        mLatestScanVirusName = null;

        try {
            FileInputStream input = new FileInputStream(filename);
            byte[] content = read(input);
            input.close();
            Database.Malware malware = match(content, Utils.getFileSize(filename));

            String extension = Utils.getExtension(filename).toLowerCase();
            if (malware == null && scanArchives &&
                    (extension.equals("apk") || extension.equals("jar") || extension.equals("zip"))) {
                ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content));
                ZipEntry entry;
                while (malware == null && !mCanceled && (entry = zip.getNextEntry()) != null) {
                    if (entry.isDirectory())
                        continue;
                    if (mListener != null)
                        mListener.onSubFile(entry.getName());
                    byte[] entryContent = read(zip);
                    malware = match(entryContent, entryContent.length);
                }
            }

            if (malware != null && !mCanceled) {
                mLatestScanPositive = true;
                mLatestScanVirusName = malware.name;
            }
        } catch (Exception e) {
            // Missing or unreadable file: no match
        }

        return mLatestScanPositive;
    }

    public boolean getLatestScanPositiveNative() {
        return mLatestScanPositive;
    }

    public String  getLatestScanVirusNameNative() {
        return mLatestScanVirusName;
    }

    public long getDatabaseTimestamp() {
        return mDatabase.mTimestamp;
    }

    /**
     * Reads the whole stream, stopping early on a cancel.
     */
    private byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int length;
        while (!mCanceled && (length = input.read(buffer)) != -1) {
            output.write(buffer, 0, length);
        }
        return output.toByteArray();
    }

    /**
     * Returns the first signature of the database matching the content, or null.
     */
    private Database.Malware match(byte[] content, long size) {
        Utils.Hashes hashes = Utils.getHashes(new ByteArrayInputStream(content));

        for (Database.Malware malware : mDatabase.hash) {
            if (mCanceled)
                return null;

            if (malware.signature instanceof Database.HashSignature) {
                Database.HashSignature signature = (Database.HashSignature)malware.signature;
                byte[] digest = signature.hashType == Database.HashMD5 ? hashes.md5 :
                                signature.hashType == Database.HashSHA1 ? hashes.sha1 : hashes.sha256;
                if (Arrays.equals(signature.hash, digest) && (signature.fileSize == 0 || signature.fileSize == size))
                    return malware;
            }
            else if (malware.signature instanceof Database.LogicalSignature) {
                Database.LogicalSignature signature = (Database.LogicalSignature)malware.signature;
                boolean[] found = new boolean[signature.parts.size()];
                for (int i = 0; i < found.length; i++) {
                    found[i] = new BoyerMoore(signature.parts.get(i)).search(content) != -1;
                }
                if (evaluateOr(signature.combination, new int[]{0}, found))
                    return malware;
            }
        }
        return null;
    }

    /**
     * The combination is read from position[0]: "|" joins terms of "&"-joined factors, a factor
     * being a part index or a combination in parentheses.
     */
    private static boolean evaluateOr(String combination, int[] position, boolean[] found) {
        boolean result = evaluateAnd(combination, position, found);
        while (position[0] < combination.length() && combination.charAt(position[0]) == '|') {
            position[0]++;
            result |= evaluateAnd(combination, position, found);
        }
        return result;
    }

    private static boolean evaluateAnd(String combination, int[] position, boolean[] found) {
        boolean result = evaluateFactor(combination, position, found);
        while (position[0] < combination.length() && combination.charAt(position[0]) == '&') {
            position[0]++;
            result &= evaluateFactor(combination, position, found);
        }
        return result;
    }

    private static boolean evaluateFactor(String combination, int[] position, boolean[] found) {
        if (combination.charAt(position[0]) == '(') {
            position[0]++;
            boolean result = evaluateOr(combination, position, found);
            // skip ')'
            position[0]++;
            return result;
        }
        int start = position[0];
        while (position[0] < combination.length() && Character.isDigit(combination.charAt(position[0]))) {
            position[0]++;
        }
        return found[Integer.parseInt(combination.substring(start, position[0]))];
    }
}
