/*
 * Checks how the account API walks its list of base URLs. A written config file puts a closed port
 * ahead of the stub server, so a country lookup has to fail over before it succeeds. Once the
 * server stops, every URL fails. A second test drives one operation directly: its first request
 * answers with a config error, and the retry's answer is expected back.
 */
package com.obratix.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.obratix.android.utils.AreaDefault;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BSGameAuthOperationTest {

	@Test
	public void movesOnToTheNextBaseUrlAndThrowsWhenNoneAnswers() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		StubServer server = StubServer.start(0);
		String closed;
		// The socket closes when the try ends, so nothing listens on this port afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = "http://127.0.0.1:" + socket.getLocalPort();
		}
		// the built-in hosts never resolve here; then a closed port; then the stub server
		try (FileOutputStream out = context.openFileOutput("obratix-config.ini", Context.MODE_PRIVATE)) {
			out.write(("{\"http_list\":\"" + closed + "," + server.baseUrl() + "\",\"config_https\":0}").getBytes());
		}

		new ObraTixAuthApi().callGetCountry(context);
		// The stub server's country list holds four entries, so four means the lookup reached it.
		assertEquals(4, AreaDefault.mCountries.size());
		// The URL that answered is expected at the head of the list.
		assertEquals(server.baseUrl(), ObraTixAuthApi.apiConfig.currentNetList().getFirst());

		server.stop();
		try {
			new ObraTixAuthApi().callGetCountry(context);
			fail("no base URL answers");
		} catch (ObraTixExceptionCode e) {
			assertEquals("请检查网络", e.getMessage());
			assertEquals("请检查网络", ObraTixExceptionCode.getErrorMessage(e));
		}
	}

	@Test
	public void answersWithTheRetryAfterANewConfig() throws Exception {
		BSGameAuthOperation<String> op = new BSGameAuthOperation<String>() {
			boolean configSent;

			@Override
			public String doRequest(String url) throws ObraTixExceptionCode {
				if (!configSent) {
					configSent = true;
					throw new ObraTixExceptionCode(ObraTixExceptionCode.E_SERVER_CONFIG_ERROR, "config changed", new JSONObject());
				}
				return "answer from " + url;
			}
		};
		assertEquals("answer from http://127.0.0.1:1", op.Execute(0, new LinkedList<String>(List.of("http://127.0.0.1:1"))));
	}
}
