/*
 * Stand-in for the game engine's activity (the engine is not part of this project): a plain
 * Activity that the game's AppActivity extends. It renders nothing.
 */
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * No lifecycle method is overridden, so unlike the engine's activity, onCreate loads no native
 * library and sets up no view.
 */
public class Cocos2dxActivity extends Activity {
}
