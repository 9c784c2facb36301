package com.tordefen.mobile.geofencemodule;

import android.util.DisplayMetrics;

/**
 * Class with useful Utils.
 */
public class Utils
{
	public static float density = -1;
	public static DisplayMetrics currentDisplayMetrics;

	/**
	 * Adds 0.5f to resultant int for rounding
	 * Result is cast to (int) so 0.5f is needed to round to nearest int
	 */
	public static int dpToPx(int dp)
	{
		if (density <= 0)
		{
			density = currentDisplayMetrics.density;
		}
		return (int) ((dp * density) + 0.5f);
	}

}
