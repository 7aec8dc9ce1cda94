/*
 * Exercises the cleaner, password generator, file locker, web page screen and sign-in helper on
 * Robolectric, using files planted in setUp. The cleaner tests read the expandable list through
 * rows(), click row boxes or the floating button, then idle the main looper so deletion completes
 * before checking which files survive. The password tests set the length and category boxes
 * through generate() and count each character class in the result. The file locker tests walk the
 * intro and password dialogs, then read the private key through reflection.
 */
package net.alnolio.mobilesecurity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import net.alnolio.mobilesecurity.cleaner.CleanGroupAdapter;
import net.alnolio.mobilesecurity.cleaner.CleanerActivity;
import net.alnolio.mobilesecurity.filelocker.FileLocker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.*;

import javax.crypto.SecretKey;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: cleaner, password generator, file locker, web page screen, Google sign-in helper. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * JUnit builds a new instance per test, so these fields are fresh in every test.
     */
    Context app = RuntimeEnvironment.getApplication();
    /**
     * thumbs holds the .thumbnails directory, not the file inside it, so the cleaning checks test
     * whether the whole folder went.
     */
    File root, cache, apk, tmp, thumbs;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs in place; its result comes with idle()
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        root = Environment.getExternalStorageDirectory();
        // The sizes make totals easy to trace: 2048 in the app cache, 300 for the APK, 100 for
        // a.tmp and 50 for the thumbnail.
        cache = write(new File(app.getCacheDir(), "img.cache"), 2048);
        apk = write(new File(root, "Download/setup.apk"), 300);
        tmp = write(new File(root, "a.tmp"), 100);
        thumbs = write(new File(root, "DCIM/.thumbnails/t.jpg"), 50).getParentFile();
    }

    @Test
    public void cleanerListsAndCleans() {
        CleanerActivity a = start(CleanerActivity.class);
        // 2048 + 300 + 100 = 2448 bytes, and 2448 / 1024 gives 2.39 KB over 3 files; the 50-byte
        // thumbnail is counted in neither, matching the .thumbnails row's 0 files.
        assertEquals("2.39 KB 3 files", text(a, R.id.textViewTotalSize) + " " + text(a, R.id.textViewUnit)
                + " " + text(a, R.id.textViewTotalFileCount));
        // The APK section and its file start unticked, while every other row starts ticked.
        assertEquals("App cache|1 items|2.00 KB|x\nMobile Security|1 files|2.00 KB|x\n"
                + "APK|1 items|300.00 bytes|-\nsetup.apk|~/Download|300.00 bytes|-\n"
                + "Temporary files|2 items|100.00 bytes|x\n.thumbnails|0 files|0.00 bytes|x\na.tmp|~|100.00 bytes|x\n",
                rows(a));

        a.findViewById(R.id.fab).performClick();
        idle();
        // Every ticked entry is deleted, the whole .thumbnails folder included, while the unticked
        // APK stays and the screen finishes.
        assertFalse(cache.exists() || tmp.exists() || thumbs.exists());
        assertTrue(apk.exists());
        assertTrue(a.isFinishing());
    }

    @Test
    public void passwordGenerator() {
        PasswordGeneratorActivity a = start(PasswordGeneratorActivity.class);
        // A length of 12 split over lowercase, digits and upper case gives 4 of each.
        assertEquals("12 4 4 4 0", generate(a, "12", true, true, false));
        // An empty length falls back to 8, all lowercase when no box is ticked.
        assertEquals("8 8 0 0 0", generate(a, "", false, false, false));
    }

    @Test
    public void fileLockerCreatesKey() throws Exception {
        File keyFile = new File(app.getExternalCacheDir(), "test.ks");
        ActivityController<FileLockerActivity> c = Robolectric.buildActivity(FileLockerActivity.class).setup();
        // Cancelling the password dialog closes the screen without writing a key file.
        passwordDialog(c).getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(c.get().isFinishing());
        assertFalse(keyFile.exists());

        c = Robolectric.buildActivity(FileLockerActivity.class).setup();
        AlertDialog dialog = passwordDialog(c);
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("s3cret");
        // OK with a typed password writes the key file.
        dialog.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(keyFile.exists());
        // A null password reads the key already held in memory after creation, without loading it
        // again.
        byte[] created = key(c.get().mFileLocker, null);
        assertEquals(32, created.length);
        // A fresh locker loading the file with the same password recovers the same 32 bytes.
        assertArrayEquals(created, key(new FileLocker(app), "s3cret"));
        // With the key saved, focus asks nothing more
        c.windowFocusChanged(true);
        // The latest dialog is still the password dialog, so the refocus opened nothing new.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // failures are told: a damaged key file, no key to save
        Files.write(keyFile.toPath(), new byte[5]);
        // loadKey is private, so it is called through reflection; five zero bytes are not accepted
        // as a key file, and it answers false.
        Method load = FileLocker.class.getDeclaredMethod("loadKey", String.class);
        load.setAccessible(true);
        assertEquals(false, load.invoke(new FileLocker(app), "s3cret"));
        // A fresh locker has loaded no key, so saveKey returns false.
        assertFalse(new FileLocker(app).saveKey("s3cret"));
    }

    @Test
    public void webPage() {
        String url = "https://example.org/page";
        WebActivity a = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra(WebActivity.EXTRA_URL, url)).setup().get();
        // The URL passed in EXTRA_URL is the one the WebView loads.
        assertEquals(url, shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
        // Handled only when the manifest names a parent (the host finishes nothing)
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
    }

    @Test
    public void googleSignIn() throws Exception {
        GoogleSignIn signIn = GoogleSignIn.getInstance();
        Activity a = start(Activity.class);
        // 9001 is just the request code handed through, checked to come back with the started
        // intent.
        signIn.signIn(a, 9001);
        var started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(9001, started.requestCode);
        // The started intent must resolve to an activity the package manager knows.
        assertNotNull(app.getPackageManager().resolveActivity(started.intent, 0));
        // The host runs the sign-in screen; with no Google services here it fails
        Activity hub = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                .asSubclass(Activity.class), started.intent).setup().get();
        signIn.onSignInResult(9001, shadowOf(hub).getResultIntent());
        // A failed sign-in leaves no account.
        assertNull(signIn.getAccount());
    }

    @Test
    public void cleanerSectionAndGroupFlags() {
        CleanerActivity a = start(CleanerActivity.class);
        // Rows: App cache, its app, APK, setup.apk, Temporary files, .thumbnails, a.tmp. Untick
        // the app's group only, tick the APK section, untick the temporary files section
        rows(a, 1, 2, 4);
        // The regex strips every column up to the last bar, leaving one tick per row. App cache
        // stays ticked though its only app is unticked, the APK tick spreads to setup.apk, and
        // unticking Temporary files spreads to both its children.
        assertEquals("x\n-\nx\nx\n-\n-\n-\n", rows(a).replaceAll("[^\n]*\\|", ""));
        a.findViewById(R.id.fab).performClick();
        idle();
        // The unticked app group keeps the cache file and the unticked section keeps tmp and
        // thumbs, so only the APK is deleted.
        assertTrue(cache.exists() && tmp.exists() && thumbs.exists());
        assertFalse(apk.exists());
    }

    @Test
    public void cleanerRecycledRowsKeepChoices() throws Exception {
        CleanerActivity a = start(CleanerActivity.class);
        ExpandableListView list = a.findViewById(R.id.listViewCacheGroup);
        // The adapter is called directly with convertView arguments, as a list recycling rows
        // would.
        CleanGroupAdapter adapter = (CleanGroupAdapter) list.getExpandableListAdapter();
        // a.tmp unticked, then the Temporary files row redrawn from the (unticked) APK row
        adapter.getChildView(2, 1, true, null, list).findViewById(R.id.checkBoxDelete).performClick();
        adapter.getGroupView(2, true, adapter.getGroupView(1, true, null, list), list);
        // the app's row reused for .thumbnails, then App cache unticked
        adapter.getChildView(2, 0, false, adapter.getChildView(0, 0, true, null, list), list);
        adapter.getGroupView(0, true, null, list).findViewById(R.id.checkBoxDelete).performClick();
        a.findViewById(R.id.fab).performClick();
        idle();
        // a.tmp stays because it was unticked, the APK by default, and the cache because App cache
        // was unticked. .thumbnails is deleted, so neither recycled row brought its old unticked
        // box along.
        assertTrue(cache.exists() && tmp.exists() && apk.exists());
        assertFalse(thumbs.exists());
    }

    @Test
    public void passwordLengthSplit() {
        PasswordGeneratorActivity a = start(PasswordGeneratorActivity.class);
        // 10 over three categories: 3 each, the remainder to lowercase
        assertEquals("10 4 3 0 3", generate(a, "10", true, false, true));
        // Shorter than the category count: all lowercase
        assertEquals("2 2 0 0 0", generate(a, "2", true, true, true));
    }

    static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        // Writes size zero bytes after creating any missing parent folders, and returns the same
        // file.
        return Files.write(file.toPath(), new byte[size]).toFile();
    }

    static <T extends Activity> T start(Class<T> activity) {
        // setup() takes the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(activity).setup().get();
    }

    static void idle() {
        // Runs every task posted to the main looper, including AsyncTask results left by the
        // inline executor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static CharSequence text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText();
    }

    /** Expands and lays out the list, clicks the given rows' boxes; the rows' texts and ticks. */
    String rows(CleanerActivity a, int... clicks) {
        ExpandableListView list = a.findViewById(R.id.listViewCacheGroup);
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
            list.expandGroup(i);
        // An exact 4000-pixel measure and layout makes the list create a view for each row;
        // without a layout pass, getChildAt would find no rows.
        int size = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 4000, 4000);
        // The click indexes count laid-out rows, group and child rows alike, in display order.
        for (int row : clicks)
            list.getChildAt(row).findViewById(R.id.checkBoxDelete).performClick();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            for (int id : new int[] {R.id.textViewTitle, R.id.textViewFilesCount, R.id.textViewSize})
                text.append(((TextView) row.findViewById(id)).getText()).append('|');
            text.append(((CheckBox) row.findViewById(R.id.checkBoxDelete)).isChecked() ? "x\n" : "-\n");
        }
        // The external storage root becomes ~ so the expected texts don't depend on the host path.
        return text.toString().replace(root.getAbsolutePath(), "~");
    }

    /** Generates (digit, upper-case, special boxes); length, lowercase, digit, upper, other counts. */
    static String generate(PasswordGeneratorActivity a, String length, boolean... ticks) {
        ((EditText) a.findViewById(R.id.editTextLength)).setText(length);
        // The ticks follow this order: digits, upper case, special characters; lowercase has no
        // box here.
        int[] boxes = {R.id.checkBoxNumeric, R.id.checkBoxUpperCase, R.id.checkBoxSpecialCharacters};
        for (int i = 0; i < boxes.length; i++)
            ((CheckBox) a.findViewById(boxes[i])).setChecked(ticks[i]);
        a.findViewById(R.id.buttonGenerate).performClick();
        String password = text(a, R.id.editTextPassword).toString(), counts = "" + password.length();
        // Each regex deletes all but one class, so the remaining length counts that class. For
        // length 12 with digits and upper case ticked, this gives 4 lowercase, 4 digits, 4 upper
        // and 0 others.
        for (String others : new String[] {"[^a-z]", "[^0-9]", "[^A-Z]", "[a-zA-Z0-9]"})
            counts += " " + password.replaceAll(others, "").length();
        return counts;
    }

    /** First focus shows the intro; its OK, then focus back, shows the password dialog. */
    static AlertDialog passwordDialog(ActivityController<FileLockerActivity> c) {
        c.windowFocusChanged(true);
        AlertDialog intro = (AlertDialog) ShadowDialog.getLatestDialog();
        intro.getButton(BUTTON_POSITIVE).performClick();
        idle();
        // Losing and regaining focus after the intro's OK is what brings up the password dialog.
        c.windowFocusChanged(false).windowFocusChanged(true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A different instance proves the second focus opened a new dialog rather than showing the
        // intro again.
        assertNotSame(intro, dialog);
        return dialog;
    }

    /** The locker's key, read back first with loadKey(password) when one is given. */
    static byte[] key(FileLocker locker, String password) throws Exception {
        if (password != null) {
            // loadKey is private, hence reflection; its return value is ignored here.
            Method load = FileLocker.class.getDeclaredMethod("loadKey", String.class);
            load.setAccessible(true);
            load.invoke(locker, password);
        }
        // mKey is private too, and getEncoded gives the raw key bytes the tests compare.
        Field key = FileLocker.class.getDeclaredField("mKey");
        key.setAccessible(true);
        return ((SecretKey) key.get(locker)).getEncoded();
    }
}
