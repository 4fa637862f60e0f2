/*
 * Extends ViewPager so that a pager nested inside another scrolling parent keeps horizontal swipes
 * between its own pages, but hands vertical drags, and swipes past its first or last page, back to
 * the parent. It also reports a press-and-release with almost no movement as a single tap. It
 * never intercepts touches from its children, so all decisions happen in onTouchEvent. On each
 * move that method chooses whether to call requestDisallowInterceptTouchEvent on the parent, and
 * on ACTION_UP it fires the listener registered through setOnSingleTouchListener.
 */
package com.miritia.market.ctrl;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Scroller;

public class ChildViewPager extends ViewPager {
	public ChildViewPager(Context context) {
		super(context);
		initData(context);
	}

	public ChildViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData(context);
	}

	/**
	 * downP holds the ACTION_DOWN position and curP the latest event position; ACTION_UP compares
	 * the two to detect a tap.
	 */
	PointF downP = new PointF();
	PointF curP = new PointF();

	private float mLastMotionX;
	private float mLastMotionY;
	private int mTouchState = TOUCH_STATE_REST;
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	private int mTouchSlop;
	private Scroller mScroller;
  boolean mbIngnoreHorizon = false;
  
	void initData(Context context) {
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		curP.x = ev.getX();
		curP.y = ev.getY();

		final float x = ev.getX();
		final float y = ev.getY();

		if(ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			mbIngnoreHorizon = false;
			mLastMotionX = x;
			mLastMotionY = y;

			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST
					: TOUCH_STATE_SCROLLING;
			
			downP.x = ev.getX();
			downP.y = ev.getY();
		}

		if (ev.getAction() == MotionEvent.ACTION_MOVE) {

			// mLastMotionX and mLastMotionY are set only on ACTION_DOWN, so these distances are
			// measured from the press point, not from the previous move; e.g. down at (100,100)
			// and move to (130,110) gives xDiff 30 and yDiff 10, so xMoved is true.
			final int xDiff = (int) Math.abs(mLastMotionX - x);
			final int yDiff = (int) Math.abs(y - mLastMotionY);

			boolean xMoved = xDiff >= yDiff;

			boolean yMoved = yDiff > mTouchSlop;
			if(yMoved && !xMoved)
			{
			  mbIngnoreHorizon = true;
			}
			if (xMoved) {
				Debugs.e("star", getCurrentItem()+"   "+(getAdapter().getCount()-1)) ;
				// At the first or last page let the parent take over the swipe
				if((mLastMotionX - x < 0 &&  getCurrentItem() == 0)
						|| (mLastMotionX - x > 0 
						&& getCurrentItem() == getAdapter().getCount()-1)){
					// For example, on page 0 with the finger moved right, mLastMotionX - x is
					// negative, so the parent is allowed to take the gesture.
					getParent().requestDisallowInterceptTouchEvent(false);
				}else{
					
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				
			}else{
				getParent().requestDisallowInterceptTouchEvent(false);
			}
		}
		
		if(ev.getAction() == MotionEvent.ACTION_UP)
		{
		  mbIngnoreHorizon = false;
		   // Both axes must move less than 3 px: down at (50,50) and up at (52,51) counts as a
		   // tap, and returning false here means super never sees this ACTION_UP.
		   if (Math.abs(downP.x - curP.x) < 3
			        && Math.abs(downP.y - curP.y) < 3) {
			      onSingleTouch();
			      return false;
			    }
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 手指几乎没有移动就抬起时，视为一次单击并通知监听器
	 */
	public void onSingleTouch() {
		if (onSingleTouchListener != null) {
			onSingleTouchListener.onSingleTouch();
		}
	}

	public interface OnSingleTouchListener {
		public void onSingleTouch();
	}

	public void setOnSingleTouchListener(
			OnSingleTouchListener onSingleTouchListener) {
		this.onSingleTouchListener = onSingleTouchListener;
	}

	OnSingleTouchListener onSingleTouchListener;

}
