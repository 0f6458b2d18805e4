/*
 * Sets up process-wide state when the application starts: the static context, inflater, storage
 * settings, audio formats, initializer, folder paths and the action bar height read from the
 * theme. Other classes read these static fields, which hold their final values only after
 * onCreate. The output folder is created only if it is missing, but the temp folder is deleted and
 * recreated on every start. The static block loads the native library when the class is first
 * initialized, before onCreate runs.
 */
package box.media.audiator.audio.mp3.video.convert;

import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;

import box.media.audiator.tools.AppStorage;
import box.media.audiator.tools.AudioFormats;
import box.media.audiator.tools.FontLoader;
import box.media.audiator.tools.Initializer;

import java.io.File;
import java.util.Random;

public class _INDEX_APPLICATION extends Application {

    public static Boolean debugFlag = false;

    public static Context appContext;
    public static LayoutInflater layoutInflater;
    public static AudioFormats audioFormats;
    public static Initializer initializer;
    public static AppStorage storage;

    /**
     * Stays -1 until onCreate runs, and also if the theme does not resolve the attribute.
     */
    public static int actionBarHeight = -1;

    /**
     * source must not be empty, since nextInt(0) throws. Length 4 with extension "mp3" gives
     * "PREV_" plus four picked characters plus ".mp3"; length 0 gives "PREV_.mp3".
     */
    public static void setPreviewFileName(String source, int length, String extension) {
        Random rand = new Random();
        char[] randomString = new char[length];
        for (int i = 0; i < length; i++) {
            randomString[i] = source.charAt(rand.nextInt(source.length()));
        }
        prevFileName = "PREV_" + String.valueOf(randomString) + "." + extension;
    }

    /**
     * Follows the same rules as setPreviewFileName. For source "ab" and length 3, each of the
     * three characters is 'a' or 'b'; length 0 gives an empty string.
     */
    public static String randomString(String source, int length) {
        Random rand = new Random();
        char[] randomString = new char[length];
        for (int i = 0; i < length; i++) {
            randomString[i] = source.charAt(rand.nextInt(source.length()));
        }
        return String.valueOf(randomString);
    }

    public static _INDEX_APPLICATION instance;
    /**
     * Kept until setPreviewFileName replaces it.
     */
    public static String prevFileName = "PREV.MP3";

    // file folders
    public static String appFolderName = "AUDIATOR";
    public static String tmpFolderName = "tmp";
    public static String convertorFolderName = "CONVERTOR";

    /**
     * These starting paths are built from external storage and are replaced in onCreate by the
     * folders that the storage settings return.
     */
    public static String baseDir = Environment.getExternalStorageDirectory() + File.separator + appFolderName + File.separator + convertorFolderName + File.separator;
    public static String tmpDir = baseDir + tmpFolderName + File.separator;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        FontLoader.setDefaultFont(getApplicationContext(), "SANS_SERIF", "fonts/Roboto-Regular.ttf");

        appContext = getApplicationContext();
        layoutInflater = (LayoutInflater) appContext.getSystemService(LAYOUT_INFLATER_SERVICE);

        storage = new AppStorage(this);
        audioFormats = new AudioFormats(this);
        storage.applySettings(this);
        initializer = new Initializer(this);

        initializer.init();

        baseDir = storage.getOutputFolder();
        tmpDir = storage.getTempFolder();
        try {
            File file = new File(storage.getOutputFolder());

            if(!file.exists()) {
                file.mkdirs();
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            File file = new File(storage.getTempFolder());
            // Deleting before mkdirs clears files left in the temp folder by an earlier run.
            deleteRecursive(file);
            file.mkdirs();
        }catch (Exception ex) {
            Log.e("_INDEX_APP", "main tmp file exited with problems");
        }


        int[] attrs;
        // From Honeycomb on, the platform's attribute is used; older versions read the app's own
        // attribute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            attrs = new int[]{android.R.attr.actionBarSize};
        } else {
            attrs = new int[]{R.attr.actionBarSize};
        }
        TypedArray values = obtainStyledAttributes(attrs);
        actionBarHeight = values.getDimensionPixelSize(0, -1);
        values.recycle();
    }

    public static void deleteRecursive(File fileOrDirectory) {
        try {
            if (fileOrDirectory.exists()) {
                if (fileOrDirectory.isDirectory()) {
                    // Children are deleted first because File.delete fails on a directory that is
                    // not empty.
                    for (File child : fileOrDirectory.listFiles()) {
                        deleteRecursive(child);
                    }
                }
                fileOrDirectory.delete();
            }
        }catch (Exception e) {
            Log.e("_INDEX_APP", "DeleteRecursive exited with problems");
        }
    }

    static {
        // Runs once when the class is first loaded, so the native library is ready before any
        // instance exists.
        System.loadLibrary("audia");
    }
}
