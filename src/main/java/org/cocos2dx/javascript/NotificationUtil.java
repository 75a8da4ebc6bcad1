/*
 * Schedules, posts and clears local notifications for the game. addNotify turns a JSON request
 * into an exact alarm through AlarmTimerUtil. When the alarm fires, AlarmService passes the stored
 * JSON to notifyMsg, which posts the notification under the same id. The highest id ever scheduled
 * is kept in SharedPreferences so that clearAllNotify can cancel every alarm from 1 up to it. All
 * methods use the activity stored by onCreate.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

public class NotificationUtil {

    /**
     * Name of the SharedPreferences file that holds KEY_MAX_ALARM_ID.
     */
    public static final String SHARE_PREFERENCE_NOTIFICATION = "SHARE_PREFERENCE_NOTIFICATION";
    public static final String KEY_MAX_ALARM_ID = "KEY_MAX_ALARM_ID";
    private static Activity mActivity;

    /**
     * Intent extra key under which the notification JSON travels from the alarm to AlarmService.
     */
    public static final String KEY_NOTIFY = "KEY_NOTIFY";

    public static String getAppName() {
        String appName = "";
        try {
            if(mActivity != null){
                PackageManager pm = mActivity.getPackageManager();
                appName = String.valueOf(pm.getApplicationLabel(mActivity.getApplicationInfo()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appName;
    }

    public static void onCreate(Activity activity) {
        mActivity = activity;
    }

    /**
     * Cancels both the notifications already shown and the alarms not yet fired, then forgets the
     * stored maximum id.
     */
    public static void clearAllNotify() {
        try {
            NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            // 取消所有通知
            notificationManager.cancelAll();

            //清除通知
            SharedPreferences sp = mActivity.getSharedPreferences(SHARE_PREFERENCE_NOTIFICATION
                    , Context.MODE_PRIVATE);
            int oldMaxId = sp.getInt(KEY_MAX_ALARM_ID, 0);
            // The key is removed before the loop, so the next addNotify starts a fresh maximum.
            sp.edit().remove(KEY_MAX_ALARM_ID).commit();

            // Cancels every id from 1 up to the old maximum. For example, a maximum of 3 cancels
            // ids 1, 2 and 3. Ids of 0 or below are never covered.
            for (int i = 1; i <= oldMaxId; i++) {
                AlarmTimerUtil.cancelAlarmTimer(mActivity, i);
            }
        } catch (Exception e) {
            Log.e("GameLog", "取消通知失败", e);
        }

    }

    /**
     * notify must be JSON with an integer "type" plus the time, title and content fields that the
     * alarm and notification steps read later.
     */
    public static void addNotify(String notify) {
        //设置通知
        try {
            JSONObject object = new JSONObject(notify);
            // type serves as the notification id, the alarm id and the PendingIntent request code,
            // so a new request of the same type replaces the old one.
            int alarmId = object.getInt("type");
            NotificationManager manager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            //取消掉老的通知
            manager.cancel(alarmId);
            AlarmTimerUtil.cancelAlarmTimer(mActivity,alarmId);
            //设置新的通知
            object.put("alarmId",alarmId);
            AlarmTimerUtil.setAlarmTimer(mActivity,object);
            //记录最大的通知id，清除时用
            SharedPreferences sp = mActivity.getSharedPreferences(SHARE_PREFERENCE_NOTIFICATION, Context.MODE_PRIVATE);
            // Keeps the largest id seen. For example, a stored 5 and a new type of 3 keeps 5,
            // while a new type of 7 stores 7.
            sp.edit().putInt(KEY_MAX_ALARM_ID, Math.max(alarmId, sp.getInt(KEY_MAX_ALARM_ID, 0))).commit();

        } catch (Exception e) {
            Log.e("GameLog", "添加通知失败", e);
        }
    }

    /**
     * Called by AlarmService with the JSON that addNotify stored, which includes alarmId, title
     * and content.
     */
    public static void notifyMsg(String msg) {
        try {
            Log.i("GameLog", "收到通知:"+msg);
            JSONObject object = new JSONObject(msg);
            // The received JSON goes back to setAlarmTimer unchanged, so the alarm is registered
            // again under the same alarmId and time.
            AlarmTimerUtil.setAlarmTimer(mActivity,object);

            //通知
            int alarmId = object.getInt("alarmId");
            String content = object.getString("content");
            String title = object.getString("title");

            NotificationManager manager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification.Builder mBuilder;
            // From Android O a notification needs a channel. Creating a channel that already
            // exists is allowed, so this runs on every call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Android O版本适配
                //创建渠道的ID，这里根据业务需求可以自己设置
                String CHANNEL_ID = "NotifyChannel";
                //渠道的名字
                String CHANNEL_NAME = "NotifyChannel";

                NotificationChannel notificationChannel = new NotificationChannel
                        (CHANNEL_ID,
                                CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true); //是否开启指示灯
                notificationChannel.setLightColor(Color.GREEN); //指示灯颜色
                notificationChannel.enableVibration(true); //通知是否允许震动
                //设置震动模式
                notificationChannel.setVibrationPattern(new long[]{100L, 200L,
                        300L, 400L, 500L, 400L, 300L, 200L, 400L});
                notificationChannel.setShowBadge(true); //是否在久按桌面图标时显示此渠道的通知
                manager.createNotificationChannel(notificationChannel);
                mBuilder = new Notification.Builder(mActivity, CHANNEL_ID);
            } else {
                mBuilder = new Notification.Builder(mActivity);
            }

            // Tapping the notification reopens the activity's class. The fixed request code 1
            // makes all notifications share one PendingIntent.
            Intent main = new Intent(mActivity, mActivity.getClass());
            PendingIntent startMain = PendingIntent.getActivity(mActivity,  1, main, PendingIntent.FLAG_IMMUTABLE);
            Notification notification = mBuilder.setAutoCancel(true)
                    .setContentIntent(startMain)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setOngoing(false)
                    .setSmallIcon(getIconId())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis()).build();

            // Posting with alarmId replaces any earlier notification with the same id rather than
            // adding a second one.
            manager.notify(alarmId, notification);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up the launcher icon by resource name. getIdentifier returns 0 when the app has no
     * mipmap named ic_launcher.
     */
    public static int getIconId() {
        String packageName = mActivity.getPackageName();
        return  mActivity.getResources().getIdentifier("ic_launcher","mipmap",packageName);
    }

}
