/*
 * Shows the apps that have upgrades by hosting a HotFragmentUpdate child in the upgrade_content
 * container, above a bottom bar offering to upgrade them all. The child reports its loaded list
 * through UpgradeInterface. The callback keeps that list, sums the entries' size texts into the
 * button label and shows the bar only when the list is non-empty. Tapping the button sends a
 * download command to DownloadService for every kept app.
 */
package com.miritia.market;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ellano.anwan.R;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.ctrl.UrlNewGet;
import com.miritia.market.member.AppInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class UpgradeFragment extends BaseFragment implements View.OnClickListener{
	HotFragmentUpdate mFragment;
	View mBottomContainView;
	Button mUpdateAllButton;
	ArrayList<AppInfo> mAppInfos;
	
	public static UpgradeFragment newInstance(){
		return new UpgradeFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.upgradefragment, container, false);
		findView(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mFragment=HotFragmentUpdate.newInstance(UrlNewGet.URL_NEW_DATA_HOT_APP, false, false, true, false);
		// The callback is set before the child is committed, so it is in place before the child
		// can report data.
		mFragment.setUpgradeInterface(new HotFragmentUpdate.UpgradeInterface() {
			
			@Override
			public void onReceiverData(ArrayList<AppInfo> appInfos) {
				// Kept even when null or empty; the button click then sends nothing.
				mAppInfos=appInfos;
				if (appInfos!=null&&appInfos.size()!=0) {
					int count=appInfos.size();
					float appTotalSize=0;
					for (int i = 0; i < count; i++) {  
			                AppInfo info=appInfos.get(i);
			                try{  
			                	// Sizes are parsed the same way as in the uninstall list: "8.2M"
			                	// and "1.3M" sum to 9.5 and label the button "全部升级9.5M". An
			                	// unparsable or null size adds nothing.
			                	float appsize=Float.valueOf(info.sizeString.replace("M",""));
			                	appTotalSize+=appsize;
			                }catch(Exception e) {
			                    
			                }  
			            }
					DecimalFormat df2=new DecimalFormat("###.#M");
					String sizString=df2.format(appTotalSize);
					mUpdateAllButton.setText("全部升级"+sizString);
					mBottomContainView.setVisibility(View.VISIBLE);
				}else {
					mBottomContainView.setVisibility(View.GONE);
				}
			}
		});
		openFragment(mFragment);
		bindView();
	}
	void findView(View view){
		mBottomContainView=view.findViewById(R.id.upgradecontain);
		mUpdateAllButton=(Button) view.findViewById(R.id.upgrade_all);
	}
	private void bindView() {
		mUpdateAllButton.setOnClickListener(this);
	}
	private void openFragment(BaseFragment baseFragment) {
		
		if (baseFragment != null) {
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.upgrade_content, baseFragment);
			// commitAllowingStateLoss lets the commit go through even after the parent's state was
			// saved, though the change is lost if that state is restored.
			fragmentTransaction.commitAllowingStateLoss();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.upgrade_all:
			if (mAppInfos!=null) {
				for (int i = 0; i < mAppInfos.size(); i++) {
					DownloadService.sendDownloadCommond(mContext, mAppInfos.get(i), true);
				}
			}
			break;

		default:
			break;
		}
	}
	
}
