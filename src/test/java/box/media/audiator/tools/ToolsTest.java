/*
 * Works on the database helper, AppStorage and TimeFormatter directly, without any activity.
 * Tracks are inserted, changed and deleted, then reloaded through Track's load methods; the
 * application's static default folders are swapped for known paths and restored; durations and
 * percentages are checked on edge values.
 */
package box.media.audiator.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import box.media.audiator.audio.mp3.video.convert._INDEX_APPLICATION;
import box.media.audiator.model.Track;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the queue and the results in the database, the settings store and the player's times rest on. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    private static List<String> paths(List<Track> tracks) {
        List<String> paths = new ArrayList<>();
        for (Track track : tracks) {
            paths.add(track.originalPath);
        }
        return paths;
    }

    private static Track insert(String path, int order) {
        Track track = new Track(path, order);
        track.insertIntoDatabase();
        // A positive id shows the insert returned a new row id.
        assertTrue(track.id > 0);
        return track;
    }

    @Test
    public void databaseSplitsQueuedFromDoneTracksInOrdreOrder() {
        Track a = insert("/music/a.mp3", 2);
        Track b = insert("/music/b.wav", 1);
        Track c = insert("/music/c.ogg", 3);
        assertNotEquals(a.id, b.id);
        // Orders 2, 1, 3 load back as b, a, c: the queue is sorted by order, not by insertion.
        assertEquals(List.of("/music/b.wav", "/music/a.mp3", "/music/c.ogg"), paths(Track.loadConvertedTracks()));
        assertTrue(Track.loadBoostedTracks().isEmpty());

        // States 0 and -1 move a and c out of the queue; c's order 0 puts it ahead of a among
        // results.
        a.state = 0;
        a.options.extensionIndex = 2;
        c.state = -1;
        c.order = 0;
        // updateTrack returns the number of rows changed, one per track.
        assertEquals(1, _INDEX_APPLICATION.initializer.updateTrack(a));
        assertEquals(1, _INDEX_APPLICATION.initializer.updateTrack(c));
        assertEquals(List.of("/music/b.wav"), paths(Track.loadConvertedTracks()));
        List<Track> done = Track.loadBoostedTracks();
        assertEquals(List.of("/music/c.ogg", "/music/a.mp3"), paths(done));
        assertEquals(-1, done.get(0).state);
        assertEquals(a.id, done.get(1).id);
        // The saved format index and output path come back with the loaded result.
        assertEquals(2, done.get(1).options.extensionIndex);
        assertEquals(a.outputPath, done.get(1).outputPath);

        // deleteTrack likewise returns 1, leaving only c.
        assertEquals(1, _INDEX_APPLICATION.initializer.deleteTrack(a));
        assertEquals(List.of("/music/c.ogg"), paths(Track.loadBoostedTracks()));
    }

    @Test
    public void applySettingsFillsUnsetFoldersAndKeepsSavedOnes() {
        Context context = RuntimeEnvironment.getApplication();
        String baseDir = _INDEX_APPLICATION.baseDir;
        String tmpDir = _INDEX_APPLICATION.tmpDir;
        // The static defaults are swapped for known paths and restored in finally so later tests
        // see the originals.
        try {
            _INDEX_APPLICATION.baseDir = "/defaults/out/";
            _INDEX_APPLICATION.tmpDir = "/defaults/out/tmp/";
            AppStorage storage = new AppStorage(context);
            storage.applySettings(context);
            assertEquals("/defaults/out/", storage.getOutputFolder());
            assertEquals("/defaults/out/tmp/", storage.getTempFolder());
            // With nothing saved, folders come from the defaults and the notification uri is null.
            assertNull(storage.getNotificationUri());

            storage.saveOutputFolder("/chosen/");
            storage.saveNotificationUri("");
            AppStorage reread = new AppStorage(context);
            reread.applySettings(context);
            assertEquals("/chosen/", reread.getOutputFolder());
            // Saving only the output folder keeps the default temp folder, and a saved empty uri
            // reads back empty, not null.
            assertEquals("/defaults/out/tmp/", reread.getTempFolder());
            assertEquals("", reread.getNotificationUri());
        } finally {
            _INDEX_APPLICATION.baseDir = baseDir;
            _INDEX_APPLICATION.tmpDir = tmpDir;
        }
    }

    @Test
    public void timeFormatterHandlesZeroHoursAndEmptyTotals() {
        TimeFormatter formatter = new TimeFormatter();
        assertEquals("00:00", formatter.formatDuration(0));
        // 95999 ms holds 95 whole seconds, so the fraction is dropped: 01:35. 3725000 ms is 1 h 2
        // min 5 s; hours appear only when nonzero, unpadded.
        assertEquals("01:35", formatter.formatDuration(95999));
        assertEquals("1:02:05", formatter.formatDuration(3725000));
        // A zero total gives 0; 1000 of 3000 truncates to 33.
        assertEquals(0, formatter.getProgressPercent(5000, 0));
        assertEquals(33, formatter.getProgressPercent(1000, 3000));
        assertEquals(7200000, formatter.progressToPosition(100, 7200000));
        // 50 percent of Integer.MAX_VALUE - 1 is 1073741823, equal to Integer.MAX_VALUE / 2, so
        // the result does not overflow int even for the largest totals.
        assertEquals(Integer.MAX_VALUE / 2, formatter.progressToPosition(50, Integer.MAX_VALUE - 1));
    }
}
