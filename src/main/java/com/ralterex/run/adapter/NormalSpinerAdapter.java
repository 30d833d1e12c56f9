package com.ralterex.run.adapter;

import android.content.Context;

/**
 * Spinner adapter over plain strings. It adds nothing beyond its superclass.
 */
public class NormalSpinerAdapter extends AbstractSpinerAdapter<String> {
	public NormalSpinerAdapter(Context context) {
		super(context);
	}
	
}
