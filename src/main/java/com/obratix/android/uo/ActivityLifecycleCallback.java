/*
 * Declares one hook per Android Activity lifecycle callback, plus onNewIntent,
 * onConfigurationChanged and onActivityResult, each receiving the Activity concerned; an
 * implementer receives them only if a host activity forwards its own callbacks.
 */
package com.obratix.android.uo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public interface ActivityLifecycleCallback {
    void onCreate(Activity context, Bundle savedInstanceState);

    void onStart(Activity context);

    void onRestart(Activity context);

    void onResume(Activity context);

    void onPause(Activity context);

    void onStop(Activity context);

    void onSaveInstanceState(Activity context, Bundle outState);

    void onDestroy(Activity context);

    void onNewIntent(Activity context, Intent intent);

    void onConfigurationChanged(Activity context, Configuration newConfig);

    void onActivityResult(Activity context, int requestCode, int resultCode, Intent data);
}
