/*
 * Binds CustomObject rows to task list items, each showing the app name, icon, a status text and a
 * start button whose label depends on the task status and its extra tasks. Every bind stores the
 * row's holder in mViewHolderList under the ad id, and the DiyAppNotify callbacks look it up there
 * to drive that row's progress bar and button through download, failure and install. Tapping the
 * start button hands the app to DiyOfferWallManager.openOrDownloadApp, casting the context to
 * Activity, so the adapter must be built with an Activity context. The only exception is an app
 * that is not installed and whose ad has a non-blank Google download URL.
 */
package com.ralterex.run.adapter;

import aga.fdf.grd.os.df.AppExtraTaskObject;
import aga.fdf.grd.os.df.AppExtraTaskObjectList;
import aga.fdf.grd.os.df.AppSummaryObject;
import aga.fdf.grd.os.df.DiyAppNotify;
import aga.fdf.grd.os.df.DiyOfferWallManager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralterex.run.R;
import com.ralterex.run.model.CustomObject;
import com.ralterex.run.util.Util;

import java.util.ArrayList;

/**
 * 功能任务列表Adpater
 */
public class TaskAdapter extends BaseAdapter implements DiyAppNotify {

	/**
	 * Holds the caller's list itself when one was passed, so reset and addData change that same
	 * list in place.
	 */
	private ArrayList<CustomObject> mCustomObjectArrayList = null;
	private LayoutInflater inflater;
	private Context mContext;
	/**
	 * Maps ad id to the holder last bound for that id, and entries are never removed. For example,
	 * holder H is bound to ad 7 and then recycled for ad 9: the map keeps 7->H and 9->H while H.id
	 * is 9. A later callback for ad 7 finds H, fails the id check and is ignored.
	 */
	private SparseArray<ViewHolder> mViewHolderList = new SparseArray<ViewHolder>();

	public TaskAdapter(Context context,
			ArrayList<CustomObject> mCustomObjectArrayList) {
		// A null argument becomes an empty list, so the count and item lookups see zero rows
		// instead of a null list.
		if (mCustomObjectArrayList == null) {
			// 确保list不为null
			this.mCustomObjectArrayList = new ArrayList<CustomObject>();
		} else {
			this.mCustomObjectArrayList = mCustomObjectArrayList;
		}
		this.inflater = LayoutInflater.from(context);
		this.mContext = context;
	}

	public ArrayList<CustomObject> getData() {
		return this.mCustomObjectArrayList;
	}

	/**
	 * Empties the list but keeps it (it is the caller's list), so rows the caller adds later show
	 * up again.
	 */
	public void reset() {
		if (this.mCustomObjectArrayList != null) {
			this.mCustomObjectArrayList.clear();
		}
	}

	/**
	 * 用新的列表替换当前数据，空列表时保持不变
	 * 
	 * @param moreList
	 */
	public void addData(ArrayList<CustomObject> moreList) {
		if (moreList != null && !moreList.isEmpty() && moreList.size() > 0) {
			if (this.mCustomObjectArrayList == null) {
				this.mCustomObjectArrayList = new ArrayList<CustomObject>();
			}
			// Clears and refills the held list instead of swapping the reference, so a list shared
			// with the caller stays the one the adapter reads.
			this.mCustomObjectArrayList.clear();
			this.mCustomObjectArrayList.addAll(moreList);
		}

	}

	public int getCount() {
		// Returns 0 when the list is null or empty, otherwise its size.
		return this.mCustomObjectArrayList != null
				&& this.mCustomObjectArrayList.size() > 0 ? this.mCustomObjectArrayList
				.size() : 0;
	}

	@Override
	public CustomObject getItem(int position) {
		// Returns null only for a null or empty list; on a non-empty list an out-of-range position
		// throws from ArrayList.get.
		return (this.mCustomObjectArrayList != null && !this.mCustomObjectArrayList
				.isEmpty()) ? this.mCustomObjectArrayList.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	private ViewHolder holder = null;

	/**
	 * Each bind registers the holder under this row's ad id, hides the progress bar and enables
	 * the start button. Both change again only when a progress callback arrives for this id.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = this.inflater.inflate(R.layout.item_task,
					null);
			holder.tv_task_title = (TextView) convertView
					.findViewById(R.id.tv_task_title);
			holder.img_task_logo = (ImageView) convertView
					.findViewById(R.id.img_task_logo);
			holder.tv_task_status = (TextView) convertView
					.findViewById(R.id.tv_task_status);
			holder.tv_task_start = (TextView) convertView
					.findViewById(R.id.tv_task_start);
			holder.download_pg = (ProgressBar) convertView
					.findViewById(R.id.download_pg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		CustomObject item = getItem(position);
		final AppSummaryObject appSummaryObject = item.getAppSummaryObject();
		// The id, the hidden progress bar and the enabled button are reset before the holder is
		// registered. A recycled view may still show a previous row's download state.
		holder.id = appSummaryObject.getAdId();
		holder.download_pg.setVisibility(View.GONE);
		holder.tv_task_start.setEnabled(true);
		mViewHolderList.put(appSummaryObject.getAdId(), holder);

		holder.tv_task_title.setText(appSummaryObject.getAppName());

		if (item.getAppicon() == null) {
			holder.img_task_logo.setVisibility(View.INVISIBLE);
		} else {
			holder.img_task_logo.setImageBitmap(item.getAppicon());
			holder.img_task_logo.setVisibility(View.VISIBLE);
		}
		// Installation is checked on every bind, and the result is captured for the click listener
		// below.
		final boolean isPackageExist = Util.checkLocalAppExistOrNot(
				this.mContext, appSummaryObject.getPackageName());
		// action_type stays empty, so the status-1 label starts with just "+".
		String action_type = "";
		// Only status values 2, 4 and 1 set texts here; for any other value the row keeps the
		// texts it already had.
		switch (appSummaryObject.getAdTaskStatus()) {
		case 2:// 任务已经完成
			holder.tv_task_status.setText("已完成");
			holder.tv_task_status.setTextColor(mContext.getResources().getColor(R.color.app_status_done));
			holder.tv_task_start.setText("已完成");
			break;
		case 4: // 只处理附加任务为完成和待完成两种状态
			// For a row flagged to show several copies of the same ad, only the extra task at
			// getShowExtraTaskIndex is shown. Status 0 shows it as waiting, status 1 as in
			// progress with its points; any other status changes nothing.
			if (getItem(position).isShowMultSameAd()) {// 如果是同一个应用
														// 多应用情况下处理
				AppExtraTaskObjectList appExtratasklist = getItem(position)
						.getAppSummaryObject().getExtraTaskList();
				if (appExtratasklist != null && appExtratasklist.size() > 0) {
					AppExtraTaskObject mAppExtraTaskObject = appExtratasklist
							.get(getItem(position).getShowExtraTaskIndex());
					if (mAppExtraTaskObject.getStatus() == 0) {
						// 附加任务待完成
						holder.tv_task_status.setText("任务等待中");
						holder.tv_task_status
								.setTextColor(Color.parseColor("#BFBFBF"));
						holder.tv_task_start.setText("完成+"
								+ mAppExtraTaskObject.getPoints());
						holder.tv_task_start.setTextColor(Color
								.parseColor("#C0C0C0"));
					} else if (mAppExtraTaskObject.getStatus() == 1) {
						// 附加任务进行中
						holder.tv_task_status.setText("任务进行中");
						holder.tv_task_status
								.setTextColor(Color.parseColor("#8256D9"));
						holder.tv_task_start.setTextColor(Color
								.parseColor("#399A00"));
						String text = "<html><body>+"
								+ "<b><font color=\"#BE0028\">"
								+ mAppExtraTaskObject.getPoints() + "</b></body></html>";
						holder.tv_task_start.setText(Html.fromHtml(text));
					}
				}
				break;
			} else {
				// 附加任务需要完成
				AppExtraTaskObjectList appExtratasklist = getItem(position)
						.getAppSummaryObject().getExtraTaskList();
				// Otherwise the first extra task with status 0 or 1 is shown with its points, and
				// the loop stops there. If none qualifies, the texts are left unchanged.
				if (appExtratasklist != null && appExtratasklist.size() > 0) {
					// 显示第一个未完成的附加任务
					for (int i = 0; i < appExtratasklist.size(); i++) {
						AppExtraTaskObject mAppExtraTaskObject = appExtratasklist
								.get(i);
						if (mAppExtraTaskObject.getStatus() == 0
								|| mAppExtraTaskObject.getStatus() == 1) {
							// 显示该待完成的附加信息
							holder.tv_task_status.setText("追加奖励");
							holder.tv_task_status
									.setTextColor(mContext
											.getResources()
											.getColor(
													R.color.app_status_have_extra_task));
							String text = "<html><body>+"
									+ "<b><font color=\"#BE0028\">"
									+ mAppExtraTaskObject.getPoints() + "</b></body></html>";
							holder.tv_task_start.setText(Html.fromHtml(text));
							holder.tv_task_start.setVisibility(View.VISIBLE);
							break;
						}
					}

				}
			}
			break;
		case 1:// 任务未完成
			// Shows the total from getTotalPoints. With base 10 and extra tasks (status 0, 5
			// points), (status 2, 3 points) and (status 1, 2 points), the label reads "+17".
			String text = "<html><body>" + action_type + "+" + "<b><font color=\"#FF9F05\">"
					+ getTotalPoints(getItem(position).getAppSummaryObject())+ "</b></body></html>";
			holder.tv_task_start.setText(Html.fromHtml(text));
			holder.tv_task_status.setText("未完成");
			holder.tv_task_status.setTextColor(mContext.getResources().getColor(R.color.app_status_not_install));
			break;
		}
		holder.tv_task_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An uninstalled app whose ad has a non-blank Google download URL makes the click
				// do nothing. Every other case goes to openOrDownloadApp.
				if (!isPackageExist) {// 没有安装
					String adurl = appSummaryObject.getGoogleAdDownloadUrl();
					if (adurl != null && adurl.trim().length() > 0) {
						// 带有 Google Play 下载地址的广告不在这里处理
						return;
					}
				}
				// 下载或者打开
				DiyOfferWallManager.getInstance(TaskAdapter.this.mContext)
						.openOrDownloadApp((Activity) TaskAdapter.this.mContext,
								appSummaryObject);
			}
		});

		return convertView;

	}
	/**
	 * Adds the points of every extra task with status 0 or 1 to the app's own points; tasks in
	 * other states are skipped. A null or empty extra list returns just the base points.
	 */
	private int getTotalPoints(AppSummaryObject mAppSummaryObject){
		int totalpoints=mAppSummaryObject.getPoints();
		AppExtraTaskObjectList tempList=mAppSummaryObject.getExtraTaskList();
		if(tempList!=null && tempList.size()>0){
			for(int i=0;i<tempList.size();i++){
				AppExtraTaskObject  mAppExtraTaskObject=tempList.get(i);
				if(mAppExtraTaskObject.getStatus()==0 || mAppExtraTaskObject.getStatus()==1){
					totalpoints=totalpoints+mAppExtraTaskObject.getPoints();
				}
			}
			return totalpoints;
		}
		return totalpoints;
		
	}
	private class ViewHolder {
		private TextView tv_task_title;
		private ImageView img_task_logo;
		private TextView tv_task_status;
		private TextView tv_task_start;
		private ProgressBar download_pg;
		/**
		 * Ad id of the row this holder was last bound to; the callbacks compare it with the id
		 * they receive.
		 */
		private int id;
	}

	@Override
	public void onDownloadFailed(int id) {
		// Hides and zeroes the progress bar, shows a retry message and re-enables the button with
		// a download label. Any exception is printed, not thrown to the notifier.
		try {
			ViewHolder holder = this.mViewHolderList.get(id);
			if (holder != null && holder.id == id) {
				holder.download_pg.setProgress(0);
				holder.download_pg.setVisibility(View.GONE);
				holder.tv_task_status.setText("下载失败,请重试!");
				holder.tv_task_start.setEnabled(true);
				holder.tv_task_start.setText("下载安装");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDownloadProgressUpdate(int id, long totalSizeByte,
			long currentSizeByte, int percentage, long speedPerByte) {
		// 更新应用的下载进度
		try {
			ViewHolder holder = this.mViewHolderList.get(id);
			if (holder != null && holder.id == id) {
				// Only percentage is used. The button stays disabled until a failure, success or
				// install callback enables it again, or until the row is bound anew.
				holder.download_pg.setProgress(percentage);
				holder.download_pg.setVisibility(View.VISIBLE);
				holder.tv_task_start.setEnabled(false);
				holder.tv_task_start.setText("正在下载");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDownloadStart(int id) {
	}

	@Override
	public void onDownloadSuccess(int id) {
		try {
			// Clears the progress bar and relabels the button so the next tap installs.
			ViewHolder holder = this.mViewHolderList.get(id);
			if (holder != null && holder.id == id) {
				holder.download_pg.setProgress(0);
				holder.download_pg.setVisibility(View.GONE);
				holder.tv_task_status.setText("下载成功,请安装!");
				holder.tv_task_start.setEnabled(true);
				holder.tv_task_start.setText("安装");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onInstallSuccess(int id) {
		try {
			// Clears the progress bar and relabels the button so the next tap opens the installed
			// app.
			ViewHolder holder = this.mViewHolderList.get(id);
			if (holder != null && holder.id == id) {
				holder.download_pg.setProgress(0);
				holder.download_pg.setVisibility(View.GONE);
				holder.tv_task_status.setText("安装成功!");
				holder.tv_task_start.setEnabled(true);
				holder.tv_task_start.setText("打开");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}
}
