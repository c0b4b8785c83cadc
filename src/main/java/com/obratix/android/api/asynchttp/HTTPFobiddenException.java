/*
 * Carries the fixed code E_ACCESS_DENIED from ObraTixExceptionCode; only the message changes from
 * one throw to the next.
 */
package com.obratix.android.api.asynchttp;

import com.obratix.android.api.ObraTixExceptionCode;

/**
 * HTTP 403: the server answers but refuses, so it comes to the caller as a refusal
 * (E_ACCESS_DENIED) instead of sending the request on to the next base URL.
 */
public class HTTPFobiddenException extends ObraTixExceptionCode {

	private static final long serialVersionUID = 1L;

	public HTTPFobiddenException(String msg) {
		super(E_ACCESS_DENIED, msg);
	}
}
