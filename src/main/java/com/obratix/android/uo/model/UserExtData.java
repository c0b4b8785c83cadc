/*
 * Describes the player's role and server at one of the moments named by Type. setUserExtData
 * stores it, and pay reads its role and server.
 */
package com.obratix.android.uo.model;

public class UserExtData {
	public enum Type {
		EnterServer, CreateRole, LevelUp
	}

	public static class Server {
		public String	id;
		public String	name;

		public Server(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public static class Role {
		public long		id;
		public String	name;
		public int	level;
		
		public String partyName;
		public String roleCreateTime;
		public String roleLevelupTime;
		
		public Role(long id, String name, int level) {
			this.id = id;
			this.name = name;
			this.level = level;
		}
	}

	public Type			dataType;	// 调用时机
	public Role			roleInfo;	// 角色信息
	public Server		serverInfo;	// 服务器信息
	public String		vipLevel;	// VIP等级, 没有就填v1
	public int			balance;	// 帐户余额

	public UserExtData(Type type, Role role, Server server) {
		// Defaults the VIP level to "v1" and the balance to 0.
		this(type, role, server, "v1", 0);
	}

	public UserExtData(Type type, Role role, Server server, String viplv,
			int balance) {
		dataType = type;
		roleInfo = role;
		serverInfo = server;
		vipLevel = viplv;
		this.balance = balance;
	}
	
	/**
	 * Only the names are checked, not the ids. A role and a server with names but a null server id
	 * still count as complete.
	 */
	public boolean isComplete() {
		return (roleInfo != null && serverInfo != null 
				&& roleInfo.name != null
				&& serverInfo.name != null);
	}
}
