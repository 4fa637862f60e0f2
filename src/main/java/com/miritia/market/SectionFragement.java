/*
 * Hosts three tabbed sections chosen by a radio group: two HotFragment lists for the two URLs
 * passed in, and one TypeFragment whose source depends on the type argument. Arguments are read in
 * onCreate, views are looked up in onCreateView, and listeners and child fragments are bound in
 * onActivityCreated, so bindView relies on findView having run first. All three child fragments
 * are added at once. Switching tabs only changes which frame is visible, so each child keeps its
 * state while hidden.
 */
package com.miritia.market;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ellano.anwan.R;
import com.miritia.market.ctrl.UrlNewGet;

public class SectionFragement extends BaseFragment {

	public static final String EXTRA_URL0 = "EXTRA_URL0";
	public static final String EXTRA_URL1 = "EXTRA_URL1";
	public static final String EXTRA_TYPE = "EXTRA_TYPE";

	/**
	 * Filled from the arguments in onCreate; mUrlString0 feeds the first tab and mUrlString1 the
	 * second.
	 */
	String  mUrlString0, mUrlString1;
	/**
	 * Chooses the TypeFragment source in bindView: 1 selects one URL and argument pair, and any
	 * other value selects the other.
	 */
	int     mType;
	RadioGroup         mRadioGroup;
	FrameLayout        mSectionFrameLayout0,
	                   mSectionFrameLayout1,
	                   mSectionFrameLayout2;
	private TextView    section_subline0,
    				    section_subline1,
    				    section_subline2;
	public static SectionFragement newInstance(String urlString0, String urlString1, int type) {
		SectionFragement f = new SectionFragement();
		Bundle args = new Bundle();
		args.putString(EXTRA_URL0, urlString0);
		args.putString(EXTRA_URL1, urlString1);
		args.putInt(EXTRA_TYPE, type);
		f.setArguments(args);
		return f;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUrlString0 = getArguments().getString(EXTRA_URL0);
		mUrlString1 = getArguments().getString(EXTRA_URL1);
		mType       = getArguments().getInt(EXTRA_TYPE);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sectionfragment, container, false);
		findView(view);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindView();
	}
	void findView(View view){
		mRadioGroup           = (RadioGroup) view.findViewById(R.id.lp_radiogroup);
		mSectionFrameLayout0  = (FrameLayout)view.findViewById(R.id.section_tab0);
		mSectionFrameLayout1  = (FrameLayout)view.findViewById(R.id.section_tab1);
		mSectionFrameLayout2  = (FrameLayout)view.findViewById(R.id.section_tab2);
		section_subline0      = (TextView)view.findViewById(R.id.section_subline0);
		section_subline1      = (TextView)view.findViewById(R.id.section_subline1);
		section_subline2      = (TextView)view.findViewById(R.id.section_subline2);
	}
	void bindView(){
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radioButton = (RadioButton) group.findViewById(checkedId);

				// Checked ids map to section indices 0, 1 and 2; an id not listed here leaves the
				// current section unchanged.
				if(checkedId == R.id.tab_new){
					setSelectSection(0);
				}
				else if(checkedId == R.id.tab_hot){
					setSelectSection(1);
				}
				else if(checkedId == R.id.tab_type){
					setSelectSection(2);
				}
			}
		});
		// Each child goes into its own frame under this fragment's child manager, so the children
		// follow this fragment's lifecycle.
		loadFragment(HotFragment.newInstance(mUrlString0, true, false),R.id.section_tab0);
		loadFragment(HotFragment.newInstance(mUrlString1, true, false),R.id.section_tab1);
		// mType == 1 loads URL_NEW_DATA_TYPE with 2; every other value loads URL_NEW_DATA_GAMETYPE
		// with 1.
		if(mType == 1){
			loadFragment(TypeFragment.newInstance(UrlNewGet.URL_NEW_DATA_TYPE,2),R.id.section_tab2);
		}
		else {
			loadFragment(TypeFragment.newInstance(UrlNewGet.URL_NEW_DATA_GAMETYPE,1),R.id.section_tab2);			
		}
		// Shows the first section at start by calling setSelectSection directly; the radio group's
		// checked state is not touched here.
		setSelectSection(0);
	}
	
	/**
	 * Resets all three underline colors, then gives the chosen one the opaque highlight color and
	 * shows only its frame. An index outside 0 to 2 resets the underlines and leaves frame
	 * visibility as it was.
	 */
	void setSelectSection(int index){
		section_subline0.setBackgroundColor(0x43A200);
		section_subline1.setBackgroundColor(0x43A200);
		section_subline2.setBackgroundColor(0x43A200);
		if(index == 0){
			section_subline0.setBackgroundColor(0xff58aa0c);
			mSectionFrameLayout0.setVisibility(View.VISIBLE);
			mSectionFrameLayout1.setVisibility(View.GONE);
			mSectionFrameLayout2.setVisibility(View.GONE);
		}
		else if(index == 1){
			section_subline1.setBackgroundColor(0xff58aa0c);
			mSectionFrameLayout0.setVisibility(View.GONE);
			mSectionFrameLayout1.setVisibility(View.VISIBLE);
			mSectionFrameLayout2.setVisibility(View.GONE);
		}
		else if(index == 2){
			section_subline2.setBackgroundColor(0xff58aa0c);
			mSectionFrameLayout0.setVisibility(View.GONE);
			mSectionFrameLayout1.setVisibility(View.GONE);
			mSectionFrameLayout2.setVisibility(View.VISIBLE);
		}
	}
	
	void loadFragment(BaseFragment baseFragment, int framgeid){
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// replace drops any fragment already in the frame. The tag is the frame id as a string, so
		// findFragmentByTag("" + R.id.section_tab0) returns the first tab's child. commit runs
		// later on the main thread, not at once.
		fragmentTransaction.replace(framgeid, baseFragment, "" + framgeid);
		fragmentTransaction.commit();
	}
}
