/*
 * Shows the base splash on a white background. When the splash stops, it opens
 * UnityPlayerNativeActivity and finishes itself, so Back does not return to the splash.
 */
package com.obratix.unity;

import android.content.Intent;
import android.graphics.Color;

import com.obratix.android.uo.splash.BaseSplashActivity;
import com.rongame.gakuen.bili.UnityPlayerNativeActivity;

public class SplashActivity extends BaseSplashActivity {
    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }

    @Override
    public void onSplashStop() {
        Intent intent = new Intent(SplashActivity.this, UnityPlayerNativeActivity.class);
        startActivity(intent);
        finish();
    }
}
