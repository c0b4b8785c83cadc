package com.obratix.android.model;

import android.annotation.SuppressLint;

import java.io.Serializable;

/**
 * Java-serialized and stored as a string. Keep serialVersionUID fixed, or saved users stop
 * deserializing.
 */
@SuppressLint("ParcelCreator")
public class UserParcelable implements Serializable
{
	public int uid;
	public String username;
	public String password;
	public String nickname;
	public String original_password;// 原始密码
	public String access_token;
	public String avatar;
	public String s_avatar;
	public String refresh_token;
	public String activation;
	public long last_login_time;
	public long expire_in;
	// 是否通过游客登陆创建
	public boolean is_fast_reg;
	// 是否使用自动生成的密码登陆
	public boolean is_original_password;
	/**
	 * Keep this spelling: serialization matches fields by name, so renaming it makes stored values
	 * read back as null. toString leaves it out; clone copies it.
	 */
	public String remember_passwrod;
	/**
	 * The version identification of this class will be used by the
	 * serialization system to determine whether a serialized entity is
	 * compatible with this implementation of the class during de-serialization.
	 * This identification is permanently attached to this class.
	 */
	public static final long serialVersionUID = -4631826264873064818L;

	/**
	 * convenient output
	 */
	@Override
	public String toString()
	{
		return "UserParcelable [uid=" + uid + ", username=" + username + ", password=" + password + ", nickname="
				+ nickname + ", original_password=" + original_password + ", access_token=" + access_token
				+ ", avatar=" + avatar + ", s_avatar=" + s_avatar + ", refresh_token=" + refresh_token
				+ ", activation=" + activation + ", last_login_time=" + last_login_time + ", expire_in=" + expire_in
				+ ", is_fast_reg=" + is_fast_reg + ", is_original_password=" + is_original_password + "]";
	}

	/**
	 * Clone the user
	 * 
	 * @return a copy of this user
	 */
	@Override
	public UserParcelable clone()
	{
		// A new field must be copied here and added to toString by hand.
		UserParcelable user = new UserParcelable();
		user.uid = uid;
		user.username = username;
		user.password = password;
		user.nickname = nickname;
		user.original_password = original_password;
		user.access_token = access_token;
		user.avatar = avatar;
		user.s_avatar = s_avatar;
		user.refresh_token = refresh_token;
		user.activation = activation;
		user.last_login_time = last_login_time;
		user.expire_in = expire_in;
		user.is_fast_reg = is_fast_reg;
		user.is_original_password = is_original_password;
		user.remember_passwrod = remember_passwrod;
		return user;
	}

}
