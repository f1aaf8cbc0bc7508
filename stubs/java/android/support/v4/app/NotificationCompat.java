/*
 * Stand-in for the support library's NotificationCompat, which no reachable registry serves: the
 * builder and the inbox style hand everything to the platform Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder mBuilder;

        public Builder(Context context) {
            mBuilder = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setWhen(long when) {
            mBuilder.setWhen(when);
            return this;
        }

        /**
         * Only an InboxStyle is accepted here, whereas the support library's setStyle takes any
         * NotificationCompat.Style.
         */
        public Builder setStyle(InboxStyle style) {
            mBuilder.setStyle(style.mStyle);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }

    public static class InboxStyle {
        final Notification.InboxStyle mStyle = new Notification.InboxStyle();

        public InboxStyle setBigContentTitle(CharSequence title) {
            mStyle.setBigContentTitle(title);
            return this;
        }

        public InboxStyle addLine(CharSequence line) {
            mStyle.addLine(line);
            return this;
        }
    }
}
