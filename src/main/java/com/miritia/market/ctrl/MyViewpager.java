/*
 * ViewPager with no added behaviour, usable from XML through the attribute constructor.
 */
package com.miritia.market.ctrl;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class MyViewpager extends ViewPager {
	public MyViewpager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
