/*
 * Runs a request synchronously on the calling thread, so Android forbids calling it on the main
 * thread.
 */
package com.obratix.android.uo.api;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpManager {

	/** Sends the request and returns the body of the answer. */
	public static String executeForString(Context context, HttpUriRequest request) throws IOException {
		// A new client is made for each call and shut down in finally, after the body has been
		// read into a String. The body is returned whatever the HTTP status is.
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			return EntityUtils.toString(response.getEntity(), "utf-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
