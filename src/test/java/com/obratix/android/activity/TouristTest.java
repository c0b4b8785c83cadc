/*
 * Covers the tourist path of ObraTix.login against a fresh stub server per test. It includes the
 * first tourist login that creates a tourist account, a captcha and activation demanded by the
 * server, and later logins that land on the tourist screen. It also covers offline entry with its
 * background re-check, switching account, and binding the tourist to a phone. The listener keeps
 * the last onSuccess Bundle so tests can compare it with the tourist stored through
 * TouristUserModel and with the server's account. Login_RegActivity keeps a static CheckedThread
 * for the re-check; tearDown fetches it by reflection and stops it before stopping the server, so
 * it cannot outlive the test.
 */
package com.obratix.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obratix.android.ObraTix;
import com.obratix.android.api.CheckedThread;
import com.obratix.android.model.TouristUserModel;
import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.utils.AreaDefault;
import com.obratix.android.utils.R;
import com.obratix.example.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Tourist play through ObraTix.login as a game calls it: login, auto-login, switch, bind. */
@RunWith(RobolectricTestRunner.class)
public class TouristTest {
	private GameHost host;
	/**
	 * Last Bundle given to onSuccess, read by the tests after game.next() has returned.
	 */
	private volatile Bundle bundle;
	private final GameHost.Listener game = new GameHost.Listener() {
		@Override
		public void onSuccess(Bundle b) {
			bundle = b;
			super.onSuccess(b);
		}
	};

	@Before
	public void setUp() throws Exception {
		AreaDefault.index = 0;
		host = GameHost.start();
	}

	@After
	public void tearDown() throws Exception {
		// The field may be null when no offline entry started a check thread; otherwise dismiss
		// and interrupt let it end.
		CheckedThread checker = checker();
		if (checker != null) {
			checker.dismiss();
			checker.interrupt();
		}
		host.server.stop();
	}

	private static CheckedThread checker() throws Exception {
		// Reads the static field mTouristLoginCheckedThread by reflection, since the test has no
		// other way to reach the thread.
		Field f = Login_RegActivity.class.getDeclaredField("mTouristLoginCheckedThread");
		f.setAccessible(true);
		return (CheckedThread) f.get(null);
	}

	private TouristUserParceable tourist() {
		// Reads the tourist saved on the device anew each call, so it reflects saves made since
		// the last read.
		return new TouristUserModel(host.game).getTouristUserinfo();
	}

	/** The game calls login; the notice screen (none on the server) goes on to the login screen. */
	private Activity login() {
		host.game.sdk.login(game);
		GameHost.nextScreen();
		return GameHost.nextScreen();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling after the click lets its posted work run before the test reads the screen.
		GameHost.idle();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		// Only this view's own visibility counts here, not its parents'.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void waitFor(java.util.function.BooleanSupplier done) {
		// Idles for up to 500 rounds, then asserts the condition, so a timeout fails here.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			GameHost.idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private void newTourist() {
		// Leaves a tourist stored on the device for the later steps.
		click(login(), R.id.obratix_textview_login_toursitLogin);
		assertTrue(game.next().startsWith("onSuccess"));
	}

	/** The next login of a stored tourist goes on to the tourist screen. */
	private Activity touristScreen() {
		login();
		// With a tourist stored, login's second screen opens a third one, the tourist screen.
		return GameHost.nextScreen();
	}

	/** The bind panel with phone, the SMS code the server sent to it, and password filled in. */
	private void fillBind(Activity t, String phone, String password) {
		type(t, R.id.obratix_edit_username_bind, phone);
		click(t, R.id.obratix_id_bind_obtain);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the answer, which clears the code and password, is in
		// The code is read from the server only after the answer is in, when it is sure to be
		// stored.
		type(t, R.id.obratix_edit_captcha_bind, host.server.smsCode(phone));
		type(t, R.id.obratix_edit_password_bind, password);
	}

	@Test
	public void touristLoginMakesATourist() {
		newTourist();
		TouristUserParceable t = tourist();
		assertEquals(String.valueOf(t.uid), bundle.getString("uid"));
		assertEquals("true", host.server.account(bundle.getString("uid")).get("tourist"));
		assertEquals(t.nickname, bundle.getString("username"));
		assertEquals(t.nickname, bundle.getString("nickname"));
		assertEquals(t.access_token, bundle.getString("access_token"));
		// For a tourist, refresh_token carries the same value as access_token, and expire_times is
		// expire_in as text.
		assertEquals(t.access_token, bundle.getString("refresh_token"));
		assertEquals(String.valueOf(t.expire_in), bundle.getString("expire_times"));
	}

	@Test
	public void captchaThenActivation() {
		host.server.requireCaptcha(true);
		host.server.requireActivation(true);
		Activity l = login();
		click(l, R.id.obratix_textview_login_toursitLogin);
		waitFor(() -> shown(l, R.id.obratix_captchaLayout) && host.server.captchaText() != null);
		type(l, R.id.obratix_captcha_edit, host.server.captchaText().toLowerCase());
		click(l, R.id.obratix_captcha_login);
		waitFor(() -> shown(l, R.id.obratix_activateLayout));
		// The server keys the activation code by the uid held in the activity's mBLAuth.mMid, and
		// the game receives that same uid.
		String uid = ((Login_RegActivity) l).mBLAuth.mMid;
		type(l, R.id.obratix_edit_activate, host.server.activationCode(uid));
		click(l, R.id.obratix_button_activate);
		assertTrue(game.next().startsWith("onSuccess"));
		assertEquals(uid, bundle.getString("uid"));
	}

	@Test
	public void nextLoginShowsTheTouristWhoEnters() {
		newTourist();
		Activity t = touristScreen();
		assertEquals(TouristActivity.class, t.getClass());
		TouristUserParceable stored = tourist();
		assertEquals(stored.nickname, text(t, R.id.obratix_tourist_name));
		click(t, R.id.obratix_id_tourist_enter);
		assertTrue(game.next().startsWith("onSuccess"));
		assertEquals(String.valueOf(stored.uid), bundle.getString("uid"));
		assertEquals(stored.access_token, bundle.getString("access_token"));
	}

	@Test
	public void offlineTouristEntersFromCacheAndIsRecheckedLater() throws Exception {
		newTourist();
		TouristUserParceable stored = tourist();
		// With the server down, the second login still enters from the device's copy and leaves a
		// check thread running.
		host.server.stop();
		Activity t = touristScreen();
		assertEquals(stored.nickname, text(t, R.id.obratix_tourist_name));
		click(t, R.id.obratix_id_tourist_enter);
		assertTrue(game.next().startsWith("onSuccess"));
		assertEquals(String.valueOf(stored.uid), bundle.getString("uid"));
		CheckedThread checker = checker();
		assertTrue(checker.isAlive());

		long entered = tourist().last_login_time;
		host.server.restart();
		// The short sleep lets time pass after entered, so the wait below can tell a new save by a
		// greater last_login_time.
		Thread.sleep(5);
		checker.interrupt(); // re-checks at once and saves what the server answers
		waitFor(() -> tourist().last_login_time > entered);
		// dismiss and then interrupt wake the thread so it can end; join allows it 5 seconds.
		checker.dismiss();
		checker.interrupt();
		checker.join(5000);
		assertFalse(checker.isAlive());
	}

	@Test
	public void switchAccountLogsTheTouristOut() {
		newTourist();
		Activity t = touristScreen();
		click(t, R.id.obratix_id_tourist_switch);
		Activity l = GameHost.nextScreen();
		assertEquals(Login_RegActivity.class, l.getClass());
		assertTrue(shown(l, R.id.obratix_loginLayout));
		assertFalse(tourist().is_login);
	}

	@Test
	public void bindMakesAPhoneAccountAndFillsTheLoginForm() {
		newTourist();
		Activity t = touristScreen();
		int uid = tourist().uid;
		// The first visit picks the second area, backs out and enters. The second visit must show
		// that area kept before the bind is filled.
		click(t, R.id.obratix_id_tourist_wel_up);
		click(t, R.id.obratix_id_reg_area_rl);
		ListView areas = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.obratix_id_username_list);
		areas.performItemClick(null, 1, 1);
		click(t, R.id.obratix_title_back);
		click(t, R.id.obratix_id_tourist_enter);
		assertTrue(game.next().startsWith("onSuccess"));

		t = touristScreen();
		click(t, R.id.obratix_id_tourist_wel_up);
		assertEquals("香港", text(t, R.id.obratix_id_reg_area_name));
		fillBind(t, "13800001111", "secret1");
		click(t, R.id.obratix_Submit_bind);
		Activity l = GameHost.nextScreen();
		assertEquals("13800001111", text(l, R.id.obratix_edit_username_login));
		assertEquals("secret1", text(l, R.id.obratix_edit_password_login));
		// After binding, the device's tourist loses its token, and the server's account keeps the
		// tourist's uid but is no longer a tourist.
		assertNull(tourist().access_token);
		assertEquals(String.valueOf(uid), host.server.account("13800001111").get("uid"));
		assertEquals("false", host.server.account("13800001111").get("tourist"));
		assertEquals("2", host.server.account("13800001111").get("country_id"));
	}

	/** The SMS answer comes after the screen is gone (e.g. turned): nothing of the screen is touched, and the code was sent. */
	@Test
	public void smsAnswerAfterTheScreenIsGone() {
		newTourist();
		Activity t = touristScreen();
		click(t, R.id.obratix_id_tourist_wel_up);
		type(t, R.id.obratix_edit_username_bind, "13800004444");
		List<Runnable> held = new ArrayList<Runnable>();
		// The SMS request's task is held instead of run. The executor is then restored, and the
		// held tasks run only after onDestroy, so the answer meets a destroyed screen.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		click(t, R.id.obratix_id_bind_obtain);
		ShadowPausedAsyncTask.overrideExecutor(null);
		((TouristActivity) t).onDestroy();
		for (Runnable request : held) {
			request.run();
		}
		assertNotNull(host.server.smsCode("13800004444"));
		t.onBackPressed(); // bind panel to the tourist panel, then the stored tourist ends the game's call
		t.onBackPressed();
		assertTrue(game.next().startsWith("onSuccess"));
	}

	@Test
	public void bindRefusedKeepsTheTourist() {
		// The phone already has an account, so the bind is refused with a toast beginning with the
		// failure prefix, and the tourist stays a tourist.
		host.server.addAccount(null, "13800002222", "secret2");
		newTourist();
		Activity t = touristScreen();
		click(t, R.id.obratix_id_tourist_wel_up);
		fillBind(t, "13800002222", "secret1");
		click(t, R.id.obratix_Submit_bind);
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("升级失败,"));
		assertFalse(t.isFinishing());
		assertEquals("true", host.server.account(String.valueOf(tourist().uid)).get("tourist"));
	}

	/** The form rules are RegisterTest's; here one mistake on a filled bind form: it is refused, sends nothing, keeps the tourist. */
	@Test
	public void bindFormWithoutAgreementSendsNothing() {
		newTourist();
		Activity t = touristScreen();
		click(t, R.id.obratix_id_tourist_wel_up);
		fillBind(t, "13800003333", "secret1");
		((CheckBox) t.findViewById(R.id.obratix_id_checkboxAgree_bind)).setChecked(false);
		ShadowDialog.reset();
		click(t, R.id.obratix_Submit_bind);
		assertEquals("您没有同意我们的服务条款", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(host.server.account("13800003333"));
		assertEquals("true", host.server.account(String.valueOf(tourist().uid)).get("tourist"));
		assertFalse(t.isFinishing());
	}
}
