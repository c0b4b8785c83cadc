/*
 * Every callback puts out_trade_no first, so a game with several orders open can match each result
 * to its order.
 */
package com.obratix.android.callbacklistener;

/**
 * Result of ObraTix.pay, each call tagged with the game's out_trade_no.
 */
public interface OrderCallbackListener {

	/** 支付成功，bs_trade_no 为平台订单号 */
	void onSuccess(String out_trade_no, String bs_trade_no);

	void onFailed(String out_trade_no, ObraTixError error);

	void onError(String out_trade_no, ObraTixError error);
}
