package com.obratix.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obratix.android.uo.Constants;
import com.obratix.android.uo.splash.BaseSplashActivity;
import com.obratix.example.GameHost;
import com.rongame.gakuen.bili.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The Unity bridge as a Unity game drives it: the splash, then ObraTixCenter, answering through UnityPlayer. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
	private static StubServer server;

	@Before
	public void setUp() throws IOException {
		if (server == null) {
			server = StubServer.start(0);
		}
		Constants.httpList.clear();
		Constants.httpList.add(server.baseUrl());
		OperateCenter.setLoginUser(new User("cu-1", "player", "token-1"));
		OperateCenter.setRechargePaid(false);
		UnityPlayer.messages.clear();
	}

	@After
	public void tearDown() {
		// ends the channel session quietly, so the next game's init resumes nothing
		OperateCenter.getInstance().destroy();
		OperateCenter.getInstance().logout();
	}

	/** The next message Unity receives, waiting for it while the main looper runs. */
	private static String next() {
		// Runs up to 500 idle rounds; if nothing has arrived, remove(0) throws and fails the test.
		for (int i = 0; i < 500 && UnityPlayer.messages.isEmpty(); i++) {
			GameHost.idle();
		}
		return UnityPlayer.messages.remove(0);
	}

	private static String login(String channelUser, String token) {
		// Ends with the user id the stub server bound to that channel user under channel id "2".
		return "Login,10010," + token + "," + server.proxyUserId("2", channelUser) + ",2";
	}

	/** The game's Unity activity started, which inits the center and logs in. */
	private static UnityPlayerNativeActivity startGame() {
		UnityPlayerNativeActivity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		assertEquals(login("cu-1", "token-1"), next());
		return game;
	}

	@Test
	public void splashOpensTheGameWhichLogsIn() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Runs the main looper past the splash delay, after which the splash should finish and
		// open the game.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BaseSplashActivity.SPLASH_TIME));
		assertTrue(splash.isFinishing());
		UnityPlayerNativeActivity game = (UnityPlayerNativeActivity) GameHost.nextScreen();
		assertEquals(game, UnityPlayer.currentActivity);
		assertEquals(login("cu-1", "token-1"), next());
	}

	@Test
	public void secondUserLogsOutTheFirst() {
		UnityPlayerNativeActivity game = startGame();
		OperateCenter.setLoginUser(new User("cu-2", "player", "token-2"));
		game.center.login();
		// Logging in as another channel user first tells Unity the old session ended.
		assertEquals("Logout", next());
		assertEquals(login("cu-2", "token-2"), next());
	}

	@Test
	public void logoutAndTheChannelsLogoutTellUnity() {
		UnityPlayerNativeActivity game = startGame();
		ObraTixCenter.logout();
		assertEquals("Logout", next());
		assertTrue(game.isFinishing());
		startGame();
		OperateCenter.getInstance().logout();
		assertEquals("Logout", next());
	}

	@Test
	public void payTellsUnityTheOrder() {
		UnityPlayerNativeActivity game = startGame();
		game.center.notifyZone("s1", "一区", "7", "勇者", "3", "t0");
		OperateCenter.setRechargePaid(true);
		game.center.pay(0, "player", "勇者", "s1", 600, 60, "cp-1", "钻石", "钻石", "ext");
		String[] pay = next().split(",");
		// The fourth field is the order number from the stub server, used to check the stored
		// amount.
		assertEquals("Pay,10010,cp-1", pay[0] + "," + pay[1] + "," + pay[2]);
		assertEquals("600", server.proxyOrder(pay[3]).get("amount"));
	}

	@Test
	public void eachZoneReportCarriesItsOwnRoleAndServer() {
		UnityPlayerNativeActivity game = startGame();
		int before = server.proxyZones().size();
		game.center.createRole("s1", "一区", "7", "勇者", "t0");
		// lvlUp takes the role's fields before the server's, unlike createRole and notifyZone.
		game.center.lvlUp("8", "别人", "5", "s2", "二区", "t1", "t0");
		game.center.notifyZone("s3", "三区", "9", "他人", "6", "t0");
		// Reports are sent in the background, so this waits until three new ones have arrived.
		for (int i = 0; i < 500 && server.proxyZones().size() < before + 3; i++) {
			GameHost.idle();
		}
		List<String> reports = new ArrayList<String>();
		for (Map<String, String> zone : server.proxyZones().subList(before, server.proxyZones().size())) {
			reports.add(zone.get("role_id") + " " + zone.get("role_name") + " " + zone.get("server_id") + " " + zone.get("server_name"));
		}
		assertEquals(List.of("7 勇者 s1 一区", "8 别人 s2 二区", "9 他人 s3 三区"), reports);
	}

	@Test
	public void exitEndsAsTheChannelDecides() {
		UnityPlayerNativeActivity game = startGame();
		game.center.exit();
		assertTrue(game.isFinishing());
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void failedLoginAndPayAndPayWithoutLogin() {
		OperateCenter.setLoginUser(null);
		UnityPlayerNativeActivity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		assertEquals("Login,200", next());
		game.center.pay(0, "player", "勇者", "s1", 600, 60, "cp-2", "钻石", "钻石", "ext");
		GameHost.idle();
		assertEquals("用户没有登录", ShadowToast.getTextOfLatestToast());
		assertTrue(UnityPlayer.messages.isEmpty());

		OperateCenter.setLoginUser(new User("cu-1", "player", "token-1"));
		game.center.login();
		assertEquals(login("cu-1", "token-1"), next());
		game.center.notifyZone("s1", "一区", "7", "勇者", "3", "t0");
		game.center.pay(0, "player", "勇者", "s1", 600, 60, "cp-3", "钻石", "钻石", "ext");
		assertTrue(next().matches("Pay,200,未支付: BS\\d+ 钻石 6"));
	}
}
