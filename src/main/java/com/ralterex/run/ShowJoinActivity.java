/*
 * Shows the map image saved by ShowHistoryDetailActivity as a background under the run's stats,
 * then after three seconds captures this whole screen through ScreenShot into a new PNG. If that
 * save succeeds, the handler opens JoinSportNoteActivity with the new image path, the use time,
 * the distance text and the identity, and then finishes. shootJoinActivityFileName carries the
 * state between the two handler messages: it is set while handling 700 and read in 701.
 */
package com.ralterex.run;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralterex.run.util.ScreenShot;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowJoinActivity extends BaseActivity {

	private String pathName;
	private ImageView iv_map_bg;
	private String shootJoinActivityFileName;
	private TextView join_distance;
	private TextView use_join_time_hour;
	private TextView use_step;
	private TextView speed;
	private TextView calorie;
	private float totalDistance;
	private int resultStep;
	private float avgSpeed;
	private float cal;
	private DecimalFormat df;
	private String useTime;
	private boolean copyIn;
	private String identity;  //身份
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The name uses milliseconds, unlike the seconds-based names elsewhere. Message 701 is
			// sent only if savePic reports success; otherwise the screen says so and closes, as
			// back is disabled here.
			case 700:
				// Unlike the name received in the intent, this is a full path, and
				// JoinSportNoteActivity receives it in that form.
				shootJoinActivityFileName = Environment
						.getExternalStorageDirectory() + "/join_" + System.currentTimeMillis() + ".png";
				copyIn = ScreenShot.savePic(ScreenShot
						.takeScreenShot(ShowJoinActivity.this),shootJoinActivityFileName);
				if (copyIn) {
					handler.sendEmptyMessage(701);
				} else {
					Toast.makeText(ShowJoinActivity.this, "分享图片保存失败", Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			case 701:
				Intent intent = new Intent(ShowJoinActivity.this, JoinSportNoteActivity.class);
				intent.putExtra("shoot_file_name", shootJoinActivityFileName);
				intent.putExtra("use_time", useTime);
				// Sent already formatted as text, e.g. 5234 becomes "5.23"; steps, speed and
				// calories are not passed on.
				intent.putExtra("distance", df.format(totalDistance/1000)+"");
				intent.putExtra("identity", identity);
				startActivity(intent);
				finish();
				break;

			default:
				break;
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_join);
		df = new DecimalFormat("######0.00");
		Intent intent = getIntent();
		// Only a relative name arrives; the storage directory is prefixed below. A missing extra
		// makes the path end in "null", decodeFile then returns null, and the image view stays
		// empty.
		String fileName = intent.getStringExtra("shoot_file_name");
		identity = intent.getStringExtra("identity");
		// Missing numeric extras default to 0, which shows as 0.00 or 0.
		totalDistance = intent.getFloatExtra("totalDistance", 0);
		useTime = intent.getStringExtra("useTime");
		resultStep = intent.getIntExtra("resultStep", 0);
		avgSpeed = intent.getFloatExtra("avgSpeed", 0);
		cal = intent.getFloatExtra("cal", 0);
		pathName = Environment.getExternalStorageDirectory() + fileName;

		iv_map_bg = (ImageView) findViewById(R.id.iv_map_bg);
		join_distance = (TextView) findViewById(R.id.join_distance);
		join_distance.setText(df.format(totalDistance / 1000) + "");
		use_join_time_hour = (TextView) findViewById(R.id.use_join_time_hour);
		use_join_time_hour.setText(useTime);
		use_step = (TextView) findViewById(R.id.use_step);
		use_step.setText(resultStep + "");
		speed = (TextView) findViewById(R.id.speed);
		speed.setText(df.format(avgSpeed) + "");
		calorie = (TextView) findViewById(R.id.calorie);
		calorie.setText(df.format(cal) + "");

		// Decoded at full size on the main thread, before the screen is first drawn.
		Bitmap bm = BitmapFactory.decodeFile(pathName);
		iv_map_bg.setImageBitmap(bm);
		// The three-second delay lets the layout draw with the map image before message 700
		// captures the screen.
		handler.sendEmptyMessageDelayed(700, 3000);
	}

	// 禁用返回键
	@Override
	public void onBackPressed() {
	}

	// 全屏截图
	private void getAndSaveCurrentActivity() {
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		View view = getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		int statusBarHeights = rect.top;
		Bitmap bitmaps = Bitmap.createBitmap(bitmap, 0, statusBarHeights,
				width, height - statusBarHeights);
		Bitmap bm = view.getDrawingCache();
		view.destroyDrawingCache();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		shootJoinActivityFileName = "/join_to_" + sdf.format(new Date()) + ".png";
		if (null == bm) {
			return;
		}
		try {
			FileOutputStream fos = new FileOutputStream(Environment
					.getExternalStorageDirectory() + shootJoinActivityFileName);
			boolean saved = bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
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
			if (saved) {
				Toast.makeText(this, "加载成功", Toast.LENGTH_SHORT).show();
				stopLoadAndHide();
				handler.sendEmptyMessageDelayed(700, 1000);
			} else {
				Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
				stopLoadAndHide();
				return;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

}
