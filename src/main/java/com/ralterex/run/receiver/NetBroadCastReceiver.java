/*
 * Turns system connectivity changes into the app's own network broadcast. Other actions are
 * ignored. The connected flag is false when there is no connectivity service or no active network,
 * and the forwarded intent is limited to this app's package.
 */
package com.ralterex.run.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralterex.run.util.CommonStep;

/**
 * 网络变化广播:收到系统的网络连接变化后,转发成计步界面用的
 * org.corn.run.action.STEP_NETWORK 广播,boolean 参数 "Net" 表示当前是否联网。
 */
public class NetBroadCastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			return;
		}
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		boolean connected = info != null && info.isConnected();
		Intent net = new Intent(CommonStep.STEP_NETWORK);
		// setPackage keeps the broadcast from reaching receivers in other apps.
		net.setPackage(context.getPackageName());
		net.putExtra("Net", connected);
		context.sendBroadcast(net);
	}
}
