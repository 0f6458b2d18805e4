/*
 * Drives the Convert page of the main activity through its real views. It covers the add button
 * with a faked file selector result, and the convert and cancel buttons with the worker service
 * started by hand. It also covers the row menus, swipes, the drag handle, the selection mode, the
 * toolbar menu and back. Tests check the shown rows and the stored queue, read through dbQueue.
 * Input audio is made by running ffmpeg as an outside process. waitFor polls while idling the main
 * looper, because conversion finishes on other threads.
 */
package box.media.audiator.audio.mp3.video.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import box.media.audiator.model.Track;
import box.media.audiator.pager.BoostListAdapter;
import box.media.audiator.tools.AudioFormats;
import box.media.services.WorkerService;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import paul.arian.fileselector.FileSelectionActivityTabbed;
import tn.com.alphalab.audia.core._INDEX_JNI;

/** The Convert page: queue files, convert, cancel, row work, menu and back. */
@RunWith(RobolectricTestRunner.class)
public class ConvertPageTest {

    private _INDEX_ACTIVITY activity;
    private ConvertFragment page;

    @Before
    public void startApp() {
        // These static values outlive an activity within one test run, so they are reset before
        // each new activity is built.
        Track.convertedTracks.clear();
        WorkerService.busy = false;
        ConvertFragment.activeTask = null;
        ConvertFragment.fileSelectionOpen = false;
        ConvertFragment.actionMode = null;
        // Both interrupt values go back to 0, the value the cancel test expects after a cancel has
        // finished.
        _INDEX_JNI._INTERRUPT_JAVA = 0;
        _INDEX_JNI.naBoostInterrupt(0);
        activity = Robolectric.buildActivity(_INDEX_ACTIVITY.class).setup().get();
        // The page is taken from the fragments the activity itself attached, so the tests act on
        // the instance that is on screen.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConvertFragment) {
                page = (ConvertFragment) f;
            }
        }
    }

    @Test
    public void addButtonQueuesPickedFilesInListDatabaseAndRows() throws Exception {
        String a = path("a.mp3");
        String b = path("b.wav");
        queue(a, b);

        assertEquals(2, Track.convertedTracks.size());
        // State 1 marks a queued track, and dbQueue asserts that every stored row has it.
        assertEquals(1, Track.convertedTracks.get(1).state);
        assertEquals(Arrays.asList(a, b), dbQueue());
        // Two child views means both queued tracks were bound to rows.
        assertEquals(2, page.recyclerView.getChildCount());
        assertEquals("b.wav", holder(1).titleView.getText().toString());

        // The filter flag and a fractional boost come back from the database as saved.
        Track.convertedTracks.get(0).boost = 1.5;
        // A fractional boost and the filter flag must survive a save and reload from the database.
        Track.convertedTracks.get(0).updateInDatabase();
        Track saved = Track.loadConvertedTracks().get(0);
        assertEquals(1.5, saved.boost, 0);
        assertTrue(saved.filterEnabled);
    }

    @Test
    public void convertMakesChosenFormatKeepsFailedTrackAndShowsOutputPage() throws Exception {
        // A two-second sine wave is a real input that converts quickly.
        File wav = wav("song.wav", 2);
        String bad = path("notes.mp3");
        // Text bytes with an audio extension, so this track's conversion is expected to fail.
        Files.write(Paths.get(bad), "not audio".getBytes("US-ASCII"));
        queue(wav.getPath(), bad);
        Track first = Track.convertedTracks.get(0);
        // The format is chosen by its index in AudioFormats.extensions and stored, so the
        // conversion reads the choice from the track's saved row.
        first.options.extensionIndex = Arrays.asList(AudioFormats.extensions).indexOf("ogg");
        first.updateInDatabase();

        // The button's own service object holds no wake lock; the service Android creates does.
        WorkerService.instance = null;
        // Robolectric does not create services by itself. The click only records the start intent,
        // so no wake lock exists until the service is built from that intent.
        click(R.id.btn_convert);
        assertNull(ShadowPowerManager.getLatestWakeLock());
        Robolectric.buildService(WorkerService.class, shadowOf(activity.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Waits up to 30 s for the worker to go idle with the queue drained.
        waitFor(() -> !WorkerService.busy && Track.convertedTracks.isEmpty(), 30000);

        List<Track> done = Track.loadBoostedTracks();
        assertEquals(2, done.size());
        Track ok = done.get(0);
        assertEquals(0, ok.state);
        assertTrue(ok.outputPath.startsWith(_INDEX_APPLICATION.storage.getOutputFolder()));
        assertTrue(ok.outputPath.endsWith(".ogg"));
        // Ogg files begin with the four ASCII bytes OggS, so this checks real output and not only
        // the file name.
        assertEquals("OggS", new String(Files.readAllBytes(Paths.get(ok.outputPath)), 0, 4, "US-ASCII"));
        assertEquals(bad, done.get(1).originalPath);
        // A negative state marks the failed track, which still moves to the output list with its
        // source path.
        assertTrue(done.get(1).state < 0);
        assertTrue(dbQueue().isEmpty());
        // After converting, the activity switches its pager to page 1, the output page.
        assertEquals(1, _INDEX_ACTIVITY.pager.getCurrentItem());
    }

    @Test
    public void cancelStopsConversionAndKeepsTrackQueued() throws Exception {
        // A 300-second input keeps the conversion running long enough to be cancelled midway.
        String wav = wav("long.wav", 300).getPath();
        String tone = wav("tone.wav", 1).getPath();
        queue(wav, tone);
        startConversion();
        waitFor(() -> WorkerService.busy, 10000);
        click(R.id.btn_cancel);
        waitFor(() -> !WorkerService.busy, 10000);

        assertEquals(activity.getString(R.string.not_op_canceled), ShadowToast.getTextOfLatestToast());
        assertEquals(wav, Track.convertedTracks.get(0).originalPath);
        assertEquals(Arrays.asList(wav, tone), dbQueue());
        // After a cancel ends, the interrupt value must be back to 0 so the next conversion is not
        // stopped at once.
        assertEquals(0, _INDEX_JNI._INTERRUPT_JAVA);

        // The preview of a queued track runs after the cancel.
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is recorded, and each source is given 1000 ms of duration with
        // no preparation delay.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        holder(1).card.performClick();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog Fragment");
        dialog.getDialog().findViewById(R.id.diagPlay).performClick();
        // The last created player is the preview's, and the test waits until it actually plays.
        waitFor(() -> players.get(players.size() - 1).isPlaying(), 20000);
        File preview = new File(_INDEX_APPLICATION.storage.getTempFolder(), _INDEX_APPLICATION.prevFileName);
        // The preview is written into the temp folder under the name kept in prevFileName. It must
        // be non-empty and be the player's source.
        assertTrue(preview.getName().startsWith("PREV_") && preview.length() > 0);
        assertEquals(DataSource.toDataSource(preview.getPath()), shadowOf(players.get(players.size() - 1)).getDataSource());
    }

    @Test
    public void rowMenuActsHandleDragSavesOrderAndSelectionDeletesAll() throws Exception {
        String a = path("a.mp3");
        String b = path("b.mp3");
        String c = path("c.mp3");
        String d = path("d.mp3");
        queue(a, b, c, d);

        // The tapped row keeps its mark when an earlier row is removed.
        holder(2).card.performClick();
        idle();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog Fragment"))
                .getDialog().findViewById(R.id.cnc).performClick();
        idle();
        rowMenu(0, R.id.menu_prev_rm);
        assertEquals(Arrays.asList(b, c, d), dbQueue());
        assertEquals(3, page.adapter.getItemCount());
        // With a removed, c moves from position 2 to 1 and keeps the on icon, while d at 2 shows
        // the off icon.
        assertEquals(R.drawable.ic_play_prp_on, playIcon(1));
        assertEquals(R.drawable.ic_play_wp_ii_off, playIcon(2));

        rowMenu(1, R.id.menu_prev_edit);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog Fragment");
        ((Spinner) dialog.getDialog().findViewById(R.id.spin_vol)).setSelection(2);
        idle();
        dialog.getDialog().findViewById(R.id.ok).performClick();
        idle();
        assertEquals(AudioFormats.labels[2], holder(1).boostView.getText().toString());

        // A provider under the media authority takes the MediaStore insert, and the granted write
        // permission lets the default alarm sound be set to b.
        Robolectric.setupContentProvider(OutputAndDialogsTest.MediaProvider.class, "media");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowMenu(0, R.id.menu_play_alarm);
        assertEquals(b, OutputAndDialogsTest.MediaProvider.inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(OutputAndDialogsTest.MediaProvider.uri,
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        // A swipe opens a row's second page and a swipe back closes it.
        swipe(page.recyclerView, 2, true);
        assertEquals(1, holder(2).pager.getCurrentItem());
        swipe(page.recyclerView, 2, false);
        assertEquals(0, holder(2).pager.getCurrentItem());
        swipe(page.recyclerView, 2, true);
        swipe(page.recyclerView, 1, true);

        // Dragging b below c gives c, b, d, and that order is saved to the database.
        dragBelowNext(page.recyclerView, 0);
        assertEquals(Arrays.asList(c, b, d), dbQueue());

        // The open pages stay with their tracks through the drag and a deletion.
        longPress(1);
        ConvertFragment.actionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        idle();
        assertEquals(Arrays.asList(c, d), dbQueue());
        assertEquals(1, holder(0).pager.getCurrentItem());
        assertEquals(1, holder(1).pager.getCurrentItem());

        // Select all, then delete, empties both the adapter and the stored queue and shows the
        // empty view.
        longPress(0);
        ConvertFragment.actionMode.getMenu().performIdentifierAction(R.id.menu_checkall, 0);
        ConvertFragment.actionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        idle();
        assertEquals(0, page.adapter.getItemCount());
        assertTrue(dbQueue().isEmpty());
        assertEquals(View.VISIBLE, page.emptyView.getVisibility());
    }

    @Test
    public void toolbarMenuAndBackSwitchPagesOpenProPageAndAskBeforeExit() throws Exception {
        queue(path("a.mp3"));
        longPress(0);
        assertTrue(ConvertFragment.actionMode != null);
        // Choosing the output item from the toolbar switches to page 1 and ends the selection
        // mode.
        shadowOf(activity).clickMenuItem(R.id.action_result);
        assertEquals(1, _INDEX_ACTIVITY.pager.getCurrentItem());
        // Leaving the Convert page closes its selection mode.
        assertNull(ConvertFragment.actionMode);
        activity.onBackPressed();
        assertEquals(0, _INDEX_ACTIVITY.pager.getCurrentItem());

        // Confirming the pro dialog must open a view intent whose data names the pro package id.
        shadowOf(activity).clickMenuItem(R.id.action_pro);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("id=box.media.audiator.audio.mp3.video.convert.pro"));

        // Back on the Convert page with nothing open asks before exiting, shown as the exit
        // dialog's title.
        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals(activity.getString(R.string.index_exit_title),
                ((TextView) exit.findViewById(R.id.alertTitle)).getText().toString());
    }

    /** Presses the add button and hands the files back as the file selector does. */
    private void queue(String... paths) throws Exception {
        click(R.id.btn_add);
        // The add button must start the file selector for a result. Its reply is then faked with
        // the same upload string list the selector returns.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileSelectionActivityTabbed.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("upload", new ArrayList<>(Arrays.asList(paths))));
        // Queued files are added by a background task, so the queue is only complete once
        // activeTask is null again.
        waitFor(() -> ConvertFragment.activeTask == null, 10000);
    }

    /** Picks an item of the row's menu. */
    private void rowMenu(int position, int itemId) {
        holder(position).menuButton.performClick();
        // The row menu is shown as a popup whose content is a ListView of MenuItem entries,
        // searched for the wanted id.
        ListView menu = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    private static void touch(RecyclerView list, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The event's down time equals its event time, with no meta state, and the looper is idled
        // after each one.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        idle();
    }

    /** Holds a finger on the row until selection mode starts. */
    private void longPress(int position) {
        View row = holder(position).itemView;
        touch(page.recyclerView, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
        // Looper time is advanced past the long-press timeout plus 100 ms, without an up event, so
        // the long press fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
    }

    /** The row's handle drags it below the next row; the touch helper takes the gesture over. */
    private static void dragBelowNext(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        View handle = row.findViewById(R.id.handle);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        // The y value turns the handle's centre into list coordinates by adding the row's top to
        // the handle's top.
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // Five steps of a quarter row height move the finger 1.25 rows down, past the next row's
        // middle. For a 200 px row that is 50 px steps, 250 px in all.
        int step = row.getHeight() / 4;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 5; i++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y + i * step);
        }
        touch(list, MotionEvent.ACTION_UP, x, y + 5 * step);
        // One second of idling lets the drop animation end, so clearView and the order save run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Slowly swipes the row sideways, a third of its width to the left (opens its second page) or
     * an eighth to the right, drawing a frame every 16 ms until the pager has settled.
     */
    static void swipe(RecyclerView list, int position, boolean left) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        View root = list.getRootView();
        // An offscreen canvas the size of the window receives every frame drawn during the swipe.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // Ten moves cover the distance, a third of the width leftward or an eighth rightward. For
        // a 480 px row each step is -16 px, 160 px in all, or 6 px, 60 px in all.
        float step = (left ? -row.getWidth() / 3f : row.getWidth() / 8f) / 10;
        long down = SystemClock.uptimeMillis();
        // 81 frames of 16 ms each: touch events go out on frames 0 to 10 (down, nine moves, up),
        // and the other 70 frames, about 1.1 s, let the pager settle.
        for (int i = 0; i <= 80; i++) {
            if (i <= 10) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
                list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + i * step, y, 0));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Drawing each frame lets scroll animations that advance while drawing make progress.
            root.draw(canvas);
        }
    }

    /** The resource of the row's play icon. */
    private int playIcon(int position) {
        TextView play = holder(position).itemView.findViewById(R.id.frg_ply_ply);
        // Index 1 of the compound drawables is the top one, and the shadow reports which resource
        // created it.
        return shadowOf(play.getCompoundDrawables()[1]).getCreatedFromResId();
    }

    private void startConversion() {
        click(R.id.btn_convert);
        // The service is built from the intent the button started, as in the conversion test, so
        // the work really runs.
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(WorkerService.class, service).create().startCommand(0, 1);
    }

    private void click(int id) {
        page.getView().findViewById(id).performClick();
    }

    private BoostListAdapter.BoostViewHolder holder(int position) {
        return (BoostListAdapter.BoostViewHolder) page.recyclerView.findViewHolderForAdapterPosition(position);
    }

    private static String path(String name) {
        return new File(Environment.getExternalStorageDirectory(), name).getPath();
    }

    /** The queued tracks' source paths as the database orders them. */
    private static List<String> dbQueue() {
        List<String> paths = new ArrayList<>();
        try (Cursor c = _INDEX_APPLICATION.initializer.queryConvertedTracks()) {
            while (c.moveToNext()) {
                // Every stored queue row must have state 1, and the source paths are returned in
                // cursor order.
                assertEquals(1, c.getInt(c.getColumnIndex("state")));
                paths.add(c.getString(c.getColumnIndex("pathOld")));
            }
        }
        return paths;
    }

    private static File wav(String name, int seconds) throws Exception {
        File f = new File(path(name));
        // ffmpeg's lavfi sine source writes a 440 Hz tone of the given length, and -y overwrites
        // any earlier file.
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi",
                "-i", "sine=frequency=440:duration=" + seconds, f.getPath()).inheritIO().start();
        // A nonzero exit code means ffmpeg failed, and the test stops here.
        assertEquals(0, p.waitFor());
        return f;
    }

    private static void idle() {
        // Runs the main-looper tasks due within the next 50 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            // Fails the test once the real-time deadline passes. The real sleep lets worker
            // threads run, and idle() delivers what they posted.
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
        // One more idle runs UI work posted just as the condition became true.
        idle();
    }
}
