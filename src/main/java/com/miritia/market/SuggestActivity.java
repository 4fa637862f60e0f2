/*
 * Lets the user type feedback and posts it to the feedback URL from the action bar's send item.
 * onResume focuses the input and opens the keyboard. The window resizes with the keyboard, so a
 * resize listener can move focus away when the keyboard closes. Sending checks for a local IP
 * address and non-empty text, closes the keyboard, shows a progress dialog and posts the text with
 * Ion. The screen finishes only when the reply's status field is 1.
 */
package com.miritia.market;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ellano.anwan.R;
import com.miritia.market.ctrl.ResizeRelativeLayout;
import com.miritia.market.ctrl.UrlGet;

public class SuggestActivity extends ActionBarActivity {

	/**
	 * Marker values compared only inside the resize listener; their numbers carry no other
	 * meaning.
	 */
	int                        BIGGER = 100;
	int                        SMALLER = 200;
	
	Activity                mContext;
	EditText                mEditText;
	LinearLayout            mBackLayout;
	ImageView               mSendImageView;
	ResizeRelativeLayout    mResizeRelativeLayout;
	ProgressDialogFragment  mDialogFragment;
	
	public static void launch(Activity context){
		Intent intent = new Intent();
		intent.setClass(context, SuggestActivity.class);
		context.startActivity(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.suggestactivity);
		mContext = this;
		getSupportActionBar().setTitle("意见反馈");		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		findView();
	}
	
	private void findView(){
		// Adjust-resize makes the content shrink when the keyboard opens, and that resize is what
		// fires the listener below.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mEditText = (EditText) findViewById(R.id.suggest_input);
		mResizeRelativeLayout = (ResizeRelativeLayout) findViewById(R.id.suggest_contain);
		mResizeRelativeLayout.setOnResizeListener(new ResizeRelativeLayout.OnResizeListener() {
			
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// Growth or no change counts as BIGGER. For example, oldh 700 growing to h 1200
				// after the keyboard hides moves focus to the container. oldh 0 marks the first
				// layout pass, which is skipped.
				int change = BIGGER;
			      if(h<oldh){
			          change = SMALLER;
			      }
					if(change == BIGGER && oldh != 0){
						mResizeRelativeLayout.requestFocus();
					}
			}
		});
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		mEditText.requestFocus();
		UrlGet.showKeyboar(mContext, mEditText);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:{
			finish();
			break;
		}
		case R.id.action_suggest_send:{
			// An empty local IP address is taken to mean no network: the toast shows and nothing
			// is sent.
			if (TextUtils.isEmpty(TestService.getLocalIpAddress())) {
				Toast.makeText(mContext, "无网络链接", Toast.LENGTH_SHORT).show();
				break;
			}
			String contentString = mEditText.getText().toString();
			if (TextUtils.isEmpty(contentString)) {
				Toast.makeText(mContext, "内容不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			UrlGet.closeKeyboard(mContext, mEditText);
			submitSugget(contentString);
			break;
		}
		default:
			break;
		}
		// Reached for every item, including after home or send has been handled.
		return super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sugguest_menu, menu);
		return true;
	}

	void submitSugget(String contentString) {
		showLoadingDialog(true);
		Ion.with(mContext, UrlGet.URL_FEEDBACK)
		   .noCache()
		   .setBodyParameter("uri",     "http://android.market.example/feedback/")
		   .setBodyParameter("title",   "示例应用端用户反馈")
		   .setBodyParameter("content", contentString)
		   .asJsonObject()
		   .setCallback(new FutureCallback<JsonObject>() {
			
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				// The dialog is hidden first so it closes on success and on failure alike. A
				// failed request, or a status other than 1, leaves the screen open with no
				// message.
				showLoadingDialog(false);
				if (e == null) {
					if (result.get("status").getAsInt() == 1) {
						Toast.makeText(mContext, "成功建议！感谢您的反馈.", Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			}
		});
	}
	
	void showLoadingDialog(boolean bShow) {
		// Any earlier dialog is dismissed first so that at most one is held; errors from dismiss
		// are swallowed.
		if (mDialogFragment != null) {
			try {
				mDialogFragment.dismiss();
			} catch (Exception e) {
				
			}
		}
		if (bShow) {
			mDialogFragment = ProgressDialogFragment.newInstance("正在提交...");
			mDialogFragment.show(getSupportFragmentManager(), "dialog");
		}
	}
}
