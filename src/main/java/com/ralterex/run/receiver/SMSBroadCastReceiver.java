/*
 * Matches incoming SMS text against the code last saved under _SMS_CODE. The message parts are
 * decoded, joined in order and searched for the code, and a match sends the login page's action
 * with no extras.
 */
package com.ralterex.run.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.ralterex.run.login.LoginActivity;
import com.ralterex.run.util.Common;

/**
 * 短信接收：收到的短信里含有刚发给本机的验证码（_SMS_CODE）时，
 * 通知登录页自动填入验证码。
 */
public class SMSBroadCastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Without a stored code nothing is parsed.
		String code = Common.getSharedPreferences(context).getString("_SMS_CODE", "");
		if (TextUtils.isEmpty(code)) {
			return;
		}
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		Object[] pdus = (Object[]) bundle.get("pdus");
		if (pdus == null) {
			return;
		}
		String format = bundle.getString("format");
		StringBuilder body = new StringBuilder();
		for (Object pdu : pdus) {
			SmsMessage message;
			// From Android M on, the decoder is given the message format taken from the same
			// extras.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				message = SmsMessage.createFromPdu((byte[]) pdu, format);
			} else {
				message = SmsMessage.createFromPdu((byte[]) pdu);
			}
			if (message != null && message.getMessageBody() != null) {
				body.append(message.getMessageBody());
			}
		}
		// Searching the joined body still finds a code that was split across two parts.
		if (body.indexOf(code) >= 0) {
			context.sendBroadcast(new Intent(LoginActivity.SMS_ACTION));
		}
	}
}
