/*
 * Only logs events to the Android log with the last set user id; the real SDK uploads them.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/** Stand-in for the analytics service's events logger, which is not rebuilt: it writes each event to the log. */
public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";
    private static String userId;

    public static void activateApp(Application application) {
        Log.d(TAG, "activated " + application.getPackageName());
    }

    public static void setUserID(String id) {
        userId = id;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String name, double value) {
        logEvent(name, value, null);
    }

    public void logEvent(String name, double value, Bundle parameters) {
        Log.d(TAG, "user " + userId + ": " + name + " " + value + (parameters != null ? " " + parameters : ""));
    }

    public void logPushNotificationOpen(Bundle payload, String action) {
        Log.d(TAG, "user " + userId + ": push opened " + action + " " + payload);
    }
}
