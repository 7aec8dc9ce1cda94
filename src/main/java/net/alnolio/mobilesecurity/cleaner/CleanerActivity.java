/*
 * Runs the cleaner screen. On creation it shows a blocking progress dialog and scans on a
 * background task, then binds the results to the expandable list and shows their total size and
 * file count. The adapter and the clean task share the same Cleaner.mSections objects, so checkbox
 * changes decide what gets removed. The floating button starts the clean task, which deletes the
 * selected entries and then closes the activity.
 */
package net.alnolio.mobilesecurity.cleaner;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.Map;

import net.alnolio.mobilesecurity.R;
import net.alnolio.mobilesecurity.common.FileUtils;

public class CleanerActivity extends AppCompatActivity {

    Cleaner mCleaner = new Cleaner();
    ExpandableListView mListView;
    TextView mTextViewTotalSize;
    TextView mTextViewUnit;
    TextView mTextViewFileCount;
    ProgressDialog mProgressDialog;
    /**
     * Kept because, inside the anonymous tasks, this refers to the task and not to the activity.
     */
    CleanerActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;

        setContentView(R.layout.activity_cleaner);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mProgressDialog.setMessage(getResources().getString(R.string.service_cleaner_cleaning_device));
                mProgressDialog.show();
                // mCleanTask is a single AsyncTask instance, which the platform lets execute only
                // once; the activity finishes when it completes.
                mCleanTask.execute();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.service_cleaner_scanning_device));
        mProgressDialog.setIndeterminate(true);
        // Non-cancelable, so the dialog stays up until the scan's onPostExecute hides it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        mListView = (ExpandableListView) findViewById(R.id.listViewCacheGroup);
        mTextViewTotalSize = (TextView) findViewById(R.id.textViewTotalSize);
        mTextViewUnit = (TextView) findViewById(R.id.textViewUnit);
        mTextViewFileCount = (TextView) findViewById(R.id.textViewTotalFileCount);
        mScanTask.execute();
    }

    AsyncTask<Void, Void, Void> mScanTask = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the main thread and only fills mSections; all view updates wait for
            // onPostExecute on the main thread.
            mCleaner.scan(mActivity);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mProgressDialog.hide();
            // The adapter gets the same list that the clean task later walks.
            mListView.setAdapter(new CleanGroupAdapter(mActivity, mCleaner.mSections));

            long totalsize = 0;
            long filecount = 0;

            for (Cleaner.CacheSection section : mCleaner.mSections) {
                totalsize += section.getSize();
                // Only files are counted. For example, sections holding 3 files and 2 files plus a
                // folder group show 5 files, and the folder adds 0 bytes.
                filecount += section.getFileCount();
            }

            getTotalExternalMemorySize();
            getTotalInternalMemorySize();
            getAvailableInternalMemorySize();
            getAvailableExternalMemorySize();

            Map.Entry<String, String> size = FileUtils.formatSize(totalsize);
            mTextViewTotalSize.setText(size.getKey());
            mTextViewUnit.setText(size.getValue());
            mTextViewFileCount.setText(mActivity.getResources().getString(R.string.service_cleaner_files_count, filecount));
        }
    };

    AsyncTask<Void, Void, Void> mCleanTask = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... voids) {
            for (Cleaner.CacheSection section : mCleaner.mSections) {
                // A section whose own flag is false is skipped entirely, even if some of its
                // groups are flagged. The APK section starts this way until its row is checked.
                if (!section.getDelete()) {
                    continue;
                }

                for (Cleaner.CacheGroup group : section.getGroups()) {
                    if (!group.getDelete()) {
                        continue;
                    }

                    for (File file : group.getFiles()) {
                        FileUtils.deleteFile(file);
                    }
                    for (File dir : group.getDirs()) {
                        // Each selected group's files are deleted one by one first, then its
                        // directories with the extra true argument.
                        FileUtils.deleteFile(dir, true);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mProgressDialog.dismiss();
            // Closes the screen instead of rescanning, so the list is never redrawn after the
            // deletion.
            finish();
        }
    };

    public static boolean externalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // Free bytes are available blocks times block size, e.g. 1,000,000 blocks of 4,096 bytes
        // give 4,096,000,000. Both factors are long, so the product cannot overflow an int.
        return availableBlocks * blockSize;
    }

    public static long getTotalInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return totalBlocks * blockSize;
    }

    public static long getAvailableExternalMemorySize() {
        // Returns 0 when external storage is not mounted, without querying StatFs.
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return availableBlocks * blockSize;
        } else {
            return 0;
        }
    }

    public static long getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            return totalBlocks * blockSize;
        } else {
            return 0;
        }
    }
}
