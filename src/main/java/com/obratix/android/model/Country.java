/*
 * Immutable once built: the constructor sets all three fields and only id and cname have getters.
 */
package com.obratix.android.model;

/**
 * A phone area of the area picker. Requests send getId() as their country_id, not country_id.
 */
public class Country {
	private int id;
	private String cname;
	private int country_id;

	public Country(int id, String cname, int country_id) {
		this.id = id;
		this.cname = cname;
		this.country_id = country_id;
	}

	public int getId() {
		return id;
	}

	public String getCname() {
		return cname;
	}
}
