/*
 * Turns the values collected by Builder into a GpsEndDialog. create inflates the dialog layout,
 * fills the title and message, and wires each button through setButton. Each create call builds a
 * new dialog.
 */
package com.ralterex.run.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralterex.run.R;

/**
 * Question dialog of the GPS run screens: a title, a message and up to two buttons. A button's
 * listener gets the dialog and closes it itself; a button without a listener just closes it.
 */
public class GpsEndDialog extends Dialog {

	public GpsEndDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public GpsEndDialog create() {
			// The layout is inflated without a root, so attributes on its top-level element that
			// need a parent are not turned into layout params.
			final GpsEndDialog dialog = new GpsEndDialog(context, R.style.GpsEndDialog);
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog_gps_end, null);
			dialog.setContentView(layout);
			TextView tvTitle = (TextView) layout.findViewById(R.id.tv_gps_dialog_title);
			TextView tvMessage = (TextView) layout.findViewById(R.id.tv_gps_dialog_message);
			tvTitle.setText(title);
			// A null title hides the title view; the message view stays visible and is empty when
			// message is null.
			tvTitle.setVisibility(title == null ? View.GONE : View.VISIBLE);
			tvMessage.setText(message);
			setButton(dialog, (TextView) layout.findViewById(R.id.tv_gps_dialog_positive),
					positiveButtonText, positiveButtonClickListener,
					DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, (TextView) layout.findViewById(R.id.tv_gps_dialog_negative),
					negativeButtonText, negativeButtonClickListener,
					DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		private void setButton(final GpsEndDialog dialog, TextView button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// A button with null text is removed from the layout, whatever listener was given.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						// which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, so one
						// listener can serve both buttons.
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
