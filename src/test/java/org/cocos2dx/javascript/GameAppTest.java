/*
 * Robolectric tests of the game's Android side: the launcher entry, notch detection, scheduled
 * local notifications and the purchase flow that reports back to JavaScript. Each test starts a
 * fresh AppActivity and clears the log before it calls the static helpers. Alarms are read from
 * the shadow AlarmManager and fired by starting AlarmService with the saved intent. Purchases go
 * through BillingClient, whose static paying switch is reset after every test.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameAppTest {
    // Past int's range, so a truncated time would be seen.
    private static final long TIME = 4_102_444_800_000L;

    private AppActivity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume before any helper is called.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared after launch so that lastMessageToJs sees only messages the test itself caused.
        ShadowLog.clear();
    }

    @After
    public void unpaid() {
        // The switch is static, so leaving it true would make purchases in later tests pay.
        BillingClient.setPaysForTesting(false);
    }

    /**
     * The type doubles as the id, so for type 3 the scheduled intent's alarmId and the shown
     * notification's id are both 3.
     */
    private static String notify(int type, long time) throws Exception {
        return new JSONObject().put("type", type).put("time", time).put("title", "Title " + type)
                .put("content", "Content " + type).toString();
    }

    private String lastMessageToJs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("JsBridge");
        // Takes the newest JsBridge log line; with none logged, get(-1) throws.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void launcherStartsAppActivityWhichHandsItselfOn() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("Game", NotificationUtil.getAppName());
        assertEquals(0, NotchHelper.getNotchHeight());
    }

    @Test
    public void notchReportedByAVendorFeatureGivesTheStatusBarHeight() {
        assertTrue(!NotchHelper.hasNotchScreen());
        // A vendor system feature alone makes hasNotchScreen true, and the notch height then
        // equals the status bar height.
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(NotchHelper.hasNotchScreen());
        assertTrue(NotchHelper.getStatusBarHeight() > 0);
        assertEquals(NotchHelper.getStatusBarHeight(), NotchHelper.getNotchHeight());
    }

    @Test
    public void addNotifySetsAnExactAlarmThatShowsTheNotification() throws Exception {
        NotificationUtil.addNotify(notify(3, TIME));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The whole long time must reach the alarm unchanged.
        assertEquals(TIME, scheduled.get(0).getTriggerAtMs());
        Intent intent = shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals("TIMER_ACTION", intent.getAction());
        assertEquals(3, new JSONObject(intent.getStringExtra(NotificationUtil.KEY_NOTIFY)).getInt("alarmId"));

        // Robolectric does not fire alarms, so the saved intent is delivered to AlarmService by
        // hand; startCommand(0, 1) passes flags 0 and start id 1.
        Robolectric.buildService(AlarmService.class, new Intent(intent)).create().startCommand(0, 1);
        Notification shown = shadowOf(notifications).getNotification(3);
        assertEquals("Title 3", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Content 3", shown.extras.getString(Notification.EXTRA_TEXT));
        assertNotEquals(0, NotificationUtil.getIconId());
        assertEquals(NotificationUtil.getIconId(), shown.getSmallIcon().getResId());
    }

    @Test
    public void clearAllNotifyCancelsShownAndScheduled() throws Exception {
        NotificationUtil.addNotify(notify(2, TIME));
        NotificationUtil.addNotify(notify(1, TIME + 1000));
        // Only one of the two alarms is fired, which leaves one shown notification and one pending
        // alarm for clearAllNotify to cancel.
        Intent intent = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
        Robolectric.buildService(AlarmService.class, new Intent(intent)).create().startCommand(0, 1);
        NotificationUtil.clearAllNotify();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void invalidNotifyIsHarmless() {
        // JSON without a type and text that is not JSON are both dropped without throwing or
        // scheduling anything.
        NotificationUtil.addNotify("{\"title\": \"no type\"}");
        NotificationUtil.addNotify("not json");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void buyReportsUnpaidThenPaid() throws Exception {
        AppHelper.buy("{\"productId\": \"gems\"}");
        String unpaid = lastMessageToJs();
        assertTrue(unpaid.startsWith("onNativeMsg("));
        // An unpaid purchase reports result 0, with the quotes backslash-escaped inside the
        // JavaScript call.
        assertTrue(unpaid.contains("\\\"result\\\":\\\"0\\\""));

        BillingClient.setPaysForTesting(true);
        AppHelper.buy("{\"productId\": \"gems\"}");
        String js = lastMessageToJs();
        // Strips the 13-character prefix onNativeMsg(" and the last two characters, then unescapes
        // the quotes to get the JSON.
        JSONObject paid = new JSONObject(js.substring("onNativeMsg(\"".length(), js.length() - 2).replace("\\\"", "\""));
        assertEquals("payResult", paid.getString("msgType"));
        assertEquals("1", paid.getString("result"));
        assertTrue(paid.getString("token").length() > 0 && paid.getString("orderId").length() > 0);
    }
}
