// Stand-in for the offer-wall ad SDK (aga.fdf.grd, not available here): a plain stand-in with the members the
// app calls. It serves the offers of the small data file offers.json (next to this class on the class path)
// page by page through loadOfferWallAdList's callback, on the main thread. It downloads and installs nothing:
// openOrDownloadApp opens an offer's app when it is installed and otherwise only says so.
package aga.fdf.grd.os.df;

import aga.fdf.grd.AdManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DiyOfferWallManager {

	private static final String TAG = "DiyOfferWallManager";
	private static final String DATA_FILE = "offers.json";
	/** loadOfferWallAdList before AdManager.init / onAppLaunch. */
	public static final int ERROR_NOT_INIT = -1001;
	/** The request type asking only for offers with extra tasks left. */
	private static final int REQUEST_EXTRA_TASKS = 6;

	private static DiyOfferWallManager instance;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private boolean launched;
	private List<AppSummaryObject> offers;

	private DiyOfferWallManager(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized DiyOfferWallManager getInstance(Context context) {
		if (instance == null) {
			instance = new DiyOfferWallManager(context);
		}
		return instance;
	}

	/** Checks the offer configuration; a forced check reads the data file again on the next load. */
	public synchronized void checkDiyOffersAdConfig(boolean isForceCheck) {
		if (isForceCheck) {
			offers = null;
		}
	}

	public synchronized void onAppLaunch() {
		launched = true;
	}

	/**
	 * Loads page pageIndex (from 1) of pageSize offers. A page past the end is an empty list; an unreadable data
	 * file is onLoadAppSumDataFailed.
	 */
	public void loadOfferWallAdList(final int requestType, final int pageIndex, final int pageSize,
			final AppSummaryDataInterface callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (!AdManager.getInstance(context).isInitialized() || !isLaunched()) {
					post(new Runnable() {
						@Override
						public void run() {
							callback.onLoadAppSumDataFailedWithErrorCode(ERROR_NOT_INIT);
						}
					});
					return;
				}
				List<AppSummaryObject> all;
				try {
					all = readOffers();
				} catch (Exception e) {
					Log.e(TAG, "offers data file unreadable", e);
					post(new Runnable() {
						@Override
						public void run() {
							callback.onLoadAppSumDataFailed();
						}
					});
					return;
				}
				List<AppSummaryObject> wanted = new ArrayList<AppSummaryObject>();
				for (AppSummaryObject ad : all) {
					if (requestType != REQUEST_EXTRA_TASKS || ad.getAdTaskStatus() == 4) {
						wanted.add(ad);
					}
				}
				final AppSummaryObjectList page = new AppSummaryObjectList();
				int from = Math.max(0, (pageIndex - 1) * pageSize);
				for (int i = from; i < wanted.size() && i < from + pageSize; i++) {
					page.add(wanted.get(i));
				}
				post(new Runnable() {
					@Override
					public void run() {
						callback.onLoadAppSumDataSuccess(context, page);
					}
				});
			}
		});
	}

	/** Opens the offer's app if it is installed. Nothing is downloaded here. */
	public void openOrDownloadApp(Activity activity, AppSummaryObject ad) {
		Intent launch = activity.getPackageManager().getLaunchIntentForPackage(ad.getPackageName());
		if (launch != null) {
			activity.startActivity(launch);
		} else {
			Log.i(TAG, "would download " + ad.getAppName() + " (" + ad.getPackageName() + ")");
			Toast.makeText(activity, "当前环境不提供应用下载：" + ad.getAppName(), Toast.LENGTH_SHORT).show();
		}
	}

	private synchronized boolean isLaunched() {
		return launched;
	}

	private synchronized List<AppSummaryObject> readOffers() throws Exception {
		if (offers != null) {
			return offers;
		}
		InputStream in = DiyOfferWallManager.class.getResourceAsStream(DATA_FILE);
		if (in == null) {
			throw new IllegalStateException(DATA_FILE + " is not on the class path");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		JSONArray array = new JSONObject(out.toString("UTF-8")).getJSONArray("offers");
		List<AppSummaryObject> list = new ArrayList<AppSummaryObject>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			AppExtraTaskObjectList extras = new AppExtraTaskObjectList();
			JSONArray tasks = o.optJSONArray("extra_tasks");
			for (int j = 0; tasks != null && j < tasks.length(); j++) {
				JSONObject t = tasks.getJSONObject(j);
				extras.add(new AppExtraTaskObject(t.getInt("status"), t.getInt("points"), t.optString("text")));
			}
			list.add(new AppSummaryObject(o.getInt("ad_id"), o.getString("app_name"), o.getString("package_name"),
					o.getString("icon_url"), o.getInt("points"), o.getInt("task_status"), o.optString("slogan"),
					o.optString("task_steps"), o.optString("app_size"), o.optString("google_download_url"), extras));
		}
		offers = list;
		return offers;
	}

	private void post(Runnable r) {
		mainHandler.post(r);
	}
}
