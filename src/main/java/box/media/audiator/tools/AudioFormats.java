package box.media.audiator.tools;

import android.content.Context;
import android.content.res.Resources;

import box.media.audiator.audio.mp3.video.convert.R;

/**
 * The output formats, filled from resources by the constructor. The three arrays share one index,
 * and index 0 (mp3) is the default EncodingOptions.extensionIndex.
 */
public class AudioFormats {

    /**
     * What the format spinner shows, e.g. "MP3 (mp3)".
     */
    public static String[] labels;
    public static String[] names;
    /**
     * The output file extension, which also selects the encoder.
     */
    public static String[] extensions;

    public AudioFormats(Context context) {
        Resources resources = context.getResources();
        labels = resources.getStringArray(R.array.audio_format_labels);
        names = resources.getStringArray(R.array.audio_format_names);
        extensions = resources.getStringArray(R.array.audio_format_extensions);
    }
}
