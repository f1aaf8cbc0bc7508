/*
 * Starts NotificationService when a broadcast arrives, if the new-posts notification preference is
 * on. Despite the name, the code does not check the intent's action.
 */
package ru.solvetor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ru.solvetor.service.NotificationService;

public class BootCompletedIntentReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "BootCompletedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(LOG_TAG, "onReceive");
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so the service is not started until the user has turned the
        // preference on.
        boolean blogPostsNotifications = sPref.getBoolean("blog_notifications_new_posts", false);

        Log.v(LOG_TAG, "blogPostsNotifications: " + blogPostsNotifications);
        if (blogPostsNotifications) {
            Log.v(LOG_TAG, "Start notification service");
            context.startService(new Intent(context, NotificationService.class));
        }
    }
}
