/*
 * Lists the installed apps, without this app's own package, with a check box on each row so that
 * several can be picked and uninstalled together. An AsyncTask loads the list off the main thread.
 * Reflection then asks PackageManager for each package's size, and the answers arrive on binder
 * threads. They fill in each entry's size text and, once every package has answered, post to a
 * Handler that refreshes the adapter. The isSelected map, keyed by row position, drives the check
 * boxes in getView, while uninsrall holds the picked entries that the bottom button totals and
 * uninstalls. A broadcast receiver, live from onCreate to onDestroy, inserts or drops rows on the
 * ANWAN_ACTION_NAVAPP_ADD and ANWAN_ACTION_NAVAPP_REMOVE broadcasts.
 */
package com.miritia.market;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellano.anwan.R;
import com.miritia.market.ctrl.SDK11;
import com.miritia.market.ctrl.TypedListAdapter;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.member.NavedAppInfo;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class UnInstalledFragment extends BaseFragment {
	ListView mListView;
	Button mButton;
	UnInstalledAdapter mAdapter;
	ProgressBroadcastReceiver mBroadcastReceiver;
	EmptyViewManager mEmptyViewManager;
	/**
	 * Entries the user has checked, in the order they were checked; the button's count and size
	 * total come from this list.
	 */
	ArrayList<NavedAppInfo> uninsrall=new ArrayList<NavedAppInfo>();
	/**
	 * Loaded apps in row order at load time; the item click listener maps a clicked position to
	 * its entry through this list, and the size callbacks write into its entries.
	 */
	ArrayList<NavedAppInfo> navAppInfos=new ArrayList<NavedAppInfo>();
	 // 用来控制CheckBox的选中状况   
    private HashMap<Integer, Boolean> isSelected;
    /**
     * Byte size of the package that the latest callback reported; it is shared by all callbacks
     * and is only used inside their synchronized block.
     */
    private long totalsize;
    /**
     * Number of size callbacks received for the current load. It goes up once per callback and is
     * reset when the list is loaded again.
     */
    int count=0;
	/**
	 * The bundle carries no values; it just gives the fragment a non-null arguments object.
	 */
	public static UnInstalledFragment newInstance(){
		UnInstalledFragment f=new UnInstalledFragment();
		Bundle b=new Bundle();
		f.setArguments(b);
		return f;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate rather than with the view, so rows keep updating across view
		// rebuilds until onDestroy; getActivity() is already attached by onCreate.
		registerProgressReceiver();
	}
	@Override
	public void onDestroy() {
		unregisterProgressReceiver();
		super.onDestroy();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.uninstalledfragment, container,  false);
		findView(view);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindView();
	}
	void findView(View view){
		mListView=(ListView) view.findViewById(R.id.installed_list);
		mButton=(Button) view.findViewById(R.id.uninstall_all);
		mEmptyViewManager=new EmptyViewManager(view, mListView);
	}
	@SuppressLint("NewApi")
	void bindView(){
		// The adapter and a fresh isSelected map are made before the load starts, because getView
		// and onPostExecute both read the map.
		mAdapter=new UnInstalledAdapter(getActivity());
		 isSelected = new HashMap<Integer, Boolean>(); 
		mListView.setAdapter(mAdapter);
		AppAsync task=new AppAsync();
		// On Honeycomb and later AsyncTask.execute runs tasks one after another, and the task goes
		// to SDK11.executeOnThreadPool instead; earlier releases call execute directly.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			SDK11.executeOnThreadPool(task);
			
		}else {
			task.execute();
		}
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The check is flipped on the row view and recorded in isSelected, so that a
				// recycled row shows the right state when getView binds it again.
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.uninstalled_checkBox); 
				if (checkBox.isChecked()==true) {
					getIsSelected().put(position, false);
					 checkBox.setChecked(false);  
					uninsrall.remove(navAppInfos.get(position));
				}else {
					getIsSelected().put(position, true);
					checkBox.setChecked(true);
					uninsrall.add(navAppInfos.get(position));
				}
				if (uninsrall.size()>0) {
					int count=uninsrall.size();
					// Sizes are the texts shown in the rows, such as "12.5M". The M is stripped
					// and the rest parsed; a text that will not parse, or a null one, adds
					// nothing. Checked rows of "12.5M" and "3M" give 15.5, shown as "15.5M".
					float appTotalSize=0;
					for (int i = 0; i < count; i++) {  
			                NavedAppInfo info=uninsrall.get(i);
			                try{  
			                	float appsize=Float.valueOf(info.totalsize.replace("M",""));
			                	appTotalSize+=appsize;
			                }catch(Exception e) {
			                    
			                }  
			            }
					// The pattern keeps at most one decimal with half-even rounding, so 15.25
					// prints "15.2M" and 15.0 prints "15M".
					DecimalFormat df2=new DecimalFormat("###.#M");
					String sizString=df2.format(appTotalSize);
					mButton.setBackgroundResource(R.drawable.feedback_btn);
					mButton.setText("一键卸载（"+uninsrall.size()+"个,"+sizString+"）");
					mButton.setTextColor(Color.WHITE);
				}else {
					// With no checked rows the button goes back to its idle background, grey text
					// and plain label.
					mButton.setBackgroundResource(R.drawable.btn_uninstall);
					mButton.setText("一键卸载");
					mButton.setTextColor(0xFFD4D3D3);
				}
			}
			
			
		});
		mButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each checked package is handed to UrlGet.unInstalledApp in turn; the selection
				// is then cleared, whatever happens to each app.
				for (int i = 0; i < uninsrall.size(); i++) {
					UrlGet.unInstalledApp(mContext, uninsrall.get(i).packageString);
				}
				mButton.setBackgroundResource(R.drawable.btn_uninstall);
				mButton.setText("一键卸载");
				mButton.setTextColor(0xFFD4D3D3);
				// Every row position now in the adapter is set to unchecked and the list is
				// redrawn, so each visible check box clears.
				getIsSelected().clear();
				for (int i = 0; i < mAdapter.getCount(); i++) {
					getIsSelected().put(i, false);
				}
				mAdapter.notifyDataSetChanged();
				
				uninsrall.clear();
			}
		});
	}
	
	void registerProgressReceiver(){
		mBroadcastReceiver=new ProgressBroadcastReceiver();
		IntentFilter filter=new IntentFilter();
		// Each of these two actions carries EXTRA_NAME_INFO: a NavedAppInfo for add and a package
		// name string for remove.
		filter.addAction("ANWAN_ACTION_NAVAPP_ADD");
		filter.addAction("ANWAN_ACTION_NAVAPP_REMOVE");
		getActivity().registerReceiver(mBroadcastReceiver, filter);
	}
	void unregisterProgressReceiver(){
		// Pairs with the registration in onCreate; the fragment is still attached in onDestroy.
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}
	
	class ProgressBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts with no intent or no action are ignored.
			if (intent==null) {
				return ;
			}
			String actionString = intent.getAction();
			if (TextUtils.isEmpty(actionString)) {
				return;
			}
			if (actionString.equals("ANWAN_ACTION_NAVAPP_ADD")) {
				NavedAppInfo info=intent.getParcelableExtra("EXTRA_NAME_INFO");
				// A newly added app goes to the top of the list, unchecked; the checks move down
				// one position with their rows.
				for (int i = mAdapter.getCount(); i > 0; i--) {
					// Walks from the end so that no entry is overwritten before it is copied: with
					// 3 rows it copies 2 to 3, then 1 to 2, then 0 to 1.
					getIsSelected().put(i, getIsSelected().get(i - 1));
				}
				getIsSelected().put(0, false);
				mAdapter.addElement(info, 0);
			}else if (actionString.equals("ANWAN_ACTION_NAVAPP_REMOVE")) {
				String packageString=intent.getStringExtra("EXTRA_NAME_INFO");
				// Only the first row with a matching package is removed; the method returns right
				// after it.
				for (int i = 0; i < mAdapter.getCount(); i++) {
					NavedAppInfo info=mAdapter.getItem(i);
					if (info.packageString.equals(packageString)) {
						mAdapter.removeElement(i);
						return;
					}
				}
			}
		}
		
	}
	class UnInstalledAdapter extends TypedListAdapter<NavedAppInfo>{
		
		public UnInstalledAdapter(Context context) {
			super(context);
		}
		/**
		 * Holder of the row being bound, kept as a field; each getView call sets it before using
		 * it.
		 */
		ViewHolder viewHolder=null;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated and its child views are looked up once, then kept as the row's
			// tag; a recycled row takes its holder back from the tag.
			if (convertView==null) {
				viewHolder=new ViewHolder();
				convertView=cInflater.inflate(R.layout.uninstalled_item, parent, false);
				viewHolder.thumbImageView=(ImageView) convertView.findViewById(R.id.uninstalled_icon);
				viewHolder.titleTextView=(TextView) convertView.findViewById(R.id.uninstalled_name);
				viewHolder.sizeTextView=(TextView) convertView.findViewById(R.id.uninstalled_size);
				viewHolder.rightLayout=(RelativeLayout) convertView.findViewById(R.id.uninstalled_button);
				viewHolder.uninstalled_version=(TextView) convertView.findViewById(R.id.uninstalled_version);
				viewHolder.uninstalled_checkBox=(CheckBox) convertView.findViewById(R.id.uninstalled_checkBox);
				convertView.setTag(viewHolder);
			}else {
				viewHolder=(ViewHolder) convertView.getTag();
			}
			NavedAppInfo info=getItem(position);
			// Sizes arrive later from PkgSizeObserver; until then the size view keeps whatever
			// text it already has, which on a recycled row belongs to the app shown there before.
			if (info.totalsize!=null) {
				viewHolder.sizeTextView.setText(info.totalsize);
			}
			// Every path that adds a row gives its position an entry, so the value is there.
			if (getIsSelected().get(position)) {  
                 viewHolder.uninstalled_checkBox.setChecked(true); 
                
            } else {  
            	 viewHolder.uninstalled_checkBox.setChecked(false);  
            }  
			viewHolder.thumbImageView.setImageDrawable(info.iconDrawable);
			viewHolder.titleTextView.setText(info.titleString);
			// The tag is set on each bind, so it matches the position the row now shows.
			viewHolder.uninstalled_checkBox.setTag(position);
			// Version text is cut to its first 6 characters: "1.2.3.4567" shows as "版本：1.2.3.".
			if (info.versionString.length()>6) {
				viewHolder.uninstalled_version.setText("版本："+info.versionString.substring(0, 6));
			}else {
				viewHolder.uninstalled_version.setText("版本："+info.versionString);
			}
			
			return convertView;
		}
		class ViewHolder{
			ImageView thumbImageView;
			TextView titleTextView;
			TextView sizeTextView;
			RelativeLayout rightLayout;
			TextView uninstalled_version;
			CheckBox uninstalled_checkBox;
		}
	}
	class AppAsync extends AsyncTask<Void, Void, ArrayList<NavedAppInfo>>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The empty view shows its loading state until onPostExecute switches it back.
			mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
		}

		@Override
		protected ArrayList<NavedAppInfo> doInBackground(Void... params) {
			// Runs on a worker thread; the list comes from MyApplication.
			return MyApplication.getInstance(getActivity())
    				.getInstalledAppInfos(true);
		}

		@Override
		protected void onPostExecute(ArrayList<NavedAppInfo> result) {
			super.onPostExecute(result);
			// A rebuilt view loads again: the list and the size count start afresh.
			navAppInfos.clear();
			count = 0;
			// Entries for com.ellano.anwan are left out of navAppInfos.
			for (int i = 0; i < result.size(); i++) {
				String packageString=result.get(i).packageString;
				if ("com.ellano.anwan".equals(packageString)) {
					// For [a, com.ellano.anwan, b], index 1 is removed and i drops to 0, then
					// rises to 1, where b now sits and is added.
					result.remove(i);
					// 删除后下一项前移到当前位置
					i--;
				}else {
					navAppInfos.add(result.get(i));
				}
			}
			try {
				// Size queries only start here and are answered later on other threads; the catch
				// lets the list still show, without sizes, if the reflective call fails.
				queryPacakgeSize(navAppInfos);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The adapter is filled at once while the sizes are still unset; the Handler refreshes
			// it once every size is in.
			mAdapter.setElements(navAppInfos);
			// Gives each row an unchecked entry, one per position the adapter now holds.
			for (int i = 0; i < navAppInfos.size(); i++) {
				getIsSelected().put(i, false);
			}
			
			mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
		}
		
	}
	/**
	 * A Handler made with the default constructor is bound to the Looper of the thread that builds
	 * the fragment, so the refresh runs there and not on the binder thread that sent message 9.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			mAdapter.setElements(navAppInfos);
			mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
		};
	};
	/**
	     * 获取列表中各应用包的大小
	     * @param pkgNames 要查询的应用列表
	     * @throws Exception
	     */
	    public void queryPacakgeSize(ArrayList<NavedAppInfo>  pkgNames)throws Exception{
	    
	        // Sizes are not returned here; one new observer per package receives them later.
	        if(pkgNames !=null){
	           //使用放射机制得到PackageManager类的隐藏函数getPackageSizeInfo
	           PackageManager pm = mContext.getPackageManager();  //得到pm对象
	        try {
	         //通过反射机制获得该隐藏函数
	         Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
	         //调用该函数，并且给其分配参数 ，待调用流程完成后会回调PkgSizeObserver类的函数
	         for (int i = 0; i < pkgNames.size(); i++) {
	        	 getPackageSizeInfo.invoke(pm,pkgNames.get(i).packageString, new PkgSizeObserver());
			}
	         
	     }catch(Exception ex){
	         // Failures are printed and then rethrown; onPostExecute catches them.
	         ex.printStackTrace();
	         throw ex;
	     }
	           
	        }
	    }
	//aidl文件形成的Bindler机制服务类
	    public class PkgSizeObserver extends IPackageStatsObserver.Stub{
	     /*** 回调函数，
	      * @param pStats ,返回数据封装在PackageStats对象中
	      * @param succeeded 代表回调成功
	      */
	        @Override
	        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
	                throws RemoteException {
	                // The total is cache plus data plus code bytes: 1,000 + 20,000 + 500,000 gives
	                // 521,000 before UrlGet.FormatFileSize turns it into text.
	                long cachesize = pStats.cacheSize;  //缓存大小 
	                long datasize = pStats.dataSize;
	                long codesize = pStats.codeSize;
	                // Callbacks may run at once on binder threads, in any order.
	                synchronized (navAppInfos) {
	                totalsize=cachesize+datasize+codesize;
	                // Each callback fills the entry of its own package.
	                for (NavedAppInfo info : navAppInfos)
	                	if (info.packageString.equals(pStats.packageName))
	                		info.totalsize=UrlGet.FormatFileSize(totalsize);
	                count++;
	                // With 3 loaded apps the third callback sends the refresh, whichever package
	                // it reports.
	                if (navAppInfos.size()==count) {
	    				handler.sendEmptyMessage(9);
	    			}
	                }
	            }
	    }
	/**
	 * Shared by the click listeners, the receiver, the adapter and the loader; it is null until
	 * bindView runs.
	 */
	public HashMap<Integer, Boolean> getIsSelected() {  
        return isSelected;  
    }  
  
	public void setIsSelected(HashMap<Integer, Boolean> isSelected) {  
        this.isSelected = isSelected;  
    }
}
