/*
 * Opens a screen that shows a single HotFragment list for the URL passed in the launching intent.
 * launch packs the title and URL as extras, and onCreate reads them and places the list fragment
 * into the fragment_game container.
 */
package com.miritia.market;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ellano.anwan.R;

public class SpecialActivity extends BaseActivity {

	public static String EXTRA_URL   = "EXTRA_URL";
	public static String EXTRA_TITLE = "EXTRA_TITLE";
	
	String mUrlString;
	
	/**
	 * Both extras are read back in onCreate under the same keys; context must be able to start an
	 * activity.
	 */
	public static void launch(Context context,  String titleString, String urlString){
		Intent intent = new Intent();
		intent.setClass(context, SpecialActivity.class);
		intent.putExtra(EXTRA_TITLE, titleString);
		intent.putExtra(EXTRA_URL, urlString);
		context.startActivity(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.specialactivity);
		
		Intent intent = getIntent();
		String titleString;
		titleString = intent.getStringExtra(EXTRA_TITLE);
		mUrlString = intent.getStringExtra(EXTRA_URL);
		findView();
	}

	void findView(){
		bindView();
	}
	void bindView(){
		openFragment(HotFragment.newInstance(mUrlString, false, false));
	}
	/**
	 * A null fragment is ignored; otherwise it replaces whatever fragment already sits in the
	 * container.
	 */
	private void openFragment(BaseFragment fragment) {
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_game, fragment);
            fragmentTransaction.commit();
        }
    }
}
