/*
 * Opens the app-private preferences file named by SP_KEY and keeps its editor for later writes.
 */
package com.miritia.market.util;

import android.content.Context;
import android.content.SharedPreferences;

public class MySharedPreferences {
	private final String SP_KEY = "MARKET";
	private final  String IGNORE_KEY = "IGNORE";
	private SharedPreferences.Editor mEditor;
	
	public MySharedPreferences(Context context){
		// MODE_PRIVATE limits the file to this app.
		SharedPreferences mSharedPreferences = context.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
		mEditor = mSharedPreferences.edit();
	}
	
	
	
}
