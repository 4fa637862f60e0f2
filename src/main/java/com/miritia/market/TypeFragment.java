/*
 * Loads a JSON list of categories from a URL into a grid and opens TypeDetailActivity for the
 * tapped category. The URL and a type id arrive as newInstance arguments and are read in onCreate.
 * onCreateView finds the grid and wires the empty view, and onActivityCreated attaches the adapter
 * and starts the first load. refreshData moves the EmptyViewManager through loading, normal,
 * no-data and retry states, and retry calls refreshData again.
 */
package com.miritia.market;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ellano.anwan.R;
import com.miritia.market.ctrl.TypedListAdapter;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.member.TypeInfo;

import java.util.ArrayList;

public class TypeFragment extends BaseFragment {
	
	int 				mTypeId;
	String 				mUrlString;
	GridView       		mGridView;
	EmptyViewManager    mEmptyViewManager;
	TypeAdapter    		mTypeAdapter;
	public static String EXTRA_URL  = "EXTRA_URL";
	public static String EXTRA_TYPEID  = "EXTRA_TYPEID";
	/**
	 * The values go into the arguments Bundle so they are still available when the fragment is
	 * re-created.
	 */
	public static TypeFragment newInstance(String urlString,int typeid) {
		TypeFragment fragment = new TypeFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_URL, urlString);
		args.putInt(EXTRA_TYPEID, typeid);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUrlString = getArguments().getString(EXTRA_URL);
		mTypeId = getArguments().getInt(EXTRA_TYPEID);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.typefragment, container, false);
		findView(view);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the grid found by findView exists when the adapter is
		// attached and the first load starts.
		bindView();
	}
	
	void findView(View view){
		mGridView = (GridView) view.findViewById(R.id.type_grid);
		// Retry from the empty view reloads the same URL through refreshData.
		mEmptyViewManager = new EmptyViewManager(view, mGridView);
		mEmptyViewManager.setEmptyInterface(new EmptyViewManager.EmptyInterface() {
			@Override
			public void doRetry() {
				refreshData();
			}
		});
	}
	
	void bindView() {
		mTypeAdapter = new TypeAdapter(mContext);
		mGridView.setAdapter(mTypeAdapter);
		refreshData();
	}
	
	void refreshData(){
		// The loading state is used only while the adapter is empty; when items are already
		// loaded, the state is set to NORMAL instead.
		if(mTypeAdapter.getCount() == 0){
			mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
		}else{
			mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
		}
		// Requests the URL without cache and with a 15-second timeout; any exception, including a
		// timeout, leads to the retry state.
		Ion.with(mContext)
		.load(mUrlString)
		.setTimeout(15*1000)
		.noCache()
		.asJsonObject()
		.setCallback(new FutureCallback<JsonObject>() {
		    @Override
		    public void onCompleted(Exception e, JsonObject result) {
		    	if(e == null) {
		    		mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
		    		// Each element of the data array becomes one TypeInfo, in order, and the
		    		// adapter's list is replaced with them. An empty array switches to the no-data
		    		// state.
		    		JsonArray datas = result.getAsJsonArray("data");
					final ArrayList<TypeInfo> arrayList = new ArrayList<TypeInfo>();
					for (int i = 0; i < datas.size(); i++) {
						JsonObject itemJsonObject = datas.get(i).getAsJsonObject();
						TypeInfo info = TypeInfo.getTypeInfoByJson(itemJsonObject);
						arrayList.add(info);
					}
					mTypeAdapter.setElements(arrayList);
					if(arrayList.size() == 0) {
						mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
					}
		    	}else{
		    		mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
		    	}
		    }
		});
	}
	
	class TypeAdapter extends TypedListAdapter<TypeInfo> {
		public TypeAdapter(Context context) {
			super(context);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are recycled through ViewHolder tags, so inflation and view lookups happen
			// only when convertView is null.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = cInflater.inflate(R.layout.typefragment_item, parent, false);
				viewHolder.thumbImageView = (ImageView) convertView.findViewById(R.id.typefragment_thumb);
				viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.typefragment_title);
				viewHolder.lineImageView = (ImageView) convertView.findViewById(R.id.typefragment_vline);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Odd positions hide the divider and even ones show it. Both branches are needed
			// because a recycled view keeps the visibility from its previous position.
			if(position%2 == 1){
				viewHolder.lineImageView.setVisibility(View.GONE);
			}else{
				viewHolder.lineImageView.setVisibility(View.VISIBLE);
			}
			final TypeInfo info = getItem(position);
			viewHolder.titleTextView.setText(info.titleString);
			UrlGet.loadRoundImage(TypeFragment.this.mContext, viewHolder.thumbImageView, info.thumbString);
			// A new listener is set on every bind so that the captured info matches the current
			// position. The opened activity gets the item's server id but this fragment's own type
			// id.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TypeDetailActivity.launch(TypeFragment.this.mContext, info.serverId, mTypeId,info.titleString);
				}
			});
			return convertView;
		}
		class ViewHolder {
			ImageView thumbImageView,lineImageView;
			TextView titleTextView;
		}
	}
}
