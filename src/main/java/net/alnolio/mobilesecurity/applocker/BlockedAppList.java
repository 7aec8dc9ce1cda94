package net.alnolio.mobilesecurity.applocker;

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

/**
 * List of locked package names. It is stored in the app's files directory as consecutive writeUTF
 * records, with no count or header, the same way IgnoredApps stores its list.
 */
public class BlockedAppList {
    List<String> mLockedPackageNames = new ArrayList<>();

    void addApp(String package_name){
        mLockedPackageNames.add(package_name);
    }

    void removeApp(String package_name){
        mLockedPackageNames.remove(package_name);
    }

    boolean isLocked(String package_name){
        return mLockedPackageNames.contains(package_name);
    }

    public boolean hasLockedApps(){
        return !mLockedPackageNames.isEmpty();
    }

    public void load(Context context) {
        // Cleared first so that reloading does not duplicate entries. A missing file or any read
        // error ends loading silently and keeps whatever was read so far.
        mLockedPackageNames.clear();
        File file = new File(context.getFilesDir() + "/" + Filename);
        try (FileInputStream inputStream = new FileInputStream(file)) {
            BufferedInputStream bis = new BufferedInputStream(inputStream, 64 * 1024);
            DataInputStream dis = new DataInputStream(bis);
            while (bis.available() > 0) {
                mLockedPackageNames.add(dis.readUTF());
            }
            dis.close();
        }
        catch (IOException e) {
        }
    }

    /**
     * Replaces the whole file with the current list. I/O errors are swallowed.
     */
    void save(Context context){
        try {
            File file = new File(context.getFilesDir() + "/" + Filename);
            FileOutputStream outputStream = new FileOutputStream(file);
            BufferedOutputStream buff = new BufferedOutputStream(outputStream, 64 * 1024);
            DataOutputStream dos = new DataOutputStream(buff);
            for(String item: mLockedPackageNames)
                dos.writeUTF(item);
            dos.close();
        }
        catch(IOException e){
        }
    }

    static final String Filename = "LockedApps.bin";
}
