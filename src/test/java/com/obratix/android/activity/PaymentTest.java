/*
 * Drives the SDK's payment flow end to end under Robolectric, with the test acting as the WebView.
 * Each test logs in a tourist, announces a zone and starts pay. It then fetches the cashier page
 * from the stub server and either follows one of its links or calls its JavaScript bridge.
 * Outcomes are read from the listener's queue of callbacks and from the server's order and
 * collected-report stores. The server is kept in a static field for the whole class, so tearDown
 * must reset its paid flag and PayTask's before the next test. The calls must come in order:
 * login, then notifyZone, then pay; payIsRefused shows what each missing step yields.
 */
package com.obratix.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.obratix.android.ObraTix;
import com.obratix.android.model.CoreModel;
import com.obratix.android.model.TouristUserModel;
import com.obratix.android.utils.R;
import com.obratix.example.ExampleGameActivity;
import com.obratix.example.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** ObraTix.pay as a game calls it; the test plays the WebView's part on the stub server's cashier page. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	/**
	 * Started on the first setUp and reused by every later test; it is never stopped here.
	 */
	private static StubServer server;
	private ExampleGameActivity app;
	private final GameHost.Listener game = new GameHost.Listener();

	@Before
	public void setUp() throws Exception {
		if (server == null) {
			server = StubServer.start(0);
		}
		// Static state, cleared so no test starts with a role left by an earlier one.
		CoreModel.role = "";
		app = GameHost.start(server).game;
	}

	@After
	public void tearDown() {
		// Both paid flags outlive the test, so they go back to unpaid and each test decides for
		// itself.
		PayTask.setPaid(false);
		server.setPaid(false);
	}

	/**
	 * Logs in as a new tourist through the screens the SDK opens: the first screen is passed over,
	 * the tourist link is clicked on the second, and the listener must then answer onSuccess with
	 * a Bundle.
	 */
	private void login() {
		app.sdk.login(game);
		GameHost.nextScreen(); // the notice screen: the server has none
		GameHost.nextScreen().findViewById(R.id.obratix_textview_login_toursitLogin).performClick();
		assertTrue(game.next().startsWith("onSuccess Bundle"));
	}

	/**
	 * Starts a payment for the stored tourist's uid and returns the cashier WebView once it has
	 * recorded a URL, idling for at most 500 rounds; the amount after fee is fee * 10, e.g. 6
	 * gives 60.
	 */
	private WebView pay(String outTradeNo, int fee) {
		int uid = new TouristUserModel(app).getTouristUserinfo().uid;
		app.sdk.pay(uid, "player", "勇者", "1", fee, fee * 10, outTradeNo, "金币", "一袋金币", "ext", game);
		WebView wv = (WebView) GameHost.nextScreen().findViewById(R.id.obratix_webView);
		for (int i = 0; i < 500 && shadowOf(wv).getLastLoadedUrl() == null; i++) {
			GameHost.idle();
		}
		return wv;
	}

	/** The cashier page the screen loaded, fetched as the WebView would. */
	private String page(WebView wv) throws Exception {
		// The shadow WebView only records the URL, so the page is fetched over HTTP to read its
		// links; the URL must carry the alipay flag and an access key.
		String url = shadowOf(wv).getLastLoadedUrl();
		assertTrue(url, url.contains("&supportSdk=alipay&accessKey="));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Returns the first capture group of the first match and fails with the whole text as the
	 * message when nothing matches, so every regex passed in needs one group.
	 */
	private static String find(String page, String regex) {
		Matcher m = Pattern.compile(regex).matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	/** Follows the link with this id on the cashier page, as a browser would. */
	private void follow(WebView wv, String id) throws Exception {
		// Handing the href to the screen's WebViewClient is how a navigation reaches the SDK, so
		// the SDK's own URL handling decides the outcome.
		String link = find(page(wv), "id=\"" + id + "\" href=\"([^\"]*)\"");
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link);
	}

	/** The collector's pay report of this order. */
	private static Map<String, String> payReport(String outTradeNo) {
		// The report reaches the server asynchronously, so this polls for up to 500 idle rounds;
		// the first report with actionname pay and this out_trade_no wins.
		for (int i = 0; i < 500; i++) {
			for (Map<String, String> r : server.collected()) {
				if ("pay".equals(r.get("actionname")) && outTradeNo.equals(r.get("out_trade_no"))) {
					return r;
				}
			}
			GameHost.idle();
		}
		throw new AssertionError("no pay report of " + outTradeNo);
	}

	@Test
	public void cashierPageLinksEndThePayment() throws Exception {
		login();
		app.sdk.notifyZone("1", "一区", "r1", "勇者");
		follow(pay("out-0", 6), "pay");
		// The unpaid link fails with code 1000, and the message carries the BS order number; that
		// number is captured and looked up to prove the order belongs to out-0.
		String unpaid = find(game.next(), "^onFailed out-0 ObraTixError \\[mErrorCode=1000, mErrorMessage=未支付订单(BS\\d+)金额6\\]$");
		assertEquals("out-0", server.order(unpaid).get("out_trade_no"));

		server.setPaid(true);
		follow(pay("out-1", 6), "pay");
		// The success text is split on spaces: "onSuccess", the out_trade_no, then the server's
		// order number in report[2].
		String[] report = game.next().split(" ");
		assertEquals("onSuccess out-1", report[0] + " " + report[1]);
		assertEquals("out-1", server.order(report[2]).get("out_trade_no"));
		assertEquals(report[2], payReport("out-1").get("recharge_order_no"));
		// sdk_log_type is "0" for a paid order and "1" for a cancelled one.
		assertEquals("0", payReport("out-1").get("sdk_log_type"));

		follow(pay("out-2", 6), "cancel");
		assertEquals("onFailed out-2 ObraTixError [mErrorCode=1000, mErrorMessage=用户取消支付]", game.next());
		assertEquals("1", payReport("out-2").get("sdk_log_type"));
	}

	@Test
	public void linksOffTheCashierSiteOpenInTheBrowser() throws Exception {
		login();
		app.sdk.notifyZone("1", "一区", "r1", "勇者");
		WebView wv = pay("out-9", 6);
		String cashier = shadowOf(wv).getLastLoadedUrl();
		// A URL off the cashier site must leave the loaded page in place and start an ACTION_VIEW
		// intent for that URL instead.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://elsewhere.invalid/page");
		assertEquals(cashier, shadowOf(wv).getLastLoadedUrl());
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://elsewhere.invalid/page", browser.getAction() + " " + browser.getData());
	}

	@Test
	public void closeAsksThenCancels() throws Exception {
		login();
		app.sdk.notifyZone("1", "一区", "r1", "勇者");
		WebView wv = pay("out-3", 6);
		// The title bar's close button asks before it gives up; confirming ends the payment with
		// 6001, and the pay report carries the same code.
		wv.getRootView().findViewById(R.id.obratix_title_close).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("交易尚未完成，确定放弃？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("onFailed out-3 ObraTixError [mErrorCode=6001, mErrorMessage=用户取消交易]", game.next());
		assertEquals("6001", payReport("out-3").get("code"));
	}

	@Test
	public void paymentAppPaysOnlyWhenPaid() throws Exception {
		login();
		app.sdk.notifyZone("1", "一区", "r1", "勇者");
		WebView wv = pay("out-4", 6);
		String page = page(wv);
		// The page's JavaScript bridge named android is called by reflection with the page's own
		// arguments. The second argument comes from the startPaySdk('alipay', …) call and the
		// third is the Base64 text inside atob(…) decoded. setAccessible lets the call through
		// even if the bridge's class is not public.
		Object android = shadowOf(wv).getJavascriptInterface("android");
		Method startPaySdk = android.getClass().getMethod("startPaySdk", String.class, String.class, String.class);
		startPaySdk.setAccessible(true);
		String data = new String(Base64.getDecoder().decode(find(page, "atob\\('([^']*)'\\)")), StandardCharsets.UTF_8);
		startPaySdk.invoke(android, "alipay", find(page, "startPaySdk\\('alipay','([^']*)'"), data);
		// While PayTask is unpaid, the payment app's path fails with 1001.
		assertEquals("onFailed out-4 ObraTixError [mErrorCode=1001, mErrorMessage=支付宝交易失败]", game.next());
		assertEquals("1001", payReport("out-4").get("code"));

		// Once PayTask reports paid, the quickpay link takes the same app path and ends with
		// onSuccess and code 9000.
		PayTask.setPaid(true);
		follow(pay("out-5", 6), "quickpay");
		assertTrue(game.next().startsWith("onSuccess out-5 BS"));
		assertEquals("9000", payReport("out-5").get("code"));
	}

	@Test
	public void payIsRefused() throws Exception {
		// Before notifyZone, pay answers at once with onError 8001, so the queue is polled rather
		// than waited on; idling afterwards must start no screen.
		app.sdk.pay(1, "player", "勇者", "1", 6, 60, "out-6", "金币", "一袋金币", "ext", game);
		assertEquals("onError out-6 ObraTixError [mErrorCode=8001, mErrorMessage=支付前请先调用nofiyZone方法通知区服，并确保与支付参数相符]",
				game.reports.poll());
		GameHost.idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		app.sdk.notifyZone("1", "一区", "r1", "勇者");
		// With the zone set but nobody logged in, a dialog appears, and its positive button fails
		// the call with 3001.
		app.sdk.pay(1, "player", "勇者", "1", 6, 60, "out-7", "金币", "一袋金币", "ext", game);
		GameHost.nextScreen();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("充值前请先登录", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("onFailed out-7 ObraTixError [mErrorCode=3001, mErrorMessage=用户未登录或登录已超时]", game.next());

		login();
		// After login, uid 1 with a fee of 0 is refused by the server with 500018.
		app.sdk.pay(1, "player", "勇者", "1", 0, 0, "out-8", "金币", "一袋金币", "ext", game);
		GameHost.nextScreen();
		assertEquals("onFailed out-8 ObraTixError [mErrorCode=500018, mErrorMessage=添加订单失败]", game.next());
	}
}
