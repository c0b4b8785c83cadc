/*
 * Runs ObraTix.login against one StubServer held in a static field, started on the first test and
 * reused by the rest. Before each test the notice and captcha flags go back to their baseline.
 * Tests walk the notice, login panel, welcome and remembered-users dropdown, reading the game's
 * answers from one listener. logIn submits the form and polls until a screen starts, a toast
 * shows, or the captcha or activation panel appears. close ends a flow through the title close
 * button, whose 6001 answer is checked.
 */
package com.obratix.android.activity;

import static com.obratix.example.GameHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obratix.android.ObraTix;
import com.obratix.android.model.UsernameListModel;
import com.obratix.android.utils.R;
import com.obratix.example.GameHost;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** ObraTix.login as a game calls it: notice, account login, welcome, remembered users. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private static StubServer server;
	private ObraTix sdk;
	private final GameHost.Listener game = new GameHost.Listener();

	@Before
	public void startGame() throws Exception {
		// Created only on the first test; later tests share it, so whatever a test changes on it
		// must be reset below.
		if (server == null) {
			server = StubServer.start(0);
		}
		// Baseline for every test: no notice and no captcha. The third argument decides the notice
		// button: with 1 it goes on to login, with 0 the game's login call ends with an error.
		server.setNotice(0, "", 1);
		server.requireCaptcha(false);
		sdk = GameHost.start(server).game.sdk;
	}

	@Test
	public void noticeShowsTextOrImageThenLogin() {
		// Type 1 shows its text in obratix_id_notice_content; type 2, later in this test, shows an
		// image instead.
		server.setNotice(1, "维护公告", 1);
		sdk.login(game);
		Activity notice = GameHost.nextScreen();
		TextView text = notice.findViewById(R.id.obratix_id_notice_content);
		// The notice text arrives asynchronously, so the test waits until it is shown.
		until(() -> text.isShown());
		assertEquals("维护公告", text.getText().toString());
		notice.findViewById(R.id.obratix_id_notice_btn).performClick();
		Activity login = GameHost.nextScreen();
		assertTrue(login.findViewById(R.id.obratix_loginLayout).isShown());
		close(login);

		server.setNotice(2, "活动", 1);
		sdk.login(game);
		ImageView img = GameHost.nextScreen().findViewById(R.id.obratix_id_notice_img);
		// Waits until the image has been fetched and set as a bitmap.
		until(() -> img.isShown() && img.getDrawable() instanceof BitmapDrawable);
		img.getRootView().findViewById(R.id.obratix_id_notice_btn).performClick();
		close(GameHost.nextScreen());
	}

	@Test
	public void noticeClosingLoginOrNoNotice() {
		server.setNotice(1, "停服维护", 0);
		sdk.login(game);
		Activity notice = GameHost.nextScreen();
		until(() -> notice.findViewById(R.id.obratix_id_notice_content).isShown());
		notice.findViewById(R.id.obratix_id_notice_btn).performClick();
		// the screen's result has no error_code, so the game gets ObraTix's 2001
		assertTrue(game.next().startsWith("onError ObraTixError [mErrorCode=2001"));

		// With notice type 0 the notice layout stays hidden and the next screen is the login
		// panel.
		server.setNotice(0, "", 1);
		sdk.login(game);
		assertFalse(GameHost.nextScreen().findViewById(R.id.obratix_id_noticeLayout).isShown());
		close(GameHost.nextScreen());
	}

	/** The player leaves the notice screen while its request runs: login opens once, whether the request answers or fails. */
	@Test
	public void noticeLeftWhileLoadingOpensLoginOnce() throws Exception {
		// The same steps run twice: once with the server answering the held request, once with it
		// stopped so the request fails.
		for (boolean serverUp : new boolean[] { true, false }) {
			List<Runnable> held = new ArrayList<Runnable>();
			// Collects every AsyncTask instead of running it, so the notice request is still
			// pending when the screen is left.
			ShadowPausedAsyncTask.overrideExecutor(held::add);
			sdk.login(game);
			until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			// The notice screen is built by hand from the started intent, so the test can destroy
			// it.
			ActivityController<NoticeActivity> notice = Robolectric.buildActivity(NoticeActivity.class,
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
			// Restores the normal executor; only the tasks started while it was overridden stay
			// held.
			ShadowPausedAsyncTask.overrideExecutor(null);
			// Back and destroy come before the held request runs, so its late answer finds the
			// screen gone.
			notice.get().onBackPressed();
			notice.destroy();
			// Leaving the notice opens the login screen at once.
			Activity login = GameHost.nextScreen();
			if (!serverUp) {
				server.stop();
			}
			try {
				for (Runnable request : held) {
					request.run();
				}
			} finally {
				if (!serverUp) {
					server.restart();
				}
			}
			GameHost.idle();
			// The late answer must not start a second login screen.
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			close(login);
		}
	}

	@Test
	public void accountLoginGivesTheGameTheUserAfterWelcome() {
		String uid = server.addAccount("alice", null, "secret1");
		Activity welcome = logIn(loginPanel(), "alice", "secret1");
		assertEquals(WelcomeActivity.class, welcome.getClass());
		assertEquals("alice", ((TextView) welcome.findViewById(R.id.obratix_id_welcome_name)).getText().toString());
		ImageView avatar = welcome.findViewById(R.id.obratix_id_welcome_avatar);
		// The avatar image loads asynchronously.
		until(() -> avatar.getDrawable() instanceof BitmapDrawable);
		String result = game.next();
		// Each field is checked by its key in the answer text; both tokens need word characters,
		// and expire_times any digits.
		assertTrue(result, result.startsWith("onSuccess") && result.contains("uid=" + uid) && result.contains("username=alice")
				&& result.contains("nickname=alice") && result.matches(".*access_token=\\w+.*")
				&& result.matches(".*expire_times=\\d+.*") && result.matches(".*refresh_token=\\w+.*"));
	}

	@Test
	public void notActivatedAccountIsActivatedBeforeWelcome() {
		// Activation is on only while the account is created and off again before the login; the
		// activation panel still appears, so the account stays unactivated.
		server.requireActivation(true);
		String uid = server.addAccount("dave", null, "secret4");
		server.requireActivation(false);
		Activity login = logIn(loginPanel(), "dave", "secret4");
		assertTrue(login.findViewById(R.id.obratix_activateLayout).isShown());
		((EditText) login.findViewById(R.id.obratix_edit_activate)).setText(server.activationCode(uid));
		login.findViewById(R.id.obratix_button_activate).performClick();
		assertEquals(WelcomeActivity.class, GameHost.nextScreen().getClass());
		String result = game.next();
		assertTrue(result, result.startsWith("onSuccess") && result.contains("uid=" + uid));
	}

	@Test
	public void rememberedUsersFillTheFormAndCanBeDeleted() {
		server.addAccount("bob", null, "secret2");
		Activity welcome = logIn(loginPanel(), "bob", "secret2");
		// The welcome screen's change button goes back to the login screen.
		welcome.findViewById(R.id.obratix_id_welcome_change).performClick();
		Activity login = GameHost.nextScreen();
		EditText name = login.findViewById(R.id.obratix_edit_username_login);
		EditText pwd = login.findViewById(R.id.obratix_edit_password_login);
		// Clears the form, so any filling afterwards can only come from the remembered entry.
		name.setText("");
		pwd.setText("");
		ListView list = showUsers(login);
		assertEquals("bob", list.getAdapter().getItem(0));
		// Clicking row 0 fills in both name and password, so the password is remembered along with
		// the name.
		list.performItemClick(null, 0, 0);
		assertEquals("bob", name.getText().toString());
		assertEquals("secret2", pwd.getText().toString());

		list = showUsers(login);
		// Binds row 0 with no recycled view and taps its delete view; both the list and the stored
		// name map must end up empty.
		list.getAdapter().getView(0, null, list).findViewById(R.id.obratix_id_item_useraotu_del).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(new UsernameListModel(login).getUNameList().mUNamepwdMap.isEmpty());
		close(login);
	}

	@Test
	public void loginFormBranches() {
		server.addAccount("carol", null, "secret3");
		Activity login = loginPanel();
		// An empty name or an empty password each gets its own toast.
		logIn(login, "", "secret3");
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		logIn(login, "carol", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

		// A wrong password leaves the login panel open with a failure toast.
		logIn(login, "carol", "wrong-password");
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("登录失败，"));
		assertFalse(login.isFinishing());
		assertTrue(login.findViewById(R.id.obratix_loginLayout).isShown());

		// With captcha on, the same valid login first shows the captcha panel, titled by the
		// checked text; the text the server generated is typed in to continue.
		server.requireCaptcha(true);
		logIn(login, "carol", "secret3");
		View captcha = login.findViewById(R.id.obratix_captchaLayout);
		until(() -> captcha.isShown() && server.captchaText() != null);
		assertEquals("验证", ((TextView) login.findViewById(R.id.obratix_title_content)).getText().toString());
		((EditText) login.findViewById(R.id.obratix_captcha_edit)).setText(server.captchaText());
		login.findViewById(R.id.obratix_captcha_login).performClick();
		assertEquals(WelcomeActivity.class, GameHost.nextScreen().getClass());
		String result = game.next();
		assertTrue(result, result.startsWith("onSuccess") && result.contains("username=carol"));
	}

	/** The game calls login; with no notice the notice screen passes on to the login panel. */
	private Activity loginPanel() {
		sdk.login(game);
		GameHost.nextScreen();
		return GameHost.nextScreen();
	}

	/** Fills the login form and submits it; returns the screen it leads to, or the login screen if none. */
	private static Activity logIn(Activity login, String username, String password) {
		// Clears the last toast so the loop below only sees one raised by this submit.
		ShadowToast.reset();
		((EditText) login.findViewById(R.id.obratix_edit_username_login)).setText(username);
		((EditText) login.findViewById(R.id.obratix_edit_password_login)).setText(password);
		login.findViewById(R.id.obratix_buttonLogin).performClick();
		// Up to 500 idle passes: a started screen is returned at once, while a toast or a shown
		// captcha or activation panel stops the wait and returns login.
		for (int i = 0; i < 500; i++) {
			if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
				return GameHost.nextScreen();
			}
			if (ShadowToast.getLatestToast() != null || login.findViewById(R.id.obratix_captchaLayout).isShown()
					|| login.findViewById(R.id.obratix_activateLayout).isShown()) {
				break;
			}
			GameHost.idle();
		}
		return login;
	}

	/** Closes the login screen: the game's login call ends with 6001. */
	private void close(Activity login) {
		assertEquals(Login_RegActivity.class, login.getClass());
		login.findViewById(R.id.obratix_title_close).performClick();
		// The answer text must match exactly, code and message both.
		assertEquals("onFailed ObraTixError [mErrorCode=6001, mErrorMessage=用户取消登录]", game.next());
	}

	/** Opens the remembered-users dropdown. */
	private static ListView showUsers(Activity login) {
		// A single ACTION_UP at (0, 0), with down and event time both now, is enough to open the
		// dropdown.
		long now = SystemClock.uptimeMillis();
		login.findViewById(R.id.obratix_id_more_user).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		// The dropdown is the latest popup the application showed; its list holds the remembered
		// names.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView().findViewById(R.id.obratix_id_username_list);
	}
}
