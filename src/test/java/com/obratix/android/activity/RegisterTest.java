/*
 * Walks the SDK's account screens under Robolectric against the stub server, as a player meets
 * them. It covers phone and username registration, the image captcha the server can demand,
 * password reset from the login form, the agreement page and the client-side form checks. Helpers
 * type into views, click buttons and wait with GameHost.until for asynchronous answers. The SMS
 * codes, captcha text and stored accounts are read back from the server. setUp cuts AreaDefault's
 * static country list down to its first entry so that register() can wait for the server's list to
 * grow it. tearDown stops the server this test's host started. An accepted registration always
 * ends on the point screen, whose button gives the game its answer.
 */
package com.obratix.android.activity;

import static com.obratix.example.GameHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obratix.android.ObraTix;
import com.obratix.android.ObraTixLoader;
import com.obratix.android.model.CoreModel;
import com.obratix.android.model.UserModel;
import com.obratix.android.utils.AreaDefault;
import com.obratix.android.utils.R;
import com.obratix.example.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Registration, image captcha, password reset and the agreement page, as a player reaches them. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	private GameHost host;
	private final GameHost.Listener game = new GameHost.Listener();

	@Before
	public void setUp() throws Exception {
		AreaDefault.index = 0;
		// Only the first country stays, and index 0 selects it. register() waits for size > 1 as
		// the sign that the server's list arrived, and a list left over from an earlier test would
		// pass that wait at once.
		AreaDefault.mCountries.subList(1, AreaDefault.mCountries.size()).clear(); // as before the server's list
		host = GameHost.start();
	}

	@After
	public void tearDown() {
		// Each test's host has its own server, so it is stopped here rather than kept.
		host.server.stop();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * isShown is true only if the view and all its parents are visible, so a hidden panel also
	 * hides its fields.
	 */
	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).isShown();
	}

	/**
	 * Waits until the most recent toast reads exactly this text; an older toast with the same text
	 * already satisfies it.
	 */
	private static void toast(String text) {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The register panel of ObraTix.register, once the server's country list is in. */
	private Activity register() {
		// The default area name is checked only after the country list has loaded and the looper
		// has idled.
		host.game.sdk.register(game);
		Activity a = GameHost.nextScreen();
		until(() -> AreaDefault.mCountries.size() > 1);
		GameHost.idle();
		assertEquals("中国大陆", text(a, R.id.obratix_id_reg_area_name));
		return a;
	}

	/** Panel 1 "next": asks the server for an SMS code. */
	private static void next(Activity a, String phone) {
		type(a, R.id.obratix_edit_username_reg, phone);
		a.findViewById(R.id.obratix_id_reg_btn_next).performClick();
	}

	/** Panel 2: the SMS code, a nickname and the password, then the point screen gives the game its answer. */
	private void submit(Activity a, String phone, String password, boolean accepted) {
		// Both conditions are needed: the submit panel must be up and the server must hold the
		// code for this phone before it can be typed. When accepted is false, the caller checks
		// the refusal itself.
		until(() -> shown(a, R.id.obratix_register_submitLayout) && host.server.smsCode(phone) != null);
		type(a, R.id.obratix_edit_captcha, host.server.smsCode(phone));
		type(a, R.id.obratix_edit_nicename_reg, "勇者");
		type(a, R.id.obratix_edit_password_reg, password);
		a.findViewById(R.id.obratix_Submit_reg).performClick();
		if (accepted) {
			point();
		}
	}

	private void point() {
		// Only PointActivity's determine button sends onSuccess with result "1" to the game.
		Activity point = GameHost.nextScreen();
		assertEquals(PointActivity.class, point.getClass());
		point.findViewById(R.id.obratix_id_point_determine).performClick();
		assertEquals("onSuccess Bundle[{result={\"result\":\"1\"}}]", game.next());
	}

	/** The login form, reached through ObraTix.login (the server has no notice). */
	private Activity loginForm() {
		// A separate listener takes the login call, so the test's own listener sees only the
		// registration answers.
		host.game.sdk.login(new GameHost.Listener());
		GameHost.nextScreen();
		Activity a = GameHost.nextScreen();
		assertTrue(shown(a, R.id.obratix_loginLayout));
		return a;
	}

	private static void logIn(Activity a, String name, String password) {
		type(a, R.id.obratix_edit_username_login, name);
		type(a, R.id.obratix_edit_password_login, password);
		a.findViewById(R.id.obratix_buttonLogin).performClick();
	}

	private void loggedIn(String name) {
		// Waits for the SDK's login check, then compares the stored user's uid with the server
		// account's uid as strings.
		until(() -> ObraTixLoader.utils.checkIsLogined(host.game));
		assertEquals(host.server.account(name).get("uid"), String.valueOf(new UserModel(host.game).getUserinfo().uid));
	}

	/** The captcha panel shows the server's image; its button sends the typed text. */
	private void captcha(Activity a, int from) {
		a.findViewById(from).performClick();
		// The image must be a BitmapDrawable before typing, so the server's image has been loaded.
		// The server's captcha text is typed in lower case.
		until(() -> shown(a, R.id.obratix_captchaLayout) && host.server.captchaText() != null
				&& ((ImageView) a.findViewById(R.id.obratix_captcha_img)).getDrawable() instanceof BitmapDrawable);
		assertEquals("验证", text(a, R.id.obratix_title_content));
		type(a, R.id.obratix_captcha_edit, host.server.captchaText().toLowerCase());
		a.findViewById(R.id.obratix_captcha_login).performClick();
	}

	@Test
	public void phoneRegistrationThenLogin() {
		Activity a = register();
		// Row 1 of the area popup, the second country, becomes the area name; the server stores it
		// on the account as country_id "2".
		a.findViewById(R.id.obratix_id_reg_area_rl).performClick();
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.obratix_id_username_list);
		assertEquals("香港", ((TextView) list.getAdapter().getView(1, null, list)).getText());
		list.performItemClick(null, 1, 1);
		assertEquals("香港", text(a, R.id.obratix_id_reg_area_name));

		next(a, "13800000001");
		toast("已发送验证码");
		// A label of digits only means the resend countdown is running.
		until(() -> text(a, R.id.obratix_id_register_obtain).matches("\\d+")); // the countdown
		assertEquals("13800000001", text(a, R.id.obratix_id_txt_tel_reg));
		submit(a, "13800000001", "secret1", true);
		assertEquals("2", host.server.account("13800000001").get("country_id"));
		assertEquals("勇者", host.server.account("13800000001").get("nickname"));

		Activity login = loginForm();
		// The login form comes with the new phone already filled in.
		assertEquals("13800000001", text(login, R.id.obratix_edit_username_login));
		logIn(login, "13800000001", "secret1");
		loggedIn("13800000001");
	}

	@Test
	public void phoneAlreadyRegisteredIsRefused() {
		// The phone already has an account, so the submit is refused: the submit panel stays and
		// the stored password is not replaced.
		host.server.addAccount(null, "13800000002", "secret1");
		Activity a = register();
		next(a, "13800000002");
		submit(a, "13800000002", "secret2", false);
		toast("注册失败,手机号已存在");
		assertTrue(shown(a, R.id.obratix_register_submitLayout));
		assertEquals("secret1", host.server.account("13800000002").get("password"));
	}

	@Test
	public void imageCaptchaOnEachSmsRequest() {
		Activity a = register();
		next(a, "13800000003");
		until(() -> shown(a, R.id.obratix_register_submitLayout) && host.server.smsCode("13800000003") != null);
		String first = host.server.smsCode("13800000003");
		// The captcha is required only after the first SMS. Resending from the submit panel now
		// opens the captcha panel, and back returns without sending. Solving it yields a code
		// different from the first.
		host.server.requireCaptcha(true);
		a.findViewById(R.id.obratix_id_register_obtain).performClick(); // resend from the submit panel
		until(() -> shown(a, R.id.obratix_captchaLayout));
		a.onBackPressed();
		assertTrue(shown(a, R.id.obratix_register_submitLayout));
		captcha(a, R.id.obratix_id_register_obtain);
		until(() -> shown(a, R.id.obratix_register_submitLayout) && !first.equals(host.server.smsCode("13800000003")));

		a.onBackPressed(); // back to the phone panel, whose "next" now asks for the captcha too
		captcha(a, R.id.obratix_id_reg_btn_next);
		submit(a, "13800000003", "secret3", true);
	}

	/** RegisterActivity, the phone registration screen of its own: a wrong image captcha closes the progress, the right one sends the SMS. */
	@Test
	public void registerScreenAsksForTheImageCaptcha() {
		host.server.requireCaptcha(true);
		// RegisterActivity is started directly with the extras it reads, copied from CoreModel.
		Intent intent = new Intent(host.game, RegisterActivity.class).putExtra("intent", "register").putExtra("CallingPid", 0)
				.putExtra("appId", CoreModel.appId).putExtra("channel", CoreModel.channel).putExtra("serverId", CoreModel.serverId)
				.putExtra("merchantId", CoreModel.merchantId).putExtra("key", CoreModel.key).putExtra("appKey", CoreModel.appKey);
		Activity a = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		next(a, "13800000008");
		until(() -> shown(a, R.id.obratix_captchaLayout) && host.server.captchaText() != null);
		String first = host.server.captchaText();
		type(a, R.id.obratix_captcha_edit, "wrong");
		a.findViewById(R.id.obratix_captcha_login).performClick();
		// A wrong answer closes the progress dialog and makes the server issue a new captcha text.
		// The right text is then read fresh.
		until(() -> !ShadowDialog.getLatestDialog().isShowing() && !first.equals(host.server.captchaText()));
		type(a, R.id.obratix_captcha_edit, host.server.captchaText());
		a.findViewById(R.id.obratix_captcha_login).performClick();
		until(() -> host.server.smsCode("13800000008") != null && shown(a, R.id.obratix_register_submitLayout));
	}

	@Test
	public void usernameRegistrationWithCaptcha() {
		host.server.requireCaptcha(true);
		Activity a = register();
		// This switches to the username panel; with the captcha required, its submit goes through
		// the captcha panel before the point screen.
		a.findViewById(R.id.obratix_id_other_reg).performClick();
		type(a, R.id.obratix_edit_username_reg_uname, "hero_01");
		type(a, R.id.obratix_edit_password_reg_uname, "secret4");
		captcha(a, R.id.obratix_Submit_reg_uname);
		point();
		assertEquals("secret4", host.server.account("hero_01").get("password"));
	}

	@Test
	public void passwordReset() {
		host.server.addAccount(null, "13800000005", "oldpass");
		Activity a = loginForm();
		a.findViewById(R.id.obratix_textview_login_forgetPwd).performClick();
		type(a, R.id.obratix_edit_username_reset_pwd, "13800000005");
		a.findViewById(R.id.obratix_id_reset_pwd_obtain).performClick();
		// The code is typed only once the server has stored one for this phone. After the toast
		// the login form is back, and only the new password logs in.
		until(() -> host.server.smsCode("13800000005") != null);
		type(a, R.id.obratix_edit_captcha_reset_pwd, host.server.smsCode("13800000005"));
		type(a, R.id.obratix_edit_password_reset_pwd, "newpass");
		a.findViewById(R.id.obratix_determine_reset_pwd).performClick();
		toast("修改成功");
		assertTrue(shown(a, R.id.obratix_loginLayout));

		logIn(a, "13800000005", "oldpass");
		toast("登录失败，密码错误");
		logIn(a, "13800000005", "newpass");
		loggedIn("13800000005");
	}

	@Test
	public void agreementPageFromEachButton() {
		Activity a = register();
		// Both agreement buttons, on the phone panel and on the username panel, must load the
		// server's agreement URL. Back finishes that screen, so the loop presses the second button
		// on the register screen again.
		for (int button : new int[] { R.id.obratix_id_buttonAgreement, R.id.obratix_id_buttonAgreement_uname }) {
			a.findViewById(button).performClick();
			Activity terms = GameHost.nextScreen();
			assertEquals(host.server.baseUrl() + "api/client/agreement",
					shadowOf((WebView) terms.findViewById(R.id.obratix_agreement_webView)).getLastLoadedUrl());
			terms.onBackPressed();
			assertTrue(terms.isFinishing());
		}
	}

	/**
	 * Each case fills the fields and presses the button: no request starts (no progress dialog) and the panel stays,
	 * with the case's toast unless that is the source's own blank one.
	 */
	private static void check(Activity a, int panel, int button, int[] fields, String[][] cases, int agree) {
		for (String[] c : cases) {
			for (int i = 0; i < fields.length; i++) {
				type(a, fields[i], c[i]);
			}
			((CheckBox) a.findViewById(agree)).setChecked(!"no".equals(c[fields.length]));
			ShadowToast.reset();
			ShadowDialog.reset();
			a.findViewById(button).performClick();
			if (!c[fields.length + 1].isEmpty()) {
				assertEquals(1, ShadowToast.shownToastCount());
				assertEquals(c[fields.length + 1], ShadowToast.getTextOfLatestToast());
			}
			assertNull(ShadowDialog.getLatestDialog());
			assertTrue(shown(a, panel));
		}
	}

	@Test
	public void formChecksToastAndSendNothing() {
		Activity a = register();
		check(a, R.id.obratix_register_get_captchaLayout, R.id.obratix_id_reg_btn_next, new int[] { R.id.obratix_edit_username_reg },
				new String[][] { { "", "", "请输入手机号" }, { "12ab", "", "手机号格式不正确，请输入正确的手机号" } }, R.id.obratix_id_checkboxAgree);

		next(a, "13800000006");
		until(() -> shown(a, R.id.obratix_register_submitLayout));
		check(a, R.id.obratix_register_submitLayout, R.id.obratix_Submit_reg,
				new int[] { R.id.obratix_edit_captcha, R.id.obratix_edit_password_reg },
				new String[][] { { "", "secret6", "", "" }, { "12", "secret6", "", "" }, { "123456", "", "", "" },
						{ "123456", "123", "", "密码格式不正确，请输入正确的密码" }, { "123456", "secret6", "no", "您没有同意我们的服务条款" } },
				R.id.obratix_id_checkboxAgree);

		// Back returns to the phone panel, from which the username panel is opened.
		a.onBackPressed();
		a.findViewById(R.id.obratix_id_other_reg).performClick();
		check(a, R.id.obratix_unameRegisterLayout, R.id.obratix_Submit_reg_uname,
				new int[] { R.id.obratix_edit_username_reg_uname, R.id.obratix_edit_password_reg_uname },
				new String[][] { { "", "x", "", "请输入用户名" }, { "ab", "x", "", "用户名格式不正确，请输入正确的用户名" },
						{ "123456789", "x", "", "请不要使用9-11位纯数字用户名" }, { "hero_06", "", "", "请输入密码" },
						{ "hero_06", "123", "", "密码格式不正确，请输入正确的密码" }, { "hero_06", "secret6", "no", "您没有同意我们的服务条款" } },
				R.id.obratix_id_checkboxAgree_uname);
		// Idling lets any request that slipped through reach the server; neither account may
		// exist.
		GameHost.idle();
		assertNull(host.server.account("13800000006"));
		assertNull(host.server.account("hero_06"));
	}
}
