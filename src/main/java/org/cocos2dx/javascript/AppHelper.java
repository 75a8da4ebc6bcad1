/*
 * Bridges script and native code: messages go to the script engine as an onNativeMsg call, and
 * purchase requests arrive as JSON.
 */
package org.cocos2dx.javascript;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class AppHelper {

    //把消息交给脚本
    public static void sendMsgToJs(String msg) {
        // JSONObject.quote makes msg a quoted, escaped literal, so quotes or newlines cannot break
        // the evaluated call.
        Cocos2dxJavascriptJavaBridge.evalString("onNativeMsg(" + JSONObject.quote(msg) + ")");
    }

    //脚本调用：购买 {"productId": ...}
    public static void buy(String json) {
        try {
            BillingManager.queryProducts(new JSONObject(json));
        } catch (JSONException e) {
            Log.e("GameLog", "购买失败", e);
        }
    }
}
