/*
 * onExit carries no data; onError hands over an ObraTixError with code and message.
 */
package com.obratix.android.callbacklistener;

/**
 * Told once the server has accepted the game's exit, or why the exit call failed.
 */
public interface ExitCallbackListener {

	void onExit();

	/** 网络或数据错误，例如 2001 */
	void onError(ObraTixError error);
}
