/*
 * Stand-in for the game engine's helper: only the call that the game's Java side makes.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {

    /**
     * The safe area's insets as top, left, bottom and right in pixels. This stand-in has no
     * renderer to measure them, so it reports none.
     */
    public static float[] getSafeArea() {
        return new float[]{0, 0, 0, 0};
    }
}
