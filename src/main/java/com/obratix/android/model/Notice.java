/*
 * Immutable notice record built once from the server's answer. The flags stay ints as the server
 * sent them: nothing limits open_login or has_notice to 0 or 1, or type to 1 or 2, so callers
 * decide what other values mean.
 */
package com.obratix.android.model;

/**
 * The notice shown before login. open_login 1: go on to login afterwards; has_notice 1: there is
 * a notice; type 1: text (content), type 2: image (image_url).
 */
public class Notice {
	private int open_login;
	private int has_notice;
	private int type;
	private String image_url;
	private String content;

	public Notice(int code, String message, int open_login, int has_notice, String title, int type,
			String image_url, String content, long start_time, long end_time) {
		this.open_login = open_login;
		this.has_notice = has_notice;
		this.type = type;
		this.image_url = image_url;
		this.content = content;
	}

	public int getHas_notice() {
		return has_notice;
	}

	public int getOpen_login() {
		return open_login;
	}

	public int getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	public String getImage_url() {
		return image_url;
	}

	/**
	 * Includes the full content and image_url, so a long notice gives a long log line.
	 */
	@Override
	public String toString() {
		return "Notice [open_login=" + open_login + ", has_notice=" + has_notice + ", type=" + type + ", image_url="
				+ image_url + ", content=" + content + "]";
	}
}
