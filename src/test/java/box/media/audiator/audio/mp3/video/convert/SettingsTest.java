/*
 * Robolectric tests of the settings screen opened from the main activity's toolbar. The @Before
 * step checks that the menu item starts SettingsActivity for result with request code 4, then
 * builds that activity from the same intent and takes its SettingsFragment from the content view.
 * Each test clicks a preference, takes the intent it started and hands a result back with
 * receiveResult, then checks what AppStorage saved and what the preference summary and the main
 * activity show.
 */
package box.media.audiator.audio.mp3.video.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import paul.arian.fileselector.FolderSelectionActivity;

/** Settings opened from the toolbar menu, the output folder and the notification sound. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private _INDEX_ACTIVITY main;
    /**
     * Kept so main's receiveResult can be matched to the request that opened settings.
     */
    private Intent settingsIntent;
    private SettingsActivity settings;
    private SettingsFragment fragment;

    @Before
    public void openSettingsFromTheMenu() {
        main = Robolectric.buildActivity(_INDEX_ACTIVITY.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(4, started.requestCode);
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        settingsIntent = started.intent;
        settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        // Runs the pending fragment commit so the fragment can be found by the content view's id.
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private Intent clickPreference(String key) {
        // The preference must start an activity for result; its intent is returned so the test can
        // reply to it.
        fragment.findPreference(key).performClick();
        return shadowOf(settings).getNextStartedActivityForResult().intent;
    }

    @Test
    public void chosenFolderBecomesOutputFolderAndReturnRestartsMain() {
        // Made under the current output folder so it shows as a row named picked in the chooser's
        // list.
        File picked = new File(_INDEX_APPLICATION.storage.getOutputFolder(), "picked");
        assertTrue(picked.mkdirs());
        Intent folderIntent = clickPreference("output");
        assertEquals(FolderSelectionActivity.class.getName(), folderIntent.getComponent().getClassName());

        FolderSelectionActivity chooser = Robolectric.buildActivity(FolderSelectionActivity.class, folderIntent).setup().get();
        ListView list = chooser.findViewById(R.id.folder_list);
        // Stays -1 if no row matches.
        int row = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if ("picked".equals(list.getItemAtPosition(i))) {
                row = i;
            }
        }
        shadowOf(list).performItemClick(row);
        // Tapping the row moves the chooser into that folder and shows its absolute path.
        assertEquals(picked.getAbsolutePath(), ((TextView) chooser.findViewById(R.id.folder_path)).getText().toString());
        chooser.findViewById(R.id.folder_choose).performClick();
        assertTrue(chooser.isFinishing());
        // Choosing finishes the chooser with RESULT_OK and the picked File in the upload extra.
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(picked, result.getSerializableExtra("upload"));

        // Back in settings, the folder is stored as its path plus a separator, a tmp subfolder is
        // created under it and becomes the temp folder, and the summary shows the new path.
        shadowOf(settings).receiveResult(folderIntent, Activity.RESULT_OK, result);
        String expected = picked.getAbsolutePath() + File.separator;
        assertEquals(expected, _INDEX_APPLICATION.storage.getOutputFolder());
        assertEquals(expected + "tmp" + File.separator, _INDEX_APPLICATION.storage.getTempFolder());
        assertTrue(new File(picked, "tmp").isDirectory());
        assertEquals(expected, fragment.findPreference("output").getSummary().toString());

        while (shadowOf(main).getNextStartedActivity() != null) {
            // drop the launch of the settings screen
        }
        // Even a cancelled return from settings makes main start itself again with
        // FLAG_ACTIVITY_CLEAR_TOP.
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(_INDEX_ACTIVITY.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void unwritableFolderIsRefusedAndNotificationSoundIsSaved() {
        // A folder that cannot be written (here: gone when the chooser returns) keeps the old one.
        String before = _INDEX_APPLICATION.storage.getOutputFolder();
        // Never created, so the result names a folder that does not exist.
        File gone = new File(Environment.getExternalStorageDirectory(), "gone");
        Intent folderIntent = clickPreference("output");
        shadowOf(settings).receiveResult(folderIntent, Activity.RESULT_OK, new Intent().putExtra("upload", gone));
        // Lets the refusal message be shown before the window is searched.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, _INDEX_APPLICATION.storage.getOutputFolder());
        assertEquals(before, fragment.findPreference("output").getSummary().toString());
        // Refusing does not create the folder.
        assertFalse(gone.exists());
        ArrayList<View> shown = new ArrayList<>();
        settings.getWindow().getDecorView().findViewsWithText(shown,
                settings.getString(R.string.permission_denied_folder), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view in the settings window shows the permission_denied_folder text.
        assertEquals(1, shown.size());

        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        Intent picker = clickPreference("ringtone");
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        // The picked uri is stored in its string form.
        assertEquals(sound.toString(), _INDEX_APPLICATION.storage.getNotificationUri());

        picker = clickPreference("ringtone");
        // The next picker opens with the saved sound as the existing choice.
        assertEquals(sound, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent());
        // A result with no picked uri clears the saved sound instead of keeping the old one.
        assertEquals("", _INDEX_APPLICATION.storage.getNotificationUri());
    }
}
