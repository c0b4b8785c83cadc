/*
 * Stand-in for the user of the channel's sign-in and billing SDK (cn.m4399.operate), which can't
 * be had here: the channel account a login hands back.
 */
package cn.m4399.operate;

public class User {
	private final String uid;
	private final String name;
	private final String state;

	/** state is the channel's session token for this sign-in. */
	public User(String uid, String name, String state) {
		this.uid = uid;
		this.name = name;
		this.state = state;
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getState() {
		return state;
	}

	@Override
	public String toString() {
		return "User{uid=" + uid + ", name=" + name + "}";
	}
}
