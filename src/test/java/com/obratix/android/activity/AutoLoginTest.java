/*
 * setUp creates one account and logs it in through the form, which stores the user, so each test's
 * next login goes through the stored user without typing. The offline test reads private state of
 * Login_RegActivity and CheckedThread by reflection to steer the background re-check thread and
 * then end it. The server is stopped after each test.
 */
package com.obratix.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.obratix.android.ObraTix;
import com.obratix.android.api.CheckedThread;
import com.obratix.android.model.UserModel;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.utils.R;
import com.obratix.example.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** A stored user logs in by itself when the game calls ObraTix.login again. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {
	private GameHost host;
	private final GameHost.Listener game = new GameHost.Listener();
	private String uid;

	@Before
	public void setUp() throws Exception {
		host = GameHost.start();
		uid = host.server.addAccount("player", null, "secret1");
		// login opens the notice screen and then this form; the account's name and password are
		// typed in and submitted.
		Activity login = loginScreen();
		((EditText) login.findViewById(R.id.obratix_edit_username_login)).setText("player");
		((EditText) login.findViewById(R.id.obratix_edit_password_login)).setText("secret1");
		login.findViewById(R.id.obratix_buttonLogin).performClick();
		// The welcome screen must appear before the game's answer is read; a success here means
		// the user is stored before any test runs.
		assertTrue(welcomeAnswer().startsWith("onSuccess"));
	}

	@After
	public void tearDown() {
		host.server.stop();
	}

	/** ObraTix.login up to the login screen (the server has no notice). */
	private Activity loginScreen() {
		host.game.sdk.login(game);
		GameHost.nextScreen();
		return GameHost.nextScreen();
	}

	private String welcomeAnswer() {
		assertEquals(WelcomeActivity.class, GameHost.nextScreen().getClass());
		return game.next();
	}

	private UserParcelable stored() {
		return new UserModel(host.game).getUserinfo();
	}

	@Test
	public void storedUserLogsInWithoutTyping() {
		String token = stored().access_token;
		Activity login = loginScreen();
		String answer = welcomeAnswer();
		// The form stays hidden while the stored uid and token go to the game.
		assertFalse(login.findViewById(R.id.obratix_loginLayout).isShown());
		assertTrue(answer, answer.startsWith("onSuccess") && answer.contains("uid=" + uid) && answer.contains("access_token=" + token));
	}

	@Test
	public void offlineLoginFromCacheThenRechecksAndRefreshes() throws Exception {
		String token = stored().access_token;
		// With the server down the login can only come from the cached user, so the token in the
		// answer is the stored one.
		host.server.stop();
		loginScreen();
		String answer = welcomeAnswer();
		assertTrue(answer, answer.startsWith("onSuccess") && answer.contains("access_token=" + token));

		// The field is static, hence get(null); it holds the thread that keeps re-checking the
		// stored login.
		Field field = Login_RegActivity.class.getDeclaredField("mOneLoginCheckedThread");
		field.setAccessible(true);
		Thread check = (Thread) field.get(null);
		assertTrue(check.isAlive());
		// time passes: the token is out of date, and the server is back
		host.server.expireToken(token);
		Field user = CheckedThread.class.getDeclaredField("mUser");
		user.setAccessible(true);
		((UserParcelable) user.get(check)).expire_in = System.currentTimeMillis() - 1;
		host.server.restart();
		// Both the token expiry and the restart must come before the interrupt, so the early check
		// sees an expired user and a working server.
		check.interrupt(); // the re-check due after SLEEP_TIME comes at once
		// Polls up to 500 idle passes until the stored token differs from the old one.
		for (int i = 0; i < 500 && token.equals(stored().access_token); i++) {
			GameHost.idle();
		}
		assertNotEquals(token, stored().access_token);
		assertTrue(stored().expire_in > System.currentTimeMillis());

		((CheckedThread) check).dismiss();
		check.interrupt();
		check.join(5000);
		assertFalse(check.isAlive());
	}
}
