/*
 * app_launched counts one launch per call in the "apprater" preferences and calls showRateDialog
 * once both thresholds are met. The dialog's buttons write back to the same preferences, which
 * decides whether later launches keep counting, start over or stop. A dialog closed without a
 * button changes nothing, so it shows again on the next launch.
 */
package ru.solvetor;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

/**
 * Counts the app's launches and the days since the first one; past both thresholds it asks the
 * user to rate the app. Rate and "No, thanks" end the asking; Later starts the count over.
 */
public class AppRater {
    private static final String LOG_TAG = "AppRater";
    private static final String PREFS_NAME = "apprater";
    private static final String KEY_DONT_SHOW_AGAIN = "dont_show_again";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "date_first_launch";
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    /**
     * Once dont_show_again is set this returns at once, so the counters stop changing.
     */
    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return;
        }

        long now = System.currentTimeMillis();
        // A missing key reads as 0, so the first call stores a count of 1.
        long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        // Zero means no first launch is stored, as after Later removed the key, so the clock
        // restarts at this launch.
        if (firstLaunch == 0) {
            firstLaunch = now;
        }
        prefs.edit().putLong(KEY_LAUNCH_COUNT, launchCount).putLong(KEY_FIRST_LAUNCH, firstLaunch).apply();

        // Three days are 3 × 86,400,000 = 259,200,000 ms. A seventh launch two days after the
        // first does not prompt; the next launch after day three does, and so does every launch
        // after it until a button is pressed. The int times long product is computed as long.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT && now >= firstLaunch + DAYS_UNTIL_PROMPT * DateUtils.DAY_IN_MILLIS) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is written before the store is opened, so the asking ends even
                        // when no store app can take the intent.
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // Without a store app the error is only logged; the user sees nothing.
                            Log.e(LOG_TAG, "No store: " + e.getMessage());
                        }
                    }
                })
                .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With both keys gone, the next app_launched treats that launch as the
                        // first: count 1, clock from now.
                        prefs.edit().remove(KEY_LAUNCH_COUNT).remove(KEY_FIRST_LAUNCH).apply();
                    }
                })
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .show();
    }
}
