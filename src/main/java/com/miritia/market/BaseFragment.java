/*
 * Base fragment that records its host activity in mContext during onCreate, for subclasses to use
 * as a Context.
 */
package com.miritia.market;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

	Activity mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getActivity();
				
	}

}
