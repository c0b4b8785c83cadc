/*
 * Each test starts GameHost, runs ObraTix.login through the notice screen to Login_RegActivity,
 * and drives one panel: the coupon after an automatic login, the activation code, or one-click
 * login through the video client app. acceptCoupon serves both the account and the tourist coupon
 * test. oneClick registers the app package and its status provider before opening the login
 * screen, so the one-click panel is there to click. The server is stopped after each test.
 */
package com.obratix.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.obratix.android.ObraTix;
import com.obratix.android.model.TouristUserModel;
import com.obratix.android.utils.R;
import com.obratix.example.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** Login_RegActivity's coupon, activation and one-click panels, reached from ObraTix.login as a game calls it. */
@RunWith(RobolectricTestRunner.class)
public class LoginPanelsTest {
	private GameHost host;
	private final GameHost.Listener game = new GameHost.Listener();

	@Before
	public void setUp() throws Exception {
		host = GameHost.start();
	}

	@After
	public void tearDown() {
		host.server.stop();
	}

	/** ObraTix.login up to the login screen (the server has no notice). */
	private Activity loginScreen() {
		host.game.sdk.login(game);
		// The first screen passes on at once; only the second one is returned.
		GameHost.nextScreen();
		return GameHost.nextScreen();
	}

	private String welcomeAnswer() {
		// The welcome screen must start before the game's answer is read.
		assertEquals(WelcomeActivity.class, GameHost.nextScreen().getClass());
		return game.next();
	}

	@Test
	public void couponOfferedAtLoginIsAccepted() {
		String uid = host.server.addAccount("player", null, "secret1");
		Activity login = loginScreen();
		((EditText) login.findViewById(R.id.obratix_edit_username_login)).setText("player");
		((EditText) login.findViewById(R.id.obratix_edit_password_login)).setText("secret1");
		login.findViewById(R.id.obratix_buttonLogin).performClick();
		assertTrue(welcomeAnswer().startsWith("onSuccess"));

		// The coupon is offered only after the first login, so it shows up on the second,
		// automatic one.
		host.server.offerCoupon(uid, "新手礼包", "金币", "x100");
		login = loginScreen(); // the stored user logs in by itself
		String answer = welcomeAnswer();
		assertTrue(answer, answer.startsWith("onSuccess") && answer.contains("uid=" + uid));
		// For an account the game has its answer at welcome, before the coupon is handled.
		acceptCoupon(login, uid);
	}

	/** A stored tourist's coupon used to crash on accept; accepting it answers with the tourist. */
	@Test
	public void touristCouponAnswersWithTheTourist() {
		// The tourist link answers the game at once, with no welcome screen to wait for.
		loginScreen().findViewById(R.id.obratix_textview_login_toursitLogin).performClick();
		assertTrue(game.next().startsWith("onSuccess"));
		// The tourist's uid comes from the locally stored tourist record, not from the answer
		// text.
		String touristUid = String.valueOf(new TouristUserModel(host.game).getTouristUserinfo().uid);
		host.server.offerCoupon(touristUid, "游客礼包", "钻石", "x10");
		// Here the game's answer comes only after the coupon is accepted.
		acceptCoupon(loginScreen(), touristUid);
		String answer = game.next();
		assertTrue(answer, answer.startsWith("onSuccess") && answer.contains("uid=" + touristUid));
	}

	private void acceptCoupon(Activity login, String uid) {
		// Waits for the coupon panel; both offers share the title ending checked next.
		GameHost.until(() -> login.findViewById(R.id.obratix_couponLayout).isShown());
		assertTrue(((TextView) login.findViewById(R.id.obratix_textview_coupon_title)).getText().toString().endsWith("礼包"));
		login.findViewById(R.id.obratix_button_coupon).performClick();
		// The login screen finishes once the coupon is accepted; only then is the server asked
		// whether it was used.
		GameHost.until(login::isFinishing);
		assertTrue(host.server.couponUsed(uid));
	}

	@Test
	public void activationAsksForTheCode() {
		host.server.requireActivation(true);
		String uid = host.server.addAccount("newbie", null, "secret1");
		Activity login = oneClick(uid);
		GameHost.until(() -> login.findViewById(R.id.obratix_activateLayout).isShown());
		EditText code = login.findViewById(R.id.obratix_edit_activate);
		// A code with one extra digit appended must be refused, with a toast starting with the
		// failure text, before the correct code is tried on the same panel.
		code.setText(host.server.activationCode(uid) + "9");
		login.findViewById(R.id.obratix_button_activate).performClick();
		GameHost.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("激活失败: "));

		code.setText(host.server.activationCode(uid));
		login.findViewById(R.id.obratix_button_activate).performClick();
		String answer = welcomeAnswer();
		assertTrue(answer, answer.startsWith("onSuccess") && answer.contains("uid=" + uid));
		// The server marks the account activated after the correct code.
		assertEquals("true", host.server.account(uid).get("activated"));
	}

	@Test
	public void oneClickLoginThroughTheVideoApp() {
		String uid = host.server.addAccount("viewer", null, "secret1");
		oneClick(uid);
		String answer = welcomeAnswer();
		assertTrue(answer, answer.startsWith("onSuccess") && answer.contains("uid=" + uid));
	}

	/**
	 * Robolectric stands in for the video client app: installed, logged in, answering its status query; the
	 * one-click panel shows, and the app hands back an access key of the account.
	 */
	private Activity oneClick(String uid) {
		// A package of this name and versionCode is registered, so the PackageManager reports the
		// app as installed.
		PackageInfo app = new PackageInfo();
		app.packageName = "tv.danmaku.bili";
		app.versionCode = 301001;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
		// Registers VideoAppStatus under that authority, so queries to it reach the provider
		// below.
		Robolectric.setupContentProvider(VideoAppStatus.class, "tv.danmaku.bili.providers.BiliDataProvider");

		Activity login = loginScreen();
		// The one-click panel must be shown before its button is clicked.
		assertTrue(login.findViewById(R.id.obratix_oneClickLoginLayout).isShown());
		login.findViewById(R.id.obratix_button_oneClickLogin).performClick();
		// The click starts an authorize intent; getNextStartedActivity also takes it off the queue
		// of started screens.
		Intent sso = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("tv.danmaku.bili.action.AUTHORIZE", sso.getAction());
		// Answers the authorize request with RESULT_OK and an access_key token issued for uid, as
		// the app does once it has authorized that account.
		shadowOf(login).receiveResult(sso, Activity.RESULT_OK, new Intent().putExtra("access_key", host.server.issueToken(uid)));
		return login;
	}

	/** The video client app's status: its user is logged in. */
	public static class VideoAppStatus extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Columns uid and logged; only the /status/logged path gets a row, uid 7 with logged
			// 1, and every other path gets an empty cursor.
			MatrixCursor cursor = new MatrixCursor(new String[] { "uid", "logged" });
			if (uri.getPath().equals("/status/logged")) {
				cursor.addRow(new Object[] { "7", 1 });
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Type lookups and writes are unused; they answer null or 0.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
