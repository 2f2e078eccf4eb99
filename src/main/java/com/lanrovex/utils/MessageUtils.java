package com.lanrovex.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.libwork.libcommon.CommonUtils;
import com.rmstudio.rules_of_exercise.R;

import java.text.NumberFormat;
import java.util.Calendar;

/** Messages to the user: toasts, the daily reminder and the Google+ page. */
public class MessageUtils {

    public static void showMessage(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void showMessage(Context context, String text, int duration, int gravity) {
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /** The number as given, or with localDigits in the digits and grouping of the user's locale. */
    public static String formatNumber(String number, boolean localDigits) {
        if (!localDigits) {
            return number;
        }
        try {
            // Only whole numbers that fit in a long are localized. For example, "1234567" becomes
            // "1,234,567" in an English locale, while "12.5" comes back unchanged.
            return NumberFormat.getInstance().format(Long.parseLong(number));
        } catch (NumberFormatException e) {
            return number;
        }
    }

    /** Sets the daily reminder at hour:minute, from tomorrow when that time has passed today. */
    public static void scheduleLocalNotification(Context context, int hour, int minute) {
        Calendar when = Calendar.getInstance();
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, minute);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        // A time equal to now counts as passed and moves to tomorrow.
        if (!when.after(Calendar.getInstance())) {
            when.add(Calendar.DAY_OF_YEAR, 1);
        }
        // The request code and intent are the same on every call, so one PendingIntent is reused
        // and each call replaces the earlier alarm instead of adding another.
        PendingIntent reminder = PendingIntent.getBroadcast(context, 0, new Intent(context, ReminderReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The system may shift each daily firing to batch alarms. RTC_WAKEUP wakes the device at
        // the wall-clock time.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), AlarmManager.INTERVAL_DAY, reminder);
    }

    /** Opens the given Google+ page, or the app's own when none is given. */
    public static void openGooglePlus(Activity activity, String pageUrl) {
        CommonUtils.openUrl(activity, pageUrl != null ? pageUrl : activity.getString(R.string.gplus_pagelink));
    }
}
