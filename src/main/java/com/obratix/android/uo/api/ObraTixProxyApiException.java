/*
 * Checked exception for proxy calls. The cause form keeps the Throwable, and its message becomes
 * the cause's toString.
 */
package com.obratix.android.uo.api;

/**
 * Failure of a proxy server call. mCode is the server's code, or -1 when only a message or a
 * cause is given.
 */
public class ObraTixProxyApiException extends Exception {
	public int mCode = -1;

	public ObraTixProxyApiException(String msg) {
		super(msg);
	}

	public ObraTixProxyApiException(Throwable cause) {
		super(cause);
	}

	public ObraTixProxyApiException(int code, String msg) {
		super(msg);
		this.mCode = code;
	}
}
