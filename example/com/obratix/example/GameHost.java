/*
 * Stands in for Android around the SDK in JVM tests. start resets the SDK's static state by
 * reflection and builds the game activity. The static helpers pump the Robolectric main looper in
 * short rounds, so work that the SDK's background threads post back gets delivered. until,
 * nextScreen and await each loop over idle with a fixed bound and throw AssertionError when it
 * runs out. Listener turns every callback into a string in one queue, which await drains.
 */
package com.obratix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.obratix.android.ObraTix;
import com.obratix.android.api.ObraTixAuthApi;
import com.obratix.android.callbacklistener.CallbackListener;
import com.obratix.android.callbacklistener.ExitCallbackListener;
import com.obratix.android.callbacklistener.ObraTixError;
import com.obratix.android.callbacklistener.OrderCallbackListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Plays Android's part for the example game and the tests: it starts the stub server and the game
 * activity, launches each activity the SDK starts, idles the main looper while the SDK's worker
 * threads and AsyncTasks run, and records what the game's listeners receive.
 */
public class GameHost {

	public final StubServer server;
	public final ExampleGameActivity game;

	private GameHost(StubServer server, ExampleGameActivity game) {
		this.server = server;
		this.game = game;
	}

	/** Starts the stub server and the game, which initializes the SDK against it. */
	public static GameHost start() throws IOException {
		return start(StubServer.start(0));
	}

	/**
	 * Starts a game against the given server. A game started before in this JVM (an earlier test)
	 * left the SDK's singleton and its loaded config behind: they are cleared, as a new process would
	 * have them, so the SDK starts anew and reads this game's obratix-config.ini.
	 */
	public static GameHost start(StubServer server) {
		try {
			// The private static fields are looked up by name, so renaming mInstance or
			// configLoaded makes start throw IllegalStateException.
			Field instance = ObraTix.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			// For a static field the target object is ignored, so null is passed for it.
			instance.set(null, null);
			Field loaded = ObraTixAuthApi.class.getDeclaredField("configLoaded");
			loaded.setAccessible(true);
			// With configLoaded false, the next ObraTixAuthApi.netList call loads the config file
			// into apiConfig again.
			loaded.set(null, false);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleGameActivity.class)
				.putExtra(ExampleGameActivity.EXTRA_SERVER, server.baseUrl());
		// setup() runs create, start and resume, so the SDK has been initialized by the time this
		// returns.
		ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class, intent).setup().get();
		return new GameHost(server, game);
	}

	/** The game's obratix-config.ini as it is now: the game's own, or the server's answer the SDK saved over it. */
	public String config() {
		// openFileInput reads the app's private files directory, where ExampleGameActivity wrote
		// with openFileOutput. A missing file surfaces as UncheckedIOException.
		try (FileInputStream in = game.openFileInput("obratix-config.ini")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Runs what is due on the main thread, then lets the other threads go on a little. */
	public static void idle() {
		// The first idle runs what is already queued and the sleep gives worker threads time to
		// post results. The second idle then delivers those posts, so one call covers a round
		// trip.
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles until the condition holds, and fails if it never does. */
	public static void until(BooleanSupplier done) {
		// There are at most 1000 rounds of about 10 ms sleep each, so roughly ten seconds plus
		// processing time before giving up.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			idle();
		}
		// The condition is checked once more after the loop, because the last idle may have made
		// it true.
		if (!done.getAsBoolean()) {
			throw new AssertionError("the condition never held");
		}
	}

	/** Idles until the SDK starts an activity, then creates, starts and resumes it. */
	public static Activity nextScreen() {
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 1000; i++) {
			// getNextStartedActivity removes the intent it returns from the shadow's record, so
			// each started activity is launched only once here.
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				try {
					// The intent must name an explicit component, or this throws
					// NullPointerException. The class is loaded by name, and asSubclass throws
					// ClassCastException if it is not an Activity.
					Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
							.asSubclass(Activity.class);
					Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
					// One idle after setup lets the new screen's first posted work run before the
					// caller inspects it.
					idle();
					return screen;
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			idle();
		}
		throw new AssertionError("no screen started");
	}

	/** Idles until a listener has reported, and returns its report, e.g. "onSuccess Bundle[...]". */
	public static String await(BlockingQueue<String> reports) {
		// The bound is 2000 rounds, twice that of until, so about twenty seconds of sleeping.
		for (int i = 0; i < 2000; i++) {
			String report = reports.poll();
			if (report != null) {
				return report;
			}
			idle();
		}
		throw new AssertionError("the game got no answer");
	}

	/** A game listener for every kind of SDK call, writing what it receives into one queue. */
	public static class Listener implements CallbackListener, OrderCallbackListener, ExitCallbackListener {
		/**
		 * A concurrent queue is used because callbacks may arrive on SDK threads while the test
		 * thread polls it.
		 */
		public final BlockingQueue<String> reports = new LinkedBlockingQueue<String>();

		@Override
		public void onSuccess(Bundle bundle) {
			reports.add("onSuccess " + bundle);
		}

		@Override
		public void onFailed(ObraTixError error) {
			reports.add("onFailed " + error);
		}

		@Override
		public void onError(ObraTixError error) {
			reports.add("onError " + error);
		}

		@Override
		public void onSuccess(String out_trade_no, String bs_trade_no) {
			reports.add("onSuccess " + out_trade_no + " " + bs_trade_no);
		}

		@Override
		public void onFailed(String out_trade_no, ObraTixError error) {
			reports.add("onFailed " + out_trade_no + " " + error);
		}

		@Override
		public void onError(String out_trade_no, ObraTixError error) {
			reports.add("onError " + out_trade_no + " " + error);
		}

		@Override
		public void onExit() {
			reports.add("onExit");
		}

		/** Waits for the next report, idling the main looper meanwhile. */
		public String next() {
			return await(reports);
		}
	}
}
