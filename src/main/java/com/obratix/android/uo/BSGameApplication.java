/*
 * Loads the manifest meta-data once per process start, after Application's own setup.
 */
package com.obratix.android.uo;

import android.app.Application;

/**
 * The game's application (or its base class): it loads BSGameInfo from the manifest meta-data
 * before any SDK call.
 */
public class BSGameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // A subclass that overrides onCreate must call super, or this load never runs.
        BSGameInfo.loadFromManifest(this);
    }
}
