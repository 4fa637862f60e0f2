/*
 * ListView with a pull-to-refresh header and a load-more footer. While the list is at the top,
 * touch moves grow the header's inner box. On release, a pull past the header height starts a
 * refresh, and a Scroller animates the box to full height or to zero; computeScroll applies it
 * frame by frame. The footer is added on the first setAdapter and starts a load when tapped. The
 * owner receives callbacks through IXListViewListener and must call stopRefresh or stopLoadMore
 * when its work ends.
 */
package com.miritia.market.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * 带下拉刷新头部和加载更多底部的ListView
 */
public class XListView extends ListView {
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();

		public void onStartPullDown();
	}

	/**
	 * Header states. NORMAL means a release will not refresh, READY means a release will refresh,
	 * and REFRESHING holds while a refresh runs.
	 */
	static final int STATE_NORMAL = 0;
	static final int STATE_READY = 1;
	static final int STATE_REFRESHING = 2;
	static final int SCROLL_DURATION = 300;
	/**
	 * Finger movement is divided by this value, so a 90 px drag grows the header by 50 px and the
	 * pull feels resistant.
	 */
	static final float OFFSET_RADIO = 1.8f;

	IXListViewListener mListener;
	Scroller mScroller;
	/**
	 * -1 means no gesture is in progress; the first MOVE after that measures from its own
	 * position, so the header does not jump.
	 */
	float mLastY = -1;

	LinearLayout mHeaderView;
	LinearLayout mHeaderContent;
	ProgressBar mHeaderProgress;
	TextView mHeaderStateText;
	TextView mHeaderTimeText;
	/**
	 * Full header height in pixels (60dp). Pulling past it arms the refresh, and while refreshing
	 * the header rests at this height.
	 */
	int mHeaderHeight;
	boolean mEnablePullRefresh = true;
	boolean mPullRefreshing;
	/**
	 * Set on the first visible pull and cleared when the gesture ends, so onStartPullDown fires
	 * once per gesture.
	 */
	boolean mPulling;
	String mRefreshTime;
	/**
	 * Clock time of the last setRefreshTime call. 0 means it was never called, and calculateTime
	 * then does nothing.
	 */
	long mRefreshMillis;

	LinearLayout mFooterView;
	LinearLayout mFooterContent;
	ProgressBar mFooterProgress;
	TextView mFooterText;
	boolean mEnablePullLoad;
	boolean mPullLoading;
	/**
	 * Makes sure the footer is added only once, however often setAdapter is called.
	 */
	boolean mFooterAdded;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	void init(Context context) {
		mScroller = new Scroller(context, new DecelerateInterpolator());
		float density = context.getResources().getDisplayMetrics().density;
		// At density 3.0 this gives a 180 px header and 36 px padding.
		mHeaderHeight = (int) (60 * density);
		int pad = (int) (12 * density);

		// 头部：mHeaderContent的高度随下拉变化，内容贴底显示
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER);
		mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeaderProgress.setVisibility(View.GONE);
		row.addView(mHeaderProgress);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER_HORIZONTAL);
		texts.setPadding(pad, 0, pad, 0);
		mHeaderStateText = newText(context, 15, 0xff666666);
		mHeaderTimeText = newText(context, 12, 0xff999999);
		mHeaderTimeText.setVisibility(View.GONE);
		texts.addView(mHeaderStateText);
		texts.addView(mHeaderTimeText);
		row.addView(texts);

		mHeaderContent = new LinearLayout(context);
		mHeaderContent.setOrientation(LinearLayout.VERTICAL);
		// Bottom gravity keeps the fixed-height row aligned to the lower edge as the header's
		// height changes.
		mHeaderContent.setGravity(Gravity.BOTTOM);
		mHeaderContent.addView(row, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight));
		mHeaderView = new LinearLayout(context);
		// Starts at zero height, so the header is invisible until pulled. getVisibleHeight and
		// setVisibleHeight read and write this height.
		mHeaderView.addView(mHeaderContent, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		setHeaderState(STATE_NORMAL);
		// The header is not selectable and occupies the list's first position, so data rows start
		// at position 1 while it is present.
		addHeaderView(mHeaderView, null, false);

		// 底部：不可加载时隐藏内容
		mFooterContent = new LinearLayout(context);
		mFooterContent.setGravity(Gravity.CENTER);
		mFooterContent.setPadding(pad, pad, pad, pad);
		mFooterProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mFooterContent.addView(mFooterProgress);
		mFooterText = newText(context, 15, 0xff666666);
		mFooterText.setPadding(pad, 0, pad, 0);
		mFooterContent.addView(mFooterText);
		mFooterContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// startLoadMore ignores the tap when loading is disabled, a load is already
				// running, or a refresh is running.
				startLoadMore();
			}
		});
		mFooterView = new LinearLayout(context);
		mFooterView.addView(mFooterContent, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setFooterLoading(false);
		// The footer view stays in the list; only its content is hidden until
		// setPullLoadEnable(true).
		mFooterContent.setVisibility(View.GONE);
	}

	TextView newText(Context context, int size, int color) {
		TextView text = new TextView(context);
		text.setTextSize(size);
		text.setTextColor(color);
		return text;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (!mFooterAdded) {
			mFooterAdded = true;
			// The footer is added just before the first adapter is set, because older platforms
			// accept addFooterView only before setAdapter.
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	// 关闭时移除头部，列表位置不再包含它
	public void setPullRefreshEnable(boolean enable) {
		// Repeating the current value does nothing, so the header is never added twice or removed
		// when absent.
		if (enable == mEnablePullRefresh) {
			return;
		}
		mEnablePullRefresh = enable;
		if (enable) {
			addHeaderView(mHeaderView, null, false);
		} else {
			// Any animation is stopped and the header collapsed to idle before removal, so
			// re-enabling later starts from a closed header.
			mScroller.forceFinished(true);
			mPullRefreshing = false;
			setVisibleHeight(0);
			setHeaderState(STATE_NORMAL);
			removeHeaderView(mHeaderView);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Re-showing the footer restores the loading text if a load is still running.
			setFooterLoading(mPullLoading);
			mFooterContent.setVisibility(View.VISIBLE);
		} else {
			mFooterContent.setVisibility(View.GONE);
		}
	}

	public void stopRefresh() {
		// Ignored when no refresh is running. Otherwise the header animates down to 0, because
		// mPullRefreshing is cleared before resetHeaderHeight runs.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterLoading(false);
		}
	}

	public void setRefreshTime(String time) {
		mRefreshTime = time;
		// The clock time is kept so calculateTime can turn it into a relative age. The given text
		// is what appears once a day has passed.
		mRefreshMillis = System.currentTimeMillis();
		mHeaderTimeText.setText("最后更新：" + time);
		mHeaderTimeText.setVisibility(View.VISIBLE);
	}

	// 把上次刷新时间换成距现在多久，一天以上仍显示原时间
	public void calculateTime() {
		if (mRefreshMillis == 0) {
			return;
		}
		// Integer division truncates, so 59 seconds count as 0 minutes (just now) and 125 minutes
		// show as 2 hours.
		long minutes = (System.currentTimeMillis() - mRefreshMillis) / 60000;
		String text;
		if (minutes < 1) {
			text = "刚刚";
		} else if (minutes < 60) {
			text = minutes + "分钟前";
		} else if (minutes < 24 * 60) {
			text = (minutes / 60) + "小时前";
		} else {
			text = mRefreshTime;
		}
		mHeaderTimeText.setText("最后更新：" + text);
	}

	public void manualRefresh() {
		if (!mEnablePullRefresh || mPullRefreshing) {
			return;
		}
		// Jumps to the top so the header is on screen, animates it from its current height to full
		// height, and starts the refresh at once without waiting for the animation.
		setSelection(0);
		int height = getVisibleHeight();
		mScroller.startScroll(0, height, 0, mHeaderHeight - height, SCROLL_DURATION);
		invalidate();
		startRefresh();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Handles a MOVE that arrives without a preceding DOWN.
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header takes the move only when the list is at the top and the header is already
			// open or the finger moves down. Pushing up on an open header shrinks it; pushing up
			// on a closed one scrolls the list normally.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (getVisibleHeight() > 0 || deltaY > 0)) {
				// Stops any settle animation, so the finger takes over from the current height.
				mScroller.forceFinished(true);
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			}
			break;
		default:
			// UP, CANCEL and every other action end the gesture.
			mLastY = -1;
			mPulling = false;
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0) {
				// A release with the header taller than mHeaderHeight starts the refresh. The
				// header then settles to full height, or to 0 if the pull fell short.
				if (!mPullRefreshing && getVisibleHeight() > mHeaderHeight) {
					startRefresh();
				}
				resetHeaderHeight();
			}
			break;
		}
		// The event still reaches ListView, so normal scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// Each frame applies the Scroller's current height and requests another draw until the
			// animation ends.
			setVisibleHeight(mScroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}

	void updateHeaderHeight(float delta) {
		// The fractional part of each move is dropped, and setVisibleHeight clamps the sum at 0.
		setVisibleHeight((int) delta + getVisibleHeight());
		// During a refresh the header can still be pulled, but its text stays on the refreshing
		// state.
		if (!mPullRefreshing) {
			if (!mPulling && getVisibleHeight() > 0) {
				mPulling = true;
				if (mListener != null) {
					mListener.onStartPullDown();
				}
			}
			setHeaderState(getVisibleHeight() > mHeaderHeight ? STATE_READY : STATE_NORMAL);
		}
		// Keeps the list pinned to the top while the header grows.
		setSelection(0);
	}

	void resetHeaderHeight() {
		int height = getVisibleHeight();
		// Nothing to do when the header is closed, or while refreshing at or below full height.
		// With a 180 px header, a refresh at 250 px animates down to 180; without a refresh the
		// header animates to 0.
		if (height == 0 || (mPullRefreshing && height <= mHeaderHeight)) {
			return;
		}
		int finalHeight = mPullRefreshing ? mHeaderHeight : 0;
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	int getVisibleHeight() {
		// The height comes from the layout params rather than the measured height, so it holds the
		// value last set even before layout runs.
		return mHeaderContent.getLayoutParams().height;
	}

	void setVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
		// Negative heights are clamped to 0, because negative layout heights mean MATCH_PARENT or
		// WRAP_CONTENT.
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
	}

	void setHeaderState(int state) {
		mHeaderProgress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		if (state == STATE_READY) {
			mHeaderStateText.setText("松开刷新");
		} else if (state == STATE_REFRESHING) {
			mHeaderStateText.setText("正在刷新...");
		} else {
			mHeaderStateText.setText("下拉刷新");
		}
	}

	void setFooterLoading(boolean loading) {
		mFooterProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		mFooterText.setText(loading ? "正在加载..." : "加载更多");
	}

	void startRefresh() {
		// The flag is set before onRefresh, so a listener that calls stopRefresh right away still
		// resets the header.
		mPullRefreshing = true;
		setHeaderState(STATE_REFRESHING);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	void startLoadMore() {
		// A load never starts while a refresh runs, so the two never overlap.
		if (!mEnablePullLoad || mPullLoading || mPullRefreshing) {
			return;
		}
		mPullLoading = true;
		setFooterLoading(true);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}
}
