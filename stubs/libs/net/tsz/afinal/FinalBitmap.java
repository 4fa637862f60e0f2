/*
 * Small replacement for the afinal library's FinalBitmap, which no registry serves: it hands the
 * image loading on to Universal Image Loader, which the app already initialises.
 */
package net.tsz.afinal;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FinalBitmap {
	private int loadingImage;
	private int loadfailImage;

	/**
	 * Ignores the context, unlike afinal, which builds its caches from it.
	 */
	public static FinalBitmap create(Context context) {
		return new FinalBitmap();
	}

	public FinalBitmap configLoadingImage(int resId) {
		loadingImage = resId;
		return this;
	}

	public FinalBitmap configLoadfailImage(int resId) {
		loadfailImage = resId;
		return this;
	}

	public void display(ImageView imageView, String uri) {
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(loadingImage)
				.showImageOnFail(loadfailImage).cacheInMemory(true).cacheOnDisc(true).build();
		ImageLoader.getInstance().displayImage(uri, imageView, options);
	}
}
