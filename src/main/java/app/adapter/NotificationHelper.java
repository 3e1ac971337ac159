/*
 * Posts high-priority notifications that open AllNoticeActivity for a given user key. The
 * constructor registers a single channel keyed and named by the app_name string on Android 8.0 and
 * later, and showNotification posts to that same channel id, so the channel exists before anything
 * is posted through this instance.
 */
package app.adapter;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import fendaRia.v4.nbcash.AllNoticeActivity;
import fendaRia.v4.nbcash.R;

public class NotificationHelper extends ContextWrapper {

    /**
     * These initialisers run only after super(base) has attached the context, which is what lets
     * them call getResources(); the channel id and display name are the same string.
     */
    private final String channelName=getResources().getString(R.string.app_name);
    private final String channelId=getResources().getString(R.string.app_name);
    private final String channelDescription=channelName+"  Channel.";

    public NotificationHelper(Context base) {
        super(base);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel=new NotificationChannel(channelId,channelName,NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            NotificationManager notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * The id is both the PendingIntent request code and the notification id, so a second call with
     * the same id replaces the earlier notification and, through FLAG_UPDATE_CURRENT, its userKey
     * extra, while different ids stay separate.
     */
    public void showNotification(int id, int tot_badge, String title, String body, String userKey){

        Intent i=new Intent(this, AllNoticeActivity.class);
        i.putExtra("KEY_userKey",userKey);
        PendingIntent pendingIntent=PendingIntent.getActivity(this,id,i,PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationCompat=new NotificationCompat.Builder(this,channelId)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setSmallIcon(R.drawable.ic_account_balance_black_24dp)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setStyle(new NotificationCompat.BigTextStyle().setSummaryText("summary").bigText(body).setBigContentTitle(title))
                .setContentTitle(title)
                .setContentText(body)
                .setNumber(tot_badge)
                .setContentIntent(pendingIntent);

        NotificationManagerCompat notificationManagerCompat=NotificationManagerCompat.from(this);
        notificationManagerCompat.notify(id,notificationCompat.build());
    }
}
