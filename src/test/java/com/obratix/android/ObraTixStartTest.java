package com.obratix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obratix.android.activity.NoticeActivity;
import com.obratix.android.model.CoreModel;
import com.obratix.android.utils.R;
import com.obratix.example.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ObraTixStartTest {

	@Test
	public void initializeStartsTheSdkAgainstTheServer() throws Exception {
		GameHost host = GameHost.start();
		for (int i = 0; i < 500 && host.server.collected().isEmpty(); i++) {
			GameHost.idle();
		}
		// R resolves its ids by name in the app's resources
		assertEquals(host.game.getResources().getIdentifier("obratix_login_main", "layout", host.game.getPackageName()),
				R.layout.obratix_login_main);
		assertNotNull(CoreModel.key);
		assertNotNull(CoreModel.udid);
		assertNotNull(CoreModel.app_ver);
		// the start is reported, and the server's config is fetched and saved
		assertEquals("start", host.server.collected().get(0).get("actionname"));
		FileInputStream in = host.game.openFileInput("obratix-config.ini");
		String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		assertTrue(config, config.contains("http_list"));
		assertSame(host.game.sdk, ObraTix.initialize(false, host.game, "2", "200", "2", "other", null));

		host.game.sdk.login(new GameHost.Listener());
		assertEquals(NoticeActivity.class, GameHost.nextScreen().getClass());
		host.server.stop();
	}
}
