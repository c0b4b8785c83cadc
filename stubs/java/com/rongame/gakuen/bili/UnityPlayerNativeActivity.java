/*
 * Stand-in for the game's Unity activity (com.rongame.gakuen.bili.UnityPlayerNativeActivity), which
 * is the game's, not the SDK's: a plain activity that becomes UnityPlayer.currentActivity and calls
 * ObraTixCenter as the game's Unity script would at its start: init, then login.
 */
package com.rongame.gakuen.bili;

import android.app.Activity;
import android.os.Bundle;

import com.obratix.unity.ObraTixCenter;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerNativeActivity extends Activity {
	public ObraTixCenter center;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
		center = new ObraTixCenter();
		center.init();
		center.login();
	}
}
