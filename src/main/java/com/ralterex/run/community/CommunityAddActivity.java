/*
 * Lets the user write a post, attach up to nine photos picked from the gallery, and submit them
 * together to the community service. Each picked photo is copied into the app cache and its path
 * is inserted into list_photo before the "" add cell, which is removed once no slots remain.
 * PHOTO_MAX is static and shared with the grid adapter, so it is reset whenever the page is built.
 * On submit, each photo is shrunk to JPEG bytes and sent with the token and text, and a status of
 * 250 in a failed reply opens the login dialog.
 */
package com.ralterex.run.community;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralterex.run.BaseActivity;
import com.ralterex.run.R;
import com.ralterex.run.adapter.PhotoAddAdapter;
import com.ralterex.run.net.HttpError;
import com.ralterex.run.net.HttpKit;
import com.ralterex.run.net.HttpPathMapResp;
import com.ralterex.run.user.UserLoginActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.HttpFile;
import com.ralterex.run.util.PathMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 圈子发帖:输入文字,从相册选最多 9 张图片,一起提交到圈子。
 * 图片列表 list_photo 里的 "" 是"添加图片"格;PHOTO_MAX 是还能再加的张数,
 * 加满 9 张时去掉添加格(PhotoAddAdapter 删图时把它加回来)。
 */
public class CommunityAddActivity extends BaseActivity implements View.OnClickListener {

	/** 一帖最多的图片张数 */
	private static final int PHOTO_ALL = 9;
	/** 还能再添加的图片张数 */
	public static int PHOTO_MAX = PHOTO_ALL;

	/**
	 * onActivityResult only acts on this code, so results from the login screen started with code
	 * 0 are passed over.
	 */
	private static final int REQUEST_PHOTO = 10;
	/** 上传前把图片缩到长边不超过这个像素 */
	private static final int UPLOAD_SIZE = 1280;

	private SharedPreferences preferences;

	private ImageView img_back;
	private TextView tv_title;
	private TextView tv_community_add_post;
	private EditText edit_community_add;
	private GridView gv_photo_add;

	/**
	 * Holds the photo paths in the order they were added, followed by one "" add cell while
	 * PHOTO_MAX > 0. The adapter holds this same list, so changes show after
	 * notifyDataSetChanged().
	 */
	private ArrayList<String> list_photo = new ArrayList<String>();
	private PhotoAddAdapter photoAddAdapter;

	private HttpKit httpKit = HttpKit.create();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_add);
		findView();
	}

	private void findView() {
		preferences = Common.getSharedPreferences(getApplicationContext());

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("发帖");

		img_back = (ImageView) findViewById(R.id.img_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(this);

		tv_community_add_post = (TextView) findViewById(R.id.tv_community_add_post);
		tv_community_add_post.setOnClickListener(this);

		edit_community_add = (EditText) findViewById(R.id.edit_community_add);

		// 新开的发帖页:没有图片,只有一个添加格
		PHOTO_MAX = PHOTO_ALL;
		// PHOTO_MAX is static and keeps whatever count an earlier instance left, hence the reset
		// just above; the list is cleared for the same reason before the single add cell goes in.
		list_photo.clear();
		list_photo.add("");

		gv_photo_add = (GridView) findViewById(R.id.gv_photo_add);
		photoAddAdapter = new PhotoAddAdapter(this, list_photo, gv_photo_add);
		gv_photo_add.setAdapter(photoAddAdapter);
		gv_photo_add.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the add cell opens the picker, and only while slots remain; tapping a photo
				// does nothing here.
				if (list_photo.get(position).equals("") && PHOTO_MAX > 0) {
					choosePhoto();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			onBackPressed();
			break;
		case R.id.tv_community_add_post:
			postCommunity();
			break;
		default:
			break;
		}
	}

	/**
	 * 打开相册选图(系统支持时可多选)
	 */
	private void choosePhoto() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Multi-select is only requested when more than one slot is left. The picker may still
		// return more items than that, so onActivityResult enforces the limit.
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, PHOTO_MAX > 1);
		try {
			startActivityForResult(intent, REQUEST_PHOTO);
		} catch (android.content.ActivityNotFoundException e) {
			Toast.makeText(this, "没有可以选择图片的应用", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick gives a result other than RESULT_OK and ends here, with the list
		// unchanged.
		if (requestCode != REQUEST_PHOTO || resultCode != RESULT_OK || data == null) {
			return;
		}
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// A multi-select result comes in ClipData; a single pick may come only through getData().
		ClipData clipData = data.getClipData();
		if (clipData != null) {
			for (int i = 0; i < clipData.getItemCount(); i++) {
				uris.add(clipData.getItemAt(i).getUri());
			}
		} else if (data.getData() != null) {
			uris.add(data.getData());
		}
		// Each photo uses one slot, and a failed copy uses none. Example: with PHOTO_MAX at 2 and
		// four photos chosen, two are added, one toast is shown, and the rest are dropped.
		for (Uri uri : uris) {
			if (PHOTO_MAX <= 0) {
				Toast.makeText(this, "最多只能选" + PHOTO_ALL + "张图片",
						Toast.LENGTH_SHORT).show();
				break;
			}
			String path = copyPhoto(uri);
			if (path == null) {
				Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
				continue;
			}
			addPhoto(path);
		}
		// The grid is refreshed once, after the whole batch.
		photoAddAdapter.notifyDataSetChanged();
	}

	/**
	 * 新图片排在添加格前面;加满后去掉添加格
	 */
	private void addPhoto(String path) {
		// Example: with 8 photos, PHOTO_MAX is 1 and the add cell is at index 8. The new path goes
		// in at 8, PHOTO_MAX drops to 0, and the add cell is removed, leaving 9 photos.
		int addIndex = list_photo.indexOf("");
		if (addIndex >= 0) {
			list_photo.add(addIndex, path);
		} else {
			list_photo.add(path);
		}
		PHOTO_MAX--;
		if (PHOTO_MAX == 0) {
			list_photo.remove("");
		}
	}

	/**
	 * 把选中的图片复制到本应用的缓存目录,返回文件路径(失败返回 null)
	 */
	private String copyPhoto(Uri uri) {
		// The picked content is saved as a plain file because compressPhoto later decodes it by
		// path.
		File dir = new File(getCacheDir(), "community");
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		// list_photo.size() grows with each added photo, so copies saved within the same
		// millisecond still get different names.
		File file = new File(dir, System.currentTimeMillis() + "_"
				+ list_photo.size() + ".img");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file.getAbsolutePath();
	}

	/**
	 * 压缩成 JPEG 的上传数据:长边缩到不超过 UPLOAD_SIZE
	 */
	private byte[] compressPhoto(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The sample size doubles until the long edge fits. Example: for 4000x3000, 4000 > 1280
		// gives 2, 2000 > 1280 gives 4, and 1000 fits, so the image decodes at about 1000x750.
		int inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / inSampleSize > UPLOAD_SIZE) {
			inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// If the file cannot be decoded, the result is null and postCommunity leaves that photo
		// out.
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		// Only the JPEG bytes are needed after compress, so the bitmap memory is freed at once.
		bitmap.recycle();
		return baos.toByteArray();
	}

	/**
	 * 发帖:token、content 和图片 img1..img9
	 */
	private void postCommunity() {
		String content = edit_community_add.getText().toString().trim();
		int photoNum = 0;
		for (String path : list_photo) {
			if (!path.equals("")) {
				photoNum++;
			}
		}
		// A post needs trimmed text or at least one photo; text made only of spaces counts as
		// empty.
		if (content.length() == 0 && photoNum == 0) {
			Toast.makeText(this, "请输入要发布的内容", Toast.LENGTH_SHORT).show();
			return;
		}

		PathMap map = new PathMap();
		map.put("token", preferences.getString("_USER_TOKEN", ""));
		map.put("content", content);
		// index only advances for photos that compressed. If the second of three fails, the keys
		// are img1 and img2 with no gap.
		int index = 1;
		for (String path : list_photo) {
			if (path.equals("")) {
				continue;
			}
			byte[] data = compressPhoto(path);
			if (data != null) {
				map.put("img" + index, HttpFile.getInstance(data, this));
				index++;
			}
		}

		// The button stays disabled until either callback runs, so repeated taps cannot send the
		// post twice.
		tv_community_add_post.setEnabled(false);
		httpKit.post(CommunityAddActivity.this,
				"https://newapi.sample-runner.example/app.php/community/add/alt/json",
				map, new HttpPathMapResp() {

					@Override
					public void success(PathMap result) {
						tv_community_add_post.setEnabled(true);
						Toast.makeText(CommunityAddActivity.this,
								result.getString("message"), Toast.LENGTH_SHORT)
								.show();
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public void fail(HttpError result) {
						tv_community_add_post.setEnabled(true);
						// status stays 0 when the body is not JSON with a status, such as on a
						// network error, and that case falls through to the toast.
						int status = 0;
						try {
							status = new PathMap(result.getResponse()).getInt("status");
						} catch (Exception e) {
							// 不是服务器的 JSON 回复(网络错误等)
						}
						if (status == 250) {
							initLoginDialog(result.getMessage());
						} else {
							Toast.makeText(CommunityAddActivity.this,
									result.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	private void initLoginDialog(String login) {
		// The dialog is skipped if the activity is finishing, since it needs a live window to show
		// in.
		if (!isFinishing()) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			Window window = dialog.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			// The custom layout is put into the window after show().
			window.setContentView(R.layout.dialog_login);
			window.setGravity(Gravity.CENTER);
			window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);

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
					startActivityForResult(new Intent(getApplicationContext(),
							UserLoginActivity.class), 0);
				}
			});
		}
	}
}
