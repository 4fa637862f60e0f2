/*
 * Shows a list of image URLs in a full-screen pager, opened at a chosen position. launch packs the
 * list and the start index into the intent. onCreate reads them back, finishing at once if the
 * intent or its extras are missing, and gives the pager an adapter that builds one ImageFragment
 * per URL from the shared mImageArrayList.
 */
package com.miritia.market;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.ellano.anwan.R;

import java.util.ArrayList;

public class ImageDetailActivity extends FragmentActivity {
    public static final String EXTRA_IMAGES = "EXTRA_IMAGES";
    public static final String EXTRA_INDEX = "EXTRA_INDEX";


    ArrayList<String> mImageArrayList;

    public static void launch(Activity activity, ArrayList<String> imgs,
            int index) {
        Intent intent = new Intent();
        intent.setClass(activity, ImageDetailActivity.class);
        intent.putExtra(EXTRA_IMAGES, imgs);
        intent.putExtra(EXTRA_INDEX, index);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            finish();
            return;
        }
        mImageArrayList = extras.getStringArrayList(EXTRA_IMAGES);
        // getInt returns 0 when no index was sent, so the pager then opens on the first image.
        int index = extras.getInt(EXTRA_INDEX);

        setContentView(R.layout.imagedetailactivity);

        ViewPager pager = (ViewPager) findViewById(R.id.pagertab_pager);
        pager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager()));
        pager.setCurrentItem(index);
    }

    /**
     * An inner class so it reads the activity's mImageArrayList directly; a null list gives zero
     * pages.
     */
    public class ImagePagerAdapter extends FragmentStatePagerAdapter {
        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every page gets the same fixed title.
            return "11";
        }

        @Override
        public int getCount() {
            return mImageArrayList == null ? 0 : mImageArrayList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return ImageFragment.newInstance(mImageArrayList.get(position));
        }
    }
}
