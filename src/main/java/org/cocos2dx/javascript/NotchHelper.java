/*
 * Finds out whether the screen has a notch and how tall the reserved top strip is. It tries the
 * Android P display-cutout API first and then vendor-specific probes, mostly through reflection.
 * Every method reads the activity stored by onCreate, so onCreate must run first. All failures are
 * caught and fall back to 0 or false.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;

public class NotchHelper {
    private static Activity mActivity;


	public static void onCreate(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Reads an integer system property by reflection, only on Xiaomi devices. Any other maker, or
	 * any reflection failure, returns 0.
	 */
	public static int getInt(String key) {
        int result = 0;
        try {
            if ("Xiaomi".equals(Build.MANUFACTURER)) {
                ClassLoader cl = mActivity.getClassLoader();
                Class sysProp = cl.loadClass("android.os.SystemProperties");
                Method getInt = sysProp.getMethod("getInt", String.class, int.class);
                // getInt is static, so the receiver argument is ignored. The default of 0 is
                // returned when the key is unset.
                Object val = getInt.invoke(sysProp, key, 0);
                result = (int) val;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return result;
	}

	//获取刘海屏的高度
	public static int getNotchHeight() {
		// When any notch check passes, the notch height is taken to be the status-bar height.
		// Otherwise it stays 0.
		int notchHeightPx = 0;
		try {
			if (hasNotchScreen()) {
				notchHeightPx = getStatusBarHeight();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return notchHeightPx;
	}

	//获取statusBar的高度
    public static int getStatusBarHeight() {
        int statusBarHeight = 0;
        try {
            // The height comes first from the platform's status_bar_height dimen resource.
            // getIdentifier returns 0 when that resource is missing, which leaves the height at 0.
            int resourceId = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = mActivity.getResources().getDimensionPixelSize(resourceId);
            }
            // A positive first element of Cocos2dxHelper.getSafeArea() overrides the resource
            // value.
            int y = (int)Cocos2dxHelper.getSafeArea()[0];
            if (y > 0) {
                statusBarHeight = y;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return statusBarHeight;
    }


	//检测是否刘海屏
	public static boolean hasNotchScreen() {
		// The checks short-circuit left to right, so the vendor probes run only when the cutout
		// API finds nothing.
		return isAndroidP() || getInt("ro.miui.notch") == 1 || hasNotchAtHuawei() || hasNotchAtOPPO() || hasNotchAtVivo();
	}

	public static boolean isAndroidP() {
		boolean ret = false;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				// getRootWindowInsets returns null until the decor view is attached, so calling
				// this too early reports no notch.
				WindowInsets windowInsets = mActivity.getWindow().getDecorView().getRootWindowInsets();
				if (windowInsets != null) {
					DisplayCutout cutout = windowInsets.getDisplayCutout();
					if (cutout != null) {
						List<Rect> rects = cutout.getBoundingRects();
						// At least one cutout bounding rectangle counts as a notch.
						if (rects != null && rects.size() > 0) {
							ret = true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	//检测是否华为刘海屏
	public static boolean hasNotchAtHuawei() {
		boolean ret = false;
		try {
			ClassLoader cl = mActivity.getClassLoader();
			Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
			Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
			// The method is invoked statically, so the class object passed as the receiver is
			// ignored.
			ret = (boolean) get.invoke(HwNotchSizeUtil);
		} catch (ClassNotFoundException e) {
			Log.e("GameLog", "hasNotchAtHuawei ClassNotFoundException");
		} catch (NoSuchMethodException e) {
			Log.e("GameLog", "hasNotchAtHuawei NoSuchMethodException");
		} catch (Exception e) {
			Log.e("GameLog", "hasNotchAtHuawei Exception");
		} finally {
			// Returning from finally makes ret the result whatever was thrown. It stays false
			// unless the call succeeded.
			return ret;
		}
	}

	//检测是否OPPO刘海屏
	public static boolean hasNotchAtOPPO() {
		boolean ret = false;
		try {
			// OPPO devices advertise a notch as this system feature string, so no reflection is
			// needed.
			ret = mActivity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	//检测是否VIVO刘海屏
	private static final int VIVO_NOTCH = 0x00000020;
	/**
	 * Uses the same static reflective call pattern as hasNotchAtHuawei, passing the VIVO_NOTCH
	 * constant as the feature argument.
	 */
	public static boolean hasNotchAtVivo() {
		boolean ret = false;
		try {
			ClassLoader cl = mActivity.getClassLoader();
			Class FtFeature = cl.loadClass("android.util.FtFeature");
			Method get = FtFeature.getMethod("isFeatureSupport", int.class);
			ret = (boolean) get.invoke(FtFeature, VIVO_NOTCH);
		} catch (ClassNotFoundException e) {
			Log.e("GameLog", "hasNotchAtVivo ClassNotFoundException");
		} catch (NoSuchMethodException e) {
			Log.e("GameLog", "hasNotchAtVivo NoSuchMethodException");
		} catch (Exception e) {
			Log.e("GameLog", "hasNotchAtVivo Exception");
		} finally {
			return ret;
		}
	}

}
