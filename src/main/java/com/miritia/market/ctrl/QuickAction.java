/*
 * Popup menu anchored to a view. Each ActionItem becomes a tappable row in a dark, rounded
 * vertical track held by a PopupWindow, with thin lines between rows. Call setAlignMode,
 * setAnimStyle and setWidth, and add the items, before show(); show() reads those settings at the
 * moment it runs. dismiss() closes the popup.
 */
package com.miritia.market.ctrl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 锚定在某个控件上的弹出菜单，每个ActionItem显示为一行
 */
public class QuickAction {
	Context mContext;
	View mAnchor;
	PopupWindow mWindow;
	LinearLayout mTrack;
	boolean mAlignRight;
	int mAnimStyle;
	int mWidth;
	float mDensity;

	public QuickAction(Context context, View anchor) {
		mContext = context;
		mAnchor = anchor;
		mDensity = context.getResources().getDisplayMetrics().density;

		mTrack = new LinearLayout(context);
		mTrack.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xee333333);
		bg.setCornerRadius(4 * mDensity);
		mTrack.setBackgroundDrawable(bg);

		mWindow = new PopupWindow(context);
		mWindow.setContentView(mTrack);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Focusable and outside-touchable, together with a background drawable, let a tap outside
		// the popup or Back dismiss it.
		mWindow.setFocusable(true);
		mWindow.setTouchable(true);
		mWindow.setOutsideTouchable(true);
	}

	// true: 右边与锚点右边对齐，false: 左边对齐
	public void setAlignMode(boolean alignRight) {
		mAlignRight = alignRight;
	}

	// 0 不要动画，其他值使用系统对话框动画
	public void setAnimStyle(int animStyle) {
		mAnimStyle = animStyle;
	}

	/**
	 * show() uses this value as the window width in pixels and to compute right alignment. The
	 * default is 0.
	 */
	public void setWidth(int width) {
		mWidth = width;
	}

	public void addActionItem(ActionItem item) {
		// A divider is added only when a row already exists, so n items give n - 1 lines; three
		// items, for example, make five children.
		if (mTrack.getChildCount() > 0) {
			View line = new View(mContext);
			line.setBackgroundColor(0x33ffffff);
			mTrack.addView(line, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		int padH = (int) (16 * mDensity);
		int padV = (int) (12 * mDensity);
		TextView view = new TextView(mContext);
		view.setText(item.getTitle());
		view.setTextSize(16);
		view.setTextColor(Color.WHITE);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setPadding(padH, padV, padH, padV);
		StateListDrawable selector = new StateListDrawable();
		// Pressed rows get a translucent white overlay. The empty state set matches every state,
		// so it must stay last.
		selector.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0x33ffffff));
		selector.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
		view.setBackgroundDrawable(selector);
		// The item's listener is attached unchanged; clicking a row does not close the popup.
		view.setOnClickListener(item.getOnClickListener());
		mTrack.addView(view, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void show() {
		mWindow.setWidth(mWidth);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Any non-zero mAnimStyle selects the system dialog animation; the number itself is not
		// used.
		mWindow.setAnimationStyle(mAnimStyle == 0 ? 0 : android.R.style.Animation_Dialog);

		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		// With right alignment, the popup's right edge lines up with the anchor's. For an anchor
		// at x=600 that is 200 wide and a 300 wide popup, x=500. The result is clamped at 0 so the
		// popup never starts left of the screen.
		int x = mAlignRight ? location[0] + mAnchor.getWidth() - mWidth : location[0];
		// The popup's top is placed at the anchor's top, so it covers the anchor instead of
		// opening below it.
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, Math.max(x, 0), location[1]);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
