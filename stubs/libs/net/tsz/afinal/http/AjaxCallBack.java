/*
 * Small replacement for the afinal library's AjaxCallBack, which no registry serves: FinalHttp
 * calls it on the main thread with the answer's text or the failure.
 */
package net.tsz.afinal.http;

/**
 * Has no onStart or onLoading, unlike afinal's.
 */
public abstract class AjaxCallBack<T> {
	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
