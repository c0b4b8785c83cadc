/*
 * Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which can't be had here:
 * the current activity, and UnitySendMessage, which records and prints each message instead of
 * handing it to a game object's script.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
	public static Activity currentActivity;

	/** The messages sent so far, in order (read by tests and the example). */
	public static final List<String> messages = new CopyOnWriteArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		messages.add(message);
		System.out.println("Unity " + gameObject + "." + method + ": " + message);
	}
}
