/*
 * Stand-in for the analytics SDK's StatService, which no registry serves: the app only reports
 * page resume/pause to it, and this stand-in records nothing.
 */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
