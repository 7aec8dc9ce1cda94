/*
 * Tests the signature-database update job end to end under Robolectric. setUp installs and loads
 * the shipped database, writes a sample file that only a feed signature matches, and starts
 * StandInServer over a temporary feed folder. Each test writes feed files with feed(), picks a
 * network with network(), runs the job through update(), and then checks several results: the
 * server's request log, the update broadcasts, the installed files (via assertInstalled) and the
 * scanner's timestamp and verdicts. The server is stopped after each test.
 */
package net.alnolio.mobilesecurity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Database update from the stand-in update server (updates.example). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Queue.class)
public class UpdateTest {
    /**
     * Its MD5 is the only signature that feed(..., true) adds, so the sample file is detected only
     * once such a feed is installed.
     */
    static final String TEXT = "Only the updated database knows this text.";
    /**
     * The server logs each request as host, a space, then the path, so this is how a manifest
     * fetch appears in server.requests().
     */
    static final String MANIFEST = "updates.example /manifest.json";
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    Application app;
    StandInServer server;
    File feed, sample;
    /**
     * Timestamp of the shipped database, read after it is loaded; a feed carrying this timestamp
     * counts as not newer.
     */
    long shipped;

    @Before
    public void setUp() throws Exception {
        app = (Application) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The shipped database is extracted and loaded first, so shipped holds its timestamp and
        // assertInstalled has files to compare with.
        Utils.extractDatabase(app);
        app.getScanner().reloadDatabase(app);
        shipped = app.getScanner().getDatabaseTimestamp();
        Host.takeQueued();
        feed = temp.newFolder("feed");
        sample = temp.newFile("sample.txt");
        Files.write(sample.toPath(), TEXT.getBytes("UTF-8"));
        // The manifest's file URLs carry no port, so the server listens on the default HTTPS port.
        server = StandInServer.start(feed, 443);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void updateJobInstallsNewerDatabase() throws Exception {
        // One minute in the past: newer than the shipped database, yet not in the future.
        long time = System.currentTimeMillis() - 60000;
        feed(time, 1, true);
        network(ConnectivityManager.TYPE_WIFI);
        assertNull(app.getScanner().scanFile(sample.getPath()));

        update();
        assertEquals(Arrays.asList(ScanService.mBroadcastDatabaseUpdateStarted,
                ScanService.mBroadcastDatabaseUpdateFinished), updateBroadcasts());
        // The manifest lists the feed files sorted by name, and they are fetched in that order:
        // hash before logical.
        assertEquals(Arrays.asList(MANIFEST, "updates.example /hash", "updates.example /logical"), server.requests());
        assertInstalled("hash", "logical");
        assertEquals(time, app.getScanner().getDatabaseTimestamp());
        // Test-Text is the name feed() gave the appended record.
        assertEquals("Test-Text", app.getScanner().scanFile(sample.getPath()));
        // the shipped signatures stay
        File eicar = temp.newFile("eicar.com");
        // feed() copies every shipped record after the header, so the shipped EICAR signature must
        // still match.
        Files.write(eicar.toPath(), Host.EICAR.getBytes("ISO-8859-1"));
        assertNotNull(app.getScanner().scanFile(eicar.getPath()));
        assertFalse(new File(app.getFilesDir(), "manifest.json").exists());
    }

    @Test
    public void noDownloadOnMobileNoUpdateForOldOrIncompatibleFeed() throws Exception {
        // Wi-Fi only (default) with mobile data only: nothing is tried
        feed(System.currentTimeMillis() - 60000, 1, true);
        // With mobile data as the only network, a Wi-Fi lookup finds nothing, so the job must
        // neither contact the server nor broadcast.
        network(ConnectivityManager.TYPE_MOBILE);
        update();
        assertTrue(server.requests().isEmpty());
        assertTrue(updateBroadcasts().isEmpty());

        // minimum_version 2 above the app's versionCode 1
        network(ConnectivityManager.TYPE_WIFI);
        // Version 2 in both headers makes the manifest's minimum_version 2, so only the manifest
        // is fetched.
        feed(System.currentTimeMillis() - 60000, 2, true);
        update();
        assertEquals(Arrays.asList(MANIFEST), server.requests());
        // Broadcasts accumulate over the whole test; the mobile run sent none, so both the started
        // and the finished broadcast come from this run.
        assertEquals(2, updateBroadcasts().size());

        // a feed not newer than the installed database
        feed(shipped, 1, true);
        update();
        // The request log is cumulative: the first entry is from the version-2 run and the second
        // is from this one, with no file downloaded.
        assertEquals(Arrays.asList(MANIFEST, MANIFEST), server.requests());
        assertInstalled();
        assertEquals(shipped, app.getScanner().getDatabaseTimestamp());
        assertNull(app.getScanner().scanFile(sample.getPath()));
    }

    @Test
    public void fileWithWrongMd5IsSkipped() throws Exception {
        long time = System.currentTimeMillis() - 60000;
        feed(time, 1, true);
        network(ConnectivityManager.TYPE_WIFI);
        // the hash file changes after the manifest gave its MD5
        server.setAfterServed(request -> {
            if (request.equals(MANIFEST))
                feed(time, 1, false);
        });
        update();
        // Both files are still requested, even though only one will pass its MD5 check.
        assertEquals(3, server.requests().size());
        // The hash file stays the shipped one, and the logical file is replaced.
        assertInstalled("logical");
        // an incomplete update is not loaded
        assertEquals(shipped, app.getScanner().getDatabaseTimestamp());
        assertNull(app.getScanner().scanFile(sample.getPath()));
    }

    @Test
    public void hashingLeavesNoFileOpen() throws Exception {
        // Repeated calls make a stream left open on each call show up as several descriptors
        // pointing at the sample.
        for (int i = 0; i < 10; i++) {
            assertNotNull(Utils.getHash(sample.getPath(), "MD5"));
            assertNotNull(Utils.getHashes(sample.getPath()));
        }
        String path = sample.getCanonicalPath();
        // On Linux, /proc/self/fd holds one symbolic link for each descriptor open in this
        // process.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A canonical path is used so that it compares equal to the link target; a
                // descriptor closed after the listing throws and is skipped.
                assertNotEquals(path, Files.readSymbolicLink(fd.toPath()).toString());
            } catch (IOException gone) {
            }
        }
    }

    /** Queues the update job as NetworkReceiver does and runs it as the host would. */
    void update() {
        Intent work = new Intent();
        // The extra "action" set to "updateDB" selects the update work.
        work.putExtra("action", "updateDB");
        ScanService.enqueueWork(app, work);
        Host.runQueued();
    }

    void network(int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        ConnectivityManager conn = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(conn).setActiveNetworkInfo(info);
        // Clearing the Wi-Fi entry makes a lookup by TYPE_WIFI return null while only mobile data
        // is connected.
        if (type == ConnectivityManager.TYPE_MOBILE)
            shadowOf(conn).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    }

    List<String> updateBroadcasts() {
        List<String> actions = new ArrayList<>();
        // Only actions containing DATABASE_UPDATE are kept; the assertions show that this covers
        // both the started and the finished broadcast.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (sent.getAction() != null && sent.getAction().contains("DATABASE_UPDATE"))
                actions.add(sent.getAction());
        return actions;
    }

    /** The named files are the feed's, the others still the shipped ones. */
    void assertInstalled(String... fromFeed) throws IOException {
        // With no names given, every file must equal the shipped asset.
        for (String name : new String[] {"hash", "logical"}) {
            byte[] expected = Arrays.asList(fromFeed).contains(name) ? Files.readAllBytes(new File(feed, name).toPath())
                    : app.getAssets().open(name).readAllBytes();
            assertArrayEquals(name, expected, Files.readAllBytes(new File(app.getFilesDir(), name).toPath()));
        }
    }

    /** The shipped files with a new header; the hash file adds the MD5 of TEXT (when withText). */
    void feed(long timestamp, int version, boolean withText) {
        try {
            for (String name : new String[] {"hash", "logical"}) {
                byte[] old = app.getAssets().open(name).readAllBytes();
                boolean extra = name.equals("hash") && withText;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // Header as the server reads it: an 8-byte timestamp and a 4-byte version, so
                // feed(t, 2, true) gives the manifest minimum_version 2. Then comes the int found
                // at byte 12 of the shipped file, raised by one when a record is appended.
                out.writeLong(timestamp);
                out.writeInt(version);
                out.writeInt(ByteBuffer.wrap(old).getInt(12) + (extra ? 1 : 0));
                // The shipped file's bytes after its 16-byte header are copied unchanged.
                out.write(old, 16, old.length - 16);
                if (extra) {
                    // The appended record is a name, a signature-type byte, an int 0, a hash-type
                    // byte, and the 16-byte MD5 of TEXT.
                    out.writeUTF("Test-Text");
                    out.writeByte(Database.SignatureHash);
                    out.writeInt(0);
                    out.writeByte(Database.HashMD5);
                    out.write(MessageDigest.getInstance("MD5").digest(TEXT.getBytes("UTF-8")));
                }
                Files.write(new File(feed, name).toPath(), bytes.toByteArray());
            }
        } catch (Exception e) {
            // Checked exceptions are wrapped because feed() is also called from the server hook, a
            // Consumer that cannot throw them.
            throw new RuntimeException(e);
        }
    }
}
