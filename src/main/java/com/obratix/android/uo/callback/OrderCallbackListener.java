/*
 * Outcome of an order: an OrderModel on success, otherwise an ObraTixError.
 */
package com.obratix.android.uo.callback;

import com.obratix.android.uo.ObraTixError;
import com.obratix.android.uo.model.OrderModel;

public interface OrderCallbackListener {
    void onSuccess(OrderModel order);

    void onFailed(ObraTixError error);
}
