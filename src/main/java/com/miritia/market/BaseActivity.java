/*
 * Base screen that fills a shared title bar: a title text and optional left and right icon buttons
 * whose clicks go to a BtnOnClickListen. The init methods look views up by id in the current
 * content view, so a subclass must call setContentView before them, as AboutActivity and
 * CollectionActivity do.
 */
package com.miritia.market;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellano.anwan.R;

public class BaseActivity extends FragmentActivity {
	Activity mActivity;
	TextView mTitTextView;
	ImageView mLeftImageView, mRightImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
	}

	public void initTitle(String tit) {
		mTitTextView = (TextView) findViewById(R.id.main_title);
		mTitTextView.setText(tit);
	}

	/**
	 * Makes the icon visible with the given image and the shared button background; the listener
	 * is invoked on each click without a null check, so it must not be null.
	 */
	public void initLeftAction(int resId, final BtnOnClickListen clickListen) {
		mLeftImageView = (ImageView) findViewById(R.id.main_menu_left);
		mLeftImageView.setBackgroundResource(R.drawable.btn_general_selector);
		mLeftImageView.setVisibility(View.VISIBLE);
		mLeftImageView.setImageResource(resId);
		mLeftImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				clickListen.onClick();
			}
		});
	}
	
	public void initRightAction(int resId, final BtnOnClickListen clickListen) {
		mLeftImageView = (ImageView) findViewById(R.id.main_menu_right);
		mLeftImageView.setBackgroundResource(R.drawable.btn_general_selector);
		mLeftImageView.setVisibility(View.VISIBLE);
		mLeftImageView.setImageResource(resId);
		mLeftImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				clickListen.onClick();
			}
		});
	}

	/**
	 * Home finishes the screen, and the item is still passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Click callback without the View argument, so screens only state what the button does.
	 */
	public interface BtnOnClickListen {

		public abstract void onClick();
	}
}
