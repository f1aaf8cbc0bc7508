/*
 * Checks NotificationService, which polls ApiServer for blog posts newer than last_post_id and
 * posts a notification about them. The service is started by app launch, by the boot broadcast and
 * by the settings checkbox, each gated on blog_notifications_new_posts. Each start must keep a
 * single polling thread, and every test destroys the service it built so its thread ends before
 * the next test counts threads. notifyAboutNewBlogPosts is reached by reflection with the private
 * sPref field set first, since the test skips the service's own start.
 */
package ru.solvetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import apistub.ApiServer;
import ru.solvetor.service.NotificationService;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = (Application) App.context();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Reads the notification's main text from its extras.
     */
    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void serviceStartedWithTheAppNotifiesOfNewPosts() throws Exception {
        // last_post_id 109 while ApiServer's newest post is 112, so 112 - 109 = 3 posts count as
        // new.
        prefs.edit().putBoolean("blog_notifications_new_posts", true).putInt("last_post_id", 109).apply();
        App.launch();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());

        // startCommand(0, 1) delivers the launch intent with no flags and start id 1.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        try {
            // The service asks the server once a minute.
            Thread.sleep(60000);
            App.waitUntil(() -> shadowOf(notifications).size() == 1);
        } finally {
            // Destroying in finally lets the polling thread end even when the wait fails.
            service.destroy();
        }
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New in the blog", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("3 new posts in the blog", text(notification));
        assertArrayEquals(new CharSequence[]{"Winter sale calendar", "Nova 5 review: a phone for every day", "How to track your parcels"},
                notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        // The tap intent saved in the pending intent must open PostsActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntents()[0];
        assertEquals(PostsActivity.class.getName(), tap.getComponent().getClassName());
        // After notifying, the stored id advances to the newest post seen, 112.
        assertEquals(112, prefs.getInt("last_post_id", 0));
    }

    /**
     * Counts live threads whose stack has any frame from NotificationService$NotificationsRun;
     * each thread counts at most once because anyMatch stops at the first such frame.
     */
    private static long pollingThreads() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().endsWith("NotificationService$NotificationsRun"))).count();
    }

    @Test
    public void aSecondStartKeepsOnePollingThread() throws Exception {
        // Threads of services destroyed before have ended.
        App.waitUntil(() -> pollingThreads() == 0);
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        try {
            // A second start command (id 2) on the same service must not add a thread; the 500 ms
            // sleep gives a second thread time to show up before counting.
            service.startCommand(0, 2);
            Thread.sleep(500);
            assertEquals(1, pollingThreads());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void notificationTextFollowsTheCountOfNewPosts() throws Exception {
        ApiServer.start();
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // sPref is set by hand because only create() ran, and the method reads its last id and
        // stores the new one through it.
        Field sPref = NotificationService.class.getDeclaredField("sPref");
        sPref.setAccessible(true);
        sPref.set(service, prefs);
        Method notify = NotificationService.class.getDeclaredMethod("notifyAboutNewBlogPosts", int.class, int.class);
        notify.setAccessible(true);
        // The first argument is also the notification id read back below. Newest id 112 gives
        // 112-111 = 1 new post, 112-105 = 7, and 112-0 = 112, which takes the ten-or-more text.
        int[] lastIds = {111, 105, 0};
        String[] texts = {"A new post in the blog", "7 new posts in the blog", "Ten or more new posts in the blog"};
        for (int i = 0; i < lastIds.length; i++) {
            notify.invoke(service, i, lastIds[i]);
            assertEquals(texts[i], text(shadowOf(notifications).getNotification(i)));
        }
        // Nothing new: no notification.
        notify.invoke(service, 9, 112);
        // With last id 112 nothing is new, so id 9 stays empty.
        assertNull(shadowOf(notifications).getNotification(9));
    }

    @Test
    public void bootStartsTheServiceOnlyWhenTheSettingIsOn() {
        // The setting is off at first, so the boot broadcast must start nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast to its receiver before the check.
        App.idle();
        assertNull(shadowOf(app).getNextStartedService());
        prefs.edit().putBoolean("blog_notifications_new_posts", true).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        App.idle();
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "ru")
    public void settingsCheckboxStartsAndStopsTheService() throws Exception {
        PreferenceActivity settings = (PreferenceActivity) App.drawer(App.launch(), "Settings");
        // Each click toggles the checkbox: the first starts the service, the second stops it.
        App.clickPreference(settings, "New blog posts");
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        App.clickPreference(settings, "New blog posts");
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
