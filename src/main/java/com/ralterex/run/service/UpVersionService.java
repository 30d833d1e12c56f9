/*
 * Downloads a file from the URL given in the start intent to the path given with it, shows the
 * progress in a notification and, once the stream ends, opens the package installer on that file.
 * onStartCommand reads the extras, makes sure the file exists, posts the notification and then
 * runs downloadUpdateFile on a new thread. That thread does not touch any views: it posts
 * DOWN_PROGRESS, DOWN_DONE or DOWN_FAILED messages to the handler, which updates or cancels
 * notification 0 on the main thread. Both threads share the notification, its RemoteViews and
 * appfile, so createNotification must run before the download starts.
 */
package com.ralterex.run.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.ralterex.run.R;
import com.ralterex.run.main.DabuMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpVersionService extends Service {
	
	/**
	 * Local path taken from the "appname" extra; appfile is built from it and is what the
	 * installer intent opens.
	 */
	private String file = "";
	private File appfile = null;
	private String url = "";
	
	private NotificationManager notificationManager; 
    private Notification notification;
    private PendingIntent pendingIntent;
    private Intent updateIntent; 
    private RemoteViews contentView;
    
    /**
     * Last whole percentage sent to the handler, so at most one progress message goes out for each
     * one-point step.
     */
    private int lastProgress = 0;
    /**
     * Set once the stream is exhausted; it ends the read loop.
     */
    private boolean  canceled = false;
	
	/**
	 * The message codes that the download thread posts to the handler.
	 */
	private static final int DOWN_PROGRESS = 1;
	private static final int DOWN_DONE = 2;
	private static final int DOWN_FAILED = 3;
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started and never bound.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent arrives when the system restarts the service, and in that case nothing is
		// downloaded.
		if (intent != null) {
			file = intent.getStringExtra("appname");
			url = intent.getStringExtra("url");
			appfile = new File(file);
			// If the file can't be created, the error is only logged and the download still
			// starts.
			if (!appfile.exists()) {
				try {
					appfile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The notification is built first so that the handler already has a notification and
			// contentView to update when the first message arrives.
			createNotification();
			new Thread(new Runnable() {
				@Override
				public void run() {
					downloadUpdateFile(url, appfile.getAbsolutePath());
				}
			}).start();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Builds the notification from a custom layout with a title, a percent text and a bar running
	 * from 0 to 100. A tap opens the main activity with SINGLE_TOP, so an instance already on top
	 * is reused. The notification is posted under id 0, the same id the handler later updates and
	 * cancels.
	 */
	private void createNotification() {
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification();
        notification.icon = R.drawable.ic_launcher; 
        notification.tickerText = "开始下载";
        contentView = new RemoteViews(getPackageName(), R.layout.notification_upversion);
        contentView.setTextViewText(R.id.tv_notification_title, "正在下载");
        contentView.setTextViewText(R.id.tv_notification_progress, "0%");
        contentView.setProgressBar(R.id.probar_progress, 100, 0, false); 
        notification.contentView = contentView; 
        updateIntent = new Intent(this, DabuMainActivity.class);
        updateIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
        notification.contentIntent = pendingIntent; 
        notificationManager.notify(0, notification);
    }
	
	/**
	 * Created while the service is constructed, so it runs on the main thread, where the
	 * RemoteViews and the notification are changed.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_PROGRESS:
				int progress = msg.arg1;
				// Below 100 the text and the bar are updated. At 100 or more the views keep their
				// last values and the service stops, and the notification is still posted again on
				// the next line.
				if (progress < 100) {
					RemoteViews contentView = notification.contentView;
					contentView.setTextViewText(R.id.tv_notification_progress, progress+"%");
					contentView.setProgressBar(R.id.probar_progress, 100, progress, false); 
				}else{
					UpVersionService.this.stopSelf();
				}
				notificationManager.notify(0, notification);
				break;
			case DOWN_DONE:
				// the download has ended: open the installer for the downloaded file
				notificationManager.cancel(0);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(appfile),"application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			case DOWN_FAILED:
				// the download failed: the notification says so and the service stops
				contentView.setTextViewText(R.id.tv_notification_title, "下载失败");
				notificationManager.notify(0, notification);
				UpVersionService.this.stopSelf();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Reads the response in 1024-byte chunks into the file. Progress is count/length*100,
	 * truncated: with a length of 2048, the first chunk gives 50. A message is sent only when that
	 * is at least one point above lastProgress. A read that returns 0 or -1 posts DOWN_DONE and
	 * ends the loop.
	 */
	public void downloadUpdateFile(String down_url, String file){
		try { 
			URL url = new URL(down_url); 
			HttpURLConnection conn = (HttpURLConnection) url.openConnection(); 
			int length = conn.getContentLength(); 
			int count = 0;
			InputStream is = conn.getInputStream(); 
			FileOutputStream fos = new FileOutputStream(file); 
			byte buf[] = new byte[1024]; 
			do { 
				int numread = is.read(buf);
				count += numread;
				int progress = (int)(((float) count / length) * 100);
				if (progress >= lastProgress + 1){
					lastProgress = progress;
					Message msg = new Message();
					msg.what = DOWN_PROGRESS;
					msg.arg1 = progress;
					handler.sendMessage(msg);
				}
				if (numread <= 0){
					handler.sendEmptyMessage(DOWN_DONE);
					// The break already leaves the loop, and canceled also makes the while
					// condition false.
					canceled = true;
					break;
				} 
				fos.write(buf, 0, numread); 
			} while (!canceled); 
			is.close(); 
			fos.close(); 
		} catch (MalformedURLException e) { 
			e.printStackTrace(); 
			handler.sendEmptyMessage(DOWN_FAILED);
		}catch(IOException e){ 
			e.toString();
			e.printStackTrace(); 
			handler.sendEmptyMessage(DOWN_FAILED);
		} 
	}
}
