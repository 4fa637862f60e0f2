/*
 * A non-cancelable dialog for writing a comment: on submit the text goes to a CommitInterface
 * supplied by the caller, and the dialog closes on submit or cancel. Arguments are read in
 * onCreate, views are found in onCreateView, and the buttons are wired in onActivityCreated.
 * setCommitInterface must be called before the user can press submit, because onClick calls the
 * callback without a null check.
 */
package com.miritia.market;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ellano.anwan.R;

public class SubmitCommentDialogFragment extends DialogFragment implements
		View.OnClickListener {

	public static final String EXTRA_TITLE = "EXTRA_TITLE";
	public static final String EXTRA_VERSION = "EXTRA_VERSION";
	public static final String EXTRA_URL = "EXTRA_URL";

	TextView mCancelButton, mSubmitButton;
	TextView mContentTextView;
	CommitInterface mCommitInterface;
	String mTitleString, mVersionString, mUrlString;

	public static SubmitCommentDialogFragment newInstance(String titleString,
			String versionString, String urlString) {
		SubmitCommentDialogFragment f = new SubmitCommentDialogFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_TITLE, titleString);
		args.putString(EXTRA_VERSION, versionString);
		args.putString(EXTRA_URL, urlString);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitleString = getArguments().getString(EXTRA_TITLE);
		// The version arrives without a prefix and is stored with a leading v, so 2.1 becomes
		// v2.1.
		mVersionString = "v" + getArguments().getString(EXTRA_VERSION);
		mUrlString = getArguments().getString(EXTRA_URL);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.submitcommentdialog, container,
				false);
		findView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindView();
	}

	void findView(View view) {
		// The content view is an EditText in the layout but is held through its TextView
		// supertype.
		mContentTextView = (EditText) view.findViewById(R.id.subcomment_content);
		mCancelButton = (TextView) view.findViewById(R.id.subcomment_cancel);
		mSubmitButton = (TextView) view.findViewById(R.id.subcomment_commit);
	}

	void bindView() {
		mCancelButton.setOnClickListener(this);
		mSubmitButton.setOnClickListener(this);
	}

	public void setCommitInterface(CommitInterface i) {
		mCommitInterface = i;
	}

	public interface CommitInterface {
		void onCommitClick(String contentString);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.subcomment_cancel: {
			dismiss();
			break;
		}
		case R.id.subcomment_commit: {
			// The text is trimmed first, so input of only spaces counts as empty and shows the
			// prompt instead of submitting.
			String contentString = mContentTextView.getText().toString().trim();
			if (TextUtils.isEmpty(contentString)) {
				Toast.makeText(getActivity(), "请输入评论", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			mCommitInterface.onCommitClick(contentString);
			dismiss();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.MyAlertDialog);
		// Blocks back presses and outside touches from closing the dialog, so only the two buttons
		// dismiss it.
		setCancelable(false);
		return dialog;
	}
}
