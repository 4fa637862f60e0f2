/*
 * Shows two swipeable pages of items for one type on one server, each backed by a HotFragment
 * whose URL embeds both ids. A RadioGroup and two underline views mirror the current page: swiping
 * checks the matching button and recolors the underline, and checking a button moves the pager.
 * Callers open the screen through launch, which packs the server id, type id and title into the
 * intent.
 */
package com.miritia.market;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ellano.anwan.R;
import com.miritia.market.ctrl.UrlNewGet;

public class TypeDetailActivity extends BaseActivity {
	static final String EXTRA_SERVERID  = "EXTRA_SERVERID";
	static final String EXTRA_TYPEID  = "EXTRA_TYPEID";
	static final String EXTRA_TITLE  = "EXTRA_TITLE";
	long mServerId;
	int  mTypeId;
	RadioGroup mRadioGroup;
	

	private TextView typedetail_subline0, typedetail_subline1;
	public static void launch(Context context,long serverid,int typeId,String titleString) {
		Intent intent = new Intent();
		intent.setClass(context, TypeDetailActivity.class);
		intent.putExtra(EXTRA_SERVERID, serverid);
		intent.putExtra(EXTRA_TYPEID, typeId);
		intent.putExtra(EXTRA_TITLE, titleString);
		context.startActivity(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A missing server id (-1) finishes the activity before any layout is set; a missing type
		// id stays -1 and goes into the URLs as is.
		mServerId = intent.getLongExtra(EXTRA_SERVERID, -1);
		mTypeId = intent.getIntExtra(EXTRA_TYPEID, -1);
		String titleString = intent.getStringExtra(EXTRA_TITLE);
		if(mServerId == -1){
			finish();
		} else {
			setContentView(R.layout.typedetailactivity);
			initTitle(titleString);
			initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen() {
				@Override
				public void onClick() {
					finish();
				}
			});
			mRadioGroup = (RadioGroup) findViewById(R.id.type_radiogroup);
			typedetail_subline0=(TextView)findViewById(R.id.typedetail_subline0);
	        typedetail_subline1=(TextView)findViewById(R.id.typedetail_subline1);
	        
			MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager());
			final ViewPager viewPager=(ViewPager)findViewById(R.id.pager);
			viewPager.setAdapter(adapter);
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}
				@Override
				public void onPageScrollStateChanged(int arg0) {}
				@Override
				public void onPageSelected(int position) {
					// Page 0 maps to tab_hot and any other page to tab_new. Checking the button
					// then runs onCheckedChanged, which uses the same mapping to set the pager to
					// the page already shown, so the two stay in step.
					if(position == 0){
						mRadioGroup.check(R.id.tab_hot);
						setSelectColor(0);
					}else{
						mRadioGroup.check(R.id.tab_new);
						setSelectColor(1);
					}
				}
			});
			mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if(checkedId == R.id.tab_hot){
						viewPager.setCurrentItem(0);
						setSelectColor(0);
					}else{
						viewPager.setCurrentItem(1);
						setSelectColor(1);
					}
				}
			});
			// Highlights the first underline for the initial page, since the selection listeners
			// have not fired yet.
			setSelectColor(0);
		}
	}

	 /**
	  * Both underlines are first reset to the same color and then only the selected one gets the
	  * highlight, so any position other than 0 highlights the second line.
	  */
	 public void setSelectColor(int position){
	        typedetail_subline0.setBackgroundColor(0x43A200);
	        typedetail_subline1.setBackgroundColor(0x43A200);
	        switch (position) {
	        case 0:
	            typedetail_subline0.setBackgroundColor(0xFF58AA0C);
	            break;
	        default:
	            typedetail_subline1.setBackgroundColor(0xFF58AA0C);
	            break;
	        }
	    }
	 
	/**
	 * FragmentStatePagerAdapter can drop off-screen fragments and call getItem again, so each call
	 * builds a fresh fragment from the current ids.
	 */
	public class MyPagerAdapter extends FragmentStatePagerAdapter {
		private final String[] TITLES = { "热门", "新品" };

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Both tabs use HotFragment with the same flags and differ only in the URL template.
			// getCount limits position to 0 and 1, so the null initial value is never returned.
			BaseFragment baseFragmentFragment = null;
			if (position == 0) {
				String urlString = String.format(UrlNewGet.URL_NEW_DATA_TYPE_HOT, ""+mTypeId,""+mServerId);
				baseFragmentFragment = HotFragment.newInstance(urlString, true, false);
			} else if (position == 1) {
				String urlString = String.format(UrlNewGet.URL_NEW_DATA_TYPE_NEW, ""+mTypeId,""+mServerId);
				baseFragmentFragment = HotFragment.newInstance(urlString, true, false);
			}
			return baseFragmentFragment;
		}
	}
	
}
