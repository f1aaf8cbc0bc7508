/*
 * Runs a background service that checks a server every minute for new blog posts and shows one
 * grouped notification when there are some. Each start command begins a fresh polling thread, a
 * NotificationsRun, and interrupts the previous one. The thread loads the shared preferences into
 * the service field sPref, then loops: sleep, read the stored last post id, call hasNewPosts, and
 * only if it says yes call notifyAboutNewBlogPosts. That second call fetches recent posts, counts
 * the ones newer than the stored id, saves the newest id and posts a notification that opens
 * PostsActivity. onDestroy interrupts the thread, which then ends at its next sleep.
 */
package ru.solvetor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.solvetor.PostsActivity;
import ru.solvetor.R;
import ru.solvetor.model.HasNewPostsResponse;
import ru.solvetor.model.Post;
import ru.solvetor.model.PostListResponse;
import ru.solvetor.util.HttpUtil;

public class NotificationService extends Service {
    private static final String LOG_TAG = "NotificationService";

    /**
     * The current polling thread. It is replaced on every start command and interrupted on
     * destroy.
     */
    Thread mThread;
    /**
     * Assigned by NotificationsRun.run before its first poll, and written through in
     * notifyAboutNewBlogPosts, so both methods rely on run having started first.
     */
    private SharedPreferences sPref;

    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate");
    }

    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
        // Still null if the service is destroyed before any start command ran.
        if(mThread != null) {
            mThread.interrupt();
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand");

        // One polling thread: the one of an earlier start stops.
        if(mThread != null) {
            mThread.interrupt();
        }
        // The startId travels to the thread and later becomes the notification id.
        mThread = new Thread(new NotificationsRun(startId));
        mThread.start();

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so onStartCommand runs again and starts a new polling thread.
        return Service.START_REDELIVER_INTENT;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Returns the server's has-new-posts answer for lastId. Any exception from connecting or
     * parsing gives false, and so does a null response (Gson yields null for an empty body).
     */
    private boolean hasNewPosts(int lastId) {
    	boolean hasNew = false;		
    	
		List<NameValuePair> urlParams = new LinkedList<>();
		urlParams.add(new BasicNameValuePair("last_id", String.valueOf(lastId)));
		String url = HttpUtil.buildUrl(getBaseContext(), "/api/has_new_posts.php", urlParams);
		HasNewPostsResponse response = null;
		
		Gson gson = new Gson();
		try (Reader reader = new InputStreamReader(HttpUtil.retrieveStream(url))) {
			response = gson.fromJson(reader, HasNewPostsResponse.class);
		} catch (Exception e) {
			Log.v(LOG_TAG, "Exception: " + e.getMessage());
			// an interrupt in the retry wait still stops the polling thread
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			return hasNew;
		}
		if (response == null) {
			Log.v(LOG_TAG, "Error: no response");
		} else {
			hasNew = response.isHasNewPosts();
		}		
		
		return hasNew;
    }

    /**
     * Posts a notification only when the fetched list holds at least one post newer than
     * lastPostId. On any failure it returns early and leaves the stored id unchanged, so the next
     * poll tries again.
     */
    private void notifyAboutNewBlogPosts(int startId, int lastPostId) {
		List<NameValuePair> urlParams = new LinkedList<>();
		urlParams.add(new BasicNameValuePair("count", "10"));
		String url = HttpUtil.buildUrl(getBaseContext(), "/blog/api/get_recent_posts/", urlParams);
		PostListResponse response = null;
		
		Gson gson;		
		try {
			// Post dates in the response are parsed with this pattern, and setWhen below reads the
			// first post's date.
			gson = new GsonBuilder().serializeNulls()
					.setDateFormat("yyyy-MM-dd HH:mm:ss")
					.create();
		} catch (NoSuchMethodError e) {
			// No posts are fetched and no id is stored.
			Log.e(LOG_TAG, "Can not create gson object: " + e.getMessage());
			return;
		}
		
		try (Reader reader = new InputStreamReader(HttpUtil.retrieveStream(url))) {
			response = gson.fromJson(reader, PostListResponse.class);
		} catch (Exception e) {
			Log.v(LOG_TAG, "Exception: " + e.getMessage());
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			return;
		}		
		if (response == null) {
			Log.v(LOG_TAG, "Error: no response");
		} else {
			List<Post> posts = response.getPosts();
			Log.v(LOG_TAG, "Count posts: " + posts.size());
			if (posts.size() != 0) {
				// вычисляем количество новостей
				int countNew = 0;
				// The list is read as newest first, counting posts until the one equal to
				// lastPostId. For example, ids 15, 14, 13, 12 with lastPostId 13 give countNew 2.
				// If that id is absent, every post counts, so countNew ranges from 0 to the list
				// size.
				for(Post p: posts) {
					if (p.getId() == lastPostId) {
						break;
					}
					countNew++;
				}
				Log.v(LOG_TAG, "Count new posts: " + countNew);
				
				// обновляем last_post_id и создаем уведомление
				if (countNew != 0) {
					Log.v(LOG_TAG, "New last post id: " + posts.get(0).getId());
					
					SharedPreferences.Editor ed = sPref.edit();
					// The newest id is stored so the next hasNewPosts call asks only about posts
					// after it. commit writes synchronously before the notification is built.
					ed.putInt(PostsActivity.KEY_LAST_POST_ID, posts.get(0).getId());
					ed.commit();
					
					String notificationContent;
					// Chooses the wording by count. For example, 1 uses the single-post text, 3
					// uses the two-to-four text with 3 filled in, 7 uses the five-to-nine text,
					// and 10 or more uses the fixed text with no number.
					if (countNew == 1) {
						notificationContent = getString(R.string.blog_notifications_content_one_new_post);
					} else if (countNew < 5) {
						notificationContent = getString(R.string.blog_notifications_content_two_four_new_post, countNew);
					} else if (countNew < 10) {
						notificationContent = getString(R.string.blog_notifications_content_five_nine_new_post, countNew);
					} else {
						notificationContent = getString(R.string.blog_notifications_content_more_ten_new_post);
					}
					
					// The notification's timestamp is the date of the newest post.
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				        .setSmallIcon(R.mipmap.ic_launcher)
				        .setContentTitle(getString(R.string.blog_notifications_title))
				        .setContentText(notificationContent)
				        .setWhen(posts.get(0).getDate().getTime());

					NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
					inboxStyle.setBigContentTitle(notificationContent);
					// Adds one inbox line per new post, giving the titles of the first countNew
					// posts in list order.
					for(int i = 0; i < countNew; i++) {
						inboxStyle.addLine(posts.get(i).getTitlePlain());
					}
					mBuilder.setStyle(inboxStyle);
					
					Intent resultIntent = new Intent(this, PostsActivity.class);
					
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);  
					// Builds a back stack from the parents declared for PostsActivity, so pressing
					// Back after the tap goes up through them.
					stackBuilder.addParentStack(PostsActivity.class);
					stackBuilder.addNextIntent(resultIntent);
					// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent,
					// updated each time.
					PendingIntent resultPendingIntent =
							stackBuilder.getPendingIntent(
					            0,
					            PendingIntent.FLAG_UPDATE_CURRENT
					        );
					mBuilder.setContentIntent(resultPendingIntent);
					
					NotificationManager mNotificationManager =
					    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notification = mBuilder.build();
					// The notification dismisses itself when tapped.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					// Using startId as the id means each new notification from the same thread
					// replaces the previous one. A thread from a later start uses a different id.
					mNotificationManager.notify(startId, notification);
				}
			}			
		}
    }
    
    /**
     * Polling loop for a single service start. It ends only when interrupted during its sleep.
     */
    class NotificationsRun implements Runnable {
        private int startId;

        public NotificationsRun(int startId) {
            this.startId = startId;
            Log.d(LOG_TAG, "NotificationsRun#" + startId + " create");
        }

        public void run() {
            Log.d(LOG_TAG, "NotificationsRun#" + startId + " start");
            
            // Set on the polling thread itself before the loop begins.
            sPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            while (true) {
            	// ждем описанное время
                try {
                    // The first check happens one minute after start, not immediately.
                    TimeUnit.SECONDS.sleep(60 * 1);
                } catch (InterruptedException e) {
                	Log.v(LOG_TAG, "Exception: " + e.getMessage());
                    // interrupted by onDestroy: stop polling
                    return;
                }
                
                // запрашиваем сервер, проверяем надо ли уведомлять
            	int lastPostId = sPref.getInt(PostsActivity.KEY_LAST_POST_ID, 0);
            	// The stored id defaults to 0 when none has been saved yet.
            	if (hasNewPosts(lastPostId)) {
            		notifyAboutNewBlogPosts(startId, lastPostId);
            	}                
            }
        }
    }    
}
