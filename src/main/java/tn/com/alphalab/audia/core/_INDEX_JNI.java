/*
 * Declares static native entry points into a JNI library for boosting and cutting audio files,
 * plus a general string query, alongside shared static int fields that start at zero. Each native
 * call throws UnsatisfiedLinkError unless the matching native library has been loaded into the JVM
 * first.
 */
package tn.com.alphalab.audia.core;

public class _INDEX_JNI {

    /**
     * Plain public static fields with no synchronization, so any thread may read or overwrite them
     * at any time.
     */
    public static int _PROGRESS = 0 ;
    public static int _INTERRUPT_C = 0;
    public static int _INTERRUPT_JAVA = 0;


    //# @#=----- Boosts ----=#@#

    public native static int naBoost(
            String AUDIO_IN_PATH,
            String OUT_PATH,
            double DB_LEVEL,
            int FILTER_TYPE,
            int VOLUME_MAX,
            int SAMPLE_RATE,
            int NBR_CHANNEL,
            boolean OPTIMIZE_LENGTH,
            String LOG_PATH
    );


    public native static int naBoostInterrupt(int setOrUnset);


    //# @#=----- Cut ----=#@#

    public native static int naACut(
            String AUDIO_IN_PATH,
            String AUDIO_OUT_PATH,
            double AUDIO_DUR_SEC,
            int FADE_IN_DUR_MSEC,
            int FADE_OUT_DUR_MSEC,
            int SAMPLE_RATE,
            int NBR_CHANNEL,
            double VOLUME_DB,
            double PLAY_SPEED,
            int BIT_RATE_KB_SEC,
            int FORMAT,
            String CONTENT_HEADER
    );

    //# @#=----- General ----=#@#

    public native static String stringFromJNI();

}
