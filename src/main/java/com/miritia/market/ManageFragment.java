/*
 * Settings page whose rows open other screens, clear the image cache, share the app, or flip two
 * stored preferences. Views are looked up in onCreateView, while listeners and the two switch
 * images are set in onActivityCreated, so bindView relies on findView having run first. All rows
 * go through the single onClick. The uninstall and upgrade rows open ManageActivity on its
 * matching page. Each switch row flips its Boolean, stores it under its shared key and redraws its
 * image. Cache clearing and sharing show a progress dialog that a delayed task later removes
 * through showLoadingDialog.
 */
package com.miritia.market;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.ellano.anwan.R;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.util.MyACache;

import java.io.File;
import java.util.ArrayList;

public class ManageFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Pairs a title string with an int colour.
	 */
	class ColorData
	{
		ColorData(String str, int col)
		{
			titleString = str;
			color = col;
		}

		String titleString;
		int color;
	}

	ArrayList<ColorData> mArrayList;
	private LinearLayout manage_about;
	private LinearLayout manage_feedback;
	private LinearLayout manage_shareapp;
	private LinearLayout manage_installanddelete;
	private LinearLayout manage_installafterdownload;
	private LinearLayout manage_unintall;
	private LinearLayout manage_upgrade;
	private LinearLayout manage_phoneclear;
	private LinearLayout manage_collection;
	private ImageView manage_installafterdownload_img;
	private ImageView manage_installanddelete_img;

	/**
	 * Loaded from shared storage in bindView and kept equal to the stored value by each toggle;
	 * onClick unboxes them, so bindView must run before any click.
	 */
	private Boolean mbInstallAfterDownload;
	private Boolean mbDeleteAfterInstalled;
	private ArrayList<String> mSearchContentList;
	private MyACache aCache;

	public static ManageFragment newInstance()
	{
		return new ManageFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = inflater.inflate(R.layout.managefragment, container, false);
		findView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		bindView();
	}

	void findView(View mView)
	{
		manage_about = (LinearLayout) mView.findViewById(R.id.manage_about);
		manage_feedback = (LinearLayout) mView.findViewById(R.id.manage_feedback);
		manage_shareapp = (LinearLayout) mView.findViewById(R.id.manage_shareapp);
		manage_installanddelete = (LinearLayout) mView.findViewById(R.id.manage_installanddelete);

		manage_installafterdownload = (LinearLayout) mView.findViewById(R.id.manage_installafterdownload);
		manage_unintall = (LinearLayout) mView.findViewById(R.id.manage_unintall);
		manage_upgrade = (LinearLayout) mView.findViewById(R.id.manage_upgrade);
		manage_phoneclear = (LinearLayout) mView.findViewById(R.id.manage_phoneclear);
		manage_collection = (LinearLayout) mView.findViewById(R.id.manage_collection);
		manage_installafterdownload_img = (ImageView) mView.findViewById(R.id.manage_installafterdownload_img);

		manage_installanddelete_img = (ImageView) mView.findViewById(R.id.manage_installanddelete_img);
	}

	void bindView()
	{

		mArrayList = new ArrayList<ColorData>();

		manage_unintall.setOnClickListener(this);
		manage_upgrade.setOnClickListener(this);
		manage_phoneclear.setOnClickListener(this);
		manage_collection.setOnClickListener(this);
		manage_installanddelete.setOnClickListener(this);

		manage_installafterdownload.setOnClickListener(this);
		manage_about.setOnClickListener(this);
		manage_shareapp.setOnClickListener(this);
		manage_feedback.setOnClickListener(this);

		// Defaults apply when nothing is stored yet: install after download starts on, delete
		// after install starts off.
		mbInstallAfterDownload = UrlGet.getShareBoolean(mContext, "SHARE_INSTALL_AFTER_DOWNLOAD", true);
		mbDeleteAfterInstalled = UrlGet.getShareBoolean(mContext, "SHARE_DELETE_AFTER_INSTALL", false);
		if (mbDeleteAfterInstalled)
			manage_installanddelete_img.setImageResource(R.drawable.bt_tbbg_on);
		else
			manage_installanddelete_img.setImageResource(R.drawable.bt_tbbg_off);
		if (mbInstallAfterDownload)
			manage_installafterdownload_img.setImageResource(R.drawable.bt_tbbg_on);
		else
			manage_installafterdownload_img.setImageResource(R.drawable.bt_tbbg_off);
	}

	private String dialogtext = "努力加载中...";
	ProgressDialogFragment mDialogFragment;

	@Override
	public void onClick(View v)
	{
		Intent intent = null;
		switch (v.getId())
		{
		case R.id.manage_unintall:// 应用卸载
			ManageActivity.launch(mContext, ManageActivity.UNINTALL_MSG);
			break;
		case R.id.manage_upgrade:// 应用升级
			ManageActivity.launch(mContext, ManageActivity.UPDATE_MSG);
			break;
		case R.id.manage_phoneclear:// 手机清理
		{
			// The size is read before the caches are cleared. The one-second delay keeps the
			// loading dialog visible before the toast.
			showLoadingDialog(true);
			// Counts only plain files directly inside the image loader's cache folder; subfolders
			// are not entered, so files nested in them add nothing.
			long cacheSize = 0;
			for (File file : StorageUtils.getCacheDirectory(mContext).listFiles())
			{
				if (file.isFile())
					cacheSize += file.length();
			}
			// The no-cache message appears only when this text equals "0M"; any other text is
			// shown as the amount cleared.
			final String formatFileSize = UrlGet.FormatFileSize(cacheSize);
			// Clears both the disk and the memory cache of the shared image loader.
			ImageLoader.getInstance().clearDiscCache();
			ImageLoader.getInstance().clearMemoryCache();
			manage_phoneclear.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (formatFileSize.equals("0M"))
					{
						Toast.makeText(mContext, "应用当前无缓存", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(mContext, "已清理缓存" + formatFileSize, Toast.LENGTH_SHORT).show();
					}
					showLoadingDialog(false);
				}
			}, 1000);
		}
			break;
		case R.id.manage_collection:// 管理收藏
		{
			CollectionActivity.launch(mContext);
		}
			break;
		case R.id.manage_installanddelete:// 安装后删除安装包
			// Flip, store at once, then redraw. Example: stored false becomes true, the key is
			// saved as true and the switch shows the on image.
			mbDeleteAfterInstalled = !mbDeleteAfterInstalled;
			UrlGet.setShareBoolean(mContext, "SHARE_DELETE_AFTER_INSTALL", mbDeleteAfterInstalled);
			if (mbDeleteAfterInstalled)
				manage_installanddelete_img.setImageResource(R.drawable.bt_tbbg_on);
			else
				manage_installanddelete_img.setImageResource(R.drawable.bt_tbbg_off);
			break;
		case R.id.manage_installafterdownload:// 下载后自动安装
			mbInstallAfterDownload = !mbInstallAfterDownload;
			UrlGet.setShareBoolean(mContext, "SHARE_INSTALL_AFTER_DOWNLOAD", mbInstallAfterDownload);
			if (mbInstallAfterDownload)
				manage_installafterdownload_img.setImageResource(R.drawable.bt_tbbg_on);
			else
				manage_installafterdownload_img.setImageResource(R.drawable.bt_tbbg_off);

			break;
		case R.id.manage_shareapp:// 分享应用
		{
			// The dialog is shown before the share intent starts and removed by a task 500 ms
			// later; both strings hold the same text.
			showLoadingDialog(true);
			String title = "安玩游戏盒子全方位提供最新热门免费美女手游下载，让分享更快乐~ 高速下载尽在：http://www.gamebox.example";
			String content = "安玩游戏盒子全方位提供最新热门免费美女手游下载，让分享更快乐~ 高速下载尽在：http://www.gamebox.example";
			UrlGet.shareIntent(mContext, title, content);
			manage_shareapp.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					showLoadingDialog(false);
				}
			}, 500);
		}
			break;
		case R.id.manage_feedback:// 反馈界面
			Log.e("反馈界面", "反馈界面");
			intent = new Intent();
			intent.setClass(getActivity(), SuggestActivity.class);
			startActivity(intent);
			break;
		case R.id.manage_about:// 关于
			AboutActivity.launch(mContext);
			break;
		default:
			break;
		}

	}

	/**
	 * Any earlier dialog is dismissed first, so this fragment shows at most one. Errors from
	 * dismiss are ignored, so a stale dialog cannot stop a new one from showing. Passing false
	 * only dismisses. The reference is kept afterwards, so a later call dismisses it again, inside
	 * the same try.
	 */
	void showLoadingDialog(boolean bShow)
	{
		if (mDialogFragment != null)
			try
			{
				mDialogFragment.dismiss();
			}
			catch (Exception e)
			{
			}

		if (bShow)
		{
			mDialogFragment = ProgressDialogFragment.newInstance(dialogtext);
			mDialogFragment.show(getFragmentManager(), "dialog");
		}
	}

}
