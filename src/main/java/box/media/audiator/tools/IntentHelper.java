package box.media.audiator.tools;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import box.media.audiator.audio.mp3.video.convert.R;
import box.media.audiator.audio.mp3.video.convert._INDEX_APPLICATION;

/**
 * Static helpers for messages, store links, the ringtone permissions, notifications and the soft
 * keyboard.
 */
public class IntentHelper {

    /**
     * Same request code as the storage permission request in SettingsFragment.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 11;
    private static final String CHANNEL_ID = "audiator_tasks";

    /**
     * The foreground notification built by createNotification, shown under notificationId.
     */
    public static Notification notification;
    public static final int notificationId = 1;

    public static void showMessage(final String message) {
        // A Toast needs a Looper thread; WorkerService reports from its background task.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showMessage(message);
                }
            });
            return;
        }
        Toast.makeText(_INDEX_APPLICATION.appContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the store app on the package's page, or the store's web page when no app handles the
     * market scheme.
     */
    public static void openAppPage(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * True when a sound can be set as ringtone: storage is writable and, from API 23 on, the app
     * may also write system settings.
     */
    public static boolean checkPermission(Activity activity) {
        boolean granted = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = granted && Settings.System.canWrite(activity);
        }
        return granted;
    }

    /**
     * Asks for the first missing permission only: the storage permission, or else the system
     * settings access, which has its own settings screen. view, when not null, shows why.
     */
    public static void requestPermission(Activity activity, View view) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
            if (view != null) {
                Snackbar.make(view, R.string.permission_write_settings_needed, Snackbar.LENGTH_LONG).show();
            }
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        }
    }

    /**
     * Builds the notification field; it is shown by whoever passes it to startForeground.
     */
    public static void createNotification(Context context, String text, boolean ongoing) {
        createChannel(context);
        notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.app_name_audiator))
                .setContentText(text)
                .setOngoing(ongoing)
                .build();
    }

    /**
     * Posts a notification under id with the sound chosen in the settings: the system default
     * when none was chosen, none when silent was chosen. From API 26 on the channel decides
     * whether a sound plays.
     */
    public static void updateNotification(Context context, String text, boolean autoCancel, int id) {
        createChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.app_name_audiator))
                .setContentText(text)
                .setAutoCancel(autoCancel);
        String sound = _INDEX_APPLICATION.storage.getNotificationUri();
        if (sound == null) {
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        } else if (sound.length() > 0) {
            builder.setSound(Uri.parse(sound));
        }
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    /**
     * Creating a channel that already exists does nothing, so this is safe to repeat.
     */
    private static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name_audiator), NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Called when a result row is tapped outside selection mode.
     */
    public static void onResultClick(Activity activity) {
        hideKeyboard(activity, activity.getCurrentFocus());
    }

    /**
     * Called right after onResultClick; drops the focus so the keyboard does not come back.
     */
    public static void afterResultClick(Activity activity) {
        activity.getWindow().getDecorView().clearFocus();
    }
}
