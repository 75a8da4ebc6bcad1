/*
 * Runs when an alarm fires. It reads the JSON text stored under NotificationUtil.KEY_NOTIFY and,
 * unless that text is missing or blank, hands it to NotificationUtil.notifyMsg. It then stops
 * itself.
 */
package org.cocos2dx.javascript;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AlarmService extends Service {
    public AlarmService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String msg = intent.getStringExtra(NotificationUtil.KEY_NOTIFY);
            if (msg != null && msg.trim().length() != 0) {
                try {
                    NotificationUtil.notifyMsg(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Stopping with startId ends the service only if no newer start request has come in, and
        // START_NOT_STICKY stops the system from recreating it after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
