/*
 * Immutable coupon record. It is filled once through the constructor and read only through
 * getters. The times stay strings exactly as the server sent them, so nothing here parses or
 * compares them.
 */
package com.obratix.android.model;

/**
 * A coupon the server offers after login (has_coupon == 1).
 */
public class Coupon {
	private String coupon_no;
	private String title;
	private String item_name;
	private String item_desc;
	/**
	 * Used as text; the class does no date parsing, so the format is whatever the server answered.
	 */
	private String used_begin_time;
	private String used_end_time;

	public Coupon(String coupon_no, String title, String item_name, String item_desc, int coupon_status,
			String used_begin_time, String used_end_time) {
		this.coupon_no = coupon_no;
		this.title = title;
		this.item_name = item_name;
		this.item_desc = item_desc;
		this.used_begin_time = used_begin_time;
		this.used_end_time = used_end_time;
	}

	public String getCoupon_no() {
		return coupon_no;
	}

	public String getTitle() {
		return title;
	}

	public String getItem_name() {
		return item_name;
	}

	public String getItem_desc() {
		return item_desc;
	}

	public String getUsed_begin_time() {
		return used_begin_time;
	}

	public String getUsed_end_time() {
		return used_end_time;
	}
}
