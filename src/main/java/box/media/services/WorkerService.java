package box.media.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import box.media.audiator.audio.mp3.video.convert.ConvertFragment;
import box.media.audiator.audio.mp3.video.convert.R;
import box.media.audiator.audio.mp3.video.convert._INDEX_APPLICATION;
import box.media.audiator.model.Track;
import box.media.audiator.tools.IntentHelper;

import java.util.Timer;
import java.util.TimerTask;

import tn.com.alphalab.audia.core._INDEX_JNI;

/**
 * Foreground service running the queued boost tasks one after another.
 */
public class WorkerService extends IntentService {
    /**
     * Singleton instance
     */
    public static WorkerService instance = null;

    /**
     * Timer used to track the current task progression
     */
    public static Timer progressTimer;
    /**
     * Index of the task currently being executed
     */
    public static int currentRun = 0;
    /**
     * Number of tasks to be executed
     */
    public static int totalTasks = 0;
    /**
     * Flag used to determine if the thread boosting&converting is busy or not
     */
    static public boolean busy = false;

    /**
     * Returns the instance recorded by the constructor. When none exists it builds one directly;
     * that one holds no wake lock, since only a service the system creates acquires it.
     */
    public static WorkerService getInstance() {
        if (instance == null) {
            instance = new WorkerService();
        }
        return instance;
    }

    /**
     * Wake lock held while the service is alive
     */
    PowerManager.WakeLock wakeLock;

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The work is done by BoostTask, started from onStartCommand
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (IntentHelper.notification == null) {
            IntentHelper.createNotification(_INDEX_APPLICATION.appContext, _INDEX_APPLICATION.appContext.getString(R.string.not_op_finish_conv), true);
        }
        // The notification has to exist before this call. It is built just above only when
        // startBoost or an earlier start has not already built it.
        super.startForeground(IntentHelper.notificationId, IntentHelper.notification);

        BoostTask task = new BoostTask();
        // Every start command launches its own BoostTask. The busy flag is only set once that
        // task's background work begins.
        task.execute();

        // If the process is killed, the system restarts the service and delivers the last intent
        // again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Default constructor
     */
    public WorkerService() {
        super("WorkerService");
        // A service instance created by the system replaces any instance that getInstance built
        // earlier.
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        acquireWakeLock();
    }

    /**
     * Acquires a partial wake lock, called when the system creates the service.
     */
    public void acquireWakeLock()
    {
        Log.e("Service", "INIT");
        PowerManager powerManager = (PowerManager) _INDEX_APPLICATION.appContext.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        // This acquire has no timeout. The lock is held until onDestroy calls releaseWakeLock.
        this.wakeLock.acquire();
    }

    /**
     * Reverse action to acquire
     */
    public void releaseWakeLock()
    {
        Log.e("Service", "EXIT");
        this.wakeLock.release();
    }

    /**
     * Starts this service with the boost action for the given path
     * @param context the context starting the service
     * @param f the path passed as extra
     */
    public void startBoost(Context context, String f) {
        Log.e("BOOST SERVICE", ">> startActionBoost <<");

        Intent intent = new Intent(context, WorkerService.class);
        intent.setAction("box.media.audiator.Fragment_Booster_list");
        intent.putExtra("box.media.audiator.Fragment_Booster_list_P1", f);

        // A fresh notification is built on every call, so onStartCommand finds one and uses it
        // rather than creating its own.
        IntentHelper.createNotification(_INDEX_APPLICATION.appContext, _INDEX_APPLICATION.appContext.getString(R.string.not_op_finish_conv), true);

        context.startService(intent);
    }

    /**
     * Runs the queue and reports the outcome through handler messages and notifications.
     */
    public void runBoostTasks() {
        WorkerService.busy = true;
        Log.e("MyAsyncTask", "MyAsyncTask Started");
        if(ConvertFragment.handler!=null) {
            // Message 2 is sent both before and after the queue runs. Only the busy flag differs
            // between the two.
            ConvertFragment.handler.sendEmptyMessage(2);
        }
        processQueue();
        Log.e("MyAsyncTask", "Post enetred");
        stopProgressTimer();
        _INDEX_JNI._PROGRESS = 0;
        try {
            IntentHelper.updateNotification(_INDEX_APPLICATION.appContext,
                    _INDEX_APPLICATION.appContext.getString(R.string.not_op_finish_conv) + " " + totalTasks + " "
                    + _INDEX_APPLICATION.appContext.getString(R.string.not_op_tasks), true, 11);
        } catch (Exception e) {
            Log.e("SERVICE BOOST ERROR", "SERVICE BOOST ERROR NOTIF");
        }
        // processQueue stops when the list is empty or the interrupt flag is set. An empty list
        // means every track was processed. Leftover tracks mean a cancel when the flag is set, and
        // an error otherwise.
        if (Track.convertedTracks.size() == 0) {
            if(ConvertFragment.handler!=null) {
                ConvertFragment.handler.sendEmptyMessage(3);
            }
        } else if (_INDEX_JNI._INTERRUPT_JAVA > 0) {
            // Both flags are cleared here so the next run or preview does not stop before it starts.
            _INDEX_JNI._INTERRUPT_JAVA = 0;
            _INDEX_JNI.naBoostInterrupt(0);
            try {
                IntentHelper.showMessage(_INDEX_APPLICATION.appContext.getString(R.string.not_op_canceled));
            } catch (Exception e) {}
        } else {
            try {
                IntentHelper.showMessage(_INDEX_APPLICATION.appContext.getString(R.string.not_op_error));
            } catch (Exception e) {}
        }
        WorkerService.busy = false;
        Log.e("MyAsyncTask", "Post Exited1");
        if(ConvertFragment.handler!=null) {
            ConvertFragment.handler.sendEmptyMessage(2);
        }
        Log.e("MyAsyncTask", "Post Exited2");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e("--->SERVICE", "onLowMemory");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseWakeLock();
        Log.e("--->SERVICE", "onDestroy");
    }

    /* Boosting */

    public static int processQueue() {
        // On an empty queue this returns -2 and leaves totalTasks and currentRun unchanged.
        if(Track.convertedTracks.size() < 1) return -2;

        int res = 0;
        totalTasks = Track.convertedTracks.size();
        currentRun = 0;

        // Tracks are always taken from the head of the list. Each one is removed only after
        // naBoost has returned without an interrupt.
        while(Track.convertedTracks.size() > 0 && _INDEX_JNI._INTERRUPT_JAVA < 1) {
            _INDEX_JNI._PROGRESS = 0;
            currentRun++;
            stopProgressTimer();
            // Each track gets a new one-second progress timer, and progress restarts at 0.
            startProgressTimer();

            Track track = Track.convertedTracks.get(0);
            track.generateOutputName();
            res = _INDEX_JNI.naBoost(track.originalPath, track.outputPath, 1d, _INDEX_APPLICATION.storage.getOutputFormat(), _INDEX_APPLICATION.storage.getOutputQuality(), _INDEX_APPLICATION.storage.getOutputBitrate(), 0, false, _INDEX_APPLICATION.storage.getTempFolder() + "log.txt");

            Log.e(">>GC : BOOST RES:", "RES:" + res);

            // An interrupted track stays at the head with its state unchanged. That leftover is
            // what runBoostTasks reports as a cancel.
            if(_INDEX_JNI._INTERRUPT_JAVA < 1) {
                Log.e(">>WRAPPER", "_INTERRUPT_JAVA NOT");
                track.state = res;
                track.refreshMetadata();
                if (Track.convertedTracks.size() > 0) {
                    Track.convertedTracks.remove(0);

                    if(ConvertFragment.handler!=null) {
                        ConvertFragment.handler.sendEmptyMessage(1);
                    }
                }
            }else{
                Log.e(">>WRAPPER", "_INTERRUPT_JAVA ENTERED");
            }

        }

        _INDEX_JNI._PROGRESS = 0;
        // This is the result of the last naBoost call. It is 0 if the interrupt flag was already
        // set before the first track.
        return res;
    }

    /**
     * Creates a timer task asking the handler to refresh the progress
     * @return the progress task
     */
    private static TimerTask createProgressTask()
    {
        return new TimerTask()
        {
            @Override
            public void run()
            {
                if(ConvertFragment.handler!=null) {
                    ConvertFragment.handler.sendEmptyMessage(0);
                }
            }
        };
    }

    private static void startProgressTimer()
    {
        if (progressTimer == null) {
            progressTimer = new Timer();
            // The first tick is immediate, then one every 1000 ms, each asking the handler to
            // redraw progress (message 0).
            progressTimer.schedule(createProgressTask(), 0, 1000);
        }else{
            // A cancelled Timer cannot be scheduled again, so a new one replaces it.
            progressTimer.cancel();
            progressTimer = new Timer();
            progressTimer.schedule(createProgressTask(), 0, 1000);
        }
    }

    private static void stopProgressTimer()
    {
        // The cancelled timer stays referenced. startProgressTimer replaces it on the next run.
        if (progressTimer != null)
            progressTimer.cancel();
    }

    /* Services */

    /**
     * Runs the boost tasks off the main thread, then stops the service.
     */
    public class BoostTask extends AsyncTask<Integer, Object, Integer>
    {
        protected void onPreExecute() {
        }

        protected Integer doInBackground(Integer... params)
        {
            runBoostTasks();
            return 0;
        }

        protected void onPostExecute(Integer result)
        {
            finishService(result);
        }

        protected void finishService(Integer result)
        {
            // Stopping the service leads to onDestroy, which releases the wake lock.
            stopSelf();
        }
    }
}
