package com.zaltavan.clay.utils;

import android.content.Intent;
import android.os.Build;

/**
 * Wraps calls that only exist from SDK 4 on; loading this class on an
 * older SDK throws a RuntimeException.
 */
public class DonutPlus {
	static {
		// The check runs once when the class is first loaded, so callers must test the SDK before
		// touching this class at all.
		if (Integer.parseInt(Build.VERSION.SDK) < 4)
			throw new RuntimeException("Should not get to DonutPlus class unless sdk is >= 4!");
	}
	
	/**
	 * Sets the package on the intent it is given and returns nothing.
	 */
	public static void setIntentPackage(Intent intent, String packageName) {
		intent.setPackage(packageName);
	}
}
