/*
 * Logs an error message only in debug builds; release builds drop the call.
 */
package com.miritia.market.ctrl;

import android.util.Log;

import com.ellano.anwan.BuildConfig;

public class Debugs {
	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, msg);
		}
	}
}
