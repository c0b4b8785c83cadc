/*
 * Runs one request against a list of base URLs, moving on to the next URL when one fails at the
 * transport level. A subclass supplies doRequest(url). The first call keeps the caller's list as
 * origin and walks a copy, so when a URL past the first answers it is moved to the front of origin
 * and later requests try it first. initDomain records the previous host, current host and index
 * before each attempt, and netStatusQueryMap copies them into request parameters. origin is set
 * only once per instance, so one object stays tied to the first list it was given.
 */
package com.obratix.android.api;

import com.obratix.android.api.asynchttp.HTTPFobiddenException;
import com.obratix.android.utils.LogUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;

import org.apache.http.HttpException;

public abstract class BSGameAuthOperation<T> {
	private LinkedList<String> origin;
	private String original_domain = "";
	private String domain = "";
	private int domain_switch_count = 0;
	/**
	 * Lengths of the scheme prefixes (7 and 8) that initDomain cuts off to get the host part.
	 */
	private final int HTTP = "http://".length();
	private final int HTTPS = "https://".length();

	// One request at a time on a shared list: a request reorders it while another reads it.
	public T Execute(int netIndex, LinkedList<String> list) throws ObraTixExceptionCode {
		synchronized (list) {
			return Execute(netIndex, list, "");
		}
	}

	public T Execute(int netIndex, LinkedList<String> list, String method)  throws ObraTixExceptionCode {
		return Execute(netIndex, list, method, 0);
	}
	
	public T Execute(int netIndex, LinkedList<String> list, String method, int count) throws ObraTixExceptionCode {
		T result;
		// The copy keeps indexes stable while origin is reordered; recursive calls pass the copy
		// with origin already set, so no second copy is made.
		if (origin == null && list != null) {
			origin = list;
			list = new LinkedList<String>(list);
		}
		initDomain(netIndex);
		// An index past the end, including any index on an empty list, returns null without
		// sending a request.
		if (netIndex < list.size()) {
			final String url = list.get(netIndex);
			try {
				LogUtils.e("----> url", url);
				result = doRequest(url);
			} catch (HttpException e) {
				// Example: list [A,B,C] where A times out moves to B; if C also fails, index 3 >=
				// 3 throws the network-error ObraTixExceptionCode.
				final int nextNetIndex = netIndex + 1;
				if (nextNetIndex >= list.size()) {
					LogUtils.printExceptionStackTrace(e);
					throw new ObraTixExceptionCode("请检查网络");
				}
				return Execute(nextNetIndex, list, method, count);
			} catch (IOException e) {
				final int nextNetIndex = netIndex + 1;
				if (nextNetIndex >= list.size()) {
					LogUtils.printExceptionStackTrace(e);
					throw new ObraTixExceptionCode("请检查网络");
				}
				return Execute(nextNetIndex, list, method, count);
			} catch (ObraTixExceptionCode e) {
				// A server-level error from a later host still means it is reachable, so it is
				// promoted, except when the reply could not be parsed as JSON.
				if(e.mCode != ObraTixExceptionCode.E_JSON_RESOLVE_ERROR && netIndex > 0 && origin != null){
					origin.remove(url);
					origin.addFirst(url);
				}
				// A server config error applies the config carried by the exception (unsaved) and
				// retries the same URL once directly; an ObraTixExceptionCode from that retry
				// reaches the caller.
				if(e.mCode == ObraTixExceptionCode.E_SERVER_CONFIG_ERROR && count < 1){
					ObraTixAuthApi.apiConfig.setConfig(e.newConfig);
					try{
						return doRequest(url);
					}catch (HttpException ee) {
						final int nextNetIndex = netIndex + 1;
						if (nextNetIndex >= list.size()) {
							LogUtils.printExceptionStackTrace(e);
							throw new ObraTixExceptionCode("请检查网络");
						}
						return Execute(nextNetIndex, list, method, count);
					} catch (IOException ee) {
						final int nextNetIndex = netIndex + 1;
						if (nextNetIndex >= list.size()) {
							LogUtils.printExceptionStackTrace(e);
							throw new ObraTixExceptionCode("请检查网络");
						}
						return Execute(nextNetIndex, list, method, count);
					}
				}
				throw e;
			}
			// Example: origin [A,B,C] with success on B becomes [B,A,C]; success on index 0 leaves
			// the order unchanged.
			if (netIndex > 0 && origin != null) {
    			origin.remove(url);
    			origin.addFirst(url);
    		}
			LogUtils.d("origin + Execute", origin.toString());
		} else {
			result = null;
		}
		return result;
	}
	
	/**
	 * Same walk as Execute, except that when the last URL fails the original HttpException or
	 * IOException is rethrown, letting the caller tell the two apart.
	 */
	public T ExecuteThrowException(int netIndex, LinkedList<String> list) throws ObraTixExceptionCode, HttpException, IOException {
		synchronized (list) {
			return ExecuteThrowException(netIndex, list, "");
		}
	}

	public T ExecuteThrowException(int netIndex, LinkedList<String> list, String method) throws ObraTixExceptionCode, HttpException, IOException {
		return ExecuteThrowException(netIndex, list, method, 0);
	}
	
	public T ExecuteThrowException(int netIndex, LinkedList<String> list,
									  String method, int count) throws ObraTixExceptionCode, HttpException, IOException {
		if (origin == null && list != null) {
			origin = list;
			list = new LinkedList<String>(list);
		}
		initDomain(netIndex);
		T result;
		if (netIndex < list.size()) {
			final String url = list.get(netIndex);
			try {
				LogUtils.e("----> url", url);
				result = doRequest(url);
			} catch (HttpException e) {
				final int nextNetIndex = netIndex + 1;
				if (nextNetIndex >= list.size()) {
					throw e;
				}
				return ExecuteThrowException(nextNetIndex, list, method, count);
			} catch (IOException e) {
				final int nextNetIndex = netIndex + 1;
				if (nextNetIndex >= list.size()) {
					throw e;
				}
				return ExecuteThrowException(nextNetIndex, list, method, count);
			} catch (ObraTixExceptionCode e) {
				if(e.mCode != ObraTixExceptionCode.E_JSON_RESOLVE_ERROR && netIndex > 0 && origin != null){
					origin.remove(url);
					origin.addFirst(url);
				}
				if(e.mCode == ObraTixExceptionCode.E_SERVER_CONFIG_ERROR && count < 1){
					ObraTixAuthApi.apiConfig.setConfig(e.newConfig);
					try{
						return doRequest(url);
					} catch (HttpException ee) {
						final int nextNetIndex = netIndex + 1;
						if (nextNetIndex >= list.size()) {
							LogUtils.printExceptionStackTrace(e);
							throw new ObraTixExceptionCode("请检查网络");
						}
						return ExecuteThrowException(nextNetIndex, list, method, count);
					} catch (IOException ee) {
						final int nextNetIndex = netIndex + 1;
						if (nextNetIndex >= list.size()) {
							LogUtils.printExceptionStackTrace(e);
							throw new ObraTixExceptionCode("请检查网络");
						}
						return ExecuteThrowException(nextNetIndex, list, method, count);
					}
				}
				throw e;
			}
			if (netIndex > 0 && origin != null) {
    			origin.remove(url);
    			origin.addFirst(url);
    		}
			LogUtils.d("origin + ExecuteThrowException", origin.toString());
		} else {
			result = null;
		}
		return result;
	}
	
	public abstract T doRequest(String url) throws ObraTixExceptionCode, HttpException, IOException, HTTPFobiddenException;
	
	/**
	 * Cuts the prefix length chosen by the current HTTPS flag, not by each URL's own scheme. Index
	 * 2 sets original_domain from origin[1], domain from origin[2] and count 2; index 0 updates
	 * domain and count but keeps the previous original_domain.
	 */
	public void initDomain(int netIndex) {
		int prefix;
		if(ObraTixAuthApi.apiConfig.https()){
			prefix = HTTPS;
		}else {
			prefix = HTTP;
		}
		if (netIndex > 0 && origin != null) {
			original_domain = origin.get(netIndex - 1).substring(prefix);
			domain = origin.get(netIndex).substring(prefix);
			domain_switch_count = netIndex;
		} else if(netIndex == 0 && origin != null){
			domain = origin.get(netIndex).substring(prefix);
			domain_switch_count = netIndex;
		}
	}
	
	/**
	 * Values reflect the last initDomain call, i.e. the last host tried; the count is written as a
	 * decimal string.
	 */
	public void netStatusQueryMap(Map<String, String> queryMap) {
		queryMap.put("original_domain", original_domain);
		queryMap.put("domain", domain);
		queryMap.put("domain_switch_count", String.valueOf(domain_switch_count));
	}
}
