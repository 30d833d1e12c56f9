/*
 * Builds a centered dialog from the commondialog layout with a title and plays the frame animation
 * behind its title image when window focus changes. createDialog stores the newest dialog and its
 * title view in static fields, so each call replaces the dialog that the focus handler animates.
 */
package com.ralterex.run.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralterex.run.R;

public class FreeDialog extends Dialog {
	
	private static FreeDialog freeDialog = null;
    private static ImageView image_dialog;
    private Context context = null;
    private static TextView tv_dialog_anim;
    
	public FreeDialog(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * This constructor leaves the context field null.
	 */
	public FreeDialog(Context context, int theme) {
		super(context, theme);
	}

	private static float getDensity(Context context) {
		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		return dm.density;
	}

	public static FreeDialog createDialog(Context context, String title) {
		freeDialog = new FreeDialog(context, R.style.CustomProgressDialog);
		freeDialog.setContentView(R.layout.commondialog);
		freeDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		tv_dialog_anim = (TextView) freeDialog.findViewById(R.id.tv_dialog_title);
    	tv_dialog_anim.setText(title);
		return freeDialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Works on the static freeDialog rather than this instance and ignores hasFocus; the image
		// background must be an AnimationDrawable or the cast throws.
		if(freeDialog != null) {
			ImageView img_dialog_title = (ImageView) freeDialog.findViewById(R.id.img_dialog_title);
			AnimationDrawable animationDrawable = (AnimationDrawable) img_dialog_title.getBackground();
			animationDrawable.start();
		}
    }
    
}
