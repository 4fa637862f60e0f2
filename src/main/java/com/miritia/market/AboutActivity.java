/*
 * Shows the app's About screen: a back button and title, the installed version name, and an
 * upgrade button that checks a server for a newer version. Tapping upgrade starts
 * AppDownloadAsync, which marks a check as busy and shows a progress dialog, fetches VersionInfo
 * off the main thread, then clears both. It then shows a failure toast, an up-to-date toast, or
 * stores the result and offers an update dialog whose confirm button passes the download URL to
 * TestService. bindView fills mCurrentVersionString during onCreate, and the version comparison
 * depends on it.
 */
package com.miritia.market;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ellano.anwan.R;
import com.miritia.market.ctrl.CtrlDialog;
import com.miritia.market.ctrl.Debugs;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.member.VersionInfo;

public class AboutActivity extends BaseActivity {
	Context mContext;
	ProgressDialogFragment mDialogFragment;
	TextView mPgNoteTextView, mVersionTextView;
	VersionInfo mVersionInfo;
	/**
	 * True from onPreExecute until onPostExecute, so repeated taps on the upgrade button start no
	 * second check while one is still running.
	 */
	boolean mbUpdateBusy = false;
	/**
	 * Installed version name set by bindView; it stays null if the package lookup fails, and then
	 * a finished check shows neither the update dialog nor the up-to-date toast.
	 */
	String mCurrentVersionString;

	public static void launch(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, AboutActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutactivity);
		mContext = this;
		initLeftAction(R.drawable.ic_title_back,
				new BtnOnClickListen() {
					@Override
					public void onClick() {
						finish();
					}
				});
		initTitle("关于");
		findView();
	}

	void findView() {
		mVersionTextView = (TextView) findViewById(R.id.about_version);
		TextView updateTextView = (TextView) findViewById(R.id.about_upgrade);
		updateTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Debugs.e("star", "updating");
				if (!mbUpdateBusy)
					new AppDownloadAsync(true).execute(UrlGet.URL_CHECK_VERSION);
			}
		});

		bindView();
	}

	void bindView() {
		PackageManager manager = mContext.getPackageManager();
		String versionNameString = "";
		// A failed lookup is swallowed, and the label is then set to an empty string.
		try {
			PackageInfo info = manager.getPackageInfo(
					mContext.getPackageName(), 0);
			mCurrentVersionString = info.versionName;
			versionNameString = " Version " + info.versionName;
		} catch (Exception e) {
		}
		mVersionTextView.setText(versionNameString);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	void showLoadingDialog(boolean bShow) {
		// Any dialog already shown is dismissed first so at most one progress dialog is on screen;
		// calling with false only dismisses, and errors from dismissing are ignored.
		if (mDialogFragment != null) {
			try {
				mDialogFragment.dismiss();
			} catch (Exception e) {
			}
		}
		if (bShow) {
			mDialogFragment = ProgressDialogFragment.newInstance("检查版本更新...");
			mDialogFragment.show(getSupportFragmentManager(), "dialog");
		}
	}

	public void getVersionInfo(Context context, String url) {
		Ion.with(context, url).noCache().asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(Exception e, JsonObject result) {
					}
				});

	}

	// 显示更新提示框
	private void showUpdateDialog() {
		CtrlDialog.Builder customBuilder = new CtrlDialog.Builder(mContext);
		customBuilder
				.setTitle("更新提示")
				.setMessage("发现新版本")
				.setNegativeButton("以后再说",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setPositiveButton("马上升级",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								Toast.makeText(mContext, "正在下载升级包",
										Toast.LENGTH_SHORT).show();

								TestService.sendUpgradeAction(mContext,
										mVersionInfo.urlString);
							}
						});
		customBuilder.create().show();
	}

	/**
	 * Runs one version check; the upgrade button passes true, which makes the finished check
	 * compare versions and report the outcome.
	 */
	class AppDownloadAsync extends
			AsyncTask<String, Integer, VersionInfo> {

		boolean cbShowUpdatedlg;

		AppDownloadAsync(boolean bShowUpdatedlg) {
			this.cbShowUpdatedlg = bShowUpdatedlg;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mbUpdateBusy = true;
			showLoadingDialog(true);
		}

		@Override
		protected VersionInfo doInBackground(String... params) {
			// params[0] is the check URL; this runs off the main thread, so the network call does
			// not block the screen.
			String req = params[0];
			return UrlGet.getVersionInfo(mContext, req);
		}

		@Override
		protected void onPostExecute(VersionInfo result) {
			super.onPostExecute(result);
			mbUpdateBusy = false;
			// The busy flag and progress dialog are cleared before the result is handled, so even
			// a failed check re-enables the button.
			showLoadingDialog(false);

			if (result == null) {
				Toast.makeText(mContext, "网络链接失败", Toast.LENGTH_SHORT)
						.show();
			} else {
				if (cbShowUpdatedlg) {
					if (!TextUtils.isEmpty(mCurrentVersionString)) {
						// Version names are compared part by part; for example, "1.10" is newer
						// than "1.9". An empty or equal name counts as up to date.
						if (!TextUtils.isEmpty(result.versionnameString)
								&& UrlGet.compareVersion(result.versionnameString,
										mCurrentVersionString) > 0) {
							// Stored before showUpdateDialog because its confirm button reads the
							// download URL from mVersionInfo.
							mVersionInfo = result;
							showUpdateDialog();
						} else {
							Toast.makeText(mContext, "当前为最新版本",
									Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					if (result != null) {
						if (!TextUtils.isEmpty(result.urlString)) {
							
						} else {
						}
					}
				}
			}
		}
	}
}
