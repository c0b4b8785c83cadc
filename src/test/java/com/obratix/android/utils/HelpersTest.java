/*
 * Calls two helpers on their own. The captcha cookie store should copy a session cookie to the
 * game domain exactly once. The switch widget, built in code, should get a size from its pictures.
 */
package com.obratix.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.obratix.android.widget.SwitchImg;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Helpers and widgets the screens use, called on their own. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void captchaCookieIsCopiedToTheGameDomainOnce() {
		Context context = RuntimeEnvironment.getApplication();
		BasicClientCookie session = new BasicClientCookie("sid", "s1");
		session.setDomain(CaptchaCookies.COOKIE_DEMAIN_BILIBILI);
		CaptchaCookies.cookies = new ArrayList<Cookie>(List.of(session));
		// Called twice. Two stored cookies, not three, shows the second call adds no further copy,
		// and the static list keeps only the original.
		CaptchaCookies.getPersistentCookieStore(context);
		List<Cookie> stored = CaptchaCookies.getPersistentCookieStore(context).getCookies();
		assertEquals(1, CaptchaCookies.cookies.size());
		assertEquals(2, stored.size());
		assertTrue(stored.stream().anyMatch(c -> c.getDomain().equals(CaptchaCookies.COOKIE_DEMAIN_BILIGAME)));
	}

	@Test
	public void switchMadeInCodeShowsTheSdksPictures() {
		Context context = RuntimeEnvironment.getApplication();
		R.init(context);
		SwitchImg switchImg = new SwitchImg(context);
		// Passing UNSPECIFIED as the spec measures with no size limit, so any positive width comes
		// from the widget's own content.
		switchImg.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		assertTrue(switchImg.getMeasuredWidth() > 0);
	}
}
