/*
 * Answer of init, pay, antiAddictionQuery and realNameRegister: onSuccess or onFailed.
 */
package com.obratix.android.uo.callback;

import android.os.Bundle;

import com.obratix.android.uo.ObraTixError;

public interface CallbackListener {
    void onSuccess(Bundle bundle);

    void onFailed(ObraTixError error);
}
