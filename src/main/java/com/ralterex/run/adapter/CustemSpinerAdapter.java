/*
 * Specializes the generic spinner adapter base for CustemObject items and passes only the context
 * to it.
 */
package com.ralterex.run.adapter;

import android.content.Context;

import com.ralterex.run.util.CustemObject;

public class CustemSpinerAdapter extends AbstractSpinerAdapter<CustemObject> {

	public CustemSpinerAdapter(Context context) {
		super(context);
	}

}
