/*
 * Robolectric tests that drive the main activity through its screens: the format dialog opened
 * from a queued row's card and its preview playback, the Output page's result rows with their
 * menus, swipes and action-mode deletion, setting a result as ringtone through a stub media
 * provider, and the player dialog. Each test starts in setUp, which clears static state shared by
 * the app's classes, records every MediaPlayer created and gives each a 10-second duration, then
 * builds the activity. Helpers add tracks to the database, advance the main looper by fixed
 * amounts so posted work runs, and find rows by adapter position through the fragments' static
 * instances.
 */
package box.media.audiator.audio.mp3.video.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import box.media.audiator.dialog.PlayerDialog;
import box.media.audiator.model.Track;
import box.media.audiator.pager.BoostListAdapter;
import box.media.audiator.tools.AudioFormats;
import box.media.services.WorkerService;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The format dialog, its preview, the Output page and the player dialog. */
@RunWith(RobolectricTestRunner.class)
public class OutputAndDialogsTest {

    /**
     * Fragment tag used to find both the format dialog the activity opens from a queue row and the
     * player dialog this test shows itself; openFormatDialog finds nothing if the dialog is shown
     * under another tag.
     */
    private static final String TAG = "Dialog Fragment";
    private _INDEX_ACTIVITY activity;
    /**
     * Filled by the create listener in setUp, in creation order; tests take the last entry as the
     * player made by the click just performed.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /** The media store: answers insert and getType for the ringtone; audio only, as Android's. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance, not the test; it stays null
         * until an insert is accepted, which is how the ringtone test sees that nothing was
         * written before the permission grant.
         */
        static ContentValues inserted;
        static Uri uri;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Uri insert(Uri collection, ContentValues values) {
            // Only values whose MIME type starts with audio/ are accepted, so a ringtone insert
            // that marks the file with any other type throws and fails the test.
            if (!values.getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/")) {
                throw new IllegalArgumentException("Invalid mimeType for uri " + collection);
            }
            inserted = values;
            // The row id is fixed at 7 so the test can predict the ringtone uri as the collection
            // uri with /7 appended.
            return uri = ContentUris.withAppendedId(collection, 7);
        }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Statics outlive a single test, so the queue, the busy flag, a running task and an open
        // action mode are cleared before the activity is built; otherwise rows or a busy state
        // from an earlier test would show up here.
        Track.convertedTracks.clear();
        WorkerService.busy = false;
        ConvertFragment.activeTask = null;
        ResultListFragment.actionMode = null;
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Any data source, even a missing file such as song.mp3, prepares with a duration of 10000
        // ms and no delay, which is why the player dialog shows 00:10 as total.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        activity = Robolectric.buildActivity(_INDEX_ACTIVITY.class).setup().get();
    }

    @Test
    public void formatDialogStoresFormatForOneTrackOrAll() {
        Track a = queue("a.wav");
        Track b = queue("b.wav");
        // Only row 1 gets format 2; track a keeps the default index 0.
        pickFormat(1, 2, false);
        assertEquals(0, a.options.extensionIndex);
        assertEquals(2, b.options.extensionIndex);
        assertEquals(AudioFormats.labels[2], rowText(queueRow(1), R.id.frg_tv_boost));
        // The choice is saved as well as shown: the conf_ext column of b's row holds 2.
        assertEquals(2, storedFormat(b));

        // With check_all ticked, the dialog opened on row 0 applies format 3 to every queued track
        // and to its stored row.
        pickFormat(0, 3, true);
        for (Track t : new Track[]{a, b}) {
            assertEquals(3, t.options.extensionIndex);
            assertEquals(3, storedFormat(t));
        }
        assertEquals(AudioFormats.labels[3], rowText(queueRow(0), R.id.frg_tv_boost));
        assertEquals(AudioFormats.labels[3], rowText(queueRow(1), R.id.frg_tv_boost));
    }

    @Test
    public void previewRendersPickedFormatAndPlaysItUnlessBusy() throws Exception {
        File wav = new File(Environment.getExternalStorageDirectory(), "tone.wav");
        // Needs an ffmpeg executable on the path; it writes a one-second 440 Hz sine wave into the
        // emulated external storage, and a nonzero exit code fails here.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=1", wav.getPath()).inheritIO().start().waitFor());
        queue(wav.getName());
        View dialog = openFormatDialog(0);
        ((Spinner) dialog.findViewById(R.id.spin_vol)).setSelection(2);
        idle(100);
        File tmp = new File(_INDEX_APPLICATION.storage.getTempFolder());

        // While the worker is busy, play only shows the busy toast and renders nothing into the
        // temp folder.
        WorkerService.busy = true;
        dialog.findViewById(R.id.diagPlay).performClick();
        idle(100);
        assertEquals(activity.getString(R.string.sys_basy), ShadowToast.getTextOfLatestToast());
        assertEquals(0, tmp.list().length);

        WorkerService.busy = false;
        dialog.findViewById(R.id.diagPlay).performClick();
        MediaPlayer player = players.get(players.size() - 1);
        // Rendering the preview takes real time, so the loop sleeps and advances the looper in
        // turns until the player starts or 20 seconds pass.
        for (long end = System.currentTimeMillis() + 20000;
                !player.isPlaying() && System.currentTimeMillis() < end; idle(10)) {
            Thread.sleep(50);
        }
        assertTrue(player.isPlaying());
        // With format index 2 the preview is named PREV_ plus three characters and an .ogg
        // extension.
        assertTrue(_INDEX_APPLICATION.prevFileName.matches("PREV_.{3}\\.ogg"));
        File preview = new File(tmp, _INDEX_APPLICATION.prevFileName);
        assertEquals(DataSource.toDataSource(preview.getPath()), shadowOf(player).getDataSource());
        // OggS is the capture pattern that opens an Ogg page, so the file holds Ogg data, not a
        // renamed WAV.
        assertEquals("OggS", new String(Files.readAllBytes(preview.toPath()), 0, 4, "US-ASCII"));
    }

    @Test
    public void outputPageListsResultsMarksFailedAndDeletesSelection() {
        // State 0 makes a finished result and state -1 a failed one; neither is added to the queue
        // list.
        Track good = result(0, 5000);
        result(-1, 0);
        selectOutputPage();
        RecyclerView list = ResultListFragment.instance.recyclerView;
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(good.outputFileName, resultTitle(0).getText().toString());
        int red = ContextCompat.getColor(activity, R.color.my_red);
        assertFalse(red == resultTitle(0).getCurrentTextColor());
        assertEquals(red, resultTitle(1).getCurrentTextColor());
        List<Integer> goodMenu = itemIds(openRowMenu(0));
        List<Integer> badMenu = itemIds(openRowMenu(1));
        // A finished row's menu has seven items including preview and share; a failed row's has
        // only two, without them.
        assertTrue(goodMenu.contains(R.id.menu_prev_share) && goodMenu.size() == 7);
        assertTrue(!badMenu.contains(R.id.menu_prev_share) && badMenu.size() == 2);

        // A swipe opens a row's second page and a swipe back closes it.
        ConvertPageTest.swipe(list, 0, true);
        assertEquals(1, resultPager(0).getCurrentItem());
        ConvertPageTest.swipe(list, 0, false);
        assertEquals(0, resultPager(0).getCurrentItem());

        // An ACTION_DOWN at the centre of row 1 with no ACTION_UP, then a second of looper time,
        // acts as a long press and starts action mode.
        View row = resultRow(1);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0));
        idle(1000);
        ActionMode mode = ResultListFragment.actionMode;
        assertNotNull(mode);
        // Check-all then delete empties the list and also removes the rows from the database.
        ResultListFragment.instance.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_checkall));
        ResultListFragment.instance.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_delete));
        idle(100);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, Track.loadBoostedTracks().size());
    }

    @Test
    public void setAsRingtoneAsksPermissionThenSetsOutputFile() {
        // Registers the stub under the media authority so MediaStore inserts reach it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        MediaProvider.inserted = null;
        Track good = result(0, 5000);
        selectOutputPage();

        // Without the storage permission the menu item only requests it: no default ringtone is
        // set and nothing is inserted.
        clickRowMenuItem(0, R.id.menu_play_call);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertNull(MediaProvider.inserted);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After the grant the same item inserts the output file with its path in DATA and sets the
        // returned uri, the collection for that path plus id 7, as default ringtone.
        clickRowMenuItem(0, R.id.menu_play_call);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(good.outputPath), 7),
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertEquals(good.outputPath, MediaProvider.inserted.getAsString(MediaStore.MediaColumns.DATA));
    }

    @Test
    public void playerDialogPlaysPausesSeeksAndShowsTimes() {
        String path = new File(Environment.getExternalStorageDirectory(), "song.mp3").getAbsolutePath();
        PlayerDialog.newInstance(path).show(activity.getSupportFragmentManager(), TAG);
        // Zero time still runs tasks already due, such as the dialog starting playback.
        idle(0);
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        PlayerDialog dialog = (PlayerDialog) activity.getSupportFragmentManager().findFragmentByTag(TAG);
        View view = dialog.getDialog().getWindow().getDecorView();
        view.findViewById(R.id.diagPlay).performClick();
        assertFalse(player.isPlaying());
        view.findViewById(R.id.diagPlay).performClick();
        assertTrue(player.isPlaying());

        SeekBar seek = view.findViewById(R.id.diagSeek);
        // Progress is a percent of the duration: 50 of 10000 ms seeks to 5000 ms, shown as 00:05.
        seek.setProgress(50);
        // setProgress from code does not reach onStopTrackingTouch, which fires only on a user's
        // touch, so the test calls it to perform the seek.
        dialog.onStopTrackingTouch(seek);
        idle(150);
        assertEquals("00:10", rowText(view, R.id.songTotalDurationLabel));
        assertEquals("00:05", rowText(view, R.id.songCurrentDurationLabel));
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due by then; tests call it
        // after each UI action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A queued track made as the add-files result makes it, then the Convert page redrawn. */
    private static Track queue(String name) {
        // The order equals the queue size before adding, so a first track gets 0 and a second 1,
        // matching its row position.
        Track t = new Track(new File(Environment.getExternalStorageDirectory(), name).getPath(),
                Track.convertedTracks.size());
        t.insertIntoDatabase();
        Track.convertedTracks.add(t);
        // Goes through the Convert page's static instance, so the activity must already be set up.
        BoostListAdapter.convertFragment.refreshList();
        idle(100);
        return t;
    }

    private static Track result(int state, double duration) {
        Track t = new Track(new File(Environment.getExternalStorageDirectory(), "r" + state + ".wav").getPath(), 0);
        t.state = state;
        t.duration = duration;
        t.insertIntoDatabase();
        return t;
    }

    private static long storedFormat(Track t) {
        // Reads the saved format index straight from the tracks table by id; longForQuery throws
        // if no row matches.
        return DatabaseUtils.longForQuery(_INDEX_APPLICATION.initializer.getReadableDatabase(),
                "SELECT conf_ext FROM tracks WHERE _id = ?", new String[]{String.valueOf(t.id)});
    }

    private static View queueRow(int row) {
        // Only laid-out rows have a view holder, so the looper must be idled after any change to
        // the list.
        return BoostListAdapter.convertFragment.recyclerView.findViewHolderForAdapterPosition(row).itemView;
    }

    private static View resultRow(int row) {
        return ResultListFragment.instance.recyclerView.findViewHolderForAdapterPosition(row).itemView;
    }

    private static ViewPager resultPager(int row) {
        return resultRow(row).findViewById(R.id.viewPager);
    }

    private static TextView resultTitle(int row) {
        return resultRow(row).findViewById(R.id.frg_tv_name);
    }

    /** Taps the row's card and returns the BoostDialog's view. */
    private View openFormatDialog(int row) {
        queueRow(row).findViewById(R.id.primaryContentCardView).performClick();
        idle(100);
        return ((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(TAG)).getDialog().getWindow().getDecorView();
    }

    /**
     * Order matters: select the format, idle so the spinner's listener applies it, tick check_all
     * if asked, then press ok and idle so the list redraws.
     */
    private void pickFormat(int row, int format, boolean all) {
        View dialog = openFormatDialog(row);
        ((Spinner) dialog.findViewById(R.id.spin_vol)).setSelection(format);
        idle(100);
        if (all) {
            dialog.findViewById(R.id.check_all).performClick();
        }
        dialog.findViewById(R.id.ok).performClick();
        idle(100);
    }

    private void selectOutputPage() {
        shadowOf(activity).clickMenuItem(R.id.action_result);
        // Half a second of looper time lets the Output page and its list lay out.
        idle(500);
    }

    /** Taps the row's menu button; returns the shown popup menu's list. */
    private ListView openRowMenu(int row) {
        resultRow(row).findViewById(R.id.frg_ply_menu).performClick();
        idle(100);
        // A popup menu shows its items in a ListView inside the latest popup window.
        return (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static List<Integer> itemIds(ListView menu) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            ids.add(((MenuItem) menu.getAdapter().getItem(i)).getItemId());
        }
        return ids;
    }

    private void clickRowMenuItem(int row, int id) {
        ListView menu = openRowMenu(row);
        // Clicks the item by its position in the popup, found from its menu id.
        menu.performItemClick(null, itemIds(menu).indexOf(id), 0);
        idle(100);
    }
}
