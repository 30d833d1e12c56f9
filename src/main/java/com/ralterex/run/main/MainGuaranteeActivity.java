/*
 * Adds nothing beyond the base activity's creation and sets no layout.
 */
package com.ralterex.run.main;

import android.os.Bundle;

import com.ralterex.run.BaseActivity;

public class MainGuaranteeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
