/*
 * Drives the scanner against files written to the emulated external storage. Single-file checks
 * call scanFile directly. Full scans are queued through ScanService, run by the Host shadow, and
 * read back from the latest scan-finished broadcast. Each test starts from the shipped database,
 * reloaded in setUp. Tests that need exact rules write a one-signature database with database()
 * and load it in place of the shipped one. The cases cover hash-and-size records, logical
 * expressions over hex substrings, archive entries, cancellation, absent files and deleted
 * database files.
 */
package net.alnolio.mobilesecurity;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import net.alnolio.mobilesecurity.common.BoyerMoore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scanning engine: Scanner over the shipped Database, driven by ScanService's full scan. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Queue.class)
public class ScannerTest {

    private Application app;
    private Scanner scanner;

    @Before
    public void setUp() {
        // External storage must be mounted before anything writes through external() below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = (Application) RuntimeEnvironment.getApplication();
        // The shipped database is extracted and reloaded before every test, so a database loaded
        // by an earlier test never carries over.
        Utils.extractDatabase(app);
        scanner = app.getScanner();
        scanner.reloadDatabase(app);
        Host.takeQueued();
    }

    @Test
    public void fullScanReportsEicarFileOnly() throws Exception {
        File eicar = write(external("Download/eicar.com"), Host.EICAR.getBytes());
        File clean = write(external("notes.txt"), "just a note".getBytes());
        // The shipped database's timestamp must be set, positive and earlier than now; once the
        // database files are deleted it drops to 0, as the last test shows.
        long timestamp = scanner.getDatabaseTimestamp();
        assertTrue(timestamp > 0 && timestamp < System.currentTimeMillis());

        ScanResult results = fullScan();
        assertEquals("EICAR-Test-File", found(results, eicar));
        assertNull(found(results, clean));
        // Exactly one file threat across the whole scanned storage, so the clean note and every
        // other file go unreported.
        assertEquals(1, count(results));
    }

    @Test
    public void hashAndSizeRules() throws Exception {
        File eicar = write(external("eicar.com"), Host.EICAR.getBytes());
        File changed = write(external("eicar2.com"), (Host.EICAR + " ").getBytes());
        // each hash type on its own, with the size 0 (any), 68 (the file's) and 69 (another)
        String[][] types = {{"MD5", "0"}, {"SHA-256", "2"}};
        // type[1] is the hash-kind byte written into the record; MD5 digests are 16 bytes and
        // SHA-256 digests 32, so each record's length follows from its type.
        for (String[] type : types) {
            byte[] digest = MessageDigest.getInstance(type[0]).digest(Host.EICAR.getBytes());
            for (int size : new int[]{0, 68, 69}) {
                // The record after the header has four parts: a leading byte (0 here, 1 in
                // logicalCombination), the size as an int, the hash-kind byte and the raw digest.
                File db = database(out -> {
                    out.writeByte(0);
                    out.writeInt(size);
                    out.writeByte(Integer.parseInt(type[1]));
                    out.write(digest);
                });
                assertTrue(scanner.loadDatabase(db.getPath(), true));
                // Only size 69 differs from the file, so only that case gives null; the message
                // names the type and size of any failing case.
                assertEquals(type[0] + " " + size, size == 69 ? null : "Test", scanner.scanFile(eicar.getPath()));
                // The trailing space changes the digest, so the altered copy never matches,
                // whatever the size.
                assertNull(scanner.scanFile(changed.getPath()));
            }
        }
    }

    @Test
    public void logicalCombination() throws Exception {
        // the shipped 0&1 on two substrings, without the whole file
        File both = write(external("both.bin"), "..EICAR-STANDARD-ANTIVIRUS..TEST-FILE!..".getBytes());
        File one = write(external("one.bin"), "..EICAR-STANDARD-ANTIVIRUS..".getBytes());
        // With both substrings present, the shipped logical signature's name comes back; with only
        // the first, the & fails and nothing is reported.
        assertEquals("EICAR-Test-Logical", scanner.scanFile(both.getPath()));
        assertNull(scanner.scanFile(one.getPath()));

        // "|" and parentheses, "&" binding first
        File db = database(out -> {
            out.writeByte(1);
            // The indices refer to the ;-separated hex patterns that follow: 0 is AAA, 1 BBB, 2
            // CCC, 3 DDD.
            out.writeUTF("3|0&(1|2)");
            out.writeUTF(hex("AAA") + ";" + hex("BBB") + ";" + hex("CCC") + ";" + hex("DDD"));
        });
        assertTrue(scanner.loadDatabase(db.getPath(), true));
        // xAAAxCCCx matches 0 and 2, so 0&(1|2) holds. xAAAx lacks both 1 and 2, and xBBBxCCCx
        // lacks 0. xDDDx matches through 3 alone, which would fail if | bound first, since
        // (3|0)&(1|2) would still need BBB or CCC.
        String[][] cases = {{"xAAAxCCCx", "Test"}, {"xAAAx", null}, {"xBBBxCCCx", null}, {"xDDDx", "Test"}};
        for (String[] c : cases) {
            // Each case overwrites c.bin before scanning it.
            assertEquals(c[0], c[1], scanner.scanFile(write(external("c.bin"), c[0].getBytes()).getPath()));
        }
        // text above code 127
        assertEquals(4, new BoyerMoore("abc".getBytes()).search("ab\u00e9 abc".toCharArray()));
    }

    @Test
    public void archiveContentOnlyWithPreference() throws Exception {
        File zip = external("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("inner/eicar.com"));
            out.write(Host.EICAR.getBytes());
        }
        // Without the preference, the zip itself is not reported and no per-entry broadcast names
        // the inner file.
        assertNull(found(fullScan(), zip));
        // broadcast() searches every intent sent so far, so this check must come before the
        // preference is turned on and a second scan runs.
        assertFalse(broadcast(ScanService.mBroadcastScanAppInternal, "inner/eicar.com"));

        // commit() writes synchronously, so the next scan already reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("scan_archive_content", true).commit();
        // With archive contents scanned, the threat inside is reported under the zip's own path.
        assertEquals("EICAR-Test-File", found(fullScan(), zip));
        assertTrue(broadcast(ScanService.mBroadcastScanAppInternal, "inner/eicar.com"));
    }

    @Test
    public void cancelMissingFileAndMissingDatabase() throws Exception {
        String eicar = write(external("eicar.com"), Host.EICAR.getBytes()).getPath();
        // A cancel requested through ScanService makes scanFile return null even for a known file,
        // until resetCancel clears it.
        ScanService.cancelScan();
        assertNull(scanner.scanFile(eicar));
        scanner.resetCancel();
        assertEquals("EICAR-Test-File", scanner.scanFile(eicar));

        // An absent file yields null rather than an exception.
        assertNull(scanner.scanFile(external("absent.apk").getPath(), true));

        // Once both database files are deleted and reloaded, no signatures remain: the timestamp
        // becomes 0 and the test file goes undetected.
        assertTrue(new File(Database.getHashFilename(app)).delete());
        assertTrue(new File(Database.getLogicalDBFilename(app)).delete());
        scanner.reloadDatabase(app);
        assertEquals(0, scanner.getDatabaseTimestamp());
        assertNull(scanner.scanFile(eicar));
    }

    /** Queues a full scan as the app does, runs it as the host would, returns its results. */
    private ScanResult fullScan() {
        ScanService.enqueueWork(app, new Intent().putExtra("action", "scanAll"));
        Host.runQueued();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searched from the end because earlier scans in the same test also broadcast a finish,
        // and the latest one belongs to this scan.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (ScanService.mBroadcastScanFinished.equals(sent.get(i).getAction()))
                return (ScanResult) sent.get(i).getSerializableExtra("results");
        }
        // Reached only when the queued work sent no finish broadcast at all.
        throw new AssertionError("no scan finished");
    }

    private static String found(ScanResult results, File file) {
        for (ScanResult.Threat threat : results.detectedThreats) {
            // Matches by absolute path, which external() already yields; threats that are not
            // files are skipped.
            if (threat instanceof ScanResult.ThreatFile && ((ScanResult.ThreatFile) threat).filename.equals(file.getAbsolutePath()))
                return ((ScanResult.ThreatFile) threat).malwareName;
        }
        return null;
    }

    private static int count(ScanResult results) {
        int files = 0;
        // Only file threats are counted, so other kinds in the same result leave the total
        // unchanged.
        for (ScanResult.Threat threat : results.detectedThreats)
            if (threat instanceof ScanResult.ThreatFile) files++;
        return files;
    }

    private boolean broadcast(String action, String filename) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction()) && filename.equals(intent.getStringExtra("filename")))
                return true;
        }
        return false;
    }

    private static File external(String name) {
        // Parent directories are created so nested names such as Download/eicar.com can be written
        // directly.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        return file;
    }

    private static File write(File file, byte[] content) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    private static String hex(String text) {
        // Signum 1 reads the bytes as an unsigned number, so AAA becomes 414141; leading zero
        // digits would be dropped, but plain letters never produce them.
        return new BigInteger(1, text.getBytes()).toString(16);
    }

    /**
     * Writes one signature's body after database() has written the header.
     */
    interface Record {
        void write(DataOutputStream out) throws Exception;
    }

    /** A database file in Database's format holding one signature named "Test". */
    private File database(Record record) throws Exception {
        // The same cache file is used on every call, so each database() call replaces the previous
        // test database.
        File file = new File(app.getCacheDir(), "test.db");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // The header is a long of 1000, two ints of 1, and the signature name with writeUTF's
            // length prefix.
            out.writeLong(1000);
            out.writeInt(1);
            out.writeInt(1);
            out.writeUTF("Test");
            record.write(out);
        }
        return file;
    }
}
