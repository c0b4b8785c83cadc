/*
 * Carries one payment order between the game, ObraTixProxyHelper and the payment code. The
 * constructors fill only the caller-side fields. Every other public field, such as bs_trade_no, is
 * left for later code to set. total_fee is in fen, and cp_out_trade_no keeps the caller's own
 * trade number, apart from the server's bs_trade_no.
 */
package com.obratix.android.uo.model;

public class OrderModel {

	public String	uid;
	public String	username;
	public String	role;
	public String	zoneId;
	public int		total_fee;						// 以分为单位
	public int		game_money;						// 购买数量
	public String	bs_trade_no;
	public String	cp_out_trade_no;				// 匹配自身订单
	public String	subject;
	public String	extension_info;
	public String	meizu_createTime;
	public String	meizu_sign;
	public String	product_id;
	public boolean	tencent_success;
	public String	return_url;
	// for vivo
	public String	vivo_accesskey;
	public String	vivo_trans_no;
	// for jinli
	public String jinli_submit_time;
	// for anzhi
	public String anzhi_orderJsonData;
	public String notify_url;
	public String channel_product_id;
	public String channel_money;
	
	public String productName;

	/**
	 * This nine-argument form is the one the recharge flow uses. out_trade_no is stored as
	 * cp_out_trade_no, and product_id and productName stay null.
	 */
	public OrderModel(String uid, String username, String role, String zoneId,
			int total_fee, int game_money, String out_trade_no, String subject,
			String extension_info) {
		this.uid = uid;
		this.username = username;
		this.role = role;
		this.zoneId = zoneId;
		this.total_fee = total_fee;
		this.game_money = game_money;
		this.cp_out_trade_no = out_trade_no;
		this.subject = subject;
		this.extension_info = extension_info;
	}

	/**
	 * The product id comes as the fifth argument, a String placed before total_fee, and is the
	 * only extra field this form sets.
	 */
	public OrderModel(String uid, String username, String role, String zoneId,
			String productid, int total_fee, int game_money,
			String out_trade_no, String subject, String extension_info) {
		this.product_id = productid;
		this.uid = uid;
		this.username = username;
		this.role = role;
		this.zoneId = zoneId;
		this.total_fee = total_fee;
		this.game_money = game_money;
		this.cp_out_trade_no = out_trade_no;
		this.subject = subject;
		this.extension_info = extension_info;
	}
	
	/**
	 * Same argument count as the previous form, but productName follows out_trade_no. The compiler
	 * tells the two apart by where the int arguments fall.
	 */
	public OrderModel(String uid, String username, String role, String zoneId,
			int total_fee, int game_money, String out_trade_no, String productName, String subject,
			String extension_info) {
		this.uid = uid;
		this.username = username;
		this.role = role;
		this.zoneId = zoneId;
		this.total_fee = total_fee;
		this.game_money = game_money;
		this.cp_out_trade_no = out_trade_no;
		this.productName = productName;
		this.subject = subject;
		this.extension_info = extension_info;
	}
}
