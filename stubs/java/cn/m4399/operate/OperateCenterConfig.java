/*
 * Stand-in for the settings of the channel's sign-in and billing SDK (cn.m4399.operate), which
 * can't be had here. Only the builder calls M4399GameSdkImp makes; it keeps what it was given.
 */
package cn.m4399.operate;

import android.app.Activity;

public class OperateCenterConfig {
	public enum PopLogoStyle { POPLOGOSTYLE_ONE }

	public enum PopWinPosition { POS_LEFT }

	public final boolean debugEnabled;
	public final int orientation;
	public final PopLogoStyle popLogoStyle;
	public final PopWinPosition popWinPosition;
	public final boolean supportExcess;
	public final String gameKey;

	private OperateCenterConfig(Builder b) {
		debugEnabled = b.debugEnabled;
		orientation = b.orientation;
		popLogoStyle = b.popLogoStyle;
		popWinPosition = b.popWinPosition;
		supportExcess = b.supportExcess;
		gameKey = b.gameKey;
	}

	public static class Builder {
		private boolean debugEnabled;
		private int orientation;
		private PopLogoStyle popLogoStyle;
		private PopWinPosition popWinPosition;
		private boolean supportExcess;
		private String gameKey;

		public Builder(Activity activity) {
		}

		public Builder setDebugEnabled(boolean debugEnabled) {
			this.debugEnabled = debugEnabled;
			return this;
		}

		public Builder setOrientation(int orientation) {
			this.orientation = orientation;
			return this;
		}

		public Builder setPopLogoStyle(PopLogoStyle popLogoStyle) {
			this.popLogoStyle = popLogoStyle;
			return this;
		}

		public Builder setPopWinPosition(PopWinPosition popWinPosition) {
			this.popWinPosition = popWinPosition;
			return this;
		}

		public Builder setSupportExcess(boolean supportExcess) {
			this.supportExcess = supportExcess;
			return this;
		}

		public Builder setGameKey(String gameKey) {
			this.gameKey = gameKey;
			return this;
		}

		public OperateCenterConfig build() {
			return new OperateCenterConfig(this);
		}
	}
}
