package box.media.audiator.tools;

import android.content.Context;
import android.content.SharedPreferences;

import box.media.audiator.audio.mp3.video.convert._INDEX_APPLICATION;

/**
 * The app's saved settings, kept in their own SharedPreferences file. applySettings copies them
 * into fields, and the getters return those fields, so it must run before any getter is used.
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
    private int boostLevel;
    private int boostGain;
    private int boostRate;
    private int boostLimit;
    private int outputFormat;
    private int outputQuality;
    private int outputBitrate;

    public AppStorage(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Loads the saved settings. A folder never saved falls back to the application's current
     * baseDir or tmpDir, which is not written back. The ints default to 0.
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
        boostLevel = prefs.getInt(KEY_BOOST_LEVEL, 0);
        boostGain = prefs.getInt(KEY_BOOST_GAIN, 0);
        boostRate = prefs.getInt(KEY_BOOST_RATE, 0);
        boostLimit = prefs.getInt(KEY_BOOST_LIMIT, 0);
        outputFormat = prefs.getInt(KEY_OUTPUT_FORMAT, 0);
        outputQuality = prefs.getInt(KEY_OUTPUT_QUALITY, 0);
        outputBitrate = prefs.getInt(KEY_OUTPUT_BITRATE, 0);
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
        return boostLevel;
    }

    public int getBoostGain() {
        return boostGain;
    }

    public int getBoostRate() {
        return boostRate;
    }

    public int getBoostLimit() {
        return boostLimit;
    }

    public int getOutputFormat() {
        return outputFormat;
    }

    public int getOutputQuality() {
        return outputQuality;
    }

    public int getOutputBitrate() {
        return outputBitrate;
    }
}
