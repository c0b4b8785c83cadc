/*
 * A plain holder: the constructor fills both public fields, nothing checks or changes them, and
 * toString gives a one-line form for logs.
 */
package com.obratix.android.callbacklistener;

/**
 * An error handed to the game: 2001 for a network or data fault, 8001 for a payment before
 * notifyZone, otherwise the server's error_code and error_msg.
 */
public class ObraTixError {

	public int mErrorCode;
	public String mErrorMessage;

	public ObraTixError(int code, String msg) {
		this.mErrorCode = code;
		this.mErrorMessage = msg;
	}

	@Override
	public String toString() {
		return "ObraTixError [mErrorCode=" + mErrorCode + ", mErrorMessage=" + mErrorMessage + "]";
	}
}
