/*
 * Shows the signed-in user's orders as a paged, filterable list with sticky headers, loading each
 * page by a form POST that carries the token stored under "_USER_TOKEN". onCreateView binds the
 * views, asks the server for the two filter option sets, and loads the first unfiltered page.
 * Every order response flattens nested groups into the shared `list` and installs a new
 * DealContentAdapter over it. Scrolling to the bottom raises `page_deal` and fetches the next page
 * with the current filters. Picking a filter resets paging and refetches, and pull-to-refresh
 * clears both filters. Every request is tagged with the fragment so onDestroy can cancel whatever
 * is still pending.
 */
package com.ralterex.run.main.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ralterex.run.NormalWebActivity;
import com.ralterex.run.R;
import com.ralterex.run.adapter.AbstractSpinerAdapter;
import com.ralterex.run.adapter.CustemSpinerAdapter;
import com.ralterex.run.adapter.DealContentAdapter;
import com.ralterex.run.user.UserLoginActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.CustemObject;
import com.ralterex.run.util.PathMap;
import com.ralterex.run.util.listview.StickyListHeadersListView;
import com.ralterex.run.widget.SpinerPopWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DealContentFragment_financing extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        StickyListHeadersListView.OnHeaderClickListener, StickyListHeadersListView.OnStickyHeaderOffsetChangedListener,
        StickyListHeadersListView.OnStickyHeaderChangedListener, View.OnClickListener, View.OnTouchListener, AbstractSpinerAdapter.IOnItemSelectListener {

    /**
     * Buy-status key to display text, filled from the "buystatus" array of the status response.
     * Because it is a HashMap, the options appear in hash iteration order rather than the order
     * the server sent them.
     */
    private Map<String, String> spi1 = new HashMap<String, String>();

    
    /**
     * Order-status key to display text, filled from the "orderstatus" array; it feeds the second
     * pop window through nameList2.
     */
    private Map<String, String> spi2 = new HashMap<String, String>();
    
    private DealContentAdapter adapter;
    private SharedPreferences preferences;
    private View footer;

    /**
     * 1-based number of the page the next order request asks for. It is raised before a load-more
     * and lowered again when a page fails, as the response handlers below show.
     */
    private int page_deal = 1;
    /**
     * Sent as "page_size" with every order request.
     */
    private int page_size_deal = 15;
    /**
     * Taken from "page.total" in each order response and compared with page_deal, so it acts as a
     * page count. It starts at 1, so load-more stays off until a response reports more pages.
     */
    private int total_deal = 1;
    /**
     * Taken from "page.current" in each response and reset to 1 by onRefresh.
     */
    private int current_deal = 1;
    /**
     * Orders gathered across all loaded pages. It backs each new DealContentAdapter and is indexed
     * directly in onItemClick, so its positions must match the list view's positions. onRefresh
     * and setData clear it.
     */
    private List<PathMap> list = new ArrayList<PathMap>();
    /**
     * Each successful load appends the "time" of every entry in list, not only the new ones, so
     * two pages of 15 leave 15 + 30 = 45 entries here. No code here clears it.
     */
    private List<String> tagList = new ArrayList<String>();


    private SwipeRefreshLayout swipe_container;

    private StickyListHeadersListView lvContent;

    private TextView tvWhenEmpty;

    /**
     * Enables the header fade in onStickyHeaderOffsetChanged. Nothing reassigns it, so the fade is
     * always on.
     */
    private boolean fadeHeader = true;

    private SpinerPopWindow mSpinerPopWindow,mSpinerPopWindow2;
    private AbstractSpinerAdapter mAdapter,mAdapter2;
    private RelativeLayout screeing1_rl,screeing1_r2;
    private TextView tv_pop1_title,tv_pop2_title;
    private LinearLayout deal_screening_ll;
    /**
     * 0 until a filter bar is tapped; then 1 for the buy-status window or 2 for the order-status
     * window. Both windows report picks to the same listener (this), so setData reads this value
     * to know which filter a position belongs to.
     */
    private int screeningFlag = 0;
    /**
     * Only the dialog from the latest starDialogInfo call is kept, so dismissDialog can close only
     * that one.
     */
    private ProgressDialog dialog;
    private RequestQueue mQueue;

    /**
     * Filter keys sent by loadCurrentPageInfo and screeningToData. An empty string means no filter
     * on that field. initDealData does not send either key.
     */
    private String buyStatus = "";
	private String orderStatus = "";

    /**
     * Null until the status response succeeds. The pop windows get their item listener in that
     * same handler, so setData cannot run before these lists exist.
     */
    private List<CustemObject> nameList1,nameList2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every getParams below reads the token from these preferences.
        preferences = Common.getSharedPreferences(getActivity());
        // One request queue per fragment, so onDestroy's cancelAll(this) covers every request this
        // fragment sends.
        mQueue = Volley.newRequestQueue(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_person_deal_financing, container, false);
        // setupViews must run first: the response handlers of the two requests below use the pop
        // windows, adapters, swipe_container and lvContent that it creates. The two requests run
        // at the same time, and their responses may arrive in either order.
        setupViews(v);
        initSpinnerItemData();
        initDealData();
        return v;
    }

    /**
     * Shows a centred progress dialog with an 80% opaque window. The back key can cancel it, but a
     * touch outside cannot.
     */
    private void starDialogInfo() {
        dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(false);
        dialog.setCanceledOnTouchOutside(false);//设置屏幕不可点击
        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        //设置背景的透明度
        lp.alpha =0.8f;//0.0-1.0
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);

        dialog.show();
    }

    private void dismissDialog() {
        // The dialog exists only after a starDialogInfo call, and screeningToData never calls it.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Fetches the two filter option sets. On status 200 with "show_data", each array of {key, val}
     * objects goes into spi1 or spi2, and the option lists, adapters and listener are then
     * attached. A failed request is ignored, which leaves both pop windows empty and without a
     * listener.
     */
    private void initSpinnerItemData() {
        String url = "https://api.orderservice.example/system/index.php/Client/OrderList/getsutatulist/alt/json";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        PathMap result = new PathMap(response);
                        // The show_data check guards the getPathMap calls below.
                        if (result.getInt("status") == 200 && result.getString("show_data") != null) {
                        	List<PathMap> list;
                        	String val;
                        	String key;
                            list = result.getPathMap("show_data").getList("buystatus", PathMap.class);
                            for (PathMap pathMap : list) {
                            	val = pathMap.getString("val");
                            	key = pathMap.getString("key");
                            	// If the server repeats a key, the later entry's text replaces the
                            	// earlier one.
                            	spi1.put(key, val);
                            }
                            Log.i("showList", spi1.toString());


                            list = result.getPathMap("show_data").getList("orderstatus", PathMap.class);
                            for (PathMap pathMap : list) {
                            	val = pathMap.getString("val");
                            	key = pathMap.getString("key");
                            	spi2.put(key, val);
                            }

                            // Only here do the pop windows receive adapters and this fragment as
                            // item listener, so no option can be picked until this response
                            // succeeds.
                            nameList1 = getSpinnerData(spi1);
                            mAdapter.refreshData(nameList1, 0);
                            mSpinerPopWindow.setAdatper(mAdapter);
                            mSpinerPopWindow.setItemListener(DealContentFragment_financing.this);
                            
                            nameList2 = getSpinnerData(spi2);
                            mAdapter2.refreshData(nameList2, 0);
                            mSpinerPopWindow2.setAdatper(mAdapter2);
                            mSpinerPopWindow2.setItemListener(DealContentFragment_financing.this);
                            
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("token", preferences.getString("_USER_TOKEN", ""));
                return map;
            }

        };
        // The tag lets onDestroy cancel this request.
        stringRequest.setTag(this);
        mQueue.add(stringRequest);
    }


    /**
     * Loads page page_deal with no filters behind a progress dialog. On success the orders are
     * appended to list and the page counters are updated.
     */
    private void initDealData() {
        starDialogInfo();
        String url = "https://api.orderservice.example/system/index.php/Client/OrderList/clientOrderList/alt/json";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Both busy indicators stop before any parsing, so they clear even when
                        // the body turns out empty.
                        dismissDialog();
                        swipe_container.setRefreshing(false);
                        Log.i("test_r", response);
                        // An empty or null body changes neither list nor paging.
                        if (response != null && response.length() > 0) {
                            PathMap result = new PathMap(response);
                            if (result.getInt("status") == 200) {
                                if (result.getString("show_data") != null) {
                                    // "OrderList" is a list of groups, each with its own
                                    // "orderlist" array. The loops flatten them in order, so
                                    // groups of 2 and 3 orders append 5 entries.
                                    if (result.getPathMap("show_data").getList("OrderList", PathMap.class) != null &&
                                            result.getPathMap("show_data").getList("OrderList", PathMap.class).size() > 0) {
                                        List<PathMap> orderGroups = result.getPathMap("show_data").getList("OrderList", PathMap.class);
                                        List<PathMap> groupOrders;
                                        List<PathMap> orders = new ArrayList<PathMap>();
                                        for (int i = 0; i < orderGroups.size(); i++) {
                                            groupOrders = orderGroups.get(i).getList("orderlist", PathMap.class);
                                            for (int j = 0; j < groupOrders.size(); j++) {
                                                orders.add(groupOrders.get(j));
                                            }
                                        }
                                        list.addAll(orders);
                                        for (PathMap pathMap : list) {
                                            tagList.add(pathMap.getString("time"));
                                        }
                                        // A new adapter is built over the whole list on every
                                        // load, instead of notifying the old one.
                                        adapter = new DealContentAdapter(getActivity(), list);
                                        lvContent.setAdapter(adapter);
                                    } else {
                                        // This empty state also hides the filter bar, which the
                                        // other two loaders leave visible.
                                        tvWhenEmpty.setText("当前没有交易信息");
                                        deal_screening_ll.setVisibility(View.GONE);
                                        tvWhenEmpty.setVisibility(View.VISIBLE);
                                    }
                                }
                                // Without a "page" object the old total is kept, so load-more
                                // stays limited to the last known count.
                                if (result.get("page") != null) {
                                    PathMap map_page = result.getPathMap("page");
                                    total_deal = map_page.getInt("total");
                                    current_deal = map_page.getInt("current");
                                }
                            } else {
                                // A non-200 status undoes the page step. After a refresh this
                                // takes page_deal from 1 to 0, so the next load-more asks for page
                                // 1.
                                page_deal--;
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure stops both indicators and leaves list and paging unchanged.
                dismissDialog();
                swipe_container.setRefreshing(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                // Volley calls getParams when it builds the request body, so page_deal is read
                // then, not when the request object is created.
                map.put("token", preferences.getString("_USER_TOKEN", ""));
                map.put("page", page_deal + "");
                map.put("page_size", page_size_deal + "");
                return map;
            }

        };
        stringRequest.setTag(this);
        mQueue.add(stringRequest);
    }

    @SuppressWarnings("deprecation")
	private void initLoginDialog(String login) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Window window = dialog.getWindow();
        // The transparent window background lets the dialog_login layout draw its own shape.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setContentView(R.layout.dialog_login);
        window.setGravity(Gravity.CENTER);
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Clearing these flags lets the window take focus and attach the soft keyboard, which the
        // next line asks to show.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        TextView tv_login_toast = (TextView) window.findViewById(R.id.tv_login_toast);
        tv_login_toast.setText(login);
        TextView tv_login_cancel = (TextView) window.findViewById(R.id.tv_login_cancel);
        tv_login_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView tv_login_ok = (TextView) window.findViewById(R.id.tv_login_ok);
        tv_login_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivityForResult(new Intent(getActivity(), UserLoginActivity.class), 0);
            }
        });
    }


    private void setupViews(View v) {
        footer = getActivity().getLayoutInflater().inflate(R.layout.footer_layout, null);

        tv_pop1_title = (TextView) v.findViewById(R.id.tv_pop1_title);
        tv_pop2_title = (TextView) v.findViewById(R.id.tv_pop2_title);

        // Both pop windows and their adapters are created here, before either request runs,
        // because the status response handler fills them.
        mSpinerPopWindow = new SpinerPopWindow(getActivity());
        mSpinerPopWindow2 = new SpinerPopWindow(getActivity());

        mAdapter = new CustemSpinerAdapter(getActivity());
        mAdapter2 = new CustemSpinerAdapter(getActivity());

        tvWhenEmpty = (TextView) v.findViewById(R.id.tv_when_empty);
        screeing1_rl = (RelativeLayout) v.findViewById(R.id.screeing1_rl);
        screeing1_rl.setOnClickListener(this);
        
        screeing1_r2 = (RelativeLayout) v.findViewById(R.id.screeing1_r2);
        screeing1_r2.setOnClickListener(this);
        
        deal_screening_ll = (LinearLayout) v.findViewById(R.id.deal_screening_ll);
        swipe_container = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipe_container.setColorScheme(android.R.color.holo_orange_dark,
                android.R.color.holo_red_dark,
                android.R.color.holo_blue_dark,
                android.R.color.white);
        // A pull gesture calls onRefresh.
        swipe_container.setOnRefreshListener(this);
        lvContent = (StickyListHeadersListView) v.findViewById(R.id.lv_content);
        lvContent.setOnItemClickListener(this);
        lvContent.setOnHeaderClickListener(this);
        lvContent.setOnStickyHeaderChangedListener(this);
        lvContent.setOnStickyHeaderOffsetChangedListener(this);
        lvContent.setDrawingListUnderStickyHeader(true);
        lvContent.setAreHeadersSticky(true);
        // See onTouch: this listener removes itself on the first touch.
        lvContent.setOnTouchListener(this);
        lvContent.setOnScrollListener(this);
    }

    /**
     * Turns each map entry into a CustemObject whose key is sent to the server and whose data is
     * shown to the user. An empty map gives an empty list.
     */
    private List<CustemObject> getSpinnerData(Map<String, String> spi) {
		List<CustemObject> nameList = new ArrayList<CustemObject>();
		Iterator<Map.Entry<String, String>> entries = spi.entrySet().iterator();
		Map.Entry<String, String> set;
		String key;
		String data;
		CustemObject object;
		if (entries != null) {
			while (entries.hasNext()) {
				set = entries.next();
				key = set.getKey();
				data = set.getValue();
				object = new CustemObject();
				object.data = data;
				object.key = key;
				nameList.add(object);
			}
		}
		Log.i("buystatus",nameList.toString());
		return nameList;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling every request tagged with this fragment stops Volley from delivering
        // responses that would touch the fragment's views after it is destroyed.
        mQueue.cancelAll(this);
    }
    @Override
    public void onRefresh() {
        // Resets paging, clears the orders, and notifies the old adapter so the rows vanish at
        // once. It then clears both filters, restores both titles to their prompt text, and
        // reloads page 1 unfiltered.
        current_deal = 1;
        page_deal = 1;
        list.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        buyStatus = orderStatus = "";
        tv_pop1_title.setText("请选择");
        tv_pop2_title.setText("请选择");
        initDealData();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Load-more fires when scrolling stops with the last row visible. With an empty list, both
        // sides equal -1, so an idle scroll also fires it.
        if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
            // With total_deal 3 and page_deal 1, stopping at the bottom asks for page 2 and then
            // page 3. At page 3 the toast shows instead.
            if (page_deal < total_deal) {
                page_deal++;
                // Load-more goes through screeningToData, so the current filters stay applied and
                // no progress dialog appears.
                screeningToData();
            } else {
                Toast.makeText(getActivity(), "没有更多了", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same flow as initDealData, but it sends both filter keys and parses the body without first
     * checking that it is empty.
     */
    private void loadCurrentPageInfo() {
        starDialogInfo();
        String url = "https://api.orderservice.example/system/index.php/Client/OrderList/clientOrderList/alt/json";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dismissDialog();
                        swipe_container.setRefreshing(false);
                        PathMap result = new PathMap(response);


                        if (result.getInt("status") == 200) {
                            if (result.getString("show_data") != null) {
                                if (result.getPathMap("show_data").getList("OrderList", PathMap.class) != null &&
                                        result.getPathMap("show_data").getList("OrderList", PathMap.class).size() > 0) {
                                	List<PathMap> orderGroups = result.getPathMap("show_data").getList("OrderList", PathMap.class);
                                    List<PathMap> groupOrders;
                                    List<PathMap> orders = new ArrayList<PathMap>();
                                    for (int i = 0; i < orderGroups.size(); i++) {
                                        groupOrders = orderGroups.get(i).getList("orderlist", PathMap.class);
                                        for (int j = 0; j < groupOrders.size(); j++) {
                                            orders.add(groupOrders.get(j));
                                        }
                                    }
                                    list.addAll(orders);
                                    for (PathMap pathMap : list) {
										tagList.add(pathMap.getString("time"));
									}
                                    adapter = new DealContentAdapter(getActivity(), list);
                                    lvContent.setAdapter(adapter);
                                } else {
                                    // Unlike initDealData, the filter bar stays visible.
                                    tvWhenEmpty.setText("当前没有交易信息");
                                    tvWhenEmpty.setVisibility(View.VISIBLE);
                                }
                            }
                            if (result.get("page") != null) {
                                PathMap map_page = result.getPathMap("page");
                                total_deal = map_page.getInt("total");
                                current_deal = map_page.getInt("current");
                            }
                        } else {
                            // A non-200 status undoes the page step, as in initDealData.
                            page_deal--;
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissDialog();
                swipe_container.setRefreshing(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("token", preferences.getString("_USER_TOKEN", ""));
                map.put("page", page_deal + "");
                map.put("page_size", page_size_deal + "");
                map.put("buystatus", buyStatus);
                map.put("orderstatus", orderStatus);
                return map;
            }

        };
        stringRequest.setTag(this);
        mQueue.add(stringRequest);
    }

    /**
     * Serves both filter changes and load-more. It appends the requested page to list without a
     * progress dialog, so only the swipe indicator is stopped.
     */
    private void screeningToData() {


        String url = "https://api.orderservice.example/system/index.php/Client/OrderList/clientOrderList/alt/json";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        swipe_container.setRefreshing(false);
                        PathMap result = new PathMap(response);
                        // A non-200 status here leaves page_deal unchanged, unlike the other two
                        // loaders.
                        if (result.getInt("status") == 200) {
                            if (result.getString("show_data") != null) {
                                if (result.getPathMap("show_data").getList("OrderList", PathMap.class) != null &&
                                        result.getPathMap("show_data").getList("OrderList", PathMap.class).size() > 0) {
                                	
                                	List<PathMap> orderGroups = result.getPathMap("show_data").getList("OrderList", PathMap.class);
                                    List<PathMap> groupOrders;
                                    List<PathMap> orders = new ArrayList<PathMap>();
                                    for (int i = 0; i < orderGroups.size(); i++) {
                                        groupOrders = orderGroups.get(i).getList("orderlist", PathMap.class);
                                        for (int j = 0; j < groupOrders.size(); j++) {
                                            orders.add(groupOrders.get(j));
                                        }
                                    }

                                    // For a filter change, setData has already emptied list, so
                                    // this holds only the filtered first page.
                                    list.addAll(orders);

                                    for (PathMap pathMap : list) {
										tagList.add(pathMap.getString("time"));
									}

                                    adapter = new DealContentAdapter(getActivity(), list);
                                    lvContent.setAdapter(adapter);

                                } else {
                                    // An empty result still installs a new adapter over list.
                                    // After setData cleared it, the old rows go away. After an
                                    // empty load-more page, the earlier rows stay, and the message
                                    // shows as well.
                                    adapter = new DealContentAdapter(getActivity(), list);
                                    lvContent.setAdapter(adapter);
                                    tvWhenEmpty.setText("当前没有交易信息");
                                    tvWhenEmpty.setVisibility(View.VISIBLE);
                                }
                            }
                            if (result.get("page") != null) {
                                PathMap map_page = result.getPathMap("page");
                                total_deal = map_page.getInt("total");
                                current_deal = map_page.getInt("current");
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipe_container.setRefreshing(false);
                // the next scroll to the bottom asks for this page again
                if (page_deal > 1) {
                    // The guard keeps page_deal at least 1, so a failed filtered first page is
                    // asked for again as page 1.
                    page_deal--;
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("token", preferences.getString("_USER_TOKEN", ""));
                map.put("page", page_deal + "");
                map.put("page_size", page_size_deal + "");
               
                map.put("buystatus", buyStatus);
                Log.i("buystatus","buy"+buyStatus);
                
                map.put("orderstatus", orderStatus);
	                Log.i("buystatus","ord"+orderStatus);
                return map;
            }

        };
        stringRequest.setTag(this);
        mQueue.add(stringRequest);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The listener removes itself on the first touch and returns false. The list still handles
        // that touch, and this runs at most once.
        v.setOnTouchListener(null);
        return false;
    }

    @Override
    public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onStickyHeaderOffsetChanged(StickyListHeadersListView l, View header, int offset) {
        // setAlpha needs API 11, hence the version check. The alpha drops linearly with the
        // offset: a 40-pixel header at offset 20 gets 1 - 20/40 = 0.5, and an offset equal to the
        // height gives 0.
        if (fadeHeader && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            header.setAlpha(1 - (float) offset / header.getMeasuredHeight());
        }
    }

    @Override
    public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position indexes list directly, so each row must map one-to-one to an entry of list.
        String open_url = list.get(position).getString("open_url");
        Log.i("test_r", open_url);
        String phone_num = list.get(position).getString("tel");
        Intent intent = new Intent(getActivity(), NormalWebActivity.class);
        // The detail screen gets the entry's "open_url", a fixed title and the entry's "tel".
        intent.putExtra("open_url", open_url);
        intent.putExtra("title_txt", "详情");
        intent.putExtra("phone_num", phone_num);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Records which filter was tapped before showing its window, so the shared item callback
        // can tell them apart.
        switch (v.getId()) {
            case R.id.screeing1_rl:
                screeningFlag = 1;
                showSpinWindow();
                break;
            case R.id.screeing1_r2:
                screeningFlag = 2;
                showSpinWindow();
                break;
            default:
                break;
        }
    }

    private void showSpinWindow() {
        if (screeningFlag == 1) {
            // The window takes the filter bar's full width and drops down below it.
            mSpinerPopWindow.setWidth(deal_screening_ll.getWidth());
            mSpinerPopWindow.showAsDropDown(deal_screening_ll);
        } else if (screeningFlag == 2) {
        	mSpinerPopWindow2.setWidth(deal_screening_ll.getWidth());
            mSpinerPopWindow2.showAsDropDown(deal_screening_ll);
        }
    }

    /**
     * Applies a picked option to the filter chosen by screeningFlag. It sets that filter's key,
     * resets to page 1, clears the rows, and fetches filtered data. The other filter's key is
     * kept, so the two filters combine. Out-of-range positions are ignored.
     */
    private void setData(int pos) {
        // The empty-state message is hidden before the new request. Only an empty response shows
        // it again.
        tvWhenEmpty.setVisibility(View.GONE);
        if (screeningFlag == 1) {
        	if (pos >= 0 && pos < nameList1.size()) {
     		   CustemObject value = nameList1.get(pos);
     		   tv_pop1_title.setText(value.toString());
     		   buyStatus = value.key;
                page_deal = 1;
                list.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
     		   screeningToData();
     	   }
        } else if (screeningFlag == 2) {
        	if (pos >= 0 && pos < nameList2.size()) {
        		CustemObject value = nameList2.get(pos);
        		tv_pop2_title.setText(value.toString());
        		orderStatus = value.key;
                page_deal = 1;
                list.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
        		screeningToData();
        	  }
		}
        
    }

    @Override
    public void onItemClick(int pos) {
        setData(pos);
    }
}
