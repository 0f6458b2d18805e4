/*
 * Builds the settings screen from R.xml.settings and wires its preferences to store and social
 * links, a notification sound picker and an output folder chooser. The folder flow goes from a
 * click on "output", through a storage write permission check (request code 11), to
 * FolderSelectionActivity (request code 3), whose result reaches onActivityResult and then
 * setOutputFolder. The sound flow starts the system ringtone picker (request code 9) and saves the
 * picked URI as a string. Choices are kept in _INDEX_APPLICATION.storage, and summaries are read
 * back from that storage.
 */
package box.media.audiator.audio.mp3.video.convert;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;
import android.view.View;

import box.media.audiator.tools.IntentHelper;

import java.io.File;

import paul.arian.fileselector.FolderSelectionActivity;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Static so the anonymous listeners and the snackbar action can reach the host. It is assigned
     * in onCreate, and each new fragment instance overwrites it.
     */
    public static SettingsActivity activity;
    /**
     * Kept so setOutputFolder can refresh the shown folder after a save; setOutputFolder skips the
     * refresh while this is null.
     */
    Preference outputPreference;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the host is any activity other than
        // SettingsActivity.
        activity = (SettingsActivity)getActivity();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings);

        // The summary shows the folder path held in storage, not a value kept by the preference.
        outputPreference = getPreferenceManager().findPreference("output");
        outputPreference.setSummary(_INDEX_APPLICATION.storage.getOutputFolder());

        _INDEX_APPLICATION.debugFlag = true;
        outputPreference = getPreferenceManager().findPreference("output");
        outputPreference.setSummary(_INDEX_APPLICATION.storage.getOutputFolder());

        // Each link preference is looked up by key and wired only if it exists, so a key missing
        // from the XML is skipped instead of failing. Returning true marks the click as handled.
        Preference myPref = getPreferenceManager().findPreference("pref_rate");

        if (myPref != null) {
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    IntentHelper.openAppPage(activity, _INDEX_APPLICATION.appContext.getPackageName());
                    return true;
                }
            });
        }
        // The one local variable is reused for each lookup; each listener stays bound to the
        // preference found at that point.
        myPref = getPreferenceManager().findPreference("pref_fb");

        if (myPref != null) {
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    openFacebookPage();
                    return true;
                }
            });
        }

        myPref = getPreferenceManager().findPreference("pref_top");
        if (myPref != null) {
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    IntentHelper.openAppPage(activity, "box.media.audiator.mp3cutter.audio.editor.ringtone.maker");
                    return true;
                }
            });
        }

        myPref = getPreferenceManager().findPreference("pref_top_util");
        if (myPref != null) {
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    IntentHelper.openAppPage(activity, "box.media.audiator.mp3.volume.boost.music");
                    return true;
                }
            });
        }

        myPref = getPreferenceManager().findPreference("pref_pro");
        if (myPref != null) {
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // The target is this app's package name with ".pro" appended, for example x.y
                    // becomes x.y.pro.
                    IntentHelper.openAppPage(activity, _INDEX_APPLICATION.appContext.getPackageName() + ".pro");
                    return true;
                }
            });
        }

        // Opens the system ringtone picker limited to notification sounds, offering both the
        // default and the silent entry.
        myPref = getPreferenceManager().findPreference("ringtone");
        if (myPref != null) {
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    final Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
                    // Preselects the current choice. Null means nothing was ever saved, so the
                    // system default is marked. An empty string means silent was picked before, so
                    // a null existing URI marks the silent row. Any other string is parsed back
                    // into the saved URI.
                    String savedUri = _INDEX_APPLICATION.storage.getNotificationUri();
                    if(savedUri != null){
                        if(savedUri.length() == 0)
                            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null);
                        else
                            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(savedUri));
                    }else{
                        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
                    }
                    // The picked sound comes back to onActivityResult under request code 9.
                    startActivityForResult(ringtoneIntent, 9);
                    return true;
                }
            });
        }


        // Shows the title of the stored sound as the ringtone summary. Any exception while
        // parsing, resolving or titling it is printed, and the summary is left as the XML set it.
        try {
            Uri soundUri = Uri.parse(_INDEX_APPLICATION.storage.getNotificationUri());
            Ringtone ringtone = RingtoneManager.getRingtone(activity, soundUri);
            String name = ringtone.getTitle(activity);
            Preference mySoundTitlePref = findPreference("ringtone");
            mySoundTitlePref.setSummary(name);
            findPreference("synch_media");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3 is the folder picker and code 9 is the ringtone picker. Any other code, and any
        // result that is not OK, does nothing.
        switch (requestCode){
            case 3:
                // folder chosen in FolderSelectionActivity
                if(resultCode == Activity.RESULT_OK){
                    try{
                        // A null intent or a missing "upload" extra throws here and ends in the
                        // same denied message as an unwritable folder.
                        String path = data.getSerializableExtra("upload").toString();
                        Log.e("Des Folder>", "Dest:" + path);
                        File folder = new File(path);
                        // A separator is appended because output paths are built by plain
                        // concatenation. For example, /sdcard/Music is stored as /sdcard/Music/.
                        if(folder.canWrite()){
                            setOutputFolder(path + File.separator);
                        }else{
                            Snackbar.make(getView(), R.string.permission_denied_folder, Snackbar.LENGTH_LONG).show();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        Snackbar.make(getView(), R.string.permission_denied_folder, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            case 9:
                // notification sound chosen in the ringtone picker
                if(resultCode == Activity.RESULT_OK){
                    try{
                        // A null picked URI means silent was chosen. It is stored as an empty
                        // string so the next picker open can tell it apart from never saved
                        // (null).
                        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        if (uri != null) {
                            _INDEX_APPLICATION.storage.saveNotificationUri(uri.toString());
                        } else {
                            _INDEX_APPLICATION.storage.saveNotificationUri("");
                        }
                        try {
                            // Rereads the value just stored to show its title. An exception here
                            // is printed and leaves the previous summary.
                            Uri soundUri = Uri.parse(_INDEX_APPLICATION.storage.getNotificationUri());
                            Ringtone ringtone = RingtoneManager.getRingtone(activity, soundUri);
                            String name = ringtone.getTitle(activity);
                            Preference mySoundTitlePref = findPreference("ringtone");
                            mySoundTitlePref.setSummary(name);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores folder as the output folder only if it already exists or mkdirs creates it. Then it
     * wipes and recreates the temp subfolder and stores that path only when mkdirs succeeds. The
     * argument must end with a separator, since the temp path is appended to it.
     */
    public void setOutputFolder(String folder){
        try{
            File outputDir = new File(folder);
            if(!outputDir.exists()) {
                if(outputDir.mkdirs())
                    _INDEX_APPLICATION.storage.saveOutputFolder(folder);
            } else {
                _INDEX_APPLICATION.storage.saveOutputFolder(folder);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        try {
            // For /sdcard/Music/ the temp folder is /sdcard/Music/ followed by tmpFolderName and a
            // separator. It is deleted first so its previous contents are removed.
            File tempDir = new File(folder + _INDEX_APPLICATION.tmpFolderName + File.separator);
            _INDEX_APPLICATION.deleteRecursive(tempDir);
            if(tempDir.mkdirs())
                _INDEX_APPLICATION.storage.saveTempFolder(folder + _INDEX_APPLICATION.tmpFolderName + File.separator);
        }catch (Exception e){
            Log.e("_INDEX_APP","main tmp file exited with problems");
        }

        // Read back from storage, so the old folder still shows if the save was skipped.
        if(outputPreference != null)
            outputPreference.setSummary(_INDEX_APPLICATION.storage.getOutputFolder());
    }

    public void openFacebookPage() {
        Intent facebookIntent;
        try {
            // getPackageInfo throws when the package is not installed, and the catch picks the web
            // URL.
            _INDEX_APPLICATION.appContext.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/examplepage"));
        } catch (Exception e) {
            facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage"));
        }
        startActivity(facebookIntent);
    }

    /**
     * Handles the write permission request (code 11) from onPreferenceTreeClick. On denial it
     * either asks again or offers a snackbar that links to the app's settings page. On grant it
     * opens the folder picker and makes sure the stored folders exist.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("PERM", "onRequestPermissionsResult 1");
        switch (requestCode) {
            case 11:
                // An empty grantResults array, as from an interrupted request, counts as a denial.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.e("PERM", "onRequestPermissionsResult 3");
                    if (getActivity() == null) {
                        return;
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // A rationale is due, so it asks again with the same code, and the answer
                        // returns to this method.
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
                        return;
                    } else {
                        // No rationale is due after a denial, so only the app details screen can
                        // grant the permission.
                        Snackbar snackbar = Snackbar.make(getView(), R.string.permission_msg_needed, Snackbar.LENGTH_LONG);
                        snackbar.setAction("settings", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getActivity() != null) {

                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // A package URI with this app's name makes
                                    // ACTION_APPLICATION_DETAILS_SETTINGS open this app's own
                                    // page.
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    intent.setData(uri);
                                    activity.startActivity(intent);
                                }
                            }
                        });
                        snackbar.show();
                        return;
                    }
                }
                Log.e("PERM", "onRequestPermissionsResult 2");
                // Granted, so this matches the already-granted branch of onPreferenceTreeClick,
                // with the result returning under code 3.
                Intent intent2 = new Intent(_INDEX_ACTIVITY.instance, FolderSelectionActivity.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent2, 3);
                try{
                    // Creates the stored output folder if missing and empties the stored temp
                    // folder by deleting and recreating it. Failures are only logged.
                    File folder = new File(_INDEX_APPLICATION.storage.getOutputFolder());
                    if(!folder.exists())
                        folder.mkdirs();
                    try {
                        folder = new File(_INDEX_APPLICATION.storage.getTempFolder());
                        _INDEX_APPLICATION.deleteRecursive(folder);
                        folder.mkdirs();
                    }catch (Exception e){
                        Log.e("_INDEX_APP","main tmp file exited with problems");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }


        }
    }

    /**
     * Only the "output" preference is intercepted. Without write permission it requests it under
     * code 11; otherwise it opens the folder picker under code 3. Other keys get the default
     * handling.
     */
    public boolean onPreferenceTreeClick(Preference preference) {
        if (preference.getKey().equals("output")) {
            String perms[] = new String[1];
            perms[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(perms, 11);
                Log.e("PERM", "onClick 1");
            } else {
                Intent intent2 = new Intent(_INDEX_ACTIVITY.instance, FolderSelectionActivity.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent2, 3);
            }
            return true;
        }
        return super.onPreferenceTreeClick(preference);
    }
}
