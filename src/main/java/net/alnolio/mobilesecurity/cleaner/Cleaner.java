/*
 * Finds deletable data and organises it into sections of groups. Each call to scan appends app
 * cache groups (one per installed package that has cache files), then an APK section and a
 * temporary-files section built from a walk of external storage. A section is added only when it
 * has at least one group, and its groups are sorted first, so each call appends up to three
 * sections in that order. Each group carries the files and directories to remove plus a delete
 * flag, which the UI toggles and the clean step reads.
 */
package net.alnolio.mobilesecurity.cleaner;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.alnolio.mobilesecurity.R;
import net.alnolio.mobilesecurity.Utils;
import net.alnolio.mobilesecurity.common.FileUtils;

public class Cleaner {

    public enum GroupType {
        Unknwon,
        App,
        External,
        Folder,
        File,
    }

    /**
     * These paths are relative to the external storage root. A directory matches only when its
     * path after the root equals one of them exactly, including case.
     */
    final static String[] sCleanableDirectories = {
        "/DCIM/.thumbnails",
        "/Download/du_gdt_download",
        "/.estrongs/tmp",
        "/.UTSystemConfig",
        "/Tencent",
        "/amap"
    };

    public class CacheGroup implements  Comparable<CacheGroup>{

        /**
         * App cache groups keep Unknwon; only the external scan sets File or Folder, and both
         * compareTo and the adapter branch on this value.
         */
        GroupType type = GroupType.Unknwon;

        /**
         * Defaults to true, so a group is selected unless its section's setDelete or the APK scan
         * clears it.
         */
        boolean delete = true;

        private ArrayList<File> files = new ArrayList<File>();
        private ArrayList<File> dirs = new ArrayList<File>();

        String name = "";
        Drawable img = null;
        /**
         * Grows only through addFile, by each file's length at the time it is added. Directories
         * add nothing, so folder groups report 0 bytes.
         */
        long sizeinBytes = 0;

        CacheGroup() {}

        void addFile(File file) {
            files.add(file);
            sizeinBytes += file.length();
        }

        void addDir(File dir) {
            dirs.add(dir);
        }

        boolean getDelete() {
            return delete;
        }

        void setDelete(boolean delete) {
            this.delete = delete;
        }

        ArrayList<File> getFiles() {
            return files;
        }

        ArrayList<File> getDirs() {
            return dirs;
        }

        @Override
        public int compareTo(CacheGroup cacheGroup) {
            if (type == GroupType.Folder && cacheGroup.type == GroupType.File) {
                return -1;
            }
            if (type == GroupType.File && cacheGroup.type == GroupType.Folder) {
                return 1;
            }
            return name.compareTo(cacheGroup.name);
        }
    }

    public class CacheSection {
        private ArrayList<CacheGroup> groups = new ArrayList<CacheGroup>();

        String name = "";
        Drawable img = null;
        boolean delete = true;

        boolean getDelete() {
            return delete;
        }

        /**
         * Pushes the value only to the groups held at the time of the call.
         */
        void setDelete(boolean value) {
            delete = value;
            for (CacheGroup group : groups) {
                group.setDelete(value);
            }
        }

        ArrayList<CacheGroup> getGroups() {
            return groups;
        }

        int getFileCount() {
            int count = 0;

            for (CacheGroup group : groups) {
                count += group.files.size();
            }

            return count;
        }

        long getSize() {
            long size = 0;

            for (CacheGroup group : groups) {
                size += group.sizeinBytes;
            }

            return size;
        }

        void sort() {
            Collections.sort(groups);
        }
    }

    ArrayList<CacheSection> mSections = new ArrayList<CacheSection>();

    /**
     * Appends to mSections without clearing it, so the sections keep the order app cache, APK,
     * temporary files.
     */
    public void scan(Context context) {
        scanCache(context);
        scanExternal(context);
    }

    private void scanCache(Context context) {
        CacheSection section = new CacheSection();
        section.name = context.getResources().getString(R.string.service_cleaner_type_app_cache);
        section.setDelete(true);

        PackageManager pm = context.getPackageManager();
        List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_META_DATA);

        for (int i = 0; i < apps.size(); i++) {
            PackageInfo pi = apps.get(i);

            try {
                // CONTEXT_IGNORE_SECURITY lets this obtain another package's context so that its
                // cache directories can be located. A package that cannot be found is skipped by
                // the catch below.
                Context ctx = context.createPackageContext(pi.packageName, Context.CONTEXT_IGNORE_SECURITY);
                File baseDir = ctx.getCacheDir();
                File extDir = ctx.getExternalCacheDir();
                ArrayList<File> files = new ArrayList<File>();
                ArrayList<File> dirs = new ArrayList<File>();

                if (baseDir != null) {
                    FileUtils.getFiles(baseDir, true, files, dirs);
                }

                if (extDir != null) {
                    FileUtils.getFiles(extDir, true, files, dirs);
                }

                // A package whose cache directories yield no files gets no group, even if they
                // contain directories.
                if (files.size() == 0) {
                    continue;
                }

                CacheGroup group = new CacheGroup();
                for (File file : files) {
                    group.addFile(file);
                }
                for (File dir : dirs) {
                    group.addDir(dir);
                }
                group.name = Utils.getAppName(context, pi);
                group.img = pi.applicationInfo.loadIcon(pm);

                section.groups.add(group);

            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        if (section.groups.size() > 0) {
            section.sort();
            mSections.add(section);
        }
    }

    private void scanExternal(Context context) {
        CacheSection apkSection = new CacheSection();
        apkSection.name = "APK";
        // APKs start unselected. This call clears only the section flag, because the section is
        // still empty; each APK group clears its own flag below.
        apkSection.setDelete(false);

        CacheSection externalSection = new CacheSection();
        externalSection.name = context.getResources().getString(R.string.service_cleaner_type_temporary_files);

        // Without mounted external storage, both sections stay empty and neither one is added.
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            scanExternal(context, externalStorageDirectory, apkSection, externalSection);
        }

        if (apkSection.groups.size() > 0) {
            apkSection.sort();
            mSections.add(apkSection);
        }
        if (externalSection.groups.size() > 0) {
            externalSection.sort();
            mSections.add(externalSection);
        }
    }

    private void scanExternal(Context context, File baseDir, CacheSection resultApkSection, CacheSection resultExternalSection) {

        ArrayList<File> files = new ArrayList<File>();
        ArrayList<File> dirs = new ArrayList<File>();
        ArrayList<File> tmpFiles = new ArrayList<File>();
        ArrayList<File> apkFiles = new ArrayList<File>();
        ArrayList<File> cleanDirs = new ArrayList<File>();

        FileUtils.getFiles(baseDir, true, files, dirs);

        for (File file : files) {
            // The extension is whatever follows the last dot of the whole path, compared ignoring
            // case. For example, /sdcard/a.TMP gives TMP and matches, while /sdcard/b.apk.bak
            // gives bak and matches neither list.
            int idx = file.getAbsolutePath().lastIndexOf('.');
            String ext = "";
            if (idx != -1) {
                ext = file.getAbsolutePath().substring(idx + 1);
            }

            if (ext.equalsIgnoreCase("tmp")) {
                tmpFiles.add(file);
            }

            if (ext.equalsIgnoreCase("apk")) {
                apkFiles.add(file);
            }
        }

        for (File dir : dirs) {
            for (String cleandir : sCleanableDirectories) {
                // Relies on every dir path beginning with baseDir's path. For example,
                // /storage/emulated/0/DCIM/.thumbnails minus the root /storage/emulated/0 leaves
                // /DCIM/.thumbnails.
                if (dir.getAbsolutePath().substring(baseDir.getAbsolutePath().length()).equals(cleandir)) {
                    cleanDirs.add(dir);
                }
            }
        }

        // Each APK or temporary file becomes its own File group holding just that file, so the
        // group's size is that file's length.
        for (File apkFile : apkFiles) {
            CacheGroup group = new CacheGroup();
            group.name = apkFile.getName();
            group.img = FileUtils.getAPKIcon(context, apkFile.getAbsolutePath());
            group.setDelete(false);
            group.addFile(apkFile);
            group.type = GroupType.File;

            resultApkSection.groups.add(group);
        }

        for (File tmpFile : tmpFiles) {
            CacheGroup group = new CacheGroup();
            group.name = tmpFile.getName();
            group.img = context.getResources().getDrawable(R.drawable.ic_file);
            group.addFile(tmpFile);
            group.type = GroupType.File;

            resultExternalSection.groups.add(group);
        }

        // Each matched directory becomes a Folder group holding only the directory, so its shown
        // size and file count stay 0.
        for (File dir : cleanDirs) {
            CacheGroup group = new CacheGroup();
            group.name = dir.getName();
            group.img = context.getResources().getDrawable(R.drawable.ic_folder);
            group.type = GroupType.Folder;
            group.addDir(dir);

            resultExternalSection.groups.add(group);
        }
    }
}
