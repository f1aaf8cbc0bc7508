package ru.solvetor.util;

import android.content.Context;
import android.content.res.Resources;

import ru.solvetor.R;

/**
 * Writes a duration out in days, hours, minutes and seconds, leaving out the units that are zero:
 * 90000 ms gives "1 minute 30 seconds".
 */
public class HumanTime {
    private static final int[] UNITS = {R.plurals.time_days, R.plurals.time_hours, R.plurals.time_minutes, R.plurals.time_seconds};

    public static String exactly(long millis, Context context) {
        long seconds = millis / 1000;
        // For example, 90061000 ms is 90061 s, which splits into 1 day, 1 hour, 1 minute and 1
        // second. Anything under a whole second is dropped.
        long[] amounts = {seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
        Resources resources = context.getResources();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < UNITS.length; i++) {
            if (amounts[i] > 0) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(resources.getQuantityString(UNITS[i], (int) amounts[i], amounts[i]));
            }
        }
        // A duration under one second gives the seconds plural for 0.
        return text.length() > 0 ? text.toString() : resources.getQuantityString(R.plurals.time_seconds, 0, 0L);
    }
}
