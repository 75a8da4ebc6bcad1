/*
 * After the Cocos base activity's onCreate, passes this activity to the notch, notification and
 * billing helpers, in that order.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotchHelper.onCreate(this);
        NotificationUtil.onCreate(this);
        BillingManager.onCreate(this);
    }
}
