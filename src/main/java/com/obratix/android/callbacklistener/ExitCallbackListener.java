package com.obratix.android.callbacklistener;

/**
 * Told once the server has accepted the game's exit.
 */
public interface ExitCallbackListener {

	void onExit();
}
