package com.BrabeVel.music;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {}

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on. For example, 65000 gives "1:05" and
     * 3725000 gives "1:02:05"; a negative time counts as 0.
     */
    static String formatTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
