/*
 * Started with an intent whose extra holds the notification info as JSON. It decodes that info,
 * posts a notification built from it under the info's id, then stops itself for that start. The
 * tap and swipe-away pending intents both target NotificationBroadcastReceiver and carry the
 * original JSON string unchanged.
 */
package com.eldatec.libs.notifications;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Posts the system notification for the info it is started with. Tapping the notification
 * broadcasts the open action, swiping it away the dismiss action, both with the same info.
 */
public class NotificationDisplayService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The extra is read twice: once parsed for the builder fields, and once as the raw string
        // to forward.
        NotificationInfo info = NotificationInfo.fromIntent(intent);
        String infoJson = intent.getStringExtra(NotificationInfo.EXTRA_NOTIFICATION_INFO);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(info.getSmallIcon())
                .setContentTitle(info.getTitle())
                .setContentText(info.getText())
                .setAutoCancel(true)
                .setContentIntent(createActionIntent(NotificationBroadcastReceiver.OPEN_ACTION, info, infoJson))
                .setDeleteIntent(createActionIntent(NotificationBroadcastReceiver.DISMISS_ACTION, info, infoJson));
        // Posting again with the same id replaces the earlier notification.
        NotificationManagerCompat.from(this).notify(info.getId(), builder.build());

        // stopSelf(startId) stops the service only if no later start has arrived. START_NOT_STICKY
        // keeps the system from recreating the service after killing it.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private PendingIntent createActionIntent(String action, NotificationInfo info, String infoJson) {
        Intent intent = new Intent(action);
        intent.setClass(this, NotificationBroadcastReceiver.class);
        intent.putExtra(NotificationInfo.EXTRA_NOTIFICATION_INFO, infoJson);
        // The request code is the notification id. Open and dismiss differ by action, so they get
        // separate pending intents. FLAG_UPDATE_CURRENT makes a later notification with the same
        // id and action overwrite the extra.
        return PendingIntent.getBroadcast(this, info.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
