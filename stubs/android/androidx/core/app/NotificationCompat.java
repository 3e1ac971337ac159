// Stand-in for androidx.core (NotificationCompat), an outside library that no reachable registry
// serves. Only the members the app calls; the builder forwards to the framework Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

@SuppressWarnings("deprecation")
public class NotificationCompat {

    public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;
    public static final int DEFAULT_ALL = Notification.DEFAULT_ALL;
    public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;

    public static class Builder {

        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setSound(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setDefaults(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setStyle(Style style) {
            builder.setStyle(style.style);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setNumber(int number) {
            builder.setNumber(number);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }

    public abstract static class Style {

        final Notification.Style style;

        Style(Notification.Style style) {
            this.style = style;
        }
    }

    public static class BigTextStyle extends Style {

        public BigTextStyle() {
            super(new Notification.BigTextStyle());
        }

        public BigTextStyle setSummaryText(CharSequence text) {
            ((Notification.BigTextStyle) style).setSummaryText(text);
            return this;
        }

        public BigTextStyle bigText(CharSequence text) {
            ((Notification.BigTextStyle) style).bigText(text);
            return this;
        }

        public BigTextStyle setBigContentTitle(CharSequence title) {
            ((Notification.BigTextStyle) style).setBigContentTitle(title);
            return this;
        }
    }
}
