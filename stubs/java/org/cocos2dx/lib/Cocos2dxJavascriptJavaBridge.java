/*
 * Stand-in for the game engine's script bridge: there is no script engine here, so it logs each
 * script it is given under the tag "JsBridge".
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String script) {
        Log.i("JsBridge", script);
    }
}
