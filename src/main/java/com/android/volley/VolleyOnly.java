package com.android.volley;

import android.content.Context;

import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue for the whole process.
 */
public class VolleyOnly {

	private static VolleyOnly instance;
	private final RequestQueue requestQueue;

	private VolleyOnly(Context context) {
		requestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	public static synchronized VolleyOnly getInstance(Context context) {
		if (instance == null) {
			instance = new VolleyOnly(context);
		}
		return instance;
	}

	public RequestQueue getRequestQueue() {
		return requestQueue;
	}
}
