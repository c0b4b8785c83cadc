/*
 * Serializable holder of two maps of cached users, one keyed by username and one by uid as a
 * string, which UserinfoCacheModel stores as a single entry.
 */
package com.obratix.android.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UserinfoCache implements Serializable
{

	private static final long serialVersionUID = -6637568883029414776L;

	public Map<String, UserParcelable> mUserinfoList;

	public Map<String, UserParcelable> mUserinfoUidList;

	/**
	 * Construction method
	 */
	public UserinfoCache()
	{
		super();
		this.mUserinfoList = new HashMap<String, UserParcelable>();
		this.mUserinfoUidList = new HashMap<String, UserParcelable>();
	}

	/**
	 * Keeps the given map references as they are; passing null leaves that map null.
	 */
	public UserinfoCache(Map<String, UserParcelable> userinfoList, Map<String, UserParcelable> userinfoUidList)
	{
		super();
		this.mUserinfoList = userinfoList;
		this.mUserinfoUidList = userinfoUidList;
	}

}
