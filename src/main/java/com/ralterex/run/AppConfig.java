package com.ralterex.run;

import android.content.Context;

/**
 * Process-wide settings. Holds the application context that code without an Activity at hand
 * (HttpKit's background task) needs.
 */
public class AppConfig {

	private static Context staticContext;

	public static Context getStaticContext() {
		return staticContext;
	}

	static void setStaticContext(Context context) {
		staticContext = context;
	}
}
