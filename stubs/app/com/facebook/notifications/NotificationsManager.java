package com.facebook.notifications;

import android.app.Activity;
import android.content.Intent;

/** Stand-in for the push service's in-app cards, which is not rebuilt: there is never a card to show. */
public class NotificationsManager {

    public static boolean presentCardFromNotification(Activity activity) {
        return false;
    }

    /**
     * Always false here, while the real one returns true when it handled the result.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
