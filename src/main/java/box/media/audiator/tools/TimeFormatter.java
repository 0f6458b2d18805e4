package box.media.audiator.tools;

import java.util.Locale;

/**
 * Conversions between player times in milliseconds, their text and a 0-100 progress scale.
 */
public class TimeFormatter {

    /**
     * 95000 gives "01:35" and 3725000 gives "1:02:05"; hours appear only when nonzero.
     */
    public String formatDuration(long ms) {
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * current as a percentage of total, rounded down; 0 when total is 0.
     */
    public int getProgressPercent(long current, long total) {
        if (total == 0) {
            return 0;
        }
        return (int) (current * 100 / total);
    }

    /**
     * The position in milliseconds that percent of totalMs stands for.
     */
    public int progressToPosition(int percent, int totalMs) {
        return (int) ((long) percent * totalMs / 100);
    }
}
