/*
 * Gives fragment-hosting screens the same loading dialog as BaseActivity by reusing its static
 * showLoading and hideLoading helpers, so each screen holds at most one dialog and drops it in
 * onDestroy.
 */
package com.ralterex.run;

import android.support.v4.app.FragmentActivity;

import com.ralterex.run.util.FreeDialog;
import com.ralterex.run.util.ProcessBarIntf;

/**
 * Base of the screens that host support fragments; fragments show the loading dialog through it.
 */
public class BaseFragmentActivity extends FragmentActivity implements ProcessBarIntf {

	private FreeDialog loadingDialog;

	@Override
	public void startLoading() {
		loadingDialog = BaseActivity.showLoading(this, loadingDialog, "加载中...");
	}

	@Override
	public void startSubmit() {
		loadingDialog = BaseActivity.showLoading(this, loadingDialog, "提交中...");
	}

	@Override
	public void stopLoadAndHide() {
		BaseActivity.hideLoading(loadingDialog);
	}

	@Override
	public void closeAll() {
		BaseActivity.hideLoading(loadingDialog);
		// Clearing the field lets the dialog go with the screen.
		loadingDialog = null;
	}

	@Override
	protected void onDestroy() {
		closeAll();
		super.onDestroy();
	}
}
