/*
 * Drives the example end to end under Robolectric. GameHost starts the stub server and the game,
 * and the test idles until the SDK has overwritten the config with the server's answer. It then
 * checks that a second initialize returns the same object, starts a login and launches whatever
 * activity the SDK started. The Unity half registers the stub URL in Constants.httpList and sets a
 * signed-in channel user. It then builds the splash, advances the main looper by the splash time
 * and polls for messages sent to UnityPlayer.
 */
package com.obratix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.obratix.android.ObraTix;
import com.obratix.android.uo.Constants;
import com.obratix.android.uo.splash.BaseSplashActivity;
import com.obratix.unity.SplashActivity;
import com.unity3d.player.UnityPlayer;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The example: the game starts the SDK against the stub server, prints the config the SDK fetched
 * and its version, then calls login as a game does and prints which SDK screen opened; then the
 * Unity part: the splash opens the game's Unity activity, which logs in, and prints what Unity got.
 * Run: mvn -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRunner {

	@Test
	public void run() throws Exception {
		GameHost host = GameHost.start();
		System.out.println("stub server: " + host.server.baseUrl());
		// the game's own obratix-config.ini has no "code": the SDK saved the server's answer over it
		GameHost.until(() -> host.config().contains("\"code\""));
		System.out.println("config fetched: " + host.config());
		System.out.println("SdkVersion: " + host.game.sdk.SdkVersion());
		// This compares references, so it is true only when initialize returned the object created
		// in the game's onCreate.
		System.out.println("initialize again gives the same instance: "
				+ (ObraTix.initialize(true, host.game, "1", "100", "1", "example-app-key", null) == host.game.sdk));

		GameHost.Listener game = new GameHost.Listener();
		host.game.sdk.login(game);
		Activity screen = GameHost.nextScreen();
		System.out.println("login opened: " + screen.getClass().getSimpleName());

		// The Unity bridge: the launcher splash opens the game's Unity activity, whose script inits
		// ObraTixCenter and logs in through the channel (a player signed in as cu-1).
		Constants.httpList.add(host.server.baseUrl());
		OperateCenter.setLoginUser(new User("cu-1", "player", "token-1"));
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Advancing the main looper's clock by SPLASH_TIME lets whatever the splash posted with
		// that delay run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BaseSplashActivity.SPLASH_TIME));
		System.out.println("splash opened: " + GameHost.nextScreen().getClass().getSimpleName());
		// The loop is bounded at 500 idles of about 10 ms each, so a silent Unity side prints an
		// empty list instead of hanging.
		for (int i = 0; i < 500 && UnityPlayer.messages.isEmpty(); i++) {
			GameHost.idle();
		}
		System.out.println("Unity received: " + UnityPlayer.messages);
		host.server.stop();
	}
}
