/*
 * Swaps a list's content view for a centred loading spinner, a tap-to-retry message or a no-data
 * message. Either constructor builds one FrameLayout that holds all three and attaches it beside
 * or over the content. setType then picks which one, if any, is shown, and hides the content
 * whenever one is. Retry taps go to the EmptyInterface set by the caller; the manager never
 * changes its own state.
 */
package com.miritia.market;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 列表的加载中、重试、无数据状态，显示在内容的位置上
 */
public class EmptyViewManager {
	public enum EmptyStyle {
		EmptyStyle_LOADING, EmptyStyle_RETRY, EmptyStyle_NODATA, EmptyStyle_NORMAL
	}

	public interface EmptyInterface {
		void doRetry();
	}

	View mContentView;
	FrameLayout mEmptyView;
	ProgressBar mLoadingView;
	TextView mRetryView, mNoDataView;
	EmptyInterface mEmptyInterface;

	public EmptyViewManager(View root, View content) {
		mContentView = content;
		initEmptyView(root.getContext());
		// The content must already sit in a ViewGroup. The empty view is inserted at the content's
		// index with the content's layout params, so it takes the same place in the layout. Root
		// serves only as the source of the Context.
		ViewGroup parent = (ViewGroup) content.getParent();
		parent.addView(mEmptyView, parent.indexOfChild(content), content.getLayoutParams());
	}

	public EmptyViewManager(Activity activity, View content) {
		mContentView = content;
		initEmptyView(activity);
		// Here the empty view fills the activity's whole content frame instead of the content's
		// own slot.
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		parent.addView(mEmptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void initEmptyView(Context context) {
		mEmptyView = new FrameLayout(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		mLoadingView = new ProgressBar(context);
		mEmptyView.addView(mLoadingView, params);
		mRetryView = new TextView(context);
		mRetryView.setText("加载失败，点击重试");
		mRetryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping retry does nothing until setEmptyInterface has been called, and it never
				// switches the shown state by itself.
				if (mEmptyInterface != null)
					mEmptyInterface.doRetry();
			}
		});
		mEmptyView.addView(mRetryView, params);
		mNoDataView = new TextView(context);
		mNoDataView.setText("暂无数据");
		mEmptyView.addView(mNoDataView, params);
		// Starts in NORMAL, so the empty view is gone and the content shows until the caller asks
		// for another state.
		setType(EmptyStyle.EmptyStyle_NORMAL);
	}

	public void setEmptyInterface(EmptyInterface emptyInterface) {
		mEmptyInterface = emptyInterface;
	}

	public void setNoDataDefault(String text) {
		mNoDataView.setText(text);
	}

	public void setType(EmptyStyle style) {
		// NORMAL shows only the content. Any other style hides the content and shows exactly one
		// child; for example, RETRY leaves only the retry text visible.
		mEmptyView.setVisibility(style == EmptyStyle.EmptyStyle_NORMAL ? View.GONE : View.VISIBLE);
		if (mContentView != null)
			mContentView.setVisibility(style == EmptyStyle.EmptyStyle_NORMAL ? View.VISIBLE : View.GONE);
		mLoadingView.setVisibility(style == EmptyStyle.EmptyStyle_LOADING ? View.VISIBLE : View.GONE);
		mRetryView.setVisibility(style == EmptyStyle.EmptyStyle_RETRY ? View.VISIBLE : View.GONE);
		mNoDataView.setVisibility(style == EmptyStyle.EmptyStyle_NODATA ? View.VISIBLE : View.GONE);
	}
}
