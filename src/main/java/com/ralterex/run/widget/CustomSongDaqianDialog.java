/*
 * Builds a dialog from the dialog_song_daqian layout whose only control is the tv_daqian_ok view.
 * The Builder holds the context and an optional listener, and create() wires them into a new
 * non-cancelable dialog that the caller still has to show.
 */
package com.ralterex.run.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ralterex.run.R;

/**
 * 完善个人资料后赠送大钱的提示框
 */
public class CustomSongDaqianDialog extends Dialog {

	public CustomSongDaqianDialog(Context context) {
		super(context);
	}

	public CustomSongDaqianDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * 按钮（“知道了”）的点击事件，which 为 DialogInterface.BUTTON_NEGATIVE
		 */
		public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomSongDaqianDialog create() {
			final CustomSongDaqianDialog dialog = new CustomSongDaqianDialog(context);
			// Must run before setContentView, since Android rejects window features requested
			// after content is added.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog_song_daqian, null);
			dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			if (dialog.getWindow() != null) {
				// A transparent window background so only the inflated layout's own drawing shows.
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			}
			// 只能通过按钮关闭
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			TextView tv_daqian_ok = (TextView) layout.findViewById(R.id.tv_daqian_ok);
			tv_daqian_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When a listener is set, the dialog is not dismissed here, so the listener
					// has to dismiss it itself.
					if (negativeButtonClickListener != null) {
						negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					} else {
						dialog.dismiss();
					}
				}
			});
			return dialog;
		}
	}
}
