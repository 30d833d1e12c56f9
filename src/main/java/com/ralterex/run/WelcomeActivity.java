package com.ralterex.run;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.ralterex.run.main.DabuMainActivity;
import com.ralterex.run.person.PersonCheckSignPwd;
import com.ralterex.run.util.Common;

/**
 * The launcher. A device without a token is tested for a step sensor and registered by
 * RunTestOk/RunTestNo; a user with the gesture lock on draws it first; else the main screen opens.
 */
public class WelcomeActivity extends NoTokenBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences preferences = Common.getSharedPreferences(getApplicationContext());
		Class<?> next;
		if (preferences.getString(Common.USER_TOKEN, "").equals("")) {
			SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			boolean canCount = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null
					|| sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
			next = canCount ? RunTestOkActivity.class : RunTestNoActivity.class;
		} else if (preferences.getBoolean(Common.ON_OFF_SIGN_PWD, false)) {
			next = PersonCheckSignPwd.class;
		} else {
			next = DabuMainActivity.class;
		}
		startActivity(new Intent(this, next));
		finish();
	}
}
