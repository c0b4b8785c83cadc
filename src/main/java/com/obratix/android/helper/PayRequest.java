/*
 * Crosses the Activity boundary as a Parcel. writeToParcel and the private constructor must keep
 * the same field order and types, and CREATOR is the entry point Android uses to rebuild the
 * object. All fields are public and unchecked, so null strings and zero amounts travel through
 * unchanged.
 */
package com.obratix.android.helper;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One order, built by PayHelper and handed to PaymentActivity inside the Intent's bundle under
 * "request". money is the total fee the game passed; timestemp is in milliseconds.
 */
public class PayRequest implements Parcelable {
	public int uid;
	public String username;
	public String role;
	public String channel_id;
	public String game_id;
	public int game_money;
	public String merchant_id;
	public int money;
	public long timestemp;
	public String out_trade_no;
	public String item_name;
	public String item_desc;
	public String version;
	public String zone_id;
	public String extension_info;

	/**
	 * Fields start at Java defaults (0 and null); PayHelper fills them one by one.
	 */
	public PayRequest() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	private PayRequest(Parcel in) {
		uid = in.readInt();
		username = in.readString();
		role = in.readString();
		channel_id = in.readString();
		game_id = in.readString();
		game_money = in.readInt();
		merchant_id = in.readString();
		money = in.readInt();
		timestemp = in.readLong();
		out_trade_no = in.readString();
		item_name = in.readString();
		item_desc = in.readString();
		version = in.readString();
		zone_id = in.readString();
		extension_info = in.readString();
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order and types here must match the private constructor exactly. For example,
		// inserting a writeString before game_money without the matching readString would make
		// readInt consume string data, and every later field would be read shifted.
		dest.writeInt(uid);
		// writeString accepts null, and readString returns null for it, so empty optional fields
		// survive the round trip.
		dest.writeString(username);
		dest.writeString(role);
		dest.writeString(channel_id);
		dest.writeString(game_id);
		dest.writeInt(game_money);
		dest.writeString(merchant_id);
		dest.writeInt(money);
		dest.writeLong(timestemp);
		dest.writeString(out_trade_no);
		dest.writeString(item_name);
		dest.writeString(item_desc);
		dest.writeString(version);
		dest.writeString(zone_id);
		dest.writeString(extension_info);
	}

	/**
	 * Parcelable requires a public static field named CREATOR; Android calls createFromParcel to
	 * rebuild the request on the receiving side.
	 */
	public static final Parcelable.Creator<PayRequest> CREATOR = new Parcelable.Creator<PayRequest>() {

		@Override
		public PayRequest createFromParcel(Parcel in) {
			return new PayRequest(in);
		}

		@Override
		public PayRequest[] newArray(int size) {
			return new PayRequest[size];
		}
	};
}
