/*
 * Shows the comment list for one app in a paged list that loads more at the bottom, and lets the
 * user post a new comment through a dialog. The comment id, title and url set by setCommentData
 * feed both the list URL and the post body, while the AppInfo from the arguments only fills the
 * dialog header. refreshData loads page 1 and replaces the rows; goNextPage appends the following
 * page. Both end in onLoad, which stops the list indicators, and they share mPageIndex and
 * mPageCount to track which page comes next.
 */
package com.miritia.market;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.ellano.anwan.R;
import com.miritia.market.ctrl.Debugs;
import com.miritia.market.ctrl.TypedListAdapter;
import com.miritia.market.ctrl.UrlGet;
import com.miritia.market.ctrl.UrlNewGet;
import com.miritia.market.ctrl.XListView;
import com.miritia.market.member.AppInfo;
import com.miritia.market.member.CommentInfo;

import java.util.ArrayList;

public class CommentFragment extends BaseFragment implements View.OnClickListener,
		XListView.IXListViewListener {
	/**
	 * Key under which newInstance stores the AppInfo and onCreate reads it back.
	 */
	public static final String EXTRA_DATA = "EXTRA_DATA";
	XListView mListView;
	CommentAdapter mAdapter;
	AppInfo mAppInfo;
	String mCommentIdString;
	String mCommentTitleString;
	String mCommentUrlString;
	/**
	 * Last page loaded, counting from 1; goNextPage advances it only after a page arrives, so a
	 * failed request is retried for the same page.
	 */
	int mPageIndex = 1;
	/**
	 * Total pages from the server's pagecount field on the last successful refresh; it starts at
	 * 1, so a failed first refresh sees 1 == 1 and disables load-more.
	 */
	int mPageCount = 1;
	EmptyViewManager mEmptyViewManager;
	/**
	 * Created on the first click and reused afterwards.
	 */
	SubmitCommentDialogFragment mSubmitCommentDialogFragment;

	/**
	 * The arguments carry only the AppInfo; the comment data must be supplied separately through
	 * setCommentData.
	 */
	public static CommentFragment newInstance(AppInfo appInfo) {
		CommentFragment f = new CommentFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		args.putParcelable(EXTRA_DATA, appInfo);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppInfo = getArguments().getParcelable(EXTRA_DATA);
	}

	/**
	 * Must run before onCreateView, since findView starts refreshData at once and that builds the
	 * list URL from mCommentIdString; the same three values are also posted with each new comment.
	 */
	public void setCommentData(String titlString, String urlString,
			String commentIdString) {
		mCommentIdString = commentIdString;
		mCommentTitleString = titlString;
		mCommentUrlString = urlString;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.commentfragment, container,
				false);
		findView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindView();
	}

	/**
	 * Wraps the list in the empty/loading overlay, whose retry action reloads page 1, and then
	 * starts the first load.
	 */
	void findView(View view) {
		mListView = (XListView) view.findViewById(R.id.comment_list);
		mEmptyViewManager = new EmptyViewManager(view, mListView);
		mEmptyViewManager.setNoDataDefault("暂无评论");
		mEmptyViewManager.setEmptyInterface(new EmptyViewManager.EmptyInterface() {

			@Override
			public void doRetry() {
				refreshData();
			}
		});
		refreshData();
	}

	/**
	 * Pull-to-refresh at the top is turned off, while loading more at the bottom is on and is
	 * routed to this fragment's onLoadMore.
	 */
	void bindView() {

		mAdapter = new CommentAdapter(mContext);
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * A response status of 0 means the comment was accepted. A network or parse error shows the
	 * failure toast too.
	 */
	void sendCommentRequest(String msg) {
		// Posts a form with a fixed nickname, the comment identifiers from setCommentData and the
		// typed text; caching is disabled so each submit reaches the server.
		Builders.Any.U loadingBuilder = Ion
				.with(mContext, UrlNewGet.URL_SEND_COMMENT).noCache()
				.setBodyParameter("nick", "助手网友")
				.setBodyParameter("commentid", mCommentIdString)
				.setBodyParameter("title", mCommentTitleString)
				.setBodyParameter("url", mCommentUrlString)
				.setBodyParameter("msg", msg)
				.setBodyParameter("dosumbit", "submit");
		loadingBuilder.asJsonObject().setCallback(new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				if (e == null) {
					int status = result.get("status").getAsInt();
					if (status == 0) {
						Toast.makeText(mContext, "评论成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, "评论失败", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(mContext, "评论失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		Debugs.e("star", mCommentIdString + " " + mCommentTitleString );
		// The dialog is built once from the app's title, version and thumbnail; the commit
		// listener is set again on each click and passes the typed text to sendCommentRequest.
		if (mSubmitCommentDialogFragment == null) {
			mSubmitCommentDialogFragment = SubmitCommentDialogFragment.newInstance(mAppInfo.titleString, mAppInfo.versionString, mAppInfo.thumbUrlString);
		}
		mSubmitCommentDialogFragment.setCommitInterface(new SubmitCommentDialogFragment.CommitInterface() {
			@Override
			public void onCommitClick(String msgString) {
				sendCommentRequest(msgString);
			}
		});
        mSubmitCommentDialogFragment.show(getChildFragmentManager(),"dialog");
	}

	class CommentAdapter extends TypedListAdapter<CommentInfo> {
		public CommentAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a recycled row when one is given: its child views are looked up once and kept
			// in a ViewHolder tag, so scrolling avoids repeated findViewById calls.
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = cInflater.inflate(R.layout.comment_item, parent,
						false);
				viewHolder.titleTextView = (TextView) convertView
						.findViewById(R.id.comment_title);
				viewHolder.thumbImageView = (ImageView) convertView
						.findViewById(R.id.comment_thumb);

				viewHolder.timeTextView = (TextView) convertView
						.findViewById(R.id.comment_time);
				viewHolder.contentTextView = (TextView) convertView
						.findViewById(R.id.comment_content);
				viewHolder.supporTextView = (TextView) convertView
						.findViewById(R.id.comment_support);
				viewHolder.replyTextView = (TextView) convertView
						.findViewById(R.id.comment_reply);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			CommentInfo commentInfo = getItem(position);
			viewHolder.titleTextView
					.setText(commentInfo.username);
			viewHolder.timeTextView.setText(commentInfo.creat_at);
			viewHolder.contentTextView.setText(commentInfo.content);
			viewHolder.supporTextView.setText(commentInfo.support);
			viewHolder.replyTextView.setText(commentInfo.adminreply);
			UrlGet.loadRoundImage(CommentFragment.this.mContext, viewHolder.thumbImageView, commentInfo.userimg);

			viewHolder.replyTextView.setText(commentInfo.adminreply);
			// Rows without an administrator reply hide the reply line; TextUtils.isEmpty treats
			// both null and "" as empty. VISIBLE must be set back because a recycled row may have
			// been hidden.
			if (TextUtils.isEmpty(commentInfo.adminreply)) {
				viewHolder.replyTextView.setVisibility(View.GONE);
			} else {
				viewHolder.replyTextView.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		class ViewHolder {
			TextView titleTextView;
			ImageView thumbImageView;
			TextView timeTextView;
			TextView contentTextView;
			TextView supporTextView;
			TextView replyTextView;
		}
	}

	/**
	 * Reloads from page 1 and replaces all rows. The overlay shows loading, goes back to normal
	 * when the request completes, and then switches to no-data if the page is empty or to retry on
	 * a network or parse error.
	 */
	void refreshData() {
		mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_LOADING);
		// The page suffix is formatted with 1 and appended after the comment id to form the list
		// URL.
		String pageString = String.format(UrlGet.URL_DATA_PAGE, 1);
		String urlString = UrlNewGet.URL_DATA_COMMENT
				+ mCommentIdString
				+ pageString;
		Builders.Any.B loadingBuilder = Ion.with(mContext).load(urlString)
				.noCache();
		loadingBuilder.asJsonObject().setCallback(
				new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						mEmptyViewManager
								.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NORMAL);
						if (e == null) {
							JsonArray jsonArray = result.get("data")
									.getAsJsonArray();
							Gson gson = new Gson();
							ArrayList<CommentInfo> commentInfos = new ArrayList<CommentInfo>();
							// With pagecount 1, mPageIndex equals mPageCount, so onLoad turns off
							// load-more right away; otherwise it is offered again.
							mPageIndex = 1;
							mPageCount = result.get("pagecount")
									.getAsInt();
							mListView.setPullLoadEnable(mPageIndex < mPageCount);
							for (int i = 0; i < jsonArray.size(); i++) {
								JsonElement article = jsonArray.get(i);
								CommentInfo commentInfo = gson.fromJson(
										article, CommentInfo.class);
								commentInfos.add(commentInfo);
							}
							// setElements replaces the adapter's contents, unlike addElements in
							// goNextPage.
							mAdapter.setElements(commentInfos);

							if (mAdapter.getCount() == 0) {
								mEmptyViewManager
										.setType(EmptyViewManager.EmptyStyle.EmptyStyle_NODATA);
							}
						} else {
							mEmptyViewManager.setType(EmptyViewManager.EmptyStyle.EmptyStyle_RETRY);
						}
						// On success with pagecount 3 this passes false and load-more stays on. On
						// error it uses the index and count kept from before, for example the
						// initial 1 and 1, which turns load-more off.
						onLoad(mPageIndex == mPageCount);
					}
				});
	}

	/**
	 * Fetches page mPageIndex + 1 with a 15 second timeout and appends its rows. With pagecount 3,
	 * after page 1 the first call loads page 2, and the second loads page 3, sets mPageIndex to 3
	 * and disables load-more. On failure the index stays where it is and the footer just stops.
	 */
	void goNextPage() {
		final int nextpage = mPageIndex + 1;
		String pageString = String.format(UrlGet.URL_DATA_PAGE, nextpage);
		String urlString = UrlNewGet.URL_DATA_COMMENT
				+ mCommentIdString
				+ pageString;
		Builders.Any.B loadingBuilder = Ion.with(mContext).load(urlString)
				.setTimeout(15000).noCache();
		loadingBuilder.asJsonObject().setCallback(
				new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if (e == null) {
							Gson gson = new Gson();
							JsonArray jsonArray = result.get("data")
									.getAsJsonArray();
							int count = jsonArray.size();
							ArrayList<CommentInfo> commentInfos = new ArrayList<CommentInfo>();
							for (int i = 0; i < count; i++) {
								JsonElement article = jsonArray.get(i);
								CommentInfo commentInfo = gson.fromJson(
										article, CommentInfo.class);
								commentInfos.add(commentInfo);
							}
							mAdapter.addElements(commentInfos);
							mPageIndex = nextpage;
							if (mPageIndex == mPageCount) {
								mListView.setPullLoadEnable(false);
							}
						}
						// Passes false because the last-page check was already made above, and
						// only after a successful load.
						onLoad(false);
					}
				});
	}

	/**
	 * Stops both the header and footer indicators, stamps the current time as the refresh time,
	 * and disables load-more when bLast is true; it never turns it back on.
	 */
	private void onLoad(boolean bLast) {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		String currentString = UrlGet.formatTime(System.currentTimeMillis());
		mListView.setRefreshTime(currentString);
		if (bLast) {
			mListView.setPullLoadEnable(false);
		}
	}

	/**
	 * XListView calls this for pull-to-refresh and onLoadMore for the footer, each passing to the
	 * matching loader.
	 */
	@Override
	public void onRefresh() {
		refreshData();
	}

	@Override
	public void onLoadMore() {
		goNextPage();
	}

	@Override
	public void onStartPullDown() {
		mListView.calculateTime();
	}
}
