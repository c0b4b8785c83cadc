/*
 * Wraps one HashMap that holds a single entry per username, so storing a name again replaces its
 * password.
 */
package com.obratix.android.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The remembered username → password list of the login drop-down. Java-serialized by
 * UsernameListModel: keep serialVersionUID fixed, or saved lists stop deserializing.
 */
public class UNamePwdMap implements Serializable {

	private static final long serialVersionUID = 3586241150853704112L;

	/**
	 * Public and not final: callers may replace the whole map as well as edit it.
	 */
	public Map<String, String> mUNamepwdMap;

	public UNamePwdMap() {
		this.mUNamepwdMap = new HashMap<String, String>();
	}
}
