/*
 * Holds app-wide preference keys, server addresses, share and pointer-state codes, and a few
 * static helpers. The helpers open the private preferences file named by USER_INFO, convert
 * between dp and pixels with the screen density, and build option arrays for the height and weight
 * pickers. In this package the web activities read the stored token through getSharedPreferences
 * with USER_TOKEN and prefix relative page and order paths with API_URL.
 */
package com.ralterex.run.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class Common {

	// 是否显示LOG
	public static final boolean B_LOG = true;
	// 广告传参数的key
	public static final String MESSAGE_KEY = "_MESSAGE_KEY";

	public static final String ACTIVATE_STATUS = "_ACTIVATE_STATUS";
	public static final String PUSH_ID = "_PUSH_ID";

	public static final String AD_IS_CAN_OPEN = "AD_IS_CAN_OPEN";
	// 模拟提示语1 + 模拟提示语2 + 广告列表 的key
	public static final String AD_CHANNEL = "_AD_CHANNEL";
	// 广告列表版本
	public static final String ADVERTISEMENT_VERSION = "_ADVERTISEMENT_VERSION";
	public static final String TASK_IS_CAN_OPEN = "_TASK_IS_CAN_OPEN";
	// 任务每天一次
	public static final String TASK_GET_NUM_DATE = "_TASK_GET_NUM_DATE";

	public static final String IS_GIFT_MONEY = "_IS_GIFT_MONEY";
	public static final String GIFT_MONEY = "_GIFT_MONEY";
	public static final String GIFT_DAYS_NUM = "_GIFT_DAYS_NUM";
	public static final String GIFT_STATUS = "_GIFT_STATUS";
	public static final String GIFT_END_TIME = "_GIFT_END_TIME";
	public static final String GIFT_SHOW_TEXT = "_GIFT_SHOW_TEXT";

	public static final String REFRESH_NUM = "_REFRESH_NUM";
	public static final String REFRESH_TIME = "_REFRESH_TIME";

	public static final String USER_FIRST_VERSION_35 = "_USER_FIRST_VERSION_35";
	public static final String USER_TOKEN = "_USER_TOKEN";
	public static final String USER_ID = "_USER_ID";
	public static final String USER_NAME = "_USER_NAME";
	public static final String FULL_NAME = "_FULL_NAME";
	public static final String USER_PHONE = "_USER_PHONE";
	public static final String USER_HEAD = "_USER_HEAD";
	public static final String USER_INFO = "_USER_INFO";
	/**
	 * 新接口之前版本接口
	 */
	public static final String API_URL = "https://api.steps.example/system/index.php";

	/**
	 * 新版接口
	 */
	public static final String API_NEW = "http://newapi.steps.example/app.php";

	/**
	 * 图片上传站
	 */
	public static final String IMG_SUBMIT_URL = "http://image.steps.example/system/index.php";

	public static final String BASE_URL = "http://www.steps.example/";

	// step_network
	public static final String ADDMOVE_URL = "http://upnum.steps.example/android/addMove.php";

	// 限时免密
	/**
	 * 判断是否开启限时免密标识KEY
	 */
	public final static String ON_OFF_SIGN_PWD = "SET_SIGN";
	/**
	 * 判断是否设置支付密码
	 */
	public final static String USER_SIGN_PWD1 = "USER_SIGN_PWD1";
	/**
	 * 设置时需要 第一次确认密码
	 */
	public final static String USER_SIGN_PWD = "USER_SIGN_PWD";

	public static final String WEB_URL = "http://api.steps.example/web";
	public static final String IMG_WELCOME = "_IMG_WELCOME";
	public static final String MAX_STEP = "_MAX_STEP";

	public static final String STEP_RULE = "_STEP_RULE";
	public static final String TASK_CHANNEL = "_TASK_CHANNEL";
	public static final String TASK_NOT_OPEN_URL = "_TASK_NOT_OPEN_URL";
	// step_network end
	public static final String DABUBA_URL = BASE_URL + "system/web.php";

	public static final String GETINCOMEALL_URL = "http://upnum.steps.example/android/getIncomeAll.php";

	// 短信验证前缀
	public static final String SMS_CODE = "_SMS_CODE";
	/**
	 * Kept as a string; the order replies in the web activities are checked with getInt("status")
	 * == 200 instead.
	 */
	public static final String SUCC_CODE = "200";

	public static final int SHARE_MODE = 1;
	/**
	 * The three pointer states take the distinct values 0, 1 and 2, so a view can switch on them.
	 */
	public static final int POINT_STATE_NORMAL = 0; // 正常状态
	public static final int POINT_STATE_SELECTED = 1; // 按下状态
	public static final int POINT_STATE_WRONG = 2; // 错误状态

	/**
	 * 获取用户信息的SharedPreferences
	 * 
	 * @param context
	 * @return
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		// Every caller gets the same MODE_PRIVATE file, named by USER_INFO, so a value such as
		// USER_TOKEN written in one screen is read by the others.
		return context.getSharedPreferences(USER_INFO,
				Context.MODE_PRIVATE);
	}

	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel instead of
		// truncating; for example, 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5.
		return (int) (dipValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Uses the same rounding in the other direction; for example, 5px at density 1.5 gives
		// 3.33 + 0.5 = 3.83, which becomes 3.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 身高
	 * 
	 * @return
	 */
	public static String[] getPersonHeight() {
		List<String> list = new ArrayList<String>();
		list.add("未设置");
		// The result has 1 + 140 = 141 entries: index 0 is the unset label and index k is (119 +
		// k)cm, so 120cm sits at index 1 and 259cm at index 140.
		for (int i = 120; i < 260; i++) {
			list.add(i + "cm");
		}
		String[] persons = new String[list.size()];
		for (int i = 0; i < persons.length; i++) {
			persons[i] = list.get(i);
		}
		return persons;
	}

	/**
	 * 体重
	 * 
	 * @return
	 */
	public static String[] getPersonWeight() {
		List<String> list = new ArrayList<String>();
		list.add("未设置");
		// The result has 1 + 130 = 131 entries: index k is (19 + k)kg after the unset label,
		// running from 20kg to 149kg.
		for (int i = 20; i < 150; i++) {
			list.add(i + "kg");
		}
		String[] persons = new String[list.size()];
		for (int i = 0; i < persons.length; i++) {
			persons[i] = list.get(i);
		}
		return persons;
	}

}
