/*
 * Keeps an in-memory list of package names and persists it to a binary file in the app's private
 * files directory. save writes each name as a length-prefixed modified UTF-8 string through
 * DataOutputStream, replacing the file's content, and load clears the list and reads those strings
 * back in the same order. I/O errors are swallowed in both directions, so a missing or unreadable
 * file leaves an empty or partial list.
 */
package net.alnolio.mobilesecurity;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IgnoredApps {
    /**
     * Insertion order; duplicates are possible because addApp doesn't check contains.
     */
    List<String> mIgnoredPackageNames = new ArrayList<>();

    void addApp(String app){
        mIgnoredPackageNames.add(app);
    }

    void removeApp(String package_name){
        // Removes only the first equal entry; an absent name leaves the list unchanged.
        mIgnoredPackageNames.remove(package_name);
    }

    boolean isIgnored(String app){
        return mIgnoredPackageNames.contains(app);
    }

    public void load(Context context) {
        mIgnoredPackageNames.clear();
        File file = new File(context.getFilesDir() + "/" + Filename);
        try (FileInputStream inputStream = new FileInputStream(file)) {
            BufferedInputStream bis = new BufferedInputStream(inputStream, 64 * 1024);
            DataInputStream dis = new DataInputStream(bis);
            // Reads until the buffered stream reports no more bytes, one length-prefixed entry per
            // readUTF. A truncated entry throws EOFException, which the catch swallows, keeping
            // the names read before it.
            while (bis.available() > 0) {
                String packageName = dis.readUTF();
                mIgnoredPackageNames.add(packageName);
            }
            dis.close();
        }
        catch (IOException e) {
        }

    }

    public void save(Context context){
        try {
            // FileOutputStream truncates an existing file, so the file ends up holding only the
            // current list.
            File file = new File(context.getFilesDir()+"/"+Filename);
            FileOutputStream outputStream = new FileOutputStream(file);
            BufferedOutputStream buff = new BufferedOutputStream(outputStream, 64*1024);
            DataOutputStream dos = new DataOutputStream(buff);
            for(String item: mIgnoredPackageNames)
                dos.writeUTF(item);
            // Closing flushes the 64 KB buffer; until then the names may not reach the file.
            dos.close();
        }
        catch(IOException e){
        }
    }

    class AppUnlocked
    {
        String mPackageName;
    }

    /**
     * Name relative to getFilesDir, shared by load and save.
     */
    static final String Filename = "IgnoredApps.bin";
}
