/*
 * Displays a finished run from a History passed in the intent. Each route segment becomes a green
 * polyline, each gap from one segment's last point to the next segment's first point becomes a red
 * dotted line, and start and end markers are placed. The camera then zooms to the route's last
 * point, and a footer shows the stored time, distance, steps, speed and calories. Tapping the map
 * slides the footer out of view or back. The share button asks the map for a screenshot; the
 * callback writes it as a PNG under external storage, and the handler passes its name and the
 * stats to ShowJoinActivity, then closes this screen.
 */
package com.ralterex.run;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.ralterex.run.entity.History;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ShowHistoryDetailActivity extends BaseActivity implements
		View.OnClickListener, AMap.OnMapClickListener,
		AMap.OnMapScreenShotListener {

	private static final int START_FLAG = 900;
	private static final int END_FLAG = 901;
	private static final int SHOW_TO_JOIN = 903;
	private RelativeLayout footer_rl;
	private View completeChild;
	/**
	 * True while the footer is slid down out of view; onMapClick reads it to choose the direction
	 * of the next slide.
	 */
	private boolean rlIsHide;
	private MapView mapView;
	private MarkerOptions markerOption;
	/**
	 * Reassigned for every route point in getIntentExtra, so after that loop it holds the last
	 * point of the last segment, or stays null for an empty route.
	 */
	private LatLng latLng;
	private AMap aMap;
	private Object marker;
	/**
	 * Scratch buffers reused by getIntentExtra: the first collects one segment at a time, the
	 * second at most two gap points, and both are cleared after each drawing.
	 */
	private List<LatLng> drawLineLatLng = new ArrayList<LatLng>();
	private List<LatLng> drawPauseLineLatLng = new ArrayList<LatLng>();
	/**
	 * Footer height in pixels, set after the first layout pass; until then it is 0 and a slide
	 * moves nothing.
	 */
	private int rl_height;
	private String useTime;
	private float totalDistance;
	private int resultStep;
	private float avgSpeed;
	private float cal;

	/**
	 * Route segments in recording order; each map carries Double values under "latitude" and
	 * "longitude".
	 */
	private List<List<Map>> router;
	private History history;
	private DecimalFormat df;
	/**
	 * Relative name starting with a slash, appended to the external storage directory both here
	 * and in ShowJoinActivity.
	 */
	private String shootFileName;
	private ImageView iv_join_to;
	private String identity;

	private Animation translateUp;
	private Animation translateDown;

	/**
	 * SHOW_TO_JOIN is sent by onMapScreenShot once shootFileName is set and the file written. The
	 * extra keys here must match the ones ShowJoinActivity reads.
	 */
	private Handler handler = new Handler() {
		// Handler() binds to the looper of the thread that builds the activity, so this runs on
		// the main thread and may start activities.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_TO_JOIN:
				stopLoadAndHide();
				Intent intent = new Intent(ShowHistoryDetailActivity.this, ShowJoinActivity.class);
				intent.putExtra("shoot_file_name", shootFileName);
				intent.putExtra("identity", identity);
				intent.putExtra("totalDistance", totalDistance);
				intent.putExtra("useTime", useTime);
				intent.putExtra("resultStep", resultStep);
				intent.putExtra("avgSpeed", avgSpeed);
				intent.putExtra("cal", cal);
				startActivity(intent);
				// Finishing removes the detail screen from the back stack once the share screen is
				// started.
				finish();
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_history_detail);
		// Two fixed decimals with at least one integer digit, e.g. 5.234 shows as 5.23.
		df = new DecimalFormat("######0.00");
		mapView = (MapView) findViewById(R.id.map);
		iv_join_to = (ImageView) findViewById(R.id.iv_join_to);
		iv_join_to.setOnClickListener(this);
		footer_rl = (RelativeLayout) findViewById(R.id.rl_footer_view);

		mapView.onCreate(savedInstanceState);
		// init() must come before getIntentExtra(), which adds markers and polylines through aMap
		// and markerOption. getIntentExtra() must come before setFooterView(), which reads history.
		init();
		getIntentExtra();
		// Receives the last route point left in latLng; an empty route leaves it null and the
		// camera stays where it is.
		setNormalLoc(latLng);
		setFooterView();
	}

	private void setFooterView() {
		// Only registers the listener; rl_height is filled in later, once the footer has been laid
		// out.
		getRlHeight(footer_rl);
		completeChild = View.inflate(this,
				R.layout.sport_complete_footer_child, null);
		footer_rl.addView(completeChild, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		initCompleteChild();
		setAnimation();
	}

	private void setAnimation() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int y = size.y;
		final RelativeLayout.LayoutParams rlparam = (RelativeLayout.LayoutParams) footer_rl
				.getLayoutParams();
		translateDown = new TranslateAnimation(0.0f, 0.0f, 0, rlparam.height);
		translateDown.setDuration(500);
		translateDown.setFillAfter(true);
		translateDown.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				rlIsHide = true;
			}
		});

		translateUp = new TranslateAnimation(0.0f, 0.0f, rlparam.height, 0.0f);
		translateUp.setDuration(500);
		translateUp.setFillAfter(true);
		translateUp.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				rlIsHide = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}

	/** 添加监听，获取footer_view的高度 */
	private void getRlHeight(final RelativeLayout rl) {
		ViewTreeObserver vto = rl.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so the height is read once, on the first layout pass, and later
				// layouts do not overwrite it.
				rl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				rl_height = rl.getHeight();
			}
		});
	}

	/** 垂直向上滑动 */
	private void verticalUpRun(final View view) {
		// The flag flips at once, before the 500 ms slide ends, so a second tap during the slide
		// reverses the direction.
		rlIsHide = false;
		// Translation runs from rl_height to 0, moving the footer from below its place back into
		// it.
		ValueAnimator animator = ValueAnimator.ofFloat(rl_height, 0);
		animator.setTarget(view);
		animator.setDuration(500).start();
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				view.setTranslationY((Float) animation.getAnimatedValue());
			}
		});
	}

	private void verticalDownRun(final View view) {
		rlIsHide = true;
		// Translation from 0 to rl_height pushes the footer down by its own height, out of view at
		// the bottom.
		ValueAnimator animator = ValueAnimator.ofFloat(0, rl_height);
		animator.setTarget(view);
		animator.setDuration(500).start();
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				view.setTranslationY((Float) animation.getAnimatedValue());
			}
		});
	}

	/**
	 * Copies the stats from history into the fields that the share flow passes on later, and shows
	 * them. The distance, speed and calorie strings go through Float.parseFloat, so a null or
	 * non-numeric value throws.
	 */
	protected void initCompleteChild() {
		TextView tv_start_time = (TextView) completeChild
				.findViewById(R.id.tv_start_time);
		tv_start_time.setText(history.getStartTime());
		TextView user_time_target = (TextView) completeChild
				.findViewById(R.id.use_time_hour);
		useTime = history.getUseTime();
		user_time_target.setText(useTime);
		TextView distance = (TextView) completeChild
				.findViewById(R.id.distance);
		totalDistance = Float.parseFloat(history.getDistance());
		// Distance is divided by 1000 before display, e.g. "5234" shows as 5.23.
		distance.setText(df.format(totalDistance / 1000) + "");

		TextView use_step = (TextView) completeChild.findViewById(R.id.use_step);
		// A null or empty step string leaves resultStep at its default 0, and 0 is what is shown.
		if (history.getStep() != null && !history.getStep().equals("")) {
			resultStep = Integer.parseInt(history.getStep());
		}
		use_step.setText(resultStep+"");
		TextView speed = (TextView) completeChild.findViewById(R.id.speed);
		avgSpeed =Float.parseFloat(history.getSpeed());
		speed.setText(df.format(avgSpeed) + "");
		TextView calorie = (TextView) completeChild.findViewById(R.id.calorie);
		cal = Float.parseFloat(history.getCalorie());
		calorie.setText(df.format(cal) + "");
	}

	private void getIntentExtra() {
		// The intent must carry a History under "historyObj". A missing extra makes history null, and
		// the next line then fails.
		history = (History) getIntent().getSerializableExtra("historyObj");
		router = history.getRouters();
		identity = history.getIdentity();
		double latitude = 0, longitude = 0;
		// Worked example with segments A of three points and B of two: A0 gets the start marker.
		// In segment 0 only A2 enters the gap list. At B0 the list holds A2 and B0, so a red
		// dotted line joins them and the list is cleared. B1 gets the end marker and enters the
		// gap list alone, so nothing more is drawn from it.
		for (int i = 0; i < router.size(); i++) {
			for (int j = 0; j < router.get(i).size(); j++) {
				latitude = (Double) router.get(i).get(j).get("latitude");
				longitude = (Double) router.get(i).get(j).get("longitude");
				// Because of the else-if, a route of one single point gets only the start marker.
				if (i == 0 && j == 0) {
					addPointerMark(START_FLAG, new LatLng(latitude, longitude));
				} else if (i == router.size() - 1
						&& j == router.get(router.size() - 1).size() - 1) {
					addPointerMark(END_FLAG, new LatLng(latitude, longitude));
				}

				// 画暂停线
				if (i == 0) {
					if (j == router.get(i).size() - 1) {
						latLng = new LatLng(latitude, longitude);
						drawPauseLineLatLng.add(latLng);
					}
				} else {
					if (j == 0 || j == router.get(i).size() - 1) {
						latLng = new LatLng(latitude, longitude);
						drawPauseLineLatLng.add(latLng);
					}
				}
				// A second point completes a gap, so the line is drawn and the list emptied at
				// once, leaving room for the next pair.
				if (drawPauseLineLatLng.size() > 1) {
					drawPauseLine(drawPauseLineLatLng);
					Log.i("pa", drawPauseLineLatLng.toString());
					drawPauseLineLatLng.clear();
				}
				Log.i("his", latitude+"");
				Log.i("his", longitude+"");
				latLng = new LatLng(latitude, longitude);
				drawLineLatLng.add(latLng);
			}
			// Drawn once per segment; drawLine skips a segment of fewer than two points.
			drawLine(drawLineLatLng);
			drawLineLatLng.clear();
		}
	}

	private void setNormalLoc(LatLng latLng) {
		if (latLng != null) {
			aMap.animateCamera(getCameraUpdate(latLng, 16f), 1000, null);
		}
	}

	private CameraUpdate getCameraUpdate(LatLng latLng, float zoom) {
		return CameraUpdateFactory.newLatLngZoom(latLng, zoom);
	}

	private void init() {
		markerOption = new MarkerOptions();
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		aMap.setOnMapClickListener(this);
	}

	private void addPointerMark(int flag, LatLng latlng) {
		// The single MarkerOptions is reused: its position and icon are overwritten before each
		// addMarker call.
		markerOption.position(latlng);
		if (flag == START_FLAG) {
			markerOption.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.start_pointer_mark));
		} else {
			markerOption.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.end_pointer_mark));
		}
		marker = aMap.addMarker(markerOption);
	}

	/**
	 * Each lifecycle call is forwarded to the MapView, which relies on them to manage its own
	 * rendering and state.
	 */
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	private void drawLine(List<LatLng> drawLineLatLng) {
		if (drawLineLatLng != null && drawLineLatLng.size() > 1) {
			aMap.addPolyline((new PolylineOptions()).addAll(drawLineLatLng)
					.color(Color.GREEN).width(14));
		}
	}

	private void drawPauseLine(List<LatLng> drawPauseLineLatLng) {
		if (drawPauseLineLatLng != null && drawPauseLineLatLng.size() > 1) {
			aMap.addPolyline((new PolylineOptions()).addAll(drawPauseLineLatLng)
					.color(Color.RED).setDottedLine(true).width(14));
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// Each tap reverses the footer's current state.
		if (rlIsHide) {
			verticalUpRun(footer_rl);
		} else {
			verticalDownRun(footer_rl);
		}
	}

	protected void screenShoot() {
		if (aMap != null) {
			// The bitmap arrives later in onMapScreenShot, not from this call.
			aMap.getMapScreenShot(this);
			aMap.invalidate();
		}
	}

	@Override
	public void onMapScreenShot(Bitmap bitmap) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// Local time down to the second, so two shots in the same second share one name.
		shootFileName = "/test_" + sdf.format(new Date()) + ".png";
		// With no bitmap nothing is written, yet the handler is still told to move on with the new
		// name.
		if (null == bitmap) {
			handler.sendEmptyMessage(SHOW_TO_JOIN);
			return;
		}
		try {
			FileOutputStream fos = new FileOutputStream(Environment
					.getExternalStorageDirectory() + shootFileName);
			boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			try {
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The finally block below sends SHOW_TO_JOIN whatever the outcome; the early return in
			// the failure branch still runs it, as does a FileNotFoundException.
			if (saved) {
				Toast.makeText(this, "加载成功", Toast.LENGTH_SHORT).show();
				stopLoadAndHide();
			} else {
				Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
				stopLoadAndHide();
				return;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			handler.sendEmptyMessage(SHOW_TO_JOIN);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_join_to:
			startLoading();
			// The asynchronous screenshot callback passes the file name on (SHOW_TO_JOIN).
			screenShoot();
			break;

		default:
			break;
		}
	}
}
