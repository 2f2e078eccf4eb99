/*
 * Runs when the daily reminder's alarm fires and posts a notification that opens the menu screen
 * when tapped and is then removed. On Android 8 and later it first registers the notification
 * channel, which notifications there require.
 */
package com.lanrovex.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanrovex.MenuActivity;
import com.rmstudio.rules_of_exercise.R;

/** The daily reminder's alarm: posts a notification whose tap opens the menu. */
public class ReminderReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "daily_reminder";
    /**
     * Every reminder uses this one id, so a new reminder replaces an earlier one that is still
     * shown.
     */
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP reuses a
        // menu already in the task and drops the screens above it.
        Intent open = new Intent(context, MenuActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent content = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.reminder_text))
                .setAutoCancel(true)
                .setContentIntent(content);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
