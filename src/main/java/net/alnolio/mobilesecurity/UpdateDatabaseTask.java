/*
 * Refreshes the local detection database at most once a day on a background thread. doInBackground
 * checks the scanner's database timestamp and downloads a JSON manifest. If the manifest is newer
 * and the installed app version meets its minimum, it fetches each listed file, compares its MD5
 * with the manifest, inflates it with deflate and copies it into the files directory. The scanner
 * reloads its database only if no hash check, decompression or copy failed. Three scratch files in
 * the files directory are reused for every download and deleted at the end.
 */
package net.alnolio.mobilesecurity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.deflate.DeflateCompressorInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Download database information from the server and update the local database.
public class UpdateDatabaseTask extends AsyncTask<String, Integer, String> {
	// Update interval.
	private static final long UpdateInterval = 1000 * 60 * 60 * 24; // 1 day.
	/**
	 * Supplies the files directory, the Application object and the DownloadTask context.
	 */
	private Context context;
	private PowerManager.WakeLock mWakeLock;
	
	public UpdateDatabaseTask(Context context) {
		this.context = context;
	}

    @Override
    protected String doInBackground(String... args) {
        // Becomes true once a manifest is accepted, and each failing file sets it back to false.
        boolean updated = false;
        Date now = new Date();
        // Stays 0 if the package lookup fails, so any manifest with a positive minimum_version is
        // then rejected.
        long currentAppVersion = 0;
        Application application = (Application)context.getApplicationContext();

        try {
        	currentAppVersion = application.
	        		getPackageManager().
	        		getPackageInfo(application.getPackageName(), 0).versionCode;
        } catch (Exception e){}
        
        // Timestamps are in milliseconds; e.g. a database stamped 25 hours ago passes the 24-hour
        // interval, while one stamped 23 hours ago skips the whole update and the task returns
        // null.
        if (now.getTime() - application.getScanner().getDatabaseTimestamp() >= UpdateInterval) {
        	// Download manifest.
        	DownloadTask task = new DownloadTask(context);
        	File manifestFile = new File(context.getFilesDir(), "manifest.json");
        	File compressedFile = new File(context.getFilesDir(), "file.compressed");
        	File uncompressedFile = new File(context.getFilesDir(), "file");
        	
        	// DownloadTask's doInBackground is called directly, so the download finishes on this
        	// thread before the manifest is parsed.
        	task.doInBackground("https://updates.example/manifest.json", manifestFile.getAbsolutePath());
        	// parseManifest never returns null; if reading fails before the timestamp is set, the
        	// timestamp stays 0 and the newer-than check below rejects it for any non-negative
        	// database timestamp.
        	Update update = parseManifest(manifestFile.getAbsolutePath());
        	
        	// Download files and unzip them.
        	if (update != null && update.timestamp > application.getScanner().getDatabaseTimestamp() &&
        			currentAppVersion >= update.minimumCompatibleVersion) {
        		updated = true;
        		for (Update.File file : update.files) {
        			File destination = new File(context.getFilesDir(), file.filename);
        			// Canonical paths resolve ".." segments, so a name such as "../x" is skipped
        			// here without affecting updated.
        			if (!isInsideFolder(context.getFilesDir(), destination)) {
        				// File name points outside the files directory.
        				continue;
        			}
        			
                	// Every download overwrites the same compressed scratch file.
                	task.doInBackground(file.fileURL, compressedFile.getAbsolutePath());
                	byte[] localFileHash = Utils.getHash(compressedFile.getAbsolutePath(), "MD5");
                	String fileHash = Utils.hashToString(localFileHash);
                	
                	// The comparison is a plain string match, so the manifest md5 must use the
                	// same format as hashToString.
                	if (fileHash.equals(file.md5)) {
                		if (unzip(compressedFile.getAbsolutePath(), uncompressedFile.getAbsolutePath())) {
	                		if (!Utils.copyFile(uncompressedFile, destination)) {
	                			updated = false;
	                		}
                		} else {
                			// Decompression failed: abort the update.
                			updated = false;
                			// Stops at the first decompression failure; files copied earlier stay
                			// in place and are not rolled back.
                			break;
                		}
                	} else {
                		// Integrity verification failed: the update is not complete.
                		updated = false;
                		continue;
                	}
        		}
        		
        		if (updated) {
        			// Reached only when every processed file passed its hash, inflate and copy
        			// steps.
        			application.getScanner().reloadDatabase(context);
        		}
        	}
        	
        	// Scratch files are removed whether the update succeeded, failed or was rejected.
        	manifestFile.delete();
        	compressedFile.delete();
        	uncompressedFile.delete();
        	System.gc();
        }
        
        return null;
    }
    
    // Check that a file lies within the given folder.
    private static boolean isInsideFolder(File base, File target) {
    	try {
    		String basePath = base.getCanonicalPath();
    		String targetPath = target.getCanonicalPath();
    		return targetPath.startsWith(basePath + File.separator);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
    // Parse JSON manifest including the names of all files, URLs and their checksum.
    private Update parseManifest(String path) {
    	Update update = new Update();
    	File file = new File(path);
    			
    	// The whole file is read into one string, with its line breaks dropped, before JSON
    	// parsing.
    	try (FileInputStream in = new FileInputStream(file)) {
	        BufferedInputStream bin = new BufferedInputStream(in, 1024 * 64);
	        BufferedReader reader = new BufferedReader(new InputStreamReader(bin), 1024 * 128); 
	        String line = null;
	        String json = "";
	        
	        while ((line = reader.readLine()) != null) {
	        	json += line;
	        }

	        JSONObject manifest = new JSONObject(json);
	        // A missing key or a wrong type throws, and parsing stops with whatever fields and
	        // files were filled so far.
	        update.minimumCompatibleVersion = manifest.getInt("minimum_version");
	        update.timestamp = manifest.getLong("timestamp");
	        
	        JSONArray files = manifest.getJSONArray("files");
	        for (int i = 0; i < files.length(); i++) {
	        	Update.File updateFile = new Update.File();
	        	updateFile.filename = files.getJSONObject(i).getString("name");
	        	updateFile.fileURL = files.getJSONObject(i).getString("url");
	        	updateFile.md5 = files.getJSONObject(i).getString("md5");
	        	update.files.add(updateFile);
	        }
	        
    	} catch (IOException | JSONException e) {
    		
    	}
    	
    	return update;
    }
    
	// Unzip a file using deflate algorithm.
	private boolean unzip(String sourcePath, String destinationPath) {
		try (FileInputStream fin = new FileInputStream(new File(sourcePath));
		     FileOutputStream fout = new FileOutputStream(new File(destinationPath))) {
		    CompressorInputStream input = new DeflateCompressorInputStream(fin);
		    byte[] buffer = new byte[1024 * 64];
		    int length;
	
		    while (-1 != (length = input.read(buffer))) {
		    	fout.write(buffer, 0, length);
		    }

		    fout.close();
		    input.close();
		    return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	// Contains info about the database update. 
	public static class Update {
    	/**
    	 * One manifest entry: a target name relative to the files directory, a download URL and
    	 * the expected MD5.
    	 */
    	public static class File {
    		String filename;
    		String fileURL;
    		String md5;
    	}
    	
    	/**
    	 * Compared with the app versionCode and with the scanner's database timestamp
    	 * respectively.
    	 */
    	long minimumCompatibleVersion;
    	long timestamp;
    	
    	// List of files included in this update.
    	ArrayList<File> files = new ArrayList<File>();
    }
}
