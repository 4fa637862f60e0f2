/*
 * Shows a splash screen for three seconds, then opens MainActivity if the INTRO preference FIRST
 * is set and IntrodActivity if it is not, and closes itself.
 */
package com.miritia.market;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ellano.anwan.R;

public class WelcomeActivity extends Activity{
	private boolean introSeen;
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			int page=msg.arg1;
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcomeactivity);
		SharedPreferences preferences=MyApplication.getInstance(this).getSharedPreferences("INTRO", MODE_PRIVATE);
		// Read once, before the delay; FIRST defaults to false, so with no stored value the intro
		// screen opens.
		introSeen=preferences.getBoolean("FIRST", false);
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (introSeen) {
					MainActivity.launch(WelcomeActivity.this);
				}else {
					startActivity(new Intent(WelcomeActivity.this,IntrodActivity.class));
				}
				// finish keeps the splash screen off the back stack once the next screen is open.
				finish();
			}
		}, 3000);
	}

	@Override
	protected void onDestroy() {
		// Left within three seconds: the next screen is not opened.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
