/*
 * Shows a paged, pull-to-refresh list of apps fetched through DiyOfferWallManager and opens
 * OfferWallAdDetailActivity for a tapped row. onCreate initialises AdManager and OffersManager
 * with the app keys and the stored user token, then findView wires the views and requests page 1.
 * A swipe refresh resets to page 1 and clears the rows, while reaching the list end requests the
 * next page. Each page becomes CustomObject rows appended to customObjectArrayList, which
 * TaskAdapter displays, and icons are downloaded afterwards and matched back to rows by URL in
 * onLoadBitmap.
 */
package com.ralterex.run;

import aga.fdf.grd.AdManager;
import aga.fdf.grd.os.OffersManager;
import aga.fdf.grd.os.PointsChangeNotify;
import aga.fdf.grd.os.df.AppExtraTaskObject;
import aga.fdf.grd.os.df.AppExtraTaskObjectList;
import aga.fdf.grd.os.df.AppSummaryDataInterface;
import aga.fdf.grd.os.df.AppSummaryObject;
import aga.fdf.grd.os.df.AppSummaryObjectList;
import aga.fdf.grd.os.df.DiyOfferWallManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.Volley;
import com.ralterex.run.adapter.TaskAdapter;
import com.ralterex.run.listener.BitmapDownloadListener;
import com.ralterex.run.model.CustomObject;
import com.ralterex.run.user.UserLoginActivity;
import com.ralterex.run.util.BitmapLoaderManager;
import com.ralterex.run.util.Common;
import com.ralterex.run.widget.RefreshListView;

import java.util.ArrayList;

/**
 * The activity is its own listener for the back button, row taps, icon downloads, swipe refresh
 * and end-of-list loading, so every callback below reads and writes the same page index and row
 * list.
 */
public class TaskListActivity extends BaseActivity implements View.OnClickListener,PointsChangeNotify,AdapterView.OnItemClickListener,BitmapDownloadListener,SwipeRefreshLayout.OnRefreshListener, RefreshListView.OnLoadListener {

    private static final String appId = "YOUR_APP_ID";
    private static final String appSecret = "YOUR_APP_SECRET";
    private ImageView img_back;

    private SharedPreferences preferences;
    private TaskAdapter taskAdapter;
    private SwipeRefreshLayout swipe_container;
    /**
     * Passed as the page size of every list request.
     */
    private int page_size_task=10;
    /**
     * Read from the "requestType" intent extra, defaulting to 1; only the value 6 makes
     * updateListView build one row per extra task instead of one row per app.
     */
    private int mRequestType;
    private boolean isFirstIn=true;
    private RefreshListView lv_task;
    /**
     * One-based page counter: RefreshList sets it to 1, LoadList adds one, and a failed request
     * for a later page subtracts one again.
     */
    private int mPageIndex=1;
    private  TextView tv_title;
    /**
     * Given to TaskAdapter and also indexed directly by onItemClick and by the icon URL pass in
     * updateListView, so row positions must stay in step with the adapter.
     */
    private ArrayList<CustomObject> customObjectArrayList=new ArrayList<>();
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list);
        mQueue = Volley.newRequestQueue(this);
        // Starts with no requestType extra give 1, the plain one-row-per-app mode.
        mRequestType=getIntent().getIntExtra("requestType",1);
        // AdManager is initialised before the OffersManager and DiyOfferWallManager calls below.
        AdManager.getInstance(this).init(appId, appSecret,false);
        preferences= Common.getSharedPreferences(getApplicationContext());
        // An empty string is used as the custom user id when no token has been stored.
        String userToken=preferences.getString("_USER_TOKEN","");
        OffersManager.getInstance(this).setCustomUserId(userToken);
        OffersManager.getInstance(this).setUsingServerCallBack(true);
        DiyOfferWallManager.getInstance(TaskListActivity.this).checkDiyOffersAdConfig(false);
        DiyOfferWallManager.getInstance(TaskListActivity.this).onAppLaunch();
        // Runs last because it creates taskAdapter and starts the first page load.
        findView();

    }

    /**
     * 调用有米广告销毁接口，及时回收资源
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        OffersManager.getInstance(this).onAppExit();
        // Cancels the Volley requests tagged with this activity on mQueue, which findView has
        // replaced with the shared VolleyOnly queue.
        mQueue.cancelAll(this);
    }

    private void RefreshList() {
        // Clearing and notifying before the request keeps a refreshed page 1 from being appended
        // after the old rows.
        mPageIndex=1;
        customObjectArrayList.clear();
        taskAdapter.notifyDataSetChanged();
        loadYouMiList();
    }
    private void LoadList() {
        // If this page fails, the failure callbacks subtract one again, so the next scroll asks
        // for the same page.
        mPageIndex += 1;
        loadYouMiList();
    }

    private void findView() {
        // Replaces the queue created in onCreate, so onDestroy cancels requests on this shared
        // queue.
        mQueue= VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();
        swipe_container= (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // Takes up to four colours, which the refresh spinner cycles through.
        swipe_container.setColorScheme(android.R.color.holo_orange_dark,
                android.R.color.holo_red_dark,
                android.R.color.holo_blue_dark,
                android.R.color.white);
        swipe_container.setOnRefreshListener(this);
        tv_title= (TextView) findViewById(R.id.tv_title);
        tv_title.setText("做任务领运动基金");
        img_back=(ImageView)findViewById(R.id.img_back);
        img_back.setVisibility(View.VISIBLE);
        img_back.setOnClickListener(this);
        lv_task= (RefreshListView) findViewById(R.id.lv_task);
        taskAdapter=new TaskAdapter(this,customObjectArrayList);
        lv_task.setAdapter(taskAdapter);
        lv_task.setOnItemClickListener(this);
        lv_task.setOnLoadListener(this);
        // First request; mPageIndex is still 1 here.
        loadYouMiList();
    }

    /**
     * 加载有米积分墙任务列表
     */
    private void loadYouMiList() {
        startLoading();
        // Each page holds page_size_task (10) apps. The callbacks may arrive off the UI thread, so
        // list and view changes are posted with runOnUiThread.
        DiyOfferWallManager.getInstance(TaskListActivity.this).loadOfferWallAdList(1, mPageIndex, page_size_task, new AppSummaryDataInterface() {


            @Override
            public void onLoadAppSumDataSuccess(Context context, final AppSummaryObjectList summaryList) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        updateListView(summaryList);
                    }
                });
            }

            @Override
            public void onLoadAppSumDataFailed() {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Only a failed first page clears the list and stops the refresh spinner.
                        // A failed later page leaves the loaded rows and is asked for again by the
                        // next load.
                        if (mPageIndex==1){
                            taskAdapter.reset();
                            taskAdapter.notifyDataSetChanged();
                            swipe_container.setRefreshing(false);
                        } else {
                            mPageIndex -= 1;
                        }
                        stopLoadAndHide();
                        lv_task.loadComplete();
                        Toast.makeText(TaskListActivity.this, "请求失败，请检查网络～", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onLoadAppSumDataFailedWithErrorCode(int errorCode) {

                // Handled as in onLoadAppSumDataFailed; only the toast differs, showing errorCode.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (mPageIndex==1){
                            taskAdapter.reset();
                            taskAdapter.notifyDataSetChanged();
                            swipe_container.setRefreshing(false);
                        } else {
                            mPageIndex -= 1;
                        }
                        stopLoadAndHide();
                        lv_task.loadComplete();
                        Toast.makeText(TaskListActivity.this, String.format("请求错误，错误代码 ： %d， 请联系客服", errorCode), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

    }

    /**
     * Rows are appended to the adapter's backing list here, on the UI thread, and the adapter is
     * told about them.
     */
    private void updateListView(AppSummaryObjectList summaryList) {
        // A null or empty page goes to the else branch, which stops the indicators and shows a
        // toast but leaves mPageIndex unchanged; for example an empty page 3 leaves it at 3, so
        // the next scroll asks for page 4.
        if (summaryList!=null&&!summaryList.isEmpty()){
            for (int k=0;k<summaryList.size();k++){
                // In mode 6 an app becomes one row per extra task whose status is 0 or 1; an app
                // whose extra tasks have statuses 0, 2 and 1 gives two rows with indices 0 and 2.
                if (mRequestType==6) {
                    AppSummaryObject appSummaryObject = summaryList.get(k);
                        AppExtraTaskObjectList list = appSummaryObject.getExtraTaskList();
                        for (int j = 0; j < list.size(); j++) {
                            AppExtraTaskObject extraTaskObject = list.get(j);
                            if (extraTaskObject.getStatus() == 0 || extraTaskObject.getStatus() == 1) {
                                CustomObject customObject = new CustomObject();
                                customObject.setAppSummaryObject(summaryList.get(k));
                                customObject.setAppicon(null);
                                customObject.setShowMultSameAd(true);
                                customObject.setShowExtraTaskIndex(j);
                                customObjectArrayList.add(customObject);
                            }
                    }

                } else {
                    CustomObject customObject=new CustomObject();
                    customObject.setAppSummaryObject(summaryList.get(k));
                    customObject.setAppicon(null);
                    customObjectArrayList.add(customObject);
                }

            }

            // updateListView is already called from the UI thread, so this block runs at once
            // rather than later.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    taskAdapter.notifyDataSetChanged();
                    lv_task.loadComplete();
                    swipe_container.setRefreshing(false);
                    stopLoadAndHide();
                }
            });

            // The URL array covers every row, not just the new page: after a second page of 10
            // apps it holds 20 URLs. In mode 6 the same app's URL appears once for each of its
            // rows.
            String url[]=new String[customObjectArrayList.size()];
            for (int i=0;i<customObjectArrayList.size();i++){
                url[i]=customObjectArrayList.get(i).getAppSummaryObject().getIconUrl();
            }
            BitmapLoaderManager.loadBitmap(this,this,url);
        }else {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    stopLoadAndHide();
                    swipe_container.setRefreshing(false);
                    lv_task.loadComplete();
                    taskAdapter.notifyDataSetChanged();
                    Toast.makeText(TaskListActivity.this, "没有获取到更多的任务，晚点在来吧~", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void initLoginDialog(String msg) {
        // Skips the dialog when the activity is finishing, since showing a window for it would
        // fail.
        if (!isFinishing()){
            final AlertDialog dialog=new AlertDialog.Builder(this).create();
            dialog.setCanceledOnTouchOutside(true);
            // The dialog is shown before its window is customised, because the content view set
            // below replaces the built-in layout.
            dialog.show();
            Window window=dialog.getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setContentView(R.layout.dialog_login);
            window.setGravity(Gravity.CENTER);
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Clearing these flags lets the dialog take focus and bring up the soft keyboard
            // requested on the next line.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            TextView tv_login_toast=(TextView)window.findViewById(R.id.tv_login_toast);
            tv_login_toast.setText(msg);
            TextView tv_login_cancel=(TextView)window.findViewById(R.id.tv_login_cancel);
            tv_login_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            TextView tv_login_ok=(TextView)window.findViewById(R.id.tv_login_ok);
            tv_login_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Intent intent=new Intent(getApplicationContext(), UserLoginActivity.class);
                    // Request code 0; this file does not override onActivityResult.
                    startActivityForResult(intent, 0);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPointBalanceChange(float points) {

    }

    @Override
    public void onLoadBitmap(final String url, final Bitmap bitmap) {
        try {
            // Downloads can finish after the list is cleared by a refresh, so an empty or missing
            // adapter list is skipped.
            if (taskAdapter!=null&&taskAdapter.getData()!=null&&!taskAdapter.getData().isEmpty()){
                for (int i=0;i<taskAdapter.getData().size();i++){
                    // Every row with a matching URL receives the bitmap, so the several rows of
                    // one app in mode 6 share an icon, and each match posts its own refresh.
                    if (url.equals(taskAdapter.getItem(i).getAppSummaryObject().getIconUrl())){
                        taskAdapter.getItem(i).setAppicon(bitmap);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                taskAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //进入详情
        Intent intent=new Intent(this,OfferWallAdDetailActivity.class);
        // The tapped position is used directly as an index into customObjectArrayList to pick the
        // app summary sent to the detail screen.
        intent.putExtra("ad", customObjectArrayList.get(position).getAppSummaryObject());
        startActivity(intent);

    }

    @Override
    public void onRefresh() {
        // Swipe gesture from SwipeRefreshLayout; restarts from page 1.
        RefreshList();
    }

    @Override
    public void onLoad() {
        // Called by RefreshListView when the end of the list is reached; asks for the next page.
        LoadList();
    }
}
