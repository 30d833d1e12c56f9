package com.ralterex.run.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Stopwatch of a run. It counts the running time only: the spans between pause() and resume() are
 * left out. onTick gets that time every interval ms on the main thread while the timer runs; the
 * other callbacks are called at once by start, pause, resume and cancel.
 */
public abstract class CountTimer {

	private final long interval;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Clock time (elapsedRealtime) at which the current running span began. */
	private long spanStart;
	/** Running time of the spans that have ended. */
	private long flyBefore;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (running) {
				onTick(getMillisFly());
				handler.postDelayed(this, interval);
			}
		}
	};

	public CountTimer(long interval) {
		this.interval = interval;
	}

	private long getMillisFly() {
		return running ? flyBefore + SystemClock.elapsedRealtime() - spanStart : flyBefore;
	}

	/** Starts counting from 0. */
	public void start() {
		handler.removeCallbacks(tick);
		flyBefore = 0;
		spanStart = SystemClock.elapsedRealtime();
		running = true;
		onStart(0);
		handler.post(tick);
	}

	/** Stops counting; the time shown is the exact running time so far. */
	public void pause() {
		if (!running) {
			return;
		}
		flyBefore = getMillisFly();
		running = false;
		handler.removeCallbacks(tick);
		onTick(flyBefore);
		onPause(flyBefore);
	}

	/** Goes on counting from the time reached at pause(). */
	public void resume() {
		if (running) {
			return;
		}
		spanStart = SystemClock.elapsedRealtime();
		running = true;
		onResume(flyBefore);
		handler.post(tick);
	}

	/** Stops for good. onCancel gets the total running time before this method returns. */
	public void cancel() {
		handler.removeCallbacks(tick);
		if (running) {
			flyBefore = getMillisFly();
			running = false;
			onTick(flyBefore);
		}
		onCancel(flyBefore);
	}

	public abstract void onTick(long millisFly);

	public abstract void onStart(long millisFly);

	public abstract void onPause(long millisFly);

	public abstract void onResume(long millisFly);

	public abstract void onCancel(long millisFly);
}
