package com.obratix.android.model;

import java.io.Serializable;

/**
 * Java-serialized and stored as a string under TOURIST_USER. Stored entries deserialize only while
 * serialVersionUID stays the same. A new field must also be added to clone and toString.
 */
public class TouristUserParceable implements Serializable
{
	public int uid;
	public String nickname;
	public String original_password;
	public String access_token;
	public String avatar;
	public String s_avatar;
	public String refresh_token;
	public String activation;
	public long last_login_time;
	public long expire_in;
	public boolean is_fast_reg;
	public boolean is_login;

	/**
	 * The version identification of this class will be used by the
	 * serialization system to determine whether a serialized entity is
	 * compatible with this implementation of the class during de-serialization.
	 * This identification is permanently attached to this class.
	 */
	public static final long serialVersionUID = -7574168478161916834L;

	/**
	 * Clone the user
	 * 
	 * @return a copy of this tourist user
	 */
	@Override
	public TouristUserParceable clone()
	{
		// Field-by-field copy without super.clone, so the class need not implement Cloneable. The
		// strings are shared references, but being immutable they cannot change through the copy.
		TouristUserParceable mTouristUser = new TouristUserParceable();

		mTouristUser.uid = uid;
		mTouristUser.nickname = nickname;
		mTouristUser.original_password = original_password;
		mTouristUser.access_token = access_token;
		mTouristUser.avatar = avatar;
		mTouristUser.s_avatar = s_avatar;
		mTouristUser.refresh_token = refresh_token;
		mTouristUser.activation = activation;
		mTouristUser.last_login_time = last_login_time;
		mTouristUser.expire_in = expire_in;
		mTouristUser.is_fast_reg = is_fast_reg;
		mTouristUser.is_login = is_login;
		return mTouristUser;
	}

	/*
	 * convenient output
	 */
	@Override
	public String toString()
	{
		return "TouristUserParceable [uid=" + uid + ", nickname=" + nickname + ", original_password="
				+ original_password + ", access_token=" + access_token + ", avatar=" + avatar + ", s_avatar="
				+ s_avatar + ", refresh_token=" + refresh_token + ", activation=" + activation + ", last_login_time="
				+ last_login_time + ", expire_in=" + expire_in + ", is_fast_reg=" + is_fast_reg + ", is_login="
				+ is_login + "]";
	}

}
