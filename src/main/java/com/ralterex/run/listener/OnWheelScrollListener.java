package com.ralterex.run.listener;

import com.ralterex.run.widget.WheelView;

/**
 * Wheel scrolling listener interface.
 * 
 * Interface which declare Wheel-scrolling callbacks called by WheelView
 */
public interface OnWheelScrollListener {

	public void onScrollingStarted(WheelView wheel);

	public void onScrollingFinished(WheelView wheel);
}
