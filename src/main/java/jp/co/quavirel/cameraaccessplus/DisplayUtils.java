/*
 * Screen helpers. One sets an action bar elevation through reflection; the other decides whether
 * the device counts as a tablet from its size class, dimensions and aspect ratio.
 */
package jp.co.quavirel.cameraaccessplus;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;

public final class DisplayUtils {
	private static float maxAspectRatio = 1.43f;

	public static void applyActionBarElevation(ActionBar actionBar, WindowManager windowManager) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			DisplayMetrics metrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metrics);
			// The elevation is three scaled-density units, for example 6.0 pixels at a
			// scaledDensity of 2.0. Any reflection failure leaves the elevation unchanged.
			float elevation = 3.0F * metrics.scaledDensity;
			try {
				actionBar.getClass().getMethod("setElevation", new Class[] { Float.TYPE }).invoke(actionBar, new Object[] { elevation });
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	public static boolean isTabletLayout(Resources resources, WindowManager windowManager) {
		int screenLayout = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Small, normal and large screens are rejected here. Any other value, such as xlarge or
		// undefined, goes on to the dimension checks.
		if (screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL
				|| screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL
				|| screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			return false;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		
		// h is the long side and w the short side, so orientation does not matter. Both are
		// divided by scaledDensity, which includes the user's font scale.
		float h = (metrics.heightPixels < metrics.widthPixels)? metrics.widthPixels: metrics.heightPixels;
		float w = (metrics.heightPixels < metrics.widthPixels)? metrics.heightPixels: metrics.widthPixels;		
		if (h / metrics.scaledDensity < 960) {
			return false;
		}
		if (w / metrics.scaledDensity < 720) {
			return false;
		}

		h = (metrics.heightPixels < metrics.widthPixels)? metrics.widthPixels: metrics.heightPixels;
		w = (metrics.heightPixels < metrics.widthPixels)? metrics.heightPixels: metrics.widthPixels;		
		// For example, 2048x1536 at scaledDensity 2.0 gives 1024 by 768 with a ratio of 1.33,
		// which counts as a tablet. 1920x1200 at 1.0 passes the size checks, but its ratio of 1.6
		// exceeds 1.43.
		if (h / w > maxAspectRatio) {
			return false;
		}

		return true;
	}
}
