/*
 * Reports the platform API level: 3 when the release string starts with "1.5", otherwise
 * Build.VERSION.SDK_INT.
 */
package com.jaltaren.dordatix.utils;

import android.annotation.SuppressLint;
import android.os.Build;

public class SdkVersionHelper {

	public static int getSdkInt() {
		return Build.VERSION.RELEASE.startsWith("1.5") ? 3 : HelperInternal.getSdkIntInternal();
	}

	/**
	 * SDK_INT is read only inside this nested class, reached past the "1.5" check.
	 */
	private static class HelperInternal {

		@SuppressLint("NewApi")
		private static int getSdkIntInternal() {
			return Build.VERSION.SDK_INT;
		}

	}
}
