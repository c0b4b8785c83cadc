/*
 * A subclass supplies the colour and the follow-up step; this class only draws a plain coloured
 * View and schedules the switch.
 */
package com.obratix.android.uo.splash;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

/**
 * The game's launcher screen: it shows getBackgroundColor() for a moment, then calls onSplashStop(),
 * where the subclass opens the game.
 */
public abstract class BaseSplashActivity extends Activity {
	/**
	 * Milliseconds between onCreate and the call to onSplashStop.
	 */
	public static final long SPLASH_TIME = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = new View(this);
		view.setBackgroundColor(getBackgroundColor());
		setContentView(view);
		// Created in onCreate, the Handler is bound to the main looper, so onSplashStop runs on
		// the UI thread. Each onCreate, including one after the activity is recreated, posts its
		// own call.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				onSplashStop();
			}
		}, SPLASH_TIME);
	}

	public abstract int getBackgroundColor();

	public abstract void onSplashStop();
}
