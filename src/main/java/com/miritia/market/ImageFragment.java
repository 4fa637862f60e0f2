/*
 * Shows one full-size screenshot. newInstance stores the URL in the arguments under "url", and
 * onCreateView reads it back and hands it to the shared ImageLoader.
 */
package com.miritia.market;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 一张大图截图
 */
public class ImageFragment extends BaseFragment {

	public static ImageFragment newInstance(String url) {
		ImageFragment fragment = new ImageFragment();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView imageView = new ImageView(mContext);
		// FIT_CENTER keeps the aspect ratio, so the whole screenshot stays visible, with empty
		// bands at the sides or at the top and bottom.
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ImageLoader.getInstance().displayImage(getArguments().getString("url"), imageView);
		return imageView;
	}
}
