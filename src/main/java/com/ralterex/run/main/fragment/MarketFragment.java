/*
 * Shows four tappable ripple tiles that slide in each time the fragment resumes, and opens a
 * different screen once a tile's ripple finishes. initView, called from onCreateView, registers
 * the fragment as the ripple-complete listener of every tile. onResume then runs startAnimation,
 * and onPause clears the animations again. onComplete dispatches on the tile's view id and reads
 * the user token and task flags from the shared preferences loaded in onCreate.
 */
package com.ralterex.run.main.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cn.com.duiba.credits.CreditActivity;

import com.ralterex.run.GuaranteeFgActivity;
import com.ralterex.run.R;
import com.ralterex.run.TaskListActivity;
import com.ralterex.run.fund.FundListActivity;
import com.ralterex.run.util.Common;
import com.ralterex.run.util.SquareRippleView;
import com.ralterex.run.web.TaskWebActivity;
import com.umeng.analytics.MobclickAgent;

public class MarketFragment extends Fragment implements SquareRippleView.OnRippleCompleteListener{
	private Context mContext;
	private SharedPreferences preferences;
	private SquareRippleView lin_market_1;
	private SquareRippleView lin_market_2;
	private SquareRippleView lin_market_3;
	private SquareRippleView lin_market_4;
	/**
	 * Main-thread handler used only to post the tile animations from startAnimation.
	 */
	private Handler mHandler = new Handler();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		preferences = Common.getSharedPreferences(mContext);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_market, container,false);
		initView(view);
		return view;
	}
	
	/**
	 * Opens the task list with the request type as the "requestType" extra; the only caller passes
	 * 1.
	 */
	private void showAdListActivity(int requestType){
		Intent intent = new Intent(getActivity(), TaskListActivity.class);
		intent.putExtra("requestType", requestType);
		startActivity(intent);
	}
	/**
	 * Runs from onCreateView, which the fragment lifecycle calls before onResume, so the tile
	 * fields are set before startAnimation and onPause use them.
	 */
	private void initView(View view){
		lin_market_1 = (SquareRippleView) view.findViewById(R.id.lin_market_1);
		lin_market_1.setOnRippleCompleteListener(this); 
		lin_market_2 = (SquareRippleView) view.findViewById(R.id.lin_market_2);
		lin_market_2.setOnRippleCompleteListener(this);
		lin_market_3 = (SquareRippleView) view.findViewById(R.id.lin_market_3);
		lin_market_3.setOnRippleCompleteListener(this);
		lin_market_4 = (SquareRippleView) view.findViewById(R.id.lin_market_4);
		lin_market_4.setOnRippleCompleteListener(this);
	}
	
	/**
	 * 开始动画
	 */
	private void startAnimation(){
		// Each tile gets the same slide animation, each lasting 100 ms longer than the one before
		// (1200, 1300, 1400, 1500 ms), so the four tiles settle one after another. The loop and
		// switch only pair an index with a tile and a duration.
		for(int i=0;i<4;i++){
			switch (i) {
			case 0:
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						
						Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.welcome_translate);
						anim.setDuration(1200);
						anim.setFillAfter(true);
						lin_market_1.startAnimation(anim);
					}
				} , 0);
				// This runs before the posted runnable above, because even a zero-delay post
				// executes only after the current main-thread work returns. The tile is therefore
				// hidden first and then animated, and fillAfter keeps it at the animation's end
				// state.
				lin_market_1.setVisibility(View.INVISIBLE);
				break;
			case 1:
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.welcome_translate);
						anim.setFillAfter(true);//设置保持动画最后的状态
						anim.setDuration(1300);
						lin_market_2.startAnimation(anim);
					}
				} , 0);
				lin_market_2.setVisibility(View.INVISIBLE);
				break;
			case 2:
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.welcome_translate);
						anim.setDuration(1400);
						anim.setFillAfter(true);//设置保持动画最后的状态
						
						lin_market_3.startAnimation(anim);
					}
				} , 0);
				lin_market_3.setVisibility(View.INVISIBLE);
				break;
			case 3:
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.welcome_translate);
						anim.setDuration(1500);
						anim.setFillAfter(true);
						lin_market_4.startAnimation(anim);
					}
				} , 0);
				lin_market_4.setVisibility(View.INVISIBLE);
				break;
			
			default:
				break;
			}
		}
	}
	
	/**
	 * Restarting on each resume replays the slide-in whenever the page is shown again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		//页面显示时，启动动画
		startAnimation();
	}
	@Override
	public void onPause() {
		// Clears the kept end-state animations so the next onResume starts them fresh.
		super.onPause();
		//页面关闭时，清除动画
		lin_market_1.clearAnimation();
		lin_market_2.clearAnimation();
		lin_market_3.clearAnimation();
		lin_market_4.clearAnimation();
	}
	@Override
	public void onComplete(SquareRippleView rippleView) {
		
		// Invoked by a tile's SquareRippleView through the ripple-complete listener set in
		// initView; the tile's view id chooses the target screen.
		switch (rippleView.getId()) {
		case R.id.lin_market_1:
			getActivity().startActivity(new Intent(getActivity(),
					GuaranteeFgActivity.class));
			break;
		
		//任务
		case R.id.lin_market_2:
			MobclickAgent.onEvent(mContext, "ClickSafeguardMisson");
			// The native task list opens only when the stored "_TASK_IS_CAN_OPEN" value is exactly
			// "can"; any other value, including a missing key, falls back to a web page.
			if(preferences.getString("_TASK_IS_CAN_OPEN", "").equals("can")){
				showAdListActivity(1);
			}else{
				// The web URL is the stored base URL plus "/token/" plus the user token; for
				// example, base "B" and token "T" give "B/token/T".
				startActivity(new Intent(mContext, TaskWebActivity.class).
						putExtra("url", preferences.getString("_TASK_NOT_OPEN_URL", "")+"/token/"+(preferences.getString("_USER_TOKEN", ""))));
			}
			break;
			
		//积分福利
		case R.id.lin_market_3:
			MobclickAgent.onEvent(mContext, "ClickSafeguardWalfare");
			// Opens CreditActivity with the navigation and title colors passed as hex string
			// extras, and a login URL that ends with the user's token.
			Intent intent = new Intent();
			intent.setClass(mContext, CreditActivity.class);
			intent.putExtra("navColor", "#0acbc1");
			intent.putExtra("titleColor", "#ffffff");
			intent.putExtra("url","https://api.example/system/index.php/Promotion/Activity/GetAutoLoginUrl/token/"+preferences.getString("_USER_TOKEN", ""));
			startActivity(intent);
			break;
			
		//邀请好友
		case R.id.lin_market_4:
			MobclickAgent.onEvent(mContext, "ClickSafeguardInviteFriends");
			startActivity(new Intent(mContext, FundListActivity.class));
			
			break;

		default:
			break;
		}
		
	
	}
}
