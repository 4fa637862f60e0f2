/*
 * Alert dialog built entirely in code. The Builder collects a title, a message and two button
 * labels with their listeners. create() then lays them out as a white rounded card: title,
 * message, and a row of equal-width buttons. create() reads the fields once, so setter calls made
 * afterwards do not change a dialog that already exists.
 */
package com.miritia.market.ctrl;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CtrlDialog extends Dialog {
	public CtrlDialog(Context context) {
		super(context);
	}

	public static class Builder {
		Context mContext;
		String mTitle;
		String mMessage;
		String mPositiveText;
		String mNegativeText;
		DialogInterface.OnClickListener mPositiveListener;
		DialogInterface.OnClickListener mNegativeListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			mPositiveText = text;
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			mNegativeText = text;
			mNegativeListener = listener;
			return this;
		}

		public CtrlDialog create() {
			CtrlDialog dialog = new CtrlDialog(mContext);
			// Must come before setContentView. The title is drawn by the layout's own TextView
			// instead of the window's title bar.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			float density = mContext.getResources().getDisplayMetrics().density;
			// 16dp in pixels. On a screen with density 2.0, pad is 32 px, and pad / 2 gives the 16
			// px gaps between title, message and buttons.
			int pad = (int) (16 * density);

			LinearLayout layout = new LinearLayout(mContext);
			layout.setOrientation(LinearLayout.VERTICAL);
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(Color.WHITE);
			bg.setCornerRadius(6 * density);
			layout.setBackgroundDrawable(bg);

			TextView title = new TextView(mContext);
			title.setText(mTitle);
			title.setTextSize(18);
			title.setTextColor(0xff58aa0c);
			title.setPadding(pad, pad, pad, pad / 2);
			layout.addView(title);
			TextView message = new TextView(mContext);
			message.setText(mMessage);
			message.setTextSize(16);
			message.setTextColor(0xff333333);
			message.setPadding(pad, pad / 2, pad, pad);
			layout.addView(message);

			LinearLayout buttons = new LinearLayout(mContext);
			buttons.setGravity(Gravity.CENTER);
			buttons.setPadding(pad / 2, 0, pad / 2, pad / 2);
			// Both buttons are always added, negative first so it sits on the left, whether or not
			// its setter was called.
			addButton(dialog, buttons, mNegativeText, mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
			addButton(dialog, buttons, mPositiveText, mPositiveListener, DialogInterface.BUTTON_POSITIVE);
			layout.addView(buttons);

			dialog.setContentView(layout);
			Window window = dialog.getWindow();
			// A transparent window background lets the card's rounded corners show instead of the
			// default dialog frame.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// The window is 85% of the screen width and as tall as its content; for example, a
			// 1080 px wide screen gives 918 px.
			window.setLayout((int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.85f),
					ViewGroup.LayoutParams.WRAP_CONTENT);
			return dialog;
		}

		void addButton(final CtrlDialog dialog, LinearLayout buttons, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = new Button(mContext);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click only calls the listener with this dialog and the button constant.
					// The dialog stays open unless the listener dismisses it.
					listener.onClick(dialog, which);
				}
			});
			// Zero width with weight 1 splits the row equally between the buttons.
			buttons.addView(button, new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
	}
}
