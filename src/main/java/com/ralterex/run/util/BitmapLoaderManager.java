/*
 * Queues image downloads for a list of addresses on one shared pool of three threads, one task per
 * distinct address; the pool is built lazily and rebuilt if it has been shut down.
 */
package com.ralterex.run.util;

import android.content.Context;

import com.ralterex.run.listener.BitmapDownloadListener;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片下载管理：每个地址交给一个 BitmapLoaderRunnable(先找本地文件，没有再下载保存)，
 * 在固定大小的线程池里执行。回调 onLoadBitmap 在下载线程里，调用方需要自己切回主线程。
 */
public class BitmapLoaderManager {

	private static final int THREAD_COUNT = 3;
	private static ExecutorService executor;

	private static synchronized ExecutorService getExecutor() {
		if (executor == null || executor.isShutdown()) {
			executor = Executors.newFixedThreadPool(THREAD_COUNT);
		}
		return executor;
	}

	public static void loadBitmap(Context context, BitmapDownloadListener listener, String[] urls) {
		if (urls == null || listener == null) {
			return;
		}
		// 同一批里相同的地址只下载一次，监听方按地址把图分给每一行
		Set<String> distinct = new LinkedHashSet<String>();
		for (String url : urls) {
			// Null and empty addresses are dropped, so ["a", "", "a", "b"] queues "a" and then
			// "b".
			if (url != null && url.length() > 0) {
				distinct.add(url);
			}
		}
		// Tasks keep the application context rather than the caller's, which may be an activity
		// that closes before a download ends.
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		for (String url : distinct) {
			getExecutor().execute(new BitmapLoaderRunnable(appContext, listener, url));
		}
	}
}
