/*
 * Shows part of an app's detail page: the app description in a WebView that toggles between a
 * collapsed and a full height, a horizontal strip of screenshot thumbnails, and four suggested
 * apps fetched from the server. The AppInfo given to newInstance travels through the fragment
 * arguments and is read in onCreate. onCreateView wires every view through findView, and bindView
 * fills them after onActivityCreated. The collapsed flag is shared by the delayed first collapse
 * and the toggle listener. The suggestion list filled by the network callback is the list the
 * click handler reads, so taps do nothing until four entries have arrived.
 */
package com.miritia.market;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.future.ResponseFuture;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.ellano.anwan.R;
import com.miritia.market.ctrl.DownloadService;
import com.miritia.market.ctrl.UrlNewGet;
import com.miritia.market.member.AppInfo;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalBitmap;

public class Detail_InfoFragment extends BaseFragment implements
		OnClickListener {
	/**
	 * Key under which newInstance stores the AppInfo and onCreate reads it back.
	 */
	public static final String EXTRA_DATA = "EXTRA_DATA";
	AppInfo mAppInfo;

	ProgressBar mPhotoProgressBar;

	LinearLayout mThumbContainer;

	/**
	 * Building the fragment through this factory is what gives onCreate non-null arguments. The
	 * bundle is attached first and filled afterwards, and onCreate reads the AppInfo back under
	 * EXTRA_DATA.
	 */
	public static Detail_InfoFragment newInstance(AppInfo info) {
		Detail_InfoFragment f = new Detail_InfoFragment();

		Bundle args = new Bundle();
		f.setArguments(args);
		args.putParcelable(EXTRA_DATA, info);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null if no AppInfo was stored; bindView then finishes the activity instead of binding.
		mAppInfo = getArguments().getParcelable(EXTRA_DATA);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.detail_infofragment, container,
				false);
		findView(v);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so every field set by findView already exists and getActivity
		// is available for finish when there is no app.
		bindView();
	}

	private ImageView guess_imageView1, guess_imageView2, guess_imageView3,
			guess_imageView4;
	private TextView guess_textView1, guess_textView2, guess_textView3,
			guess_textView4;
	private TextView more_textview;
	private TextView guess_hotCount1, guess_hotCount2, guess_hotCount3,
			guess_hotCount4;
	private TextView guess_download1, guess_download2, guess_download3,
			guess_download4;
	private ArrayList<AppInfo> guess_arrayList;

	WebView ttWebView;

	void findView(View v) {
		guess_imageView1 = (ImageView) v.findViewById(R.id.guess_imageView1);
		guess_imageView2 = (ImageView) v.findViewById(R.id.guess_imageView2);
		guess_imageView3 = (ImageView) v.findViewById(R.id.guess_imageView3);
		guess_imageView4 = (ImageView) v.findViewById(R.id.guess_imageView4);
		guess_textView1 = (TextView) v.findViewById(R.id.guess_textView1);
		guess_textView2 = (TextView) v.findViewById(R.id.guess_textView2);
		guess_textView3 = (TextView) v.findViewById(R.id.guess_textView3);
		guess_textView4 = (TextView) v.findViewById(R.id.guess_textView4);
		View guess_layout1 = (View) v.findViewById(R.id.guess_layout1);
		View guess_layout2 = (View) v.findViewById(R.id.guess_layout2);
		View guess_layout3 = (View) v.findViewById(R.id.guess_layout3);
		View guess_layout4 = (View) v.findViewById(R.id.guess_layout4);

		guess_hotCount1 = (TextView) v.findViewById(R.id.guess_hotcount1);
		guess_hotCount2 = (TextView) v.findViewById(R.id.guess_hotcount2);
		guess_hotCount3 = (TextView) v.findViewById(R.id.guess_hotcount3);
		guess_hotCount4 = (TextView) v.findViewById(R.id.guess_hotcount4);
		guess_download1 = (TextView) v.findViewById(R.id.guess_download1);
		guess_download2 = (TextView) v.findViewById(R.id.guess_download2);
		guess_download3 = (TextView) v.findViewById(R.id.guess_download3);
		guess_download4 = (TextView) v.findViewById(R.id.guess_download4);
		guess_layout1.setOnClickListener(this);
		guess_layout2.setOnClickListener(this);
		guess_layout3.setOnClickListener(this);
		guess_layout4.setOnClickListener(this);
		guess_download1.setOnClickListener(this);
		guess_download2.setOnClickListener(this);
		guess_download3.setOnClickListener(this);
		guess_download4.setOnClickListener(this);

		mPhotoProgressBar = (ProgressBar) v
				.findViewById(R.id.phto_imageloading);
		ttWebView = (WebView) v.findViewById(R.id.ttt);
		mThumbContainer = (LinearLayout) v.findViewById(R.id.detail_imgcontain);
		more_textview = (TextView) v.findViewById(R.id.more_textview);

		ttWebView.setBackgroundColor(0xFFF2F2F2);
		// Both arrow drawables get bounds from their minimum sizes because setCompoundDrawables
		// draws with each drawable's own bounds, unlike the variant that sizes them itself.
		Drawable ic_more = getResources().getDrawable(R.drawable.ic_more); // 要设置的icon
		ic_more.setBounds(0, 0, ic_more.getMinimumWidth(),
				ic_more.getMinimumHeight());
		Drawable ic_moreup = getResources().getDrawable(R.drawable.ic_moreup); // 要设置的icon
		ic_moreup.setBounds(0, 0, ic_moreup.getMinimumWidth(),
				ic_moreup.getMinimumHeight());
		more_textview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Expanding lets the WebView wrap its whole content and shows the up arrow.
				// Collapsing returns it to three times the height of the first suggestion title,
				// the same height bindView applies after its delay.
				if (collapsed) {
					ttWebView.setLayoutParams(new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));
					more_textview.setCompoundDrawables(null, null, ic_moreup,
							null);
					collapsed = false;
				} else {
					ttWebView.setLayoutParams(new LayoutParams(
							LayoutParams.MATCH_PARENT, guess_textView1
									.getHeight() * 3));
					more_textview.setCompoundDrawables(null, null, ic_more,
							null);
					collapsed = true;
				}
			}
		});
	}

	/**
	 * Starts true to match the collapsed height that bindView sets, so the first tap on
	 * more_textview expands.
	 */
	boolean collapsed = true;

	void bindView() {
		if (mAppInfo == null) {
			getActivity().finish();
		} else {

			// Html.fromHtml(...).toString() keeps only the text of desc, dropping its tags and
			// styling. That plain text is what the WebView loads, and the default font size is set
			// before loading.
			String descText = Html.fromHtml(mAppInfo.desc).toString();
			filterHtml(mAppInfo.desc);
			ttWebView.getSettings().setDefaultFontSize(WEBVIEWTEXTSIZE);
			ttWebView.loadDataWithBaseURL(null, descText, "text/html", "UTF-8", null);
			// Delayed 500 ms so guess_textView1 has been laid out, because getHeight returns 0
			// before layout and the description would collapse to nothing. For example, a 20 px
			// title gives a 60 px collapsed description.
			mThumbContainer.postDelayed(new Runnable() {

				@Override
				public void run() {
					int textView1Height = guess_textView1.getHeight();
					int collapsedHeight = textView1Height * 3;
					ttWebView.setLayoutParams(new LayoutParams(
							LayoutParams.MATCH_PARENT, collapsedHeight));
				}
			}, 500);
			addThumbImageView();
			getGuessData();
		}
	}

	private static final int WEBVIEWTEXTSIZE = 14;

	/**
	 * Adds one thumbnail per entry of bigArrayList but loads the image at the same index of
	 * smallArrayList, so smallArrayList needs at least as many entries. An empty list adds nothing
	 * and never hides the progress bar.
	 */
	void addThumbImageView() {
		final int imageHeight = getResources().getDimensionPixelSize(
				R.dimen.detail_imagescrollHeight);
		final int left = getResources().getDimensionPixelSize(
				R.dimen.detail_thumb_margin_left);
		int paddingTopOrBottom = getResources().getDimensionPixelSize(
				R.dimen.thumb_paddingtoporbottom);

		// Shows a placeholder while loading, caches in memory and on disk, and honours EXIF
		// orientation.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_detail_default)
				.cacheInMemory(true).cacheOnDisc(true)
				.considerExifParams(true).build();

		for (int i = 0; i < mAppInfo.bigArrayList.size(); ++i) {
			final ImageView thumbImageView = new ImageView(mContext);
			// Per-iteration copy of i for the click listener, which opens the full-size image list
			// at this thumbnail's position.
			final int index = i;
			thumbImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageDetailActivity.launch(mContext, mAppInfo.bigArrayList,
							index);
				}
			});
			thumbImageView.setScaleType(ScaleType.CENTER_CROP);

			final LinearLayout.LayoutParams thumbLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// Every thumbnail gets a left margin and only the last one also gets a right margin,
			// so the gaps between images and at both ends of the strip are equal.
			if (i == mAppInfo.bigArrayList.size() - 1) {
				thumbLayoutParams.rightMargin = left;
			} else {
				thumbLayoutParams.rightMargin = 0;
			}

			thumbLayoutParams.leftMargin = left;
			mThumbContainer.addView(thumbImageView, thumbLayoutParams);

			ImageLoader.getInstance().displayImage(
					mAppInfo.smallArrayList.get(i), thumbImageView, options,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// Whichever thumbnail finishes first hides the shared progress bar.
							mPhotoProgressBar.setVisibility(View.GONE);
							thumbImageView.setLayoutParams(thumbLayoutParams);
							thumbImageView.setBackgroundColor(Color.RED);
							// The width keeps the bitmap's aspect ratio at the fixed strip height.
							// The 1.0 forces floating-point division: with imageHeight 300 and a
							// 480x800 bitmap, 300/800*480 gives 180 px, whereas integer division
							// would give 0.
							thumbLayoutParams.width = (int) ((imageHeight * 1.0 / loadedImage
									.getHeight()) * loadedImage.getWidth());
							thumbImageView.setLayoutParams(thumbLayoutParams);
							thumbImageView.setImageBitmap(loadedImage);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});
		}
	}

	private void getGuessData() {
		// The suggestion query uses this app's fltype and typeId. The request times out after
		// 150000 ms and bypasses Ion's cache.
		String urlString = String.format(UrlNewGet.URL_GUESSS,
				mAppInfo.fltype + "", mAppInfo.typeId);
		Builders.Any.B builder = Ion.with(mContext).load(urlString)
				.setTimeout(150000).noCache();
		ResponseFuture<JsonObject> future = builder.asJsonObject();

		future.setCallback(new FutureCallback<JsonObject>() {

			@Override
			public void onCompleted(Exception arg0, JsonObject result) {
				// A failed request leaves the slots as the layout defines them and guess_arrayList
				// null.
				if (arg0 == null) {
					JsonArray asJsonArray = result.get("data")
							.getAsJsonArray();
					// The list is stored even when it is too short to display, which is why
					// onClick checks its size as well as null.
					guess_arrayList = getAppInfosByJsonArray(asJsonArray);

					// Fewer than four results leaves all slots unfilled; with more only the first
					// four are shown.
					if (guess_arrayList.size() < 4) {
						return;
					}
					// Slot n shows entry n-1: its thumbnail, its title and its formatted install
					// count.
					FinalBitmap fb = FinalBitmap.create(mContext);
					fb.display(guess_imageView1,
							guess_arrayList.get(0).thumbUrlString);
					fb.display(guess_imageView2,
							guess_arrayList.get(1).thumbUrlString);
					fb.display(guess_imageView3,
							guess_arrayList.get(2).thumbUrlString);
					fb.display(guess_imageView4,
							guess_arrayList.get(3).thumbUrlString);
					guess_textView1.setText(guess_arrayList.get(0).titleString);
					guess_textView2.setText(guess_arrayList.get(1).titleString);
					guess_textView3.setText(guess_arrayList.get(2).titleString);
					guess_textView4.setText(guess_arrayList.get(3).titleString);

					guess_hotCount1.setText(gethotcount(guess_arrayList.get(0)));
					guess_hotCount2.setText(gethotcount(guess_arrayList.get(1)));
					guess_hotCount3.setText(gethotcount(guess_arrayList.get(2)));
					guess_hotCount4.setText(gethotcount(guess_arrayList.get(3)));

				}
			}
		});

	}

	/**
	 * Converts each element in order through AppInfo.getAppInfoByJsonObject. An empty array gives
	 * an empty list, and an element that is not an object makes getAsJsonObject throw.
	 */
	public ArrayList<AppInfo> getAppInfosByJsonArray(JsonArray datas) {
		int count = datas.size();
		ArrayList<AppInfo> arrayList = new ArrayList<AppInfo>();

		for (int i = 0; i < count; i++) {
			JsonObject itemJsonObject = datas.get(i).getAsJsonObject();
			AppInfo info = AppInfo.getAppInfoByJsonObject(itemJsonObject);
			arrayList.add(info);
		}

		return arrayList;
	}

	@Override
	public void onClick(View arg0) {
		// Tapping a slot's layout opens that app's detail page, and its download view starts a
		// download; both use list index 0 to 3 for slots 1 to 4, so the slots do nothing until
		// four apps have come back.
		if (guess_arrayList == null || guess_arrayList.size() < 4)
			return;
		// Ids other than the eight slot views fall through to default and do nothing.
		switch (arg0.getId()) {
		case R.id.guess_layout1:
			DetailActivity.launch(mContext, guess_arrayList.get(0));
			break;
		case R.id.guess_download1:
			DownloadService.sendDownloadCommond(mContext,
					guess_arrayList.get(0), true);
			break;
		case R.id.guess_layout2:
			DetailActivity.launch(mContext, guess_arrayList.get(1));
			break;
		case R.id.guess_download2:
			DownloadService.sendDownloadCommond(mContext,
					guess_arrayList.get(1), true);
			break;
		case R.id.guess_layout3:
			DetailActivity.launch(mContext, guess_arrayList.get(2));
			break;
		case R.id.guess_download3:
			DownloadService.sendDownloadCommond(mContext,
					guess_arrayList.get(2), true);
			break;
		case R.id.guess_layout4:
			DetailActivity.launch(mContext, guess_arrayList.get(3));
			break;
		case R.id.guess_download4:
			DownloadService.sendDownloadCommond(mContext,
					guess_arrayList.get(3), true);
			break;
		default:
			break;
		}
	}

	/**
	 * 匹配传入信息集合中的HTML标签
	 */
	private static final String regxpForHtml = "<([^>]*)>"; // 过滤所有以<开头以>结尾的标签

	/**
	 * 过滤html标签
	 * 
	 * @param str
	 * @return String
	 */
	public static String filterHtml(String str) {
		// Each match of the tag pattern is replaced by nothing, and appendTail adds the text after
		// the last match, so "<p>Hi <b>you</b></p>" becomes "Hi you". A '<' with no later '>' is
		// not matched and stays in the text.
		Pattern pattern = Pattern.compile(regxpForHtml);

		Matcher matcher = pattern.matcher(str); // 过滤html标签

		StringBuffer sb = new StringBuffer();
		boolean result1 = matcher.find();
		while (result1) {
			matcher.appendReplacement(sb, "");
			result1 = matcher.find();
		}
		matcher.appendTail(sb);

		return sb.toString();

	}

	// 格式化安装人次，过万时以"万"为单位
	public String gethotcount(AppInfo info) {
		int orderByNum = info.hotCount;

		String realnum1 = "";
		// Counts above 9999 are split into ten-thousands and a remainder zero-padded to four
		// digits, always of length 4, whose first two digits become the decimals, truncated rather
		// than rounded. For example, 123456 gives 12 and "3456", shown as 12.34 ten-thousands, and
		// 10050 gives 1.00. Smaller counts, including zero and negatives, are shown as the plain
		// number.
		if (orderByNum > 9999) {
			int fNum = orderByNum / 10000;
			int lNum = info.hotCount % 10000;
			String string = String.format(Locale.US, "%04d", lNum);
			int length = string.length();
			realnum1 = fNum + "." + string.substring(0, length / 2) + "万人安装";
		} else {
			realnum1 = orderByNum + "人安装";
		}
		return realnum1;

	}
}
