/*
 * Shows a paged list of entries fetched from the getMyMoneyList endpoint with type "gonow", and
 * opens a tapped entry's open_url in CommonWebActivity. onCreate gets the preferences and the
 * shared Volley queue, then onCreateView builds the list and requests page 1. Each successful
 * response appends its moneylist rows to the list the adapter wraps and records the server's page
 * total. Stopping a scroll at the last row raises page_zhonglele and fetches the next page while
 * it is below that total, and a failed request rolls the page back. onRefresh empties the list and
 * starts again from page 1.
 */
package com.ralterex.run.main.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.StringRequest;
import com.ralterex.run.R;
import com.ralterex.run.adapter.FinancingAdapter;
import in.srain.cube.views.ptr.PtrFrameLayout;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.CommonWebActivity;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.widget.HeaderViewPagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinancingHoldFragment extends HeaderViewPagerFragment implements AbsListView.OnScrollListener{
	private Context mContext;
	private SharedPreferences preferences;
	private RequestQueue mQueue;
	private View view;
	private List<PathMap> list = new ArrayList<PathMap>();
	private FinancingAdapter financingAdapter;
	private ProgressDialog dialog;
	private ListView elv_happy_zhonglele;
	/**
	 * page_zhonglele is the page last requested and page_size_zhonglele is the number of rows
	 * asked for per page; both are sent with every request.
	 */
	private int page_zhonglele = 1, page_size_zhonglele = 10;
	/**
	 * total_zhonglele starts at 1, so scrolling loads no further page until a response reports a
	 * larger total.
	 */
	private int total_zhonglele = 1, current_zhonglele = 1;
	private PtrFrameLayout ptr;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		preferences = Common.getSharedPreferences(mContext);
		mQueue = VolleyOnly.getInstance(mContext.getApplicationContext()).getRequestQueue();
	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_zhonglele, null);
		initView(view);
		return view;
	}
	
	


	/**
	 * Shows a centred, translucent (alpha 0.8) progress dialog that the back key can cancel but a
	 * touch outside cannot. Each call makes a new dialog, and dismissDialog closes only the one
	 * made last.
	 */
	private void starDialogInfo() {
		dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.alpha = 0.8f;
		window.setAttributes(params);
		window.setGravity(Gravity.CENTER);
		dialog.show();
	}

	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	private void initView(View view) {
		elv_happy_zhonglele  = (ListView) view.findViewById(R.id.elv_happy_zhonglele);
		elv_happy_zhonglele.setOnScrollListener(this);
	
		// The adapter wraps the same list instance that responses append to, so calling setUpData
		// is enough to show new rows.
		financingAdapter  = new FinancingAdapter( mContext, list, elv_happy_zhonglele);
		
		// list is a field that can outlive the view, so it is emptied before the first request
		// fills it.
		list.clear();
			getZhongLeLeList();
			elv_happy_zhonglele.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (list != null && !list.isEmpty()) {
					Bundle bundle = new Bundle();
					// The adapter's item id for the tapped position is used as the index into
					// list; that entry's title and open_url become the title and url extras.
					bundle.putString("title",  list.get((int) parent.getAdapter().getItemId(position)).getString("title"));
					bundle.putString("url", list.get((int) parent.getAdapter().getItemId(position)).getString("open_url"));
					startActivity(new Intent(mContext, CommonWebActivity.class).putExtras(bundle));
				}
			}
		});
		
		}

	
	private void getZhongLeLeList() {
		
  		starDialogInfo();
  		StringRequest stringRequest = new StringRequest(Request.Method.POST,
  				"https://api.app.example/system/index.php/Client/OrderManage/getMyMoneyList/alt/json",
  				new Response.Listener<String>() {
  					@Override
  					public void onResponse(String response) {
  						// The dialog is closed before parsing, so it goes away whatever status
  						// comes back.
  						dismissDialog();
  						PathMap result = new PathMap(response);
  					
  						// Rows are appended rather than replaced, so pages build up in list. When
  						// there is no moneylist, the adapter is still set up and attached again.
  						if (result.getInt("status") == 200) {
  							if (result.getPathMap("show_data") != null) {
  	  							PathMap showData = result.getPathMap("show_data");
  															
  	  							if (showData.getList("moneylist", PathMap.class) != null) {
  	  									list.addAll(showData.getList("moneylist", PathMap.class));
		  							financingAdapter.setUpData();
		  							elv_happy_zhonglele.setAdapter(financingAdapter);
		  						}else {
		  							financingAdapter  .setUpData();
  									elv_happy_zhonglele.setAdapter(financingAdapter);
								}
							}
  							
  							// The total changes only when the response has a page object;
  							// otherwise the old total keeps limiting further loads.
  							if (result.get("page") != null) {
  								PathMap map_page = result.getPathMap("page");
  								total_zhonglele = map_page.getInt("total");
  	  							current_zhonglele = map_page.getInt("current");
							}
						} else {
							dismissDialog();
						}
  					}
  				},
  				new Response.ErrorListener() {

  					@Override
  					public void onErrorResponse(VolleyError error) {
  						dismissDialog();
  						// the next scroll to the bottom asks for this page again
  						if (page_zhonglele > 1) {
  							page_zhonglele--;
  						}
  					}
  				}) {
  			@Override
  			protected Map<String, String> getParams() {
  				Map<String, String> map = new HashMap<String, String>();
  			
  				// Volley calls getParams when it builds the POST body, so the page sent is
  				// whatever page_zhonglele holds at that moment. A missing stored token is sent as
  				// an empty string.
  				map.put("token", preferences.getString("_USER_TOKEN", ""));
  				map.put("type", "gonow");
  				map.put("page", page_zhonglele + "");
  				map.put("page_size", page_size_zhonglele + "");
  				return map;
  			}
  		};
  		
  		mQueue.add(stringRequest);
  	
	}


	/**
	 * Goes back to page 1 and empties both the adapter and list before requesting. total_zhonglele
	 * keeps its old value until the new response arrives.
	 */
	public void onRefresh() {
		financingAdapter.removeData();
		page_zhonglele = 1;
		list.clear();
		financingAdapter.notifyDataSetChanged();
		getZhongLeLeList();
	}



	@Override
	public View getScrollableView() {
		return elv_happy_zhonglele;
	}

	/**
	 * Paging is decided only when scrolling settles, so this callback has nothing to do.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Load the next page once scrolling stops at the last item
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Example: with 10 rows, a last visible position of 9 equals count - 1. If page is 1
			// and total is 3, page becomes 2 and page 2 is requested; if that request fails, the
			// error handler sets page back to 1.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				if (page_zhonglele < total_zhonglele) {
					page_zhonglele ++;
					getZhongLeLeList();
				}
			}
		}
		
		
		
	}


}
