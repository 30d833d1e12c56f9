package com.ralterex.run;

import android.app.Application;

import com.ralterex.run.util.PathMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The application. The rate rules ({section, value}) are shared by every instance, because
 * screens also read them from a fresh {@code new RunApplication()}.
 */
public class RunApplication extends Application {

	private static final List<PathMap> listRule = new ArrayList<PathMap>();

	@Override
	public void onCreate() {
		super.onCreate();
		AppConfig.setStaticContext(getApplicationContext());
	}

	public List<PathMap> getListRule() {
		return listRule;
	}
}
