/*
 * Hosts a three-page pager (download management, upgrades, uninstall) kept in step with a
 * radio-group tab bar and three underline views. The launch helper stores a msg extra, and the end
 * of bindView reads it to choose the opening page; ManageFragment starts this screen with
 * UPDATE_MSG or UNINTALL_MSG. The options menu drives a batch-delete mode on page 0. The first
 * press turns edit mode on, and a second press with a selection asks for confirmation before the
 * page-0 fragment deletes. Every later path turns edit mode off again through changeMenuText.
 */
package com.miritia.market;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ellano.anwan.R;
import com.miritia.market.ctrl.CtrlDialog;
import com.miritia.market.ctrl.MyViewpager;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.ctrl.UrlNewGet;

public class ManageActivity extends BaseActivity
{
	MyViewpager mViewPager;
	ManagerPagerAdapter mAdapter;
	RadioGroup mRadioGroup;
	HotFragment mDownloadManagerFragment;
	/**
	 * Values for the msg extra: UPDATE_MSG opens page 1 and UNINTALL_MSG opens page 2, while
	 * OTHER_MSG, any other string or no extra opens page 0.
	 */
	public final static String UPDATE_MSG = "UPDATE_MSG";
	public final static String UNINTALL_MSG = "UNINTALL_MSG";
	public final static String OTHER_MSG = "OTHER_MSG";
	private TextView manage_subline0;
	private TextView manage_subline1;
	private TextView manage_subline2;

	public static void launch(Context context, String msg)
	{
		Intent intent = new Intent();
		intent.putExtra("msg", msg);
		intent.setClass(context, ManageActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manageactivity);

		initTitle("管理");
		initLeftAction(R.drawable.ic_title_back, new BtnOnClickListen()
		{
			public void onClick()
			{
				finish();
			}
		});

		findView();
	}

	/**
	 * Must run after setContentView, since the ids belong to that layout; it ends by calling
	 * bindView, so the fields are set before any listener uses them.
	 */
	void findView()
	{
		mViewPager = (MyViewpager) findViewById(R.id.mypager);
		mRadioGroup = (RadioGroup) findViewById(R.id.manage_group);

		manage_subline0 = (TextView) findViewById(R.id.manage_subline0);
		manage_subline1 = (TextView) findViewById(R.id.manage_subline1);
		manage_subline2 = (TextView) findViewById(R.id.manage_subline2);

		bindView();
	}

	/**
	 * Clears all three underlines, then highlights only the one at current; an index outside 0 to
	 * 2 leaves all three cleared. The clear colour has a zero alpha byte, so those lines are
	 * transparent, while the highlight is opaque.
	 */
	void setSubline(int current)
	{
		manage_subline0.setBackgroundColor(0x0043a200);
		manage_subline1.setBackgroundColor(0x0043a200);
		manage_subline2.setBackgroundColor(0x0043a200);
		if (current == 0)
			manage_subline0.setBackgroundColor(0xff58aa0c);
		else if (current == 1)
			manage_subline1.setBackgroundColor(0xff58aa0c);
		else if (current == 2)
			manage_subline2.setBackgroundColor(0xff58aa0c);
	}

	void bindView()
	{
		mAdapter = new ManagerPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);

		// This keeps all three pages alive, so changeMenuText always finds page 0 in the adapter.
		mViewPager.setOffscreenPageLimit(mAdapter.getCount());
		// Swiping checks the matching tab here, and checking a tab moves the pager in the listener
		// below, so the two controls mirror each other.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}

			@Override
			public void onPageSelected(int id)
			{
				switch (id)
				{
				default:
					break;
				case 0:
					mRadioGroup.check(R.id.tab_manage);
					break;
				case 1:
					mRadioGroup.check(R.id.tab_update);
					break;
				case 2:
					mRadioGroup.check(R.id.tab_uninstall);
					break;
				}

				setSubline(id);
			}

			@Override
			public void onPageScrollStateChanged(int arg0)
			{
			}
		});

		// Maps each tab id to its page index; any other id changes nothing.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int id)
			{
				if (id == R.id.tab_manage)
				{
					mViewPager.setCurrentItem(0);
				}
				else if (id == R.id.tab_update)
				{
					mViewPager.setCurrentItem(1);
				}
				else if (id == R.id.tab_uninstall)
				{
					mViewPager.setCurrentItem(2);
				}
			}
		});

		// The underline is set directly as well as by setCurrentItem, because selecting page 0
		// while the pager is already on page 0 reports no page change, so the listener would not
		// draw it. Example: UPDATE_MSG gives page 1 and underline 1.
		String msg = getIntent().getStringExtra("msg");
		if (msg != null)
		{
			if (msg.equals(UPDATE_MSG))
			{
				mViewPager.setCurrentItem(1);
				setSubline(1);
			}
			else if (msg.equals(UNINTALL_MSG))
			{
				mViewPager.setCurrentItem(2);
				setSubline(2);
			}
			else
			{
				mViewPager.setCurrentItem(0);
				setSubline(0);
			}
		}
		else
		{
			mViewPager.setCurrentItem(0);
			setSubline(0);
		}
	}

	/**
	 * getCount comes from TITLES, so a new page needs both a title and a branch in getItem.
	 */
	public class ManagerPagerAdapter extends FragmentStatePagerAdapter
	{
		private final String[] TITLES =
		{ "下载管理", "应用升级", "应用卸载" };

		public ManagerPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return TITLES[position];
		}

		@Override
		public int getCount()
		{
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position)
		{
			// Positions outside 0 to 2 would return null; getCount keeps the pager from asking for
			// them.
			BaseFragment fragment = null;
			if (position == 0)
			{
				fragment = HotFragment.newInstance(UrlNewGet.URL_NEW_DATA_HOT_APP, false, true);

				// Set only when the adapter builds page 0 itself; changeMenuText refreshes it
				// before each use of edit mode.
				mDownloadManagerFragment = (HotFragment) fragment;
			}
			else if (position == 1)
			{
				fragment = UpgradeFragment.newInstance();
			}
			else if (position == 2)
			{
				fragment = UnInstalledFragment.newInstance();
			}
			return fragment;
		}
	}

	/**
	 * mMenu is set in onCreateOptionsMenu, and changeMenuText dereferences it, so that method can
	 * only run after the menu exists.
	 */
	Menu mMenu;
	boolean mbEditMode = false;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.manage, menu);

		mMenu = menu;
		MenuItem item = mMenu.findItem(R.id.action_manager_delete);
		if (item != null)
			item.setVisible(true);

		return true;
	}

	/**
	 * Stores the mode, retitles the delete item, passes the mode to the page-0 fragment and moves
	 * to page 0 so the selection is on screen.
	 */
	void changeMenuText(boolean bEdit)
	{
		mbEditMode = bEdit;
		// A restored page 0 did not pass through getItem, so the fragment is taken from the adapter.
		mDownloadManagerFragment = (HotFragment) mAdapter.instantiateItem(mViewPager, 0);
		mMenu.findItem(R.id.action_manager_delete).setTitle(bEdit ? "确认删除" : "批量删除");

		mDownloadManagerFragment.setEditMode(bEdit);
		mViewPager.setCurrentItem(0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
		case R.id.action_manager_delete:
		{
			// First press: only enter edit mode, with no dialog.
			if (mbEditMode == false)
			{
				changeMenuText(true);
				break;
			}
			
			// Second press with nothing selected leaves edit mode without asking.
			if (mDownloadManagerFragment.getSelectedCount() == 0)
			{
				changeMenuText(false);
				break;
			}
			
			// Both buttons dismiss the dialog first; cancel only leaves edit mode, while confirm
			// deletes on page 0 and then leaves edit mode.
			CtrlDialog.Builder customBuilder = new CtrlDialog.Builder(this);
			customBuilder.setTitle("提示").setMessage("确定删除安装包？").setNegativeButton("取消", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					changeMenuText(false);
				}
			}).setPositiveButton("确认", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					mDownloadManagerFragment.confirmDelete();
					changeMenuText(false);
				}
			});

			customBuilder.create().show();
		}
			break;
		default:
			break;
		}

		// The item still goes to the superclass, even after the delete item is handled.
		return super.onOptionsItemSelected(item);
	}
}
