/*
 * Plain holder for one popup menu row: its title and the click listener that
 * QuickAction.addActionItem attaches to that row.
 */
package com.miritia.market.ctrl;

import android.view.View;

public class ActionItem {
	String mTitle;
	View.OnClickListener mListener;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public View.OnClickListener getOnClickListener() {
		return mListener;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}
}
