package com.obratix.android.callbacklistener;

/**
 * Account listener a game hands to ObraTix.setAccountListener. Nothing in the SDK calls it yet,
 * so it declares no method.
 */
public interface AccountCallBackListener {

}
