package box.media.audiator.tools;

import android.content.Context;
import android.content.SharedPreferences;

import box.media.audiator.audio.mp3.video.convert._INDEX_APPLICATION;

/**
 * The app's saved settings, kept in their own SharedPreferences file. applySettings loads the
 * folders and the notification sound, so it must run before their getters are used; the
 * conversion settings are read as they are asked for, 0 meaning "keep the source's".
 */
public class AppStorage {

    private static final String PREFS_NAME = "app_storage";
    private static final String KEY_OUTPUT_FOLDER = "output_folder";
    private static final String KEY_TEMP_FOLDER = "temp_folder";
    private static final String KEY_NOTIFICATION_URI = "notification_uri";
    private static final String KEY_BOOST_LEVEL = "boost_level";
    private static final String KEY_BOOST_GAIN = "boost_gain";
    private static final String KEY_BOOST_RATE = "boost_rate";
    private static final String KEY_BOOST_LIMIT = "boost_limit";
    private static final String KEY_OUTPUT_FORMAT = "output_format";
    private static final String KEY_OUTPUT_QUALITY = "output_quality";
    private static final String KEY_OUTPUT_BITRATE = "output_bitrate";

    private SharedPreferences preferences;

    private String outputFolder;
    private String tempFolder;
    /**
     * null means no sound was ever chosen, "" means silent, anything else is a sound URI.
     */
    private String notificationUri;

    public AppStorage(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Loads the saved settings. A folder never saved falls back to the application's current
     * baseDir or tmpDir, which is not written back.
     */
    public void applySettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        outputFolder = prefs.getString(KEY_OUTPUT_FOLDER, null);
        if (outputFolder == null) {
            outputFolder = _INDEX_APPLICATION.baseDir;
        }
        tempFolder = prefs.getString(KEY_TEMP_FOLDER, null);
        if (tempFolder == null) {
            tempFolder = _INDEX_APPLICATION.tmpDir;
        }
        notificationUri = prefs.getString(KEY_NOTIFICATION_URI, null);
    }

    public String getOutputFolder() {
        return outputFolder;
    }

    public void saveOutputFolder(String folder) {
        outputFolder = folder;
        preferences.edit().putString(KEY_OUTPUT_FOLDER, folder).apply();
    }

    public String getTempFolder() {
        return tempFolder;
    }

    public void saveTempFolder(String folder) {
        tempFolder = folder;
        preferences.edit().putString(KEY_TEMP_FOLDER, folder).apply();
    }

    public String getNotificationUri() {
        return notificationUri;
    }

    public void saveNotificationUri(String uri) {
        notificationUri = uri;
        preferences.edit().putString(KEY_NOTIFICATION_URI, uri).apply();
    }

    public int getBoostLevel() {
        return preferences.getInt(KEY_BOOST_LEVEL, 0);
    }

    public int getBoostGain() {
        return preferences.getInt(KEY_BOOST_GAIN, 0);
    }

    public int getBoostRate() {
        return preferences.getInt(KEY_BOOST_RATE, 0);
    }

    public int getBoostLimit() {
        return preferences.getInt(KEY_BOOST_LIMIT, 0);
    }

    public int getOutputFormat() {
        return preferences.getInt(KEY_OUTPUT_FORMAT, 0);
    }

    public int getOutputQuality() {
        return preferences.getInt(KEY_OUTPUT_QUALITY, 0);
    }

    public int getOutputBitrate() {
        return preferences.getInt(KEY_OUTPUT_BITRATE, 0);
    }
}
