/*
 * Robolectric tests that start the app's main activity, press the Convert page's add button and
 * build the file selector from the intent it asks for. Each test then works on pager page 0:
 * opening a folder, selecting all and confirming, or pressing back to climb up. setUp links the
 * path in EXTERNAL_STORAGE to the storage directory and builds music/ with an inner folder and two
 * files. The selector's static viewPager and currentDir are read only after openSelector. The main
 * looper is idled after each UI step so posted work runs before the asserts.
 */
package paul.arian.fileselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import box.media.audiator.audio.mp3.video.convert.ConvertFragment;
import box.media.audiator.audio.mp3.video.convert.R;
import box.media.audiator.audio.mp3.video.convert._INDEX_ACTIVITY;
import box.media.audiator.pager.FileSelectorPagerAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Picking files and browsing folders on the SD card page of the file selector opened from the Convert page. */
@RunWith(RobolectricTestRunner.class)
public class FileSelectorTest {
    /**
     * music/ under storage; first and second are the two files, in the order the selector is
     * expected to return them.
     */
    private File folder;
    private File first;
    private File second;

    @Before
    public void setUp() throws Exception {
        // These static fields are reset so state left by an earlier test does not carry into this
        // one.
        ConvertFragment.fileSelectionOpen = false;
        ConvertFragment.activeTask = null;
        // The selector starts from EXTERNAL_STORAGE, which names the storage folder by an alias.
        Path alias = Paths.get(System.getenv("EXTERNAL_STORAGE"));
        // createSymbolicLink throws FileAlreadyExistsException if a link from an earlier run
        // remains, so any old link is removed first.
        Files.deleteIfExists(alias);
        Files.createSymbolicLink(alias, Environment.getExternalStorageDirectory().toPath());
        folder = new File(Environment.getExternalStorageDirectory(), "music");
        // mkdirs creates music and music/inner in one call.
        new File(folder, "inner").mkdirs();
        first = new File(folder, "a.mp3");
        second = new File(folder, "b.wav");
        for (File file : new File[] {first, second}) {
            // try-with-resources closes each stream, so the three bytes are on disk before any
            // test lists the folder.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[] {1, 2, 3});
            }
        }
    }

    /** Starts the app, presses the Convert page's add button and opens the selector it asks for. */
    private FileSelectionActivityTabbed openSelector() {
        _INDEX_ACTIVITY main = Robolectric.buildActivity(_INDEX_ACTIVITY.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_add).performClick();
        // The shadow records the intent instead of launching the activity, so the selector is
        // built by hand with that same intent and its extras.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FileSelectionActivityTabbed.class.getName(), intent.getComponent().getClassName());
        FileSelectionActivityTabbed selector =
                Robolectric.buildActivity(FileSelectionActivityTabbed.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return selector;
    }

    private static AudioFileFragment sdCardPage() {
        // Page 0 must be the current item, so that getItem(0) is the page on screen.
        assertEquals(0, FileSelectionActivityTabbed.viewPager.getCurrentItem());
        return (AudioFileFragment) ((FileSelectorPagerAdapter) FileSelectionActivityTabbed.viewPager
                .getAdapter()).getItem(0);
    }

    private static ArrayList<File> shownRows(ListView list) {
        ArrayList<File> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add((File) list.getItemAtPosition(i));
        }
        return rows;
    }

    /** Opens the folder row of a folder: folders come before files. */
    private static void openFolder(AudioFileFragment page, File target) {
        // The index in directories equals the row position only because folders are listed first;
        // the next assert checks this.
        int position = page.directories.indexOf(target);
        assertTrue(position >= 0);
        assertEquals(target, page.listView.getItemAtPosition(position));
        shadowOf(page.listView).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selectAllThenOkReturnsTheOpenedFoldersFilesOnly() {
        FileSelectionActivityTabbed selector = openSelector();
        AudioFileFragment page = sdCardPage();

        // With nothing selected, OK only shows the no-file toast and the activity stays open.
        selector.findViewById(R.id.ok).performClick();
        assertEquals(selector.getString(R.string.no_file_selected), ShadowToast.getTextOfLatestToast());
        assertFalse(selector.isFinishing());

        openFolder(page, folder);
        // The inner folder comes first, then a.mp3 and b.wav.
        assertEquals(Arrays.asList(new File(folder, "inner"), first, second), shownRows(page.listView));
        assertEquals(1, page.directories.size());

        selector.findViewById(R.id.all).performClick();
        Button ok = selector.findViewById(R.id.ok);
        // The visible rect's height must equal the full height, so the OK button is not clipped
        // after Select All, and its minimum height must be positive.
        Rect shown = new Rect();
        assertTrue(ok.getGlobalVisibleRect(shown));
        assertEquals(ok.getHeight(), shown.height());
        assertTrue(ok.getHeight() >= ok.getMinimumHeight() && ok.getMinimumHeight() > 0);
        ok.performClick();

        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        // The "upload" extra holds only the two file paths, so the inner folder is left out even
        // after Select All.
        assertEquals(Arrays.asList(first.getAbsolutePath(), second.getAbsolutePath()),
                shadowOf(selector).getResultIntent().getStringArrayListExtra("upload"));
    }

    @Test
    public void backGoesUpAndClosesAtTheStorageGrandparent() {
        FileSelectionActivityTabbed selector = openSelector();
        AudioFileFragment page = sdCardPage();
        File storage = Environment.getExternalStorageDirectory();
        openFolder(page, folder);

        // One back from music returns to storage, which lists music but none of its files.
        selector.onBackPressed();
        assertEquals(storage, FileSelectionActivityTabbed.currentDir);
        assertTrue(shownRows(page.listView).contains(folder));
        assertFalse(shownRows(page.listView).contains(first));

        // Two more backs climb to storage's parent and then its grandparent; only the fourth back
        // finishes the activity.
        selector.onBackPressed();
        selector.onBackPressed();
        assertEquals(storage.getParentFile().getParentFile(), FileSelectionActivityTabbed.currentDir);
        assertFalse(selector.isFinishing());
        selector.onBackPressed();
        assertTrue(selector.isFinishing());
    }
}
