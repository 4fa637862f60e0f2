/*
 * RelativeLayout that reports every size change to an optional listener, after the superclass has
 * handled the change.
 */
package com.miritia.market.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ResizeRelativeLayout extends RelativeLayout {
	public interface OnResizeListener {
		void OnResize(int w, int h, int oldw, int oldh);
	}

	OnResizeListener mListener;

	public ResizeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The framework also calls this on the first layout, with old sizes of 0, so the listener
		// sees the initial size too.
		if (mListener != null) {
			mListener.OnResize(w, h, oldw, oldh);
		}
	}
}
