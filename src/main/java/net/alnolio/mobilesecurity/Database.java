/*
 * Loads malware signatures from two binary files in the app's files directory into one in-memory
 * list. Each file starts with a timestamp, the app version it needs and a record count. Each
 * record is a name followed by either a file-hash signature or a logical signature built from hash
 * parts and a combination expression. load reads the files only once until reload clears the list.
 * Ids are positions in the combined list, so records from the logical file are numbered after
 * those from the hash file.
 */
package net.alnolio.mobilesecurity;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class Database {

    /**
     * Hash type codes stored in the file; they fix the digest length read: 16, 20 or 32 bytes.
     */
    public static final byte HashMD5 = 0;
    public static final byte HashSHA1 = 1;
    public static final byte HashSHA256 = 2;
    /**
     * The type byte before each record's signature data chooses between the two layouts.
     */
    static final byte SignatureHash = 0x0;
    static final byte SignatureLogical = 0x1;

    /**
     * Overwritten by each file whose header is read, so after load it holds the value from the
     * last such file.
     */
    long mTimestamp = 0;

    private boolean mLoaded = false;

    public interface Signature {
    }

    public class HashSignature implements Signature {
        byte[] hash;
        byte hashType;
        long fileSize = 0;
    }

    // combination: part indexes joined by & (binds first) and |, with parentheses, e.g. "0&(1|2)"
    public class LogicalSignature implements Signature {
        ArrayList<byte[]> parts = new ArrayList<byte[]>();
        String combination;
    }

    public class Malware implements Serializable {
        long id;
        String name;
        Signature signature;
    }



    ArrayList<Malware> hash = new ArrayList<>();

    public static String getHashFilename(Context context)
    {
        return context.getFilesDir() + "/hash";
    }

    public static String getLogicalDBFilename(Context context)
    {
        return context.getFilesDir() + "/logical";
    }


    public boolean loaded() {
        return mLoaded;
    }

    public void reload(Context context)
    {
        // Clearing the flag and the list lets load read both files again instead of returning at
        // once.
        mLoaded = false;
        hash.clear();
        System.gc();
        load(context);
    }

    public void load(Context context) {
        if (!mLoaded) {
            loadBinary(getHashFilename(context));
            loadBinary(getLogicalDBFilename(context));
            // The flag is set whatever loadBinary returns, so a failed file is not retried until
            // reload.
            mLoaded = true;
        }
    }

    public boolean loadBinary(String path) {
        File file = new File(path);
        try (FileInputStream in = new FileInputStream(file)) {
            BufferedInputStream bf = new BufferedInputStream(in, 65536);
            DataInputStream data = new DataInputStream(bf);

            mTimestamp = data.readLong();
            // Files that need a newer app version are rejected and leave the list unchanged; if
            // the package lookup fails, the check is skipped and the file is loaded.
            int versionCodeHash = data.readInt();
            try {
                PackageInfo packageInfo = Application.getInstance().getPackageManager().getPackageInfo(
                        Application.getInstance().getPackageName(), 0);
                // skip databases made for a newer version of the application
                if (versionCodeHash > packageInfo.versionCode) {
                    return false;
                }
            }
            catch (Exception e) {
            }

            int count = data.readInt();

            System.gc();
            hash.ensureCapacity(hash.size() + count);
            for (int i = 0; i < count; i++) {
                Malware malware = new Malware();
                // The id is the list position. For example, a hash file with 100 records gives ids
                // 0 to 99, and the logical file then starts at 100.
                malware.id = hash.size();
                malware.name = data.readUTF();
                byte signatureType = data.readByte();

                // A record with an unknown type byte is added with a null signature and no extra
                // bytes read.
                if (signatureType == SignatureHash) {
                    HashSignature signature = new HashSignature();
                    malware.signature = signature;
                    signature.fileSize = data.readInt();
                    byte hashType = data.readByte();
                    signature.hashType = hashType;
                    if (hashType == HashMD5) {
                        signature.hash = new byte[16];
                        data.read(signature.hash);
                    } else if (hashType == HashSHA1) {
                        signature.hash = new byte[20];
                        data.read(signature.hash);
                    } else if (hashType == HashSHA256) {
                        signature.hash = new byte[32];
                        data.read(signature.hash);
                    }
                } else if (signatureType == SignatureLogical) {
                    LogicalSignature signature = new LogicalSignature();
                    malware.signature = signature;
                    signature.combination = data.readUTF();
                    // The semicolon-separated hash strings become parts in file order, and the
                    // combination refers to them by index.
                    String[] hashes = data.readUTF().split(";");
                    for (String hash : hashes) {
                        signature.parts.add(Utils.stringToHash(hash));
                    }
                }
                hash.add(malware);
            }
            data.close();
            bf.close();
            System.gc();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On an I/O error, such as a missing file, this returns false, but records added before
        // the failure stay in the list.
        return false;
    }
}
