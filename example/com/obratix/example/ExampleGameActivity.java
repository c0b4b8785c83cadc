/*
 * Writes a private config file that names the server from the launching intent as the only base
 * URL, then initializes the SDK with this activity. The file has to exist before initialize,
 * because the SDK reads it before its first request.
 */
package com.obratix.example;

import android.app.Activity;
import android.os.Bundle;

import com.obratix.android.ObraTix;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The example game: it points the SDK at the account server given in the intent extra "server"
 * (the stub server here) by writing obratix-config.ini, then starts the SDK.
 */
public class ExampleGameActivity extends Activity {

	public static final String EXTRA_SERVER = "server";

	public ObraTix sdk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String server = getIntent().getStringExtra(EXTRA_SERVER);
		try {
			FileOutputStream out = openFileOutput("obratix-config.ini", MODE_PRIVATE);
			out.write(("{\"http_list\":\"" + server.replaceFirst("/$", "") + "\",\"config_https\":0}").getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		sdk = ObraTix.initialize(true, this, "1", "100", "1", "example-app-key", null);
	}
}
