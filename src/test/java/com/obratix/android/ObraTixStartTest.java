/*
 * Starts the SDK through GameHost and checks what initialize leaves behind: the start report and
 * saved config on the server side, resource ids that R resolves by name, filled CoreModel fields,
 * and a login that opens the notice screen. A second initialize, even with different arguments,
 * must hand back the instance already made. The server is stopped at the end.
 */
package com.obratix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.obratix.android.activity.NoticeActivity;
import com.obratix.android.model.CoreModel;
import com.obratix.android.utils.R;
import com.obratix.example.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObraTixStartTest {

	@Test
	public void initializeStartsTheSdkAgainstTheServer() throws Exception {
		GameHost host = GameHost.start();
		// the start is reported, and the server's config answer (the game's own file has no code) is saved
		GameHost.until(() -> !host.server.collected().isEmpty() && host.config().contains("\"code\":0"));
		// R resolves its ids by name in the app's resources
		assertEquals(host.game.getResources().getIdentifier("obratix_login_main", "layout", host.game.getPackageName()),
				R.layout.obratix_login_main);
		assertNotNull(CoreModel.key);
		assertNotNull(CoreModel.udid);
		assertNotNull(CoreModel.app_ver);
		assertEquals("bili", CoreModel.channel); // the app ships no distributor.txt: the default channel
		assertEquals("start", host.server.collected().get(0).get("actionname"));
		// The repeated initialize passes other values and no listener, yet returns the very same
		// object.
		assertSame(host.game.sdk, ObraTix.initialize(false, host.game, "2", "200", "2", "other", null));

		host.game.sdk.login(new GameHost.Listener());
		assertEquals(NoticeActivity.class, GameHost.nextScreen().getClass());
		host.server.stop();
	}
}
