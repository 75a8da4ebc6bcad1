/*
 * Drives the game app's native side under Robolectric. It builds AppActivity, queries the notch
 * and app-name helpers, and schedules two notifications from JSON. It then plays an alarm firing
 * by starting AlarmService with the first scheduled alarm's saved intent, and prints the
 * notifications shown. Finally it clears everything, prints the remaining counts, and sends a
 * purchase request whose bridge messages it reads back from the JsBridge log tag.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The game app's start, with Robolectric as the Android host: what the script engine would call.
 */
@RunWith(RobolectricTestRunner.class)
public class GameAppExample {

    @Test
    public void run() {
        // setup() carries the activity through create, start and resume, so AppActivity.onCreate
        // has initialized the helpers before they are used.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        System.out.println("getNotchHeight: " + NotchHelper.getNotchHeight());
        System.out.println("getAppName: " + NotificationUtil.getAppName());

        // Adding 3,600,000 ms puts this time one hour after now.
        long inAnHour = System.currentTimeMillis() + 3_600_000L;
        NotificationUtil.addNotify("{\"type\":1,\"time\":" + inAnHour + ",\"title\":\"Energy full\",\"content\":\"Come back and play\"}");
        NotificationUtil.addNotify("{\"type\":2,\"time\":" + (inAnHour * 2) + ",\"title\":\"Daily gift\",\"content\":\"Your gift is ready\"}");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        System.out.println("scheduled alarms: " + alarms.getScheduledAlarms().size());

        // The host's part when the first alarm fires: start the service with the alarm's intent.
        Intent fired = new Intent(shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent());
        // startCommand(0, 1) delivers the intent with no flags and start id 1, as for a first
        // start.
        Robolectric.buildService(AlarmService.class, fired).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification shown: " + shown.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + shown.extras.getString(Notification.EXTRA_TEXT));
        }

        NotificationUtil.clearAllNotify();
        System.out.println("after clearAllNotify, scheduled alarms: " + alarms.getScheduledAlarms().size()
                + ", notifications: " + shadowOf(manager).size());

        AppHelper.buy("{\"productId\": \"gem_pack\"}");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JsBridge")) {
            System.out.println("script bridge got: " + item.msg);
        }
    }
}
