/*
 * Loads an image for a URL on whichever thread runs it, caching the bytes in an app-private file
 * named by Util.md5 of the URL. A cached file is decoded directly. Otherwise the body of an HTTP
 * 200 reply is written to that file and then decoded. A non-200 reply or a failed download hands
 * the bundled icon to the listener instead. A null URL or an empty file name produces no callback.
 */
package com.ralterex.run.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.ralterex.run.R;
import com.ralterex.run.listener.BitmapDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapLoaderRunnable implements Runnable {
	private String mBmUrl;
	private BitmapDownloadListener mListener;
	private Context mContext;

	public BitmapLoaderRunnable(Context pContext, BitmapDownloadListener pListener, String pBmUrl) {
		mContext = pContext;
		mListener = pListener;
		mBmUrl = pBmUrl;
	}

	@Override
	public void run() {

		// 将网络下载的图片保存到本地
		FileOutputStream outputStream = null;
		HttpURLConnection httpConn = null;
		InputStream inputStream = null;
		try {
			if (mBmUrl != null) {
				String fileName = Util.md5(mBmUrl);
				if (!TextUtils.isEmpty(fileName)) {
					File file = mContext.getFileStreamPath(fileName);
					if (file.exists()) {
						// On a cache hit nothing is fetched; BitmapFactory.decodeFile returns null
						// if the file cannot be decoded, and that null is passed on unchanged.
						mListener.onLoadBitmap(mBmUrl, BitmapFactory.decodeFile(file.getPath()));
					} else {
						try {
							URL url = new URL(mBmUrl);
							httpConn = (HttpURLConnection) url.openConnection();
							httpConn.setDoInput(true);
							httpConn.connect();
							int statusCode = httpConn.getResponseCode();
							if (statusCode == HttpURLConnection.HTTP_OK) {
								outputStream = new FileOutputStream(file);
								byte[] data = new byte[1024];
								int len;
								inputStream = httpConn.getInputStream();
								while ((len = inputStream.read(data)) > 0) {
									outputStream.write(data, 0, len);
								}
								outputStream.flush();
								outputStream.close();
								// Setting the stream to null after closing keeps the finally block
								// from closing it a second time.
								outputStream = null;
								mListener.onLoadBitmap(mBmUrl, BitmapFactory.decodeFile(file.getPath()));
							} else {
								mListener.onLoadBitmap(mBmUrl, BitmapFactory.decodeResource(mContext.getResources(),
                                        R.drawable.icon));
							}
						} catch (Throwable e) {
							e.printStackTrace();
							// 下载失败或中断:不留半个文件,回调默认图
							file.delete();
							mListener.onLoadBitmap(mBmUrl, BitmapFactory.decodeResource(mContext.getResources(),
                                    R.drawable.icon));
						}
					}
				}
			}
		} catch (Throwable t) {
			// Reached only for failures outside the download block, such as in hashing or file
			// lookup; the listener is not called here.
			t.printStackTrace();
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
