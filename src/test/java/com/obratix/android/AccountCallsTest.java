/*
 * Each test starts a fresh GameHost with its server and drives the SDK as a game does, reading
 * every answer from a listener as text. SDK calls block inside ObraTixHelper until a screen
 * answers, so the helpers wait for both the started screen and that blocked thread before touching
 * the screen. Tourist and account logins go notice screen first, then the login form. The server
 * is stopped after every test, pass or fail.
 */
package com.obratix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.obratix.android.activity.ExitActivity;
import com.obratix.android.activity.NoticeActivity;
import com.obratix.android.activity.WelcomeActivity;
import com.obratix.android.helper.ObraTixHelper;
import com.obratix.android.model.CoreModel;
import com.obratix.android.utils.FileUtils;
import com.obratix.android.utils.R;
import com.obratix.example.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

/** isLogin, getUserInfo, logout, exit, notifyZone and createRole as a game calls them. */
@RunWith(RobolectricTestRunner.class)
public class AccountCallsTest {

	private GameHost host;
	private ObraTix sdk;

	@Before
	public void start() throws Exception {
		host = GameHost.start();
		sdk = host.game.sdk;
	}

	@After
	public void stop() {
		host.server.stop();
	}

	/** Builds the next screen once the SDK's calling thread waits in ObraTixHelper, or the screen's answer would wake nobody. */
	private static Activity screen() {
		// The stream runs over all live threads, so any thread still running code in ObraTixHelper
		// keeps the poll going.
		GameHost.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
				&& Thread.getAllStackTraces().values().stream().allMatch(AccountCallsTest::waitsIfCalling));
		return GameHost.nextScreen();
	}

	private static boolean waitsIfCalling(StackTraceElement[] stack) {
		// An empty stack passes the first test, so stack[0] is never read for it; a thread inside
		// ObraTixHelper passes only when its top frame is an Object wait method.
		return Arrays.stream(stack).noneMatch(f -> f.getClassName().equals(ObraTixHelper.class.getName()))
				|| stack[0].getClassName().equals("java.lang.Object") && stack[0].getMethodName().startsWith("wait");
	}

	/**
	 * Runs one SDK call with a new listener, waits for the screen that call opens, and returns the
	 * first answer, such as onSuccess followed by the Bundle.
	 */
	private static String call(java.util.function.Consumer<GameHost.Listener> call) {
		GameHost.Listener listener = new GameHost.Listener();
		call.accept(listener);
		screen();
		return listener.next();
	}

	/**
	 * The first screen after login is the notice screen, the second the login form, whose tourist
	 * link is clicked.
	 */
	private void touristLogin() {
		GameHost.Listener listener = new GameHost.Listener();
		sdk.login(listener);
		screen();
		screen().findViewById(R.id.obratix_textview_login_toursitLogin).performClick();
		assertTrue(listener.next().startsWith("onSuccess"));
	}

	private void accountLogin(String name, String password) {
		GameHost.Listener listener = new GameHost.Listener();
		sdk.login(listener);
		screen();
		// The second screen is the form that takes the username and password.
		Activity form = screen();
		((EditText) form.findViewById(R.id.obratix_edit_username_login)).setText(name);
		((EditText) form.findViewById(R.id.obratix_edit_password_login)).setText(password);
		form.findViewById(R.id.obratix_buttonLogin).performClick();
		assertTrue(screen() instanceof WelcomeActivity); // it closes itself after 3 s
		assertTrue(listener.next().startsWith("onSuccess"));
	}

	@Test
	public void loggedOutCallsFailAndSendNothing() throws Exception {
		// Before any login isLogin still succeeds, with logined=false, while getUserInfo and
		// logout each fail with their own error code.
		assertEquals("onSuccess Bundle[{result=1, logined=false}]", call(sdk::isLogin));
		assertTrue(call(sdk::getUserInfo).startsWith("onFailed ObraTixError [mErrorCode=3002"));
		assertTrue(call(sdk::logout).startsWith("onFailed ObraTixError [mErrorCode=3001"));
		// notifyZone keeps the role and server id in CoreModel even when nobody is logged in, yet
		// sends no zone report.
		sdk.notifyZone("7", "七区", "r7", "勇者");
		assertEquals("勇者", CoreModel.role);
		assertEquals("7", CoreModel.serverId);
		// Thirty idle passes give any background report time to arrive before checking that none
		// did.
		for (int i = 0; i < 30; i++) {
			GameHost.idle();
		}
		assertTrue(host.server.zoneReports().isEmpty());
	}

	@Test
	public void isLoginAfterTouristLogin() throws Exception {
		touristLogin();
		assertEquals("onSuccess Bundle[{result=1, logined=true}]", call(sdk::isLogin));
	}

	@Test
	public void getUserInfoGivesTheTourist() throws Exception {
		touristLogin();
		String info = call(sdk::getUserInfo);
		assertTrue(info, info.startsWith("onSuccess"));
		// The regex keeps only the digits after uid=: an answer holding uid=42 gives 42, which is
		// the key of the server's account record.
		Map<String, String> account = host.server.account(info.replaceAll(".*uid=(\\d+).*", "$1"));
		assertEquals("true", account.get("tourist"));
		assertTrue(info, info.contains("username=" + account.get("nickname")));
		// The token must be word characters and both times must begin with a non-zero digit, so
		// empty or zero values fail.
		assertTrue(info, info.matches(".*access_token=\\w+.*") && info.matches(".*expire_times=[1-9].*")
				&& info.matches(".*last_login_time=[1-9].*"));
	}

	@Test
	public void logoutDropsTheLoginAndKeepsTheName() throws Exception {
		host.server.addAccount("player1", null, "secret123");
		accountLogin("player1", "secret123");
		assertEquals("onSuccess Bundle[{result=1, logined=true}]", call(sdk::isLogin));
		assertEquals("onSuccess Bundle[{result=1, tips=注销成功}]", call(sdk::logout));
		assertEquals("onSuccess Bundle[{result=1, logined=false}]", call(sdk::isLogin));
		// A new login opens the notice screen first; the form after it must already hold the name
		// kept through logout.
		sdk.login(new GameHost.Listener());
		assertTrue(screen() instanceof NoticeActivity);
		EditText name = screen().findViewById(R.id.obratix_edit_username_login);
		assertEquals("player1", name.getText().toString());
	}

	@Test
	public void exitAsksAndTellsTheGame() throws Exception {
		GameHost.Listener listener = new GameHost.Listener();
		sdk.exit(listener);
		Activity exit = screen();
		assertTrue(exit instanceof ExitActivity);
		assertEquals("退出游戏", ((TextView) exit.findViewById(R.id.obratix_title_content)).getText().toString());
		exit.findViewById(R.id.obratix_id_gameout_out).performClick();
		assertEquals("onExit", listener.next());
		sdk.exit(listener);
		// Leaving the exit screen by back also tells the game onExit.
		screen().onBackPressed();
		assertEquals("onExit", listener.next());
		// the waiting call is cut off before the player answers: the game hears that it failed
		sdk.exit(listener);
		screen();
		// The test holds no handle to the blocked exit call's thread, so it finds that thread by a
		// doGameout frame on its stack.
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			if (Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("doGameout"))) {
				thread.interrupt();
			}
		});
		assertTrue(listener.next().startsWith("onError ObraTixError [mErrorCode=2001"));
	}

	@Test
	public void notifyZoneReportsTheTouristsZone() throws Exception {
		touristLogin();
		sdk.notifyZone("3", "三区", "r9", "骑士");
		assertEquals("骑士", CoreModel.role);
		// Up to 500 idle passes, stopping as soon as the server holds a report; if none came,
		// get(0) fails.
		for (int i = 0; i < 500 && host.server.zoneReports().isEmpty(); i++) {
			GameHost.idle();
		}
		Map<String, String> report = host.server.zoneReports().get(0);
		assertEquals("3", report.get("server_id"));
		assertEquals("r9", report.get("role_id"));
		assertEquals("骑士", report.get("role_name"));
	}

	@Test
	public void createRoleIsReportedOnce() throws Exception {
		sdk.createRole("骑士", "r9");
		// Waits, up to 500 idle passes, for the collectApi_create_role file to gain content, so
		// the second createRole comes after the first has been handled.
		for (int i = 0; i < 500 && FileUtils.readFileData(host.game, "collectApi_create_role").isEmpty(); i++) {
			GameHost.idle();
		}
		sdk.createRole("法师", "r10");
		for (int i = 0; i < 30; i++) {
			GameHost.idle();
		}
		// Gathers the role of every collected create_role action; only the first role may be
		// there, so the second createRole must send nothing.
		Object[] roles = host.server.collected().stream().filter(c -> "create_role".equals(c.get("actionname")))
				.map(c -> c.get("role")).toArray();
		assertEquals("[骑士]", java.util.Arrays.toString(roles));
	}
}
