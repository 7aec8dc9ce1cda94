/*
 * Helpers with no shared state for the local file system and APK archives. The two directory
 * routines walk a tree through File.listFiles, recursing into subdirectories on request. One
 * collects entries into lists the caller owns, and the other deletes bottom-up. Sizes are scaled
 * by powers of 1024 into a number string and unit pair. APK icons are read through PackageManager
 * from an archive file that need not be installed.
 */
package net.alnolio.mobilesecurity.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

public class FileUtils {
    /**
     * Adds regular files to files and subdirectories to dirs, and either list may be null to skip
     * it. A subdirectory's contents are collected before the subdirectory itself is added, so with
     * recursive set each directory lands in dirs after everything beneath it. If dir is not a
     * directory, both lists stay untouched.
     */
    public static void getFiles(File dir, boolean recursive, ArrayList<File> files, ArrayList<File> dirs) {
        if(!dir.isDirectory()) return;

        File[] list = dir.listFiles();
        if(list != null) {
            for(File child : list) {
                if(child.isFile()) {
                    if(files != null)
                        files.add(child);
                }
                else if(child.isDirectory()) {
                    if(recursive)
                        getFiles(child, recursive, files, dirs);
                    if(dirs != null)
                        dirs.add(child);
                }
            }
        }
    }

    public static boolean deleteFile(File file) {
        return deleteFile(file, false);
    }

    /**
     * Once one deletion fails, success stays false and the remaining children are skipped. Without
     * recursive, a subdirectory is left in place, and the final file.delete() on the parent then
     * returns false because the parent is not empty.
     */
    public static boolean deleteFile(File file, boolean recursive) {
        if(file.isDirectory()) {
            boolean success = true;
            File[] children = file.listFiles();
            // A directory that cannot be listed cannot be emptied.
            if(children == null) return false;
            for(File child : children) {
                if(child.isDirectory()) {
                    if(recursive)
                        if(success) success = deleteFile(child, recursive);
                }
                else {
                    if(success) success = child.delete();
                }
            }

            if(success) success = file.delete();
            return success;
        }

        return file.delete();
    }

    /**
     * Each unit step is 1024. For example, 1536 gives 1536/1024 = 1.5, returned as "1.50" with
     * "KB", while 500 keeps divisor 1 and becomes "500.00" with "bytes". GB is the largest unit,
     * and the number is formatted in the default locale.
     */
    public static Map.Entry<String, String> formatSize(long size) {
        long one = 1024;
        String unit = "bytes";

        if(size >= one) {
            if((size/one) >= one) {
                if((size/one/one) >= one) {
                    one = one*one*one;
                    unit = "GB";
                }
                else {
                    one = one*one;
                    unit = "MB";
                }
            }
            else
                unit = "KB";
        }
        else
            one = 1;

        String s = String.format("%.2f", (float)size/one);
        return new AbstractMap.SimpleEntry<>(s, unit);
    }

    public static Drawable getAPKIcon(Context ctx, String apkPath) {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo pInfo = pm.getPackageArchiveInfo(apkPath, 0);
        if(pInfo != null) {
            ApplicationInfo info = pInfo.applicationInfo;
            // Pointing both source paths at the archive lets loadIcon resolve the icon from that
            // file rather than from an installed package.
            info.sourceDir = apkPath;
            info.publicSourceDir = apkPath;
            return info.loadIcon(pm);
        }

        return null;
    }
}
