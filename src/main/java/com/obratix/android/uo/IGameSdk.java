/*
 * Each call takes the current Activity, and results come back through listeners. Login events go
 * to the UserListener set beforehand, while pay and the queries answer through their own
 * CallbackListener. The lifecycle methods come from ActivityLifecycleCallback, so an adapter also
 * receives the game Activity's lifecycle.
 */
package com.obratix.android.uo;

import android.app.Activity;

import com.obratix.android.uo.callback.CallbackListener;
import com.obratix.android.uo.callback.ExiterListener;
import com.obratix.android.uo.callback.UserListener;
import com.obratix.android.uo.model.UserExtData;

/**
 * What a game calls on a channel adapter. GameSdkProxy hands each call to the adapter in use.
 */
public interface IGameSdk extends ActivityLifecycleCallback {
    /**
     * The result of initialising is reported to listener.
     */
    void init(Activity activity, CallbackListener listener);

    /**
     * onLoginSuccess, onLoginFailed and onLogout go to this listener, not to any per-call
     * listener.
     */
    void setUserListener(UserListener listener);

    void login(Activity context);

    void login(Activity context, int channel);

    void logout(Activity activity);

    boolean isLogin(Activity activity);

    void setUserExtData(Activity context, UserExtData extData);

    void pay(Activity context, int moneyAmount, String productName, int productCount, String tradeNo,
             String subject, String extInfo, CallbackListener listener) throws IllegalStateException;

    /**
     * Same as the other overload, plus a productId for channels that sell by product.
     */
    void pay(Activity context, String productId, int moneyAmount, String productName, int productCount,
             String tradeNo, String subject, String extInfo, CallbackListener listener) throws IllegalStateException;

    /**
     * listener gets onExit, or onNo3rdExiterProvide when the game has to ask the player itself.
     */
    void exit(Activity activity, ExiterListener listener);

    void destroy(Activity context);

    int channelid();

    void antiAddictionQuery(Activity context, CallbackListener listener);

    void realNameRegister(Activity context, CallbackListener listener);
}
