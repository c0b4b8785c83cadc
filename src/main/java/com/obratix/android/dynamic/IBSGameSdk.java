/*
 * Each call reports back through the listener it takes. createRole takes no listener, so its
 * outcome never reaches the game, and setAccountListener only hands over a listener type that
 * declares no method.
 */
package com.obratix.android.dynamic;

import com.obratix.android.callbacklistener.AccountCallBackListener;
import com.obratix.android.callbacklistener.CallbackListener;
import com.obratix.android.callbacklistener.ExitCallbackListener;
import com.obratix.android.callbacklistener.OrderCallbackListener;

/**
 * The calls a game makes on the SDK (ObraTix).
 */
public interface IBSGameSdk {

	void register(CallbackListener listener);

	void login(CallbackListener listener);

	void logout(CallbackListener listener);

	/**
	 * total_fee and game_money are plain ints; the result comes back to listener tagged with this
	 * same out_trade_no.
	 */
	void pay(int uid, String username, String role, String serverId, int total_fee, int game_money,
			String out_trade_no, String subject, String body, String extension_info, OrderCallbackListener listener);

	void isLogin(CallbackListener listener);

	void getUserInfo(CallbackListener listener);

	void exit(ExitCallbackListener listener);

	void setAccountListener(AccountCallBackListener accountCallBack);

	void createRole(String role, String role_id);
}
