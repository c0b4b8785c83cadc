package com.obratix.example;

import android.app.Activity;

import com.obratix.android.ObraTix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The example: the game starts the SDK against the stub server, prints the config the SDK fetched
 * and its version, then calls login as a game does and prints which SDK screen opened.
 * Run: mvn -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRunner {

	@Test
	public void run() throws Exception {
		GameHost host = GameHost.start();
		System.out.println("stub server: " + host.server.baseUrl());
		for (int i = 0; i < 500 && host.server.collected().isEmpty(); i++) {
			GameHost.idle();
		}
		FileInputStream in = host.game.openFileInput("obratix-config.ini");
		System.out.println("config fetched: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
		in.close();
		System.out.println("SdkVersion: " + host.game.sdk.SdkVersion());
		System.out.println("initialize again gives the same instance: "
				+ (ObraTix.initialize(true, host.game, "1", "100", "1", "example-app-key", null) == host.game.sdk));

		GameHost.Listener game = new GameHost.Listener();
		host.game.sdk.login(game);
		Activity screen = GameHost.nextScreen();
		System.out.println("login opened: " + screen.getClass().getSimpleName());
		host.server.stop();
	}
}
