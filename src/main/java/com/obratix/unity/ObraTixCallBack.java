/*
 * Every result goes out through one static call to UnityPlayer.UnitySendMessage, which carries the
 * message string unchanged; no state is kept here.
 */
package com.obratix.unity;

import com.unity3d.player.UnityPlayer;

/**
 * Sends ObraTixCenter's results to Unity: the game object GAME_OBJECT receives each message in its
 * method METHOD.
 */
public class ObraTixCallBack {
	public static final String GAME_OBJECT = "ObraTix";
	public static final String METHOD = "OnMessage";

	public static void callbackMsg(String msg) {
		UnityPlayer.UnitySendMessage(GAME_OBJECT, METHOD, msg);
	}
}
