package com.obratix.android.model;

/**
 * The notice shown before login. open_login 1: go on to login afterwards; has_notice 1: there is
 * a notice; type 1: text (content), type 2: image (image_url).
 */
public class Notice {
	private int code;
	private String message;
	private int open_login;
	private int has_notice;
	private String title;
	private int type;
	private String image_url;
	private String content;
	private long start_time;
	private long end_time;

	public Notice(int code, String message, int open_login, int has_notice, String title, int type,
			String image_url, String content, long start_time, long end_time) {
		this.code = code;
		this.message = message;
		this.open_login = open_login;
		this.has_notice = has_notice;
		this.title = title;
		this.type = type;
		this.image_url = image_url;
		this.content = content;
		this.start_time = start_time;
		this.end_time = end_time;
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

	@Override
	public String toString() {
		return "Notice [code=" + code + ", message=" + message + ", open_login=" + open_login + ", has_notice="
				+ has_notice + ", title=" + title + ", type=" + type + ", image_url=" + image_url + ", content="
				+ content + ", start_time=" + start_time + ", end_time=" + end_time + "]";
	}
}
