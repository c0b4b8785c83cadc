/*
 * Walks the base URL list recursively, starting at netIndex, and keeps the first answer doRequest
 * gives.
 */
package com.obratix.android.uo.api;

import com.obratix.android.utils.LogUtils;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.http.HttpException;

/**
 * One proxy server request, tried on each base URL of the list in turn until one answers.
 */
public abstract class BSGameAuthOperation<T> {

	/**
	 * An empty list, or a netIndex past the end, returns null without any request. With two URLs,
	 * an IOException on the first retries the second; if that one fails too, the "请检查网络" exception
	 * is thrown. An ObraTixProxyApiException from doRequest is not caught, so it stops the walk at
	 * once.
	 */
	public T Execute(int netIndex, LinkedList<String> list, String method) throws ObraTixProxyApiException {
		if (netIndex >= list.size()) {
			return null;
		}
		String url = list.get(netIndex);
		try {
			LogUtils.d(method + " ----> url", url);
			return doRequest(url);
		} catch (HttpException | IOException e) {
			if (netIndex + 1 >= list.size()) {
				LogUtils.printExceptionStackTrace(e);
				throw new ObraTixProxyApiException("请检查网络");
			}
			return Execute(netIndex + 1, list, method);
		}
	}

	public abstract T doRequest(String url) throws ObraTixProxyApiException, HttpException, IOException;
}
