/*
 * Shows a ranking list fetched from the server, with the current user's own rank, avatar, name,
 * step count and progress bar in a header row above it, and lets the user praise an entry in the
 * list. onCreate calls findView before getCosmicList, because the request callbacks write into the
 * header views and the adapter that findView creates. Both the list request and the praise request
 * send the stored user token. A failure whose body has status 250 opens a login prompt, and a
 * return from the login screen with result code 1 clears and reloads the list. The shared list
 * field backs the adapter, so each change to it is followed by notifyDataSetChanged.
 */
package com.ralterex.run.happy;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyOnly;
import com.android.volley.toolbox.ImageLoader;
import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.adapter.CosmicAdapter;
import com.ralterex.run.net.HttpError;
import com.ralterex.run.net.HttpKit;
import com.ralterex.run.net.HttpPathMapResp;
import com.ralterex.run.user.UserLoginActivity;
import com.ralterex.run.util.BitmapCache;
import com.ralterex.run.util.CircleImageView;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.PathMap;

import java.util.ArrayList;
import java.util.List;

public class CosmicListActivity extends BaseActivity implements View.OnClickListener{

	private ListView lv_cosmiclist;
	private RequestQueue mQueue;
	private CosmicAdapter cosmicAdapter;
	private ImageView img_back;
	private TextView tv_title;
	/**
	 * Backing list handed to the adapter by reference; responses append to it and praise results
	 * edit its entries in place.
	 */
	private List<PathMap> list=new ArrayList<PathMap>();
	private SharedPreferences preferences;
	private View top_view;
	private TextView tv_cosmic_ranking;//排名
	private CircleImageView img_cosmic_head;//头像
	private TextView tv_cosmic_name;//昵称
	private TextView tv_cosmic_step;//步行数后面是预期收益
	private ProgressBar prBar_step;
    private HttpKit httpKit = HttpKit.create();
    /**
     * A second client used only for praise posts, kept apart from the one that loads the list.
     */
    private HttpKit httpKit_good = HttpKit.create();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cosmiclist);
		// findView must run first: it sets the preferences, the queue, the adapter and the header
		// views that getCosmicList and its callback use.
		findView();
		getCosmicList();
	}

	/**
	 * Requests the ranking with the saved token, or an empty string if none is saved. On success
	 * it appends show_data.toplist to the list and fills the header from show_data.myinfo,
	 * skipping either part when its key is absent.
	 */
	private void getCosmicList() {
		PathMap pathMap = new PathMap();
		pathMap.put("token", preferences.getString("_USER_TOKEN", ""));
		httpKit.get(this, "/Promotion/TopList/index/alt/json", pathMap, new HttpPathMapResp() {
			@Override
			public void success(PathMap param) {
				if(param.get("show_data")!=null){
					PathMap data=param.getPathMap("show_data");
					if(data.get("toplist")!=null){
						// addAll appends rather than replaces, so a reload must clear the list
						// first, as onActivityResult does.
						list.addAll(data.getList("toplist",PathMap.class));
						cosmicAdapter.notifyDataSetChanged();
					}
					if(data.get("myinfo")!=null){
						PathMap my = data.getPathMap("myinfo");
						tv_cosmic_ranking.setText("第"+my.getString("mynumlist")+"名");
						img_cosmic_head.setDefaultImageResId(R.drawable.icon_person_head);
						img_cosmic_head.setErrorImageResId(R.drawable.icon_person_head);
						// A new ImageLoader with a fresh BitmapCache is built for each response,
						// on top of the shared request queue.
						ImageLoader imageLoader = new ImageLoader(mQueue, new BitmapCache());
						img_cosmic_head.setImageUrl(my.getString("head_portrait"), imageLoader);
						tv_cosmic_name.setText(my.getString("fullname"));
						// Example: mynum 8000 and today_interest_money 0.5 produce the text
						// 8000步≈0.5%.
						tv_cosmic_step.setText(my.getString("mynum") + "步≈" + my.getString("today_interest_money") + "%");
						// The raw step count is used as the progress value, so it is measured
						// against the bar's maximum from the layout; a count above that maximum
						// shows a full bar.
						prBar_step.setProgress(my.getInt("mynum"));
						cosmicAdapter.notifyDataSetChanged();
					}
				}
			}
			@Override
			public void fail(HttpError err) {
				// The error response body is parsed as a PathMap so its status field can be
				// checked.
				PathMap error = new PathMap(err.getResponse());
				// Status 250 brings up the login prompt with the server's message; any other
				// failure only shows the error message in a toast.
				if (error.getInt("status") == 250) {
					initLoginDialog(error.getString("message"));
				} else {
					Toast.makeText(CosmicListActivity.this, err.getMessage(), Toast.LENGTH_SHORT).show();
				}				
			}
		});
		
	}
	
	/**
	 * Shows a custom login prompt unless the activity is finishing. Cancel only closes it; OK
	 * closes it and starts UserLoginActivity with request code 0, which onActivityResult matches.
	 */
	private void initLoginDialog(String msg) {
		 if (!CosmicListActivity.this.isFinishing()) {
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			Window window = dialog.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			// The window content is replaced after show(), so the dialog displays the dialog_login
			// layout instead of an empty alert.
			window.setContentView(R.layout.dialog_login);
			window.setGravity(Gravity.CENTER);
			window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Clearing these flags lets the dialog window take focus and input-method input, and
			// the next line asks for the soft keyboard to be shown.
			window.clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			window.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			TextView tv_login_toast = (TextView) window.findViewById(R.id.tv_login_toast);
			tv_login_toast.setText(msg);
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
					startActivityForResult(new Intent(getApplicationContext(), UserLoginActivity.class), 0);
				}
			});
		}
	}
	
	/**
	 * Besides looking up views, this sets up the request queue, the preferences, the adapter and
	 * the praise click handler.
	 */
	private void findView(){
		mQueue = VolleyOnly.getInstance(getApplicationContext()).getRequestQueue();
		preferences = Common.getSharedPreferences(getApplicationContext());
		tv_title=(TextView) findViewById(R.id.tv_title);
		tv_title.setText("全宇宙排行榜");
		img_back=(ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);
		lv_cosmiclist=(ListView) findViewById(R.id.lv_cosmiclist);
		cosmicAdapter=new CosmicAdapter(this, list);
		// The own-rank row is inflated on its own and added as a list header, so it scrolls
		// together with the ranking.
		top_view=View.inflate(getApplicationContext(), R.layout.item_cosmic_own, null);
		tv_cosmic_ranking=(TextView) top_view.findViewById(R.id.tv_cosmic_ranking);//排名
		img_cosmic_head=(CircleImageView) top_view.findViewById(R.id.img_cosmic_head);//头像
		tv_cosmic_name=(TextView) top_view.findViewById(R.id.tv_cosmic_name);//昵称
		tv_cosmic_step=(TextView) top_view.findViewById(R.id.tv_cosmic_step);//步行数后面是预期收益
		prBar_step=(ProgressBar) top_view.findViewById(R.id.prBar_step);//进度条
		// The header is added before setAdapter is called, which older ListView versions require.
		lv_cosmiclist.addHeaderView(top_view);
		lv_cosmiclist.setAdapter(cosmicAdapter);
		cosmicAdapter.setOnClickGood(new CosmicAdapter.OnClickGood() {
			@Override
			public void onclick(int type,final int position) {
				// Only click type 0 sends a praise; other types are ignored.
				switch (type) {
				case 0:
					UpGood(position);
					break;
				default:
					break;
				}
			}
			private void UpGood(final int position) {
				PathMap pathMap = new PathMap();
				pathMap.put("token",preferences.getString("_USER_TOKEN", ""));
				// The praised entry is identified by the subscriber_identity of the list item at
				// the given position.
				pathMap.put("praise_subscriber_identity",list.get(position).getString("subscriber_identity"));
				httpKit_good.post(CosmicListActivity.this, "/Promotion/TopList/addPraise/alt/json", pathMap, new HttpPathMapResp() {
					@Override
					public void success(PathMap param) {
						// On success the entry is updated locally instead of reloading: praiseNum
						// goes up by one (for example 4 becomes 5) and is_praise is set to N.
						list.get(position).put("praiseNum", list.get(position).getInt("praiseNum")+1);
						list.get(position).put("is_praise", "N");
						cosmicAdapter.notifyDataSetChanged();
					}
					@Override
					public void fail(HttpError err) {
						// Same failure handling as the list request: status 250 opens the login
						// prompt, anything else shows a toast.
						PathMap error = new PathMap(err.getResponse());
						if (error.getInt("status") == 250) {
							initLoginDialog(error.getString("message"));
						} else {
							Toast.makeText(CosmicListActivity.this, err.getMessage(), Toast.LENGTH_SHORT).show();
						}						
					}
				});
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the login screen started from the prompt; result code 1 from it
		// triggers a full reload.
		if (requestCode == 0 && resultCode == 1) {
			// The list is cleared and the adapter notified before reloading, because getCosmicList
			// appends to the list.
			list.clear();
			cosmicAdapter.notifyDataSetChanged();
			getCosmicList();
		}
	}
	
}
