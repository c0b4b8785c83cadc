package com.obratix.android.uo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;

import com.obratix.android.uo.api.ObraTixProxyApi;
import com.obratix.android.uo.callback.CallbackListener;
import com.obratix.android.uo.callback.OrderCallbackListener;
import com.obratix.android.uo.callback.UserListener;
import com.obratix.android.uo.imp.GameSdkProxy;
import com.obratix.android.uo.model.OrderModel;
import com.obratix.android.uo.model.User;
import com.obratix.android.uo.model.UserExtData;
import com.obratix.android.uo.model.UserParam;

import cn.m4399.operate.OperateCenter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The channel proxy layer as a game calls it, over the channel stand-in and the stub proxy server. */
@RunWith(RobolectricTestRunner.class)
public class GameSdkProxyTest {
	/**
	 * Started only while the field is null, so later tests reuse the same server, and a channel
	 * user keeps the same bound id.
	 */
	private static StubServer server;
	private final GameSdkProxy proxy = GameSdkProxy.sharedInstance();
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private User user;
	private Activity activity;

	private final UserListener users = new UserListener() {
		public void onLogout() { events.add("logout"); }
		public void onLoginSuccess(User u) { user = u; events.add("login " + u.userID); }
		public void onLoginFailed(ObraTixError e) { events.add("loginFailed " + e.mCode + " " + e.getErrorMessage()); }
	};
	private final CallbackListener calls = new CallbackListener() {
		// Init and pay share this listener, and only the init answer carries a result key. A pay
		// event reads "paid <out_trade_no> <bs_out_trade_no>" and is split on spaces.
		public void onSuccess(Bundle b) {
			events.add(b.containsKey("result") ? "init " + b.getBoolean("result")
					: "paid " + b.getString("out_trade_no") + " " + b.getString("bs_out_trade_no"));
		}
		public void onFailed(ObraTixError e) { events.add("failed " + e.mCode + " " + e.getErrorMessage()); }
	};

	@Before
	public void setUp() throws IOException {
		if (server == null) {
			server = StubServer.start(0);
			// Gives app 1001 the secret that session.verify checks signs against.
			server.proxyApp("1001", "app-secret");
		}
		Constants.httpList.clear();
		Constants.httpList.add("http://127.0.0.1:1/"); // answers nothing: every call fails over to the stub
		Constants.httpList.add(server.baseUrl());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		OperateCenter.setLoginUser(new cn.m4399.operate.User("cu-1", "player", "token-1"));
		OperateCenter.setRechargePaid(false);
		proxy.setUserListener(users);
		proxy.init(activity, calls);
		assertEquals("init true", next());
	}

	@After
	public void tearDown() {
		proxy.logout(activity);
	}

	/** The next event, waiting for it while the main looper runs. */
	private String next() {
		waitFor(() -> !events.isEmpty());
		return events.remove(0);
	}

	/**
	 * Runs the main looper and sleeps 10 ms up to 500 times, about five seconds. It then asserts
	 * the condition, so a timeout fails instead of hanging.
	 */
	private static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Expects the id the stub server bound to channel user cu-1 under channel id "2".
	 */
	private String login() {
		proxy.login(activity);
		String event = next();
		assertEquals("login " + server.proxyUserId("2", "cu-1"), event);
		return user.userID;
	}

	private UserExtData data(String roleName) {
		return new UserExtData(UserExtData.Type.EnterServer, new UserExtData.Role(7, roleName, 3),
				new UserExtData.Server("s1", "一区"));
	}

	/** A game calling the proxy itself: init configures the channel and resumes its session, then a zone report and a paid order. */
	@Test
	public void gameInitsLogsInReportsItsZoneAndPays() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, OperateCenter.getInstance().getConfig().orientation);
		assertEquals("example-game-key", OperateCenter.getInstance().getConfig().gameKey);
		String userId = login();
		proxy.init(activity, calls);
		assertEquals("init true", next());
		assertEquals("login " + userId, next());
		// The zone report is sent in the background, so the wait is for the list to grow past its
		// earlier size.
		int before = server.proxyZones().size();
		proxy.setUserExtData(activity, data("勇者"));
		waitFor(() -> server.proxyZones().size() > before);
		Map<String, String> zone = server.proxyZones().get(before);
		assertEquals(Arrays.asList(userId, "7", "勇者", "s1", "一区"), Arrays.asList(zone.get("user_id"),
				zone.get("role_id"), zone.get("role_name"), zone.get("server_id"), zone.get("server_name")));
		OperateCenter.setRechargePaid(true);
		// The order the server stored is expected to carry the server id from the zone report just
		// sent.
		proxy.pay(activity, 600, "钻石", 60, "cp-1", "钻石", "ext", calls);
		String[] paid = next().split(" ");
		assertEquals("paid cp-1", paid[0] + " " + paid[1]);
		Map<String, String> order = server.proxyOrder(paid[2]);
		assertEquals(Arrays.asList(userId, "s1", "600", "cp-1"),
				Arrays.asList(order.get("user_id"), order.get("server_id"), order.get("amount"), order.get("out_trade_no")));
	}

	/** The refusals a Unity game does not reach: pay before the zone data, under 1 yuan, and a login the proxy server cannot bind. */
	@Test
	public void refusals() {
		// Right after destroy the proxy holds no zone data, so this pay is expected to throw. The
		// user listener is set again for the logins below.
		proxy.destroy(activity);
		proxy.setUserListener(users);
		try {
			proxy.pay(activity, 600, "钻石", 60, "cp-2", "钻石", "ext", calls);
			fail();
		} catch (IllegalStateException expected) {
		}
		login();
		proxy.setUserExtData(activity, data("勇者"));
		// An amount of 99 is under 1 yuan, and the refusal is expected as code -203.
		proxy.pay(activity, 99, "钻石", 1, "cp-3", "钻石", "ext", calls);
		assertEquals("failed -203 不能低于1元", next());

		// An empty channel token makes the stub server's bind.session answer -2 with this message.
		OperateCenter.setLoginUser(new cn.m4399.operate.User("cu-2", "player", ""));
		proxy.login(activity);
		assertEquals("loginFailed -2 渠道登录无效", next());
		// With the stub removed only the dead URL is left, so the bind fails as a network error,
		// -1. setUp refills the list for the next test.
		Constants.httpList.remove(server.baseUrl());
		OperateCenter.setLoginUser(new cn.m4399.operate.User("cu-3", "player", "token-3"));
		proxy.login(activity);
		assertEquals("loginFailed -1 请检查网络", next());
	}

	/** What the proxy server's answers give the caller: a session checks out only with the app's secret; a Tencent order is paid only from enough balance. */
	@Test
	public void sessionVerifyAndTencentOrderAnswerTheCaller() throws Exception {
		login();
		// Only app-secret matches the secret registered in setUp. Any other secret gives a sign
		// the server rejects.
		assertTrue(ObraTixProxyApi.verifySession(activity, user, "app-secret"));
		assertFalse(ObraTixProxyApi.verifySession(activity, user, "other-secret"));
		ObraTixProxyApi.present(activity, "o-t", "k", "pt", "pf", "pfk", "600", "wx");
		OrderCallbackListener orders = new OrderCallbackListener() {
			public void onSuccess(OrderModel o) { events.add("order " + o.tencent_success); }
			public void onFailed(ObraTixError e) { events.add("failed " + e.mCode); }
		};
		for (String paid : new String[] { "true", "false" }) { // the second finds the balance spent
			// The server pays a Tencent order only when its amount fits the balance. The first 600
			// empties the balance that present added, so the second order stays unpaid.
			ObraTixProxyHelper.doBuildTencentOrder(activity, new OrderModel(user.userID, "n", "r", "s1", 600, 60, "cp-t", "钻石", "ext"),
					"o-t", "k", "pt", "pf", "pfk", "wx", orders);
			assertEquals("order " + paid, next());
		}
	}

	/** Each bind variant gets the bound user and sends its own fields. */
	@Test
	public void bindVariantsSendTheirFields() throws Exception {
		UserParam.KaopuInfo kaopu = new UserParam.KaopuInfo();
		// Sets each public field to its own name, so the expected kaopu values below are field
		// names.
		for (java.lang.reflect.Field f : UserParam.KaopuInfo.class.getFields()) f.set(kaopu, f.getName());
		Activity a = activity;
		UserListener l = users;
		Runnable[] calls = { () -> ObraTixProxyHelper.doGetGioneeGameBSOpenId(a, l, "u0", "{\"h\":\"hv\"}", "n"),
			() -> ObraTixProxyHelper.doGetBSOpenId(a, l, "u1", "t", "n"),
			() -> ObraTixProxyHelper.doGetTencentBSOpenId(a, l, "u2", "t", "n", "qq"),
			() -> ObraTixProxyHelper.doGetPPSBSOpenId(a, l, "u3", "n", "ts", "sg"),
			() -> ObraTixProxyHelper.doGetSinaBSOpenId(a, l, "u4", "t", "n", "127.0.0.1", "m1"),
			() -> ObraTixProxyHelper.doGetKugouBSOpenId(a, l, "u5", "t", "n", "ts"),
			() -> ObraTixProxyHelper.doGetQuickBSOpenId(a, l, "u6", "t", "n", "q9"),
			() -> ObraTixProxyHelper.doGetOuwanBSOpenId(a, l, "u7", "t", "n", "ts"),
			() -> ObraTixProxyHelper.doGetKaopuBSOpenId(a, l, "u8", "t", "n", kaopu),
			() -> ObraTixProxyHelper.doGetOppoBSOpenId(a, l, "u9", "t", "so", "n") };
		// Expected bind-form fields, in the same order as calls. For example, the PPS variant also
		// sends its sign as channel_token.
		String[] sent = { "channel_username=n", "channel_token=t channel_username=n", "tencent_type=qq",
			"channel_username=n pps_timestamp=ts pps_sign=sg channel_token=sg", "ip=127.0.0.1 machineid=m1",
			"kugou_timestamp=ts", "quickSDK_channel_id=q9", "ouwan_timestamp=ts",
			"kaopu_openid=openid kaopu_channelkey=channelKey kaopu_auth_url=url",
			"oppo_ssoid=so channel_username=n" };
		for (int i = 0; i < calls.length; i++) {
			calls[i].run();
			String event = next();
			assertEquals("login " + server.proxyUserId("2", "u" + i), event);
			Map<String, String> form = server.proxyBind(user.userID);
			for (String field : sent[i].split(" ")) {
				String[] kv = field.split("=");
				assertEquals(field, kv[1], form.get(kv[0]));
			}
			// The Gionee variant takes its token from the h value of its JSON argument. Every
			// other variant is expected to keep the channel_token it sent.
			assertEquals(i == 0 ? "hv" : form.get("channel_token"), user.channelToken);
		}
	}
}
