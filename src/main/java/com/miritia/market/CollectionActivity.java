/*
 * Shows the favorites screen: a title bar whose back button finishes the activity, and a
 * CollectionFragment placed into the screen's container.
 */
package com.miritia.market;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ellano.anwan.R;

public class CollectionActivity extends BaseActivity {
	public static void launch(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, CollectionActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection);
		initTitle("我的收藏");
		initLeftAction(R.drawable.ic_title_back,
				new BtnOnClickListen() {
					@Override
					public void onClick() {
						finish();
					}
				});
		loadFragment(CollectionFragment.newInstance());
	}
	

	void loadFragment(BaseFragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.collectionactivity_fragment_container,
				fragment);
		// replace removes whatever fragment the container already holds; commitAllowingStateLoss
		// lets the commit run even after state is saved, in which case the change can be lost on
		// restore.
		transaction.commitAllowingStateLoss();
	}

}
