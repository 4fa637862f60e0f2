/*
 * Runs an AsyncTask on the shared thread pool, so tasks run in parallel instead of one after
 * another on the default serial executor. Requires API 11 or later.
 */
package com.miritia.market.ctrl;

import android.annotation.TargetApi;
import android.os.AsyncTask;

@TargetApi(11)
public class SDK11 {
	@SafeVarargs
	public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeOnThreadPool(
			AsyncTask<Params, Progress, Result> task, Params... params) {
		return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
