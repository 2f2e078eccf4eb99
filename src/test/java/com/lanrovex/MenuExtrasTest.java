/*
 * Robolectric tests of the main menu's extras: where the share and link buttons lead, the
 * confirmation on back, the daily reminder alarm with its notification, and the ad holder when
 * offline. Each test starts its own menu, and nothing is shared between tests.
 */
package com.lanrovex;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrovex.utils.ReminderReceiver;
import com.rmstudio.rules_of_exercise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import static com.lanrovex.TestSupport.app;
import static com.lanrovex.TestSupport.click;
import static com.lanrovex.TestSupport.idle;
import static com.lanrovex.TestSupport.startMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuExtrasTest {

    /**
     * Clicks `button` and returns the data URI of the activity it started; each call uses up one
     * started intent, so it has to follow the click it belongs to.
     */
    private static String opened(MenuActivity menu, int button) {
        click(menu, button);
        return shadowOf(menu).getNextStartedActivity().getDataString();
    }

    @Test
    public void theMenuButtonsOpenTheirPages() {
        MenuActivity menu = startMenu();
        click(menu, R.id.sharebtn);
        // The share button starts a chooser, and the real share intent is carried inside it as an
        // extra.
        Intent share = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is a fixed name, a space, then the app URL.
        assertEquals("Lanrovex " + menu.getString(R.string.apphttp_url), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("https://play.google.com/store/apps/developer?id=Lanrovex", opened(menu, R.id.moreAppsBtn));
        assertEquals("market://details?id=" + menu.getPackageName(), opened(menu, R.id.rateusbtn));
        assertEquals("https://www.facebook.com/lanrovex", opened(menu, R.id.likeusbtn));
        assertEquals(menu.getString(R.string.gplus_pagelink), opened(menu, R.id.gplusbtn));
        assertEquals("https://play.google.com/store/apps/details?id=" + menu.getPackageName(), opened(menu, R.id.plus_one_button));
    }

    @Test
    public void backAsksBeforeLeaving() {
        MenuActivity menu = startMenu();
        // Back shows an alert; the negative button leaves the menu open, the positive one finishes
        // it, and `idle` runs the work each click posts.
        menu.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(menu.isFinishing());

        menu.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void theDailyReminderIsSetAtTheStartTimeAndItsNotificationOpensTheMenu() {
        // Taken before the menu starts, and compared with the alarm as minutes since midnight:
        // 9:05 gives 545 on both sides.
        Calendar now = Calendar.getInstance();
        startMenu();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE),
                when.get(Calendar.HOUR_OF_DAY) * 60 + when.get(Calendar.MINUTE));
        // The alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        // The alarm's saved intent is handed straight to the receiver; the notification it posts
        // must open the menu when tapped.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new ReminderReceiver().onReceive(app(), fired);
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(ReminderReceiver.NOTIFICATION_ID);
        assertEquals(MenuActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void startedOfflineTheAdHolderShowsTheLauncherIcon() {
        // Set before the menu starts; after `idle`, the ad holder's first child is an image and
        // not an ad.
        TestSupport.offline();
        MenuActivity menu = startMenu();
        idle();
        ViewGroup adHolder = menu.findViewById(R.id.adHolder);
        assertTrue(adHolder.getChildAt(0) instanceof ImageView);
    }
}
