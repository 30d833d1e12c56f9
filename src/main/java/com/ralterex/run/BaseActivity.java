package com.ralterex.run;

import android.app.Activity;

import com.ralterex.run.util.FreeDialog;
import com.ralterex.run.util.ProcessBarIntf;

/**
 * Base of the app's screens: shows and hides the loading dialog for network work. It sends nobody
 * to login; each screen answers status 250 itself.
 */
public class BaseActivity extends Activity implements ProcessBarIntf {

	private FreeDialog loadingDialog;

	@Override
	public void startLoading() {
		loadingDialog = showLoading(this, loadingDialog, "加载中...");
	}

	@Override
	public void startSubmit() {
		loadingDialog = showLoading(this, loadingDialog, "提交中...");
	}

	@Override
	public void stopLoadAndHide() {
		hideLoading(loadingDialog);
	}

	@Override
	public void closeAll() {
		hideLoading(loadingDialog);
		loadingDialog = null;
	}

	@Override
	protected void onDestroy() {
		closeAll();
		super.onDestroy();
	}

	static FreeDialog showLoading(Activity activity, FreeDialog current, String title) {
		hideLoading(current);
		if (activity.isFinishing()) {
			return null;
		}
		FreeDialog dialog = FreeDialog.createDialog(activity, title);
		dialog.show();
		return dialog;
	}

	static void hideLoading(FreeDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
