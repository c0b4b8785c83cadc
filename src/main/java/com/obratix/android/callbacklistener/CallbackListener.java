package com.obratix.android.callbacklistener;

import android.os.Bundle;

/**
 * Result of register, login, logout, isLogin and getUserInfo. ObraTix calls it from its worker
 * thread, not the UI thread.
 */
public interface CallbackListener {

	/** 成功：bundle 里带服务器返回的字段 */
	void onSuccess(Bundle bundle);

	/** 业务错误：服务器的 error_code 与 error_msg */
	void onFailed(ObraTixError error);

	/** 网络或数据错误，例如 2001 */
	void onError(ObraTixError error);
}
