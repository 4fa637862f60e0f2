/*
 * Shows one page of a search pager as four app tiles, each with a title and a thumbnail, and opens
 * the detail screen for the tile that is tapped. newInstance stores the app list in the arguments
 * bundle, and onCreate reads it back into appInfos. onCreateView then fills the four slots from
 * indices 0 to 3, and onClick maps each tile id back to the same index. The list must hold at
 * least four entries, or get(3) throws while the view is being built.
 */
package com.miritia.market;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellano.anwan.R;
import com.miritia.market.member.AppInfo;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

public class SearchPagerFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Bundle key under which newInstance stores the parcelable app list; onCreate reads it back
	 * with the same key.
	 */
	private static final String EXTRA_APP_INFOS = "url";
	private ArrayList<AppInfo> appInfos;
	private ImageView            search_pager_item_imageview1,
								 search_pager_item_imageview2,
								 search_pager_item_imageview3,
								 search_pager_item_imageview4;
	private TextView             search_pager_item_textview1,
								 search_pager_item_textview2,
								 search_pager_item_textview3,
								 search_pager_item_textview4;

	/**
	 * The list goes into the fragment arguments rather than a field so the framework can hand it
	 * back when it recreates the fragment; AppInfo must be Parcelable for putParcelableArrayList.
	 */
	public static SearchPagerFragment newInstance(ArrayList<AppInfo> appInfos) {
		SearchPagerFragment f = new SearchPagerFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList(EXTRA_APP_INFOS, appInfos);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FinalBitmap    finalBitmap = FinalBitmap.create(mContext);
		// Inflated with a null parent, so the container's layout parameters are not applied to the
		// layout root.
		View           view  = inflater.inflate(R.layout.search_pager_item, null);
		search_pager_item_imageview1 = (ImageView) view.findViewById(R.id.search_pager_item_imageview1);
		search_pager_item_imageview2 = (ImageView) view.findViewById(R.id.search_pager_item_imageview2);
		search_pager_item_imageview3 = (ImageView) view.findViewById(R.id.search_pager_item_imageview3);
		search_pager_item_imageview4 = (ImageView) view.findViewById(R.id.search_pager_item_imageview4);
		search_pager_item_textview1 = (TextView) view.findViewById(R.id.search_pager_item_textview1);
		search_pager_item_textview2 = (TextView) view.findViewById(R.id.search_pager_item_textview2);
		search_pager_item_textview3 = (TextView) view.findViewById(R.id.search_pager_item_textview3);
		search_pager_item_textview4 = (TextView) view.findViewById(R.id.search_pager_item_textview4);
		View searh_pager_item_layout1 = view.findViewById(R.id.search_pager_item_layout1);
		View searh_pager_item_layout2 = view.findViewById(R.id.search_pager_item_layout2);
		View searh_pager_item_layout3 = view.findViewById(R.id.search_pager_item_layout3);
		View searh_pager_item_layout4 = view.findViewById(R.id.search_pager_item_layout4);
		
		// All four tile layouts share this fragment as their listener; onClick tells them apart by
		// view id.
		searh_pager_item_layout1.setOnClickListener(this);
		searh_pager_item_layout2.setOnClickListener(this);
		searh_pager_item_layout3.setOnClickListener(this);
		searh_pager_item_layout4.setOnClickListener(this);
		
		// Slot n shows appInfos.get(n-1); with only three items, get(3) throws
		// IndexOutOfBoundsException here.
		search_pager_item_textview1.setText(appInfos.get(0).titleString);
		search_pager_item_textview2.setText(appInfos.get(1).titleString);
		search_pager_item_textview3.setText(appInfos.get(2).titleString);
		search_pager_item_textview4.setText(appInfos.get(3).titleString);
		
		finalBitmap.display(search_pager_item_imageview1, appInfos.get(0).thumbUrlString);
		finalBitmap.display(search_pager_item_imageview2, appInfos.get(1).thumbUrlString);
		finalBitmap.display(search_pager_item_imageview3, appInfos.get(2).thumbUrlString);
		finalBitmap.display(search_pager_item_imageview4, appInfos.get(3).thumbUrlString);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Runs before onCreateView in the fragment lifecycle, so appInfos is set by the time the
        // tiles are filled.
        appInfos = getArguments().getParcelableArrayList(EXTRA_APP_INFOS);
	}

	@Override
	public void onClick(View v) {
		// Tile ids map to the same indices used when filling the views; a tap on layout3, for
		// example, opens the detail screen for appInfos.get(2).
		switch (v.getId()) {
		case R.id.search_pager_item_layout1:
			DetailActivity.launch(mContext, appInfos.get(0));
			break;
		case R.id.search_pager_item_layout2:
			DetailActivity.launch(mContext, appInfos.get(1));
			break;
		case R.id.search_pager_item_layout3:
			DetailActivity.launch(mContext, appInfos.get(2));
			break;
		case R.id.search_pager_item_layout4:
			DetailActivity.launch(mContext, appInfos.get(3));
			break;
		default:
			break;
		}
	}

}
