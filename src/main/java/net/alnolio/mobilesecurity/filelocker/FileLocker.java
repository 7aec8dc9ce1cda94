/*
 * Holds one AES key and stores it in the external cache directory, encrypted under a password. A
 * caller either generates a fresh 256-bit key with createKey and stores it with saveKey, or
 * restores it with loadKey when keyExists finds the key file. mKey is the state these methods
 * share: createKey and loadKey fill it, and saveKey reads it, so saveKey needs one of them first.
 * Every failure is printed and reported as false.
 */
package net.alnolio.mobilesecurity.filelocker;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.alnolio.mobilesecurity.Utils;

public class FileLocker {
    File mFile;
    SecretKey mKey = null;

    public FileLocker(Context ctx) {
        mFile = new File(ctx.getExternalCacheDir() + "/test.ks");
    }

    public boolean keyExists() {
        return mFile.exists();
    }

    /**
     * The MD5 digest of the password, from Utils, is the AES key that decrypts the stored bytes. A
     * wrong password typically fails on padding inside the try block, which leaves mKey unchanged
     * and returns false.
     */
    boolean loadKey(String password) {
        try {
            FileInputStream in = new FileInputStream(mFile);
            byte[] raw = new byte[(int)mFile.length()];
            in.read(raw);
            in.close();

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
                    Utils.stringToMD5(password), "AES"));

            byte[] key = cipher.doFinal(raw);
            mKey = new SecretKeySpec(key, "AES");
            return true;
        }
        catch (Exception e) { e.printStackTrace(); }

        return false;
    }

    public boolean createKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            mKey = generator.generateKey();

            return true;
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (Exception e) { e.printStackTrace(); }

        return false;
    }

    public boolean saveKey(String password) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
                    Utils.stringToMD5(password), "AES"));

            byte[] raw = cipher.doFinal(mKey.getEncoded());

            try (FileOutputStream out = new FileOutputStream(mFile)) {
                out.write(raw);
                out.close();
            }
            return true;
        }
        catch (Exception e) { e.printStackTrace(); }

        return false;
    }
}
