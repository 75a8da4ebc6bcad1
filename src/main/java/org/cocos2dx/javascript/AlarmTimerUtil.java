/*
 * Schedules and cancels exact wake-up alarms that start a service. Each alarm is keyed by its
 * alarmId, which is used as the PendingIntent request code, and it carries the whole notification
 * JSON as an extra.
 */
package org.cocos2dx.javascript;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

public class AlarmTimerUtil {
    private static final String TIMER_ACTION = "TIMER_ACTION";

    public static void cancelAlarmTimer(Context context,int alarmId) {
        // Android matches PendingIntents by request code plus the intent's action and other filter
        // fields, never by extras, so this bare intent finds the alarm that setAlarmTimer
        // registered under the same alarmId.
        Intent intent = new Intent(TIMER_ACTION);
        PendingIntent pending = PendingIntent.getService(context, alarmId, intent
                    , PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pending);
    }

    @SuppressLint("ScheduleExactAlarm")
    public static void setAlarmTimer(Context context,JSONObject object) {
        try {
            // time is an absolute wall-clock instant in epoch milliseconds, because the alarm type
            // is RTC_WAKEUP.
            long time = object.getLong("time");
            int alarmId = object.getInt("alarmId");


            Intent intent = new Intent(TIMER_ACTION);
            // Storing the full JSON, including alarmId, title and content, lets
            // NotificationUtil.notifyMsg rebuild the notification when the alarm fires.
            intent.putExtra(NotificationUtil.KEY_NOTIFY, object.toString());

            // FLAG_UPDATE_CURRENT swaps the extras of an existing PendingIntent for this alarmId,
            // so rescheduling one id never leaves two versions.
            PendingIntent pending = PendingIntent.getService(context, alarmId, intent
                    , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    time, pending);
        } catch (Exception e) {
            Log.e("GameLog", "设置通知失败", e);
        }
    }

}
