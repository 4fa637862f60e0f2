/*
 * First-run guide screen. Tapping the enter button sets FIRST to true in the INTRO preferences,
 * opens the main screen and finishes this activity, so Back does not return to the guide.
 */
package com.miritia.market;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.ellano.anwan.R;

/**
 * 首次运行的引导页，进入后记下FIRST，以后直接打开主界面
 */
public class IntrodActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.introdactivity);
		findViewById(R.id.introd_enter).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences preferences = MyApplication.getInstance(IntrodActivity.this).getSharedPreferences("INTRO", MODE_PRIVATE);
				// commit writes synchronously, so the flag is stored before the main screen
				// starts.
				preferences.edit().putBoolean("FIRST", true).commit();
				MainActivity.launch(IntrodActivity.this);
				finish();
			}
		});
	}
}
