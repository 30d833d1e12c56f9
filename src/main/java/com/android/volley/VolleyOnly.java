package com.android.volley;

import android.content.Context;

import com.android.volley.toolbox.Volley;

/**
 * The application's one Volley request queue. A new application (a host that starts the app again in
 * the same process) gets a new queue; the old one's requests are dropped.
 */
public class VolleyOnly {

	private static VolleyOnly instance;
	private final Context appContext;
	private final RequestQueue requestQueue;

	private VolleyOnly(Context appContext) {
		this.appContext = appContext;
		requestQueue = Volley.newRequestQueue(appContext);
	}

	public static synchronized VolleyOnly getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.appContext != appContext) {
			if (instance != null) {
				instance.requestQueue.cancelAll(new RequestQueue.RequestFilter() {
					@Override
					public boolean apply(Request<?> request) {
						return true;
					}
				});
				instance.requestQueue.stop();
			}
			instance = new VolleyOnly(appContext);
		}
		return instance;
	}

	public RequestQueue getRequestQueue() {
		return requestQueue;
	}
}
