/*
 * Runs proxy-server calls for order building, zone reports and channel logins on background
 * AsyncTasks, and hands each outcome to the caller's listener on the UI thread. Each order or
 * login method calls ObraTixProxyApi in doInBackground. A caught ObraTixProxyApiException becomes
 * a null result plus a stored error, and onPostExecute maps a null result to a failure callback
 * and any other result to a success callback. The login variants differ mainly in which
 * channel-specific fields they set on the UserParam, which is a User and is itself the object
 * given to onLoginSuccess. All tasks start with plain execute(), so on API 11 and later they run
 * one after another on AsyncTask's serial executor.
 */
package com.obratix.android.uo;

import android.app.Activity;
import android.os.AsyncTask;

import com.obratix.android.uo.api.ObraTixProxyApi;
import com.obratix.android.uo.api.ObraTixProxyApiException;
import com.obratix.android.uo.callback.OrderCallbackListener;
import com.obratix.android.uo.callback.UserListener;
import com.obratix.android.uo.model.OrderModel;
import com.obratix.android.uo.model.User;
import com.obratix.android.uo.model.UserExtData;
import com.obratix.android.uo.model.UserParam;

import org.json.JSONObject;

/**
 * Contains only static methods; each call starts a new AsyncTask and returns before the server
 * answers, keeping the Activity reachable until that task ends.
 */
public class ObraTixProxyHelper {

    /**
     * Builds the order on the server; the caller's own OrderModel instance goes to onSuccess, so
     * whatever the API call set on it reaches the listener.
     */
    public static void doBuildOrder(final Activity activity, final OrderModel order, final OrderCallbackListener listener) {
        new AsyncTask<OrderModel, Void, OrderModel>() {
            // Set on the background thread only when the API throws; onPostExecute reads it
            // afterwards, and AsyncTask guarantees that order.
            ObraTixProxyApiException error;
            @Override
            protected OrderModel doInBackground(OrderModel... params) {
                // params[0] is the order passed to execute, the same instance the caller holds.
                OrderModel order = params[0];
                try {
                    ObraTixProxyApi.doBuildOrder(activity, order);
                } catch (ObraTixProxyApiException e) {
                    error = e;
                    // Nulling the order is how onPostExecute tells failure from success, while the
                    // exception itself stays in error.
                    order = null;
                }
                return order;
            }

            @Override
            protected void onPostExecute(OrderModel order) {
                if (order == null) {
                    // A null order without an error can occur only when a null order was passed in
                    // and the API returned normally; that case gets a default ObraTixError.
                    if (error == null) {
                        listener.onFailed(new ObraTixError());
                    } else {
                        // The exception's mCode and message are copied into the ObraTixError the
                        // listener receives.
                        listener.onFailed(new ObraTixError(error.mCode, error.getMessage()));
                    }
                } else {
                    listener.onSuccess(order);
                }
            }
        }.execute(order);
    }

    /**
     * Gionee login: follows the same flow as doGetBSOpenId, except that on success the channel
     * token on the returned user is rewritten before onLoginSuccess.
     */
    public static void doGetGioneeGameBSOpenId(final Activity activity, final UserListener listener, final String channel_user_id,
                                               final String channel_token, final String channel_uname) {
        new AsyncTask<String, Void, User>() {
            ObraTixProxyApiException error;
            @Override
            protected User doInBackground(String... params) {
                UserParam userParam;
                try {
                    // The constructor gets an empty first argument and the three strings in
                    // execute order: user id, token, name.
                    userParam = new UserParam("", params[0], params[1], params[2]);
                    ObraTixProxyApi.doGetBSOpenId(activity, userParam);
                } catch (ObraTixProxyApiException e) {
                    // The stack trace goes to standard error, and the exception is also kept in
                    // error for the listener.
                    e.printStackTrace();
                    error = e;
                    userParam = null;
                }
                return userParam;
            }

            @Override
            protected void onPostExecute(User user) {
                // Failure mapping matches the other login methods; only success gets the token
                // rewrite.
                if (user == null) {
                    if (error == null) {
                        listener.onLoginFailed(new ObraTixError());
                    } else {
                        listener.onLoginFailed(new ObraTixError(error.mCode, error.getMessage()));
                    }
                } else {
                    // the channel token is JSON; only its "h" field is passed on
                    try {
                        // Runs on the UI thread after the server call, so the server received the
                        // full token. For example, {"h":"abc","t":1} becomes "abc", and valid JSON
                        // without "h" becomes the empty string through optString.
                        user.channelToken = new JSONObject(user.channelToken).optString("h");
                    } catch (Exception e) {
                        // A token that is not a JSON object also leaves an empty string, and the
                        // login is still reported as a success.
                        user.channelToken = "";
                    }
                    listener.onLoginSuccess(user);
                }
            }
        }.execute(channel_user_id, channel_token, channel_uname);
    }

    /**
     * Tencent order: works like doBuildOrder, but the captured openid, openKey, payToken, pf,
     * pfkey and tencentLoginType go straight to ObraTixProxyApi.doBuildTencentOrder with the
     * order.
     */
    public static void doBuildTencentOrder(final Activity activity, final OrderModel order, final String openid,
                                           final String openKey, final String payToken, final String pf,
                                           final String pfkey, final String tencentLoginType,
                                           final OrderCallbackListener listener) {
        new AsyncTask<OrderModel, Void, OrderModel>() {
            ObraTixProxyApiException error;
            @Override
            protected OrderModel doInBackground(OrderModel... params) {
                OrderModel order = params[0];
                try {
                    // On a normal return, the same order instance is handed to onSuccess.
                    ObraTixProxyApi.doBuildTencentOrder(activity, order, openid, openKey, payToken, pf, pfkey,
                            tencentLoginType);
                } catch (ObraTixProxyApiException e) {
                    error = e;
                    order = null;
                }
                return order;
            }

            @Override
            protected void onPostExecute(OrderModel order) {
                if (order == null) {
                    if (error == null) {
                        listener.onFailed(new ObraTixError());
                    } else {
                        listener.onFailed(new ObraTixError(error.mCode, error.getMessage()));
                    }
                } else {
                    listener.onSuccess(order);
                }
            }
        }.execute(order);
    }

    /**
     * Generic channel login: sends user id, token and name, and on success passes the UserParam
     * itself to onLoginSuccess as the User.
     */
    public static void doGetBSOpenId(final Activity activity, final UserListener listener, final String channel_user_id,
                                     final String channel_token,final String channel_uname) {
        new AsyncTask<String, Void, User>() {
            ObraTixProxyApiException error;
            @Override
            protected User doInBackground(String... params) {
                UserParam userParam;
                try {
                    userParam = new UserParam("", params[0], params[1], params[2]);
                    ObraTixProxyApi.doGetBSOpenId(activity, userParam);
                } catch (ObraTixProxyApiException e) {
                    e.printStackTrace();
                    error = e;
                    userParam = null;
                }
                return userParam;
            }

            @Override
            protected void onPostExecute(User user) {
                // A null user here means the API threw, and its code and message go to
                // onLoginFailed.
                if (user == null) {
                    if (error == null) {
                        listener.onLoginFailed(new ObraTixError());
                    } else {
                        listener.onLoginFailed(new ObraTixError(error.mCode, error.getMessage()));
                    }
                } else {
                    listener.onLoginSuccess(user);
                }
            }
        }.execute(channel_user_id, channel_token,channel_uname);
    }

    /**
     * Tencent login: works like doGetBSOpenId, with the login type stored on the UserParam before
     * the call, so the API receives it on the same object.
     */
    public static void doGetTencentBSOpenId(final Activity activity, final UserListener listener, final String channel_user_id,
                                     final String channel_token,final String channel_uname,final String loginType) {
        new AsyncTask<String, Void, User>() {
            ObraTixProxyApiException error;
            @Override
            protected User doInBackground(String... params) {
                UserParam userParam;
                try {
                    userParam = new UserParam("", params[0], params[1], params[2]);
                    userParam.tencentLoginType = loginType;
                    ObraTixProxyApi.doGetBSOpenId(activity, userParam);
                } catch (ObraTixProxyApiException e) {
                    e.printStackTrace();
                    error = e;
                    userParam = null;
                }
                return userParam;
            }

            @Override
            protected void onPostExecute(User user) {
                if (user == null) {
                    if (error == null) {
                        listener.onLoginFailed(new ObraTixError());
                    } else {
                        listener.onLoginFailed(new ObraTixError(error.mCode, error.getMessage()));
                    }
                } else {
                    listener.onLoginSuccess(user);
                }
            }
        }.execute(channel_user_id, channel_token,channel_uname);
    }

    /**
     * PPS login: takes a timestamp and a sign in place of a token, and passes all four strings to
     * doInBackground by position.
     */
    public static void doGetPPSBSOpenId(final Activity activity, final UserListener listener, final String channel_user_id,final String channelUName,
                                            final String pps_timestamp,final String pps_sign) {
        new AsyncTask<String, Void, User>() {
            ObraTixProxyApiException error;
            @Override
            protected User doInBackground(String... params) {
                UserParam userParam;
                try {
                    // params arrive in execute order: 0 is the user id, 1 the name, 2 the
                    // timestamp and 3 the sign.
                    userParam = new UserParam("", params[0], params[3], params[1]);
                    userParam.pps_timestamp = params[2];
                    userParam.pps_sign = params[3];
                    ObraTixProxyApi.doGetBSOpenId(activity, userParam);
                } catch (ObraTixProxyApiException e) {
                    e.printStackTrace();
                    error = e;
                    userParam = null;
                }
                return userParam;
            }

            @Override
            protected void onPostExecute(User user) {
                if (user == null) {
                    if (error == null) {
                        listener.onLoginFailed(new ObraTixError());
                    } else {
                        listener.onLoginFailed(new ObraTixError(error.mCode, error.getMessage()));
                    }
                } else {
                    listener.onLoginSuccess(user);
                }
            }
        }.execute(channel_user_id,channelUName, pps_timestamp, pps_sign);
    }

    /**
     * Sina login: adds the client ip and machine id, passed as the fourth and fifth execute
     * arguments and read back as params[3] and params[4].
     */
    public static void doGetSinaBSOpenId(final Activity activity, final UserListener listener, final String channel_user_id,
                                         final String channel_token,final String channel_uname,final String ip, final String machineid) {
        new AsyncTask<String, Void, User>() {
            ObraTixProxyApiException error;
            @Override
            protected User doInBackground(String... params) {
                UserParam userParam;
                try {
                    userParam = new UserParam("", params[0], params[1], params[2]);
                    userParam.ip = params[3];
                    userParam.machine_id = params[4];
                    ObraTixProxyApi.doGetBSOpenId(activity, userParam);
                } catch (ObraTixProxyApiException e) {
                    e.printStackTrace();
                    error = e;
                    userParam = null;
                }
                return userParam;
            }

            @Override
            protected void onPostExecute(User user) {
                if (user == null) {
                    if (error == null) {
                        listener.onLoginFailed(new ObraTixError());
                    } else {
                        listener.onLoginFailed(new ObraTixError(error.mCode, error.getMessage()));
                    }
                } else {
                    listener.onLoginSuccess(user);
                }
            }
        }.execute(channel_user_id, channel_token, channel_uname, ip, machineid);
    }


    /**
     * Kugou login: the timestamp travels as the fourth execute argument and is stored in
     * kugou_timestamp.
     */
    public static void doGetKugouBSOpenId(final Activity activity, final UserListener listener, final String channel_user_id,
                                         final String channel_token,final String channel_uname, String kugou_timestamp) {
        new AsyncTask<String, Void, User>() {
            ObraTixProxyApiException error;
            @Override
            protected User doInBackground(String... params) {
                UserParam userParam;
                try {
                    userParam = new UserParam("", params[0], params[1], params[2]);
                    userParam.kugou_timestamp = params[3];
                    ObraTixProxyApi.doGetBSOpenId(activity, userParam);
                } catch (ObraTixProxyApiException e) {
                    e.printStackTrace();
                    error = e;
                    userParam = null;
                }
                return userParam;
            }

            @Override
            protected void onPostExecute(User user) {
                if (user == null) {
                    if (error == null) {
                        listener.onLoginFailed(new ObraTixError());
                    } else {
                        listener.onLoginFailed(new ObraTixError(error.mCode, error.getMessage()));
                    }
                } else {
                    listener.onLoginSuccess(user);
                }
            }
        }.execute(channel_user_id, channel_token,channel_uname,kugou_timestamp);
    }

    public static void doGetQuickBSOpenId(final Activity activity, final UserListener listener, final String channel_user_id,
                                          final String channel_token, final String channel_uname, final String quickSDK_channel_id) {
        new AsyncTask<String, Void, User>() {
            ObraTixProxyApiException error;
            @Override
            protected User doInBackground(String... params) {
                UserParam userParam;
                try {
                    userParam = new UserParam("", params[0], params[1], params[2]);
                    // The channel id is read from the captured final parameter rather than from
                    // params, so only three strings go through execute.
                    userParam.quickSDK_channel_id = quickSDK_channel_id;
                    ObraTixProxyApi.doGetBSOpenId(activity, userParam);
                } catch (ObraTixProxyApiException e) {
                    e.printStackTrace();
                    error = e;
                    userParam = null;
                }
                return userParam;
            }

            @Override
            protected void onPostExecute(User user) {
                if (user == null) {
                    if (error == null) {
                        listener.onLoginFailed(new ObraTixError());
                    } else {
                        listener.onLoginFailed(new ObraTixError(error.mCode, error.getMessage()));
                    }
                } else {
                    listener.onLoginSuccess(user);
                }
            }
        }.execute(channel_user_id, channel_token, channel_uname);
    }

    /**
     * Ouwan login: works like the Kugou variant, with params[3] stored as ouwan_timestamp.
     */
    public static void doGetOuwanBSOpenId(final Activity activity, final UserListener listener, final String channel_user_id,
                                         final String channel_token,final String channel_uname, String ouwan_timestamp) {
        new AsyncTask<String, Void, User>() {
            ObraTixProxyApiException error;
            @Override
            protected User doInBackground(String... params) {
                UserParam userParam;
                try {
                    userParam = new UserParam("", params[0], params[1], params[2]);
                    userParam.ouwan_timestamp = params[3];
                    ObraTixProxyApi.doGetBSOpenId(activity, userParam);
                } catch (ObraTixProxyApiException e) {
                    e.printStackTrace();
                    error = e;
                    userParam = null;
                }
                return userParam;
            }

            @Override
            protected void onPostExecute(User user) {
                if (user == null) {
                    if (error == null) {
                        listener.onLoginFailed(new ObraTixError());
                    } else {
                        listener.onLoginFailed(new ObraTixError(error.mCode, error.getMessage()));
                    }
                } else {
                    listener.onLoginSuccess(user);
                }
            }
        }.execute(channel_user_id, channel_token,channel_uname, ouwan_timestamp);
    }

    public static void doGetKaopuBSOpenId(final Activity activity, final UserListener listener, final String channel_user_id,
                                          final String channel_token,final String channel_uname, final UserParam.KaopuInfo kaopu) {
        new AsyncTask<String, Void, User>() {
            ObraTixProxyApiException error;
            @Override
            protected User doInBackground(String... params) {
                UserParam userParam;
                try {
                    userParam = new UserParam("", params[0], params[1], params[2]);
                    // The KaopuInfo object is attached by reference, so later changes the caller
                    // makes to it before the call are seen by the API.
                    userParam.kaopu_info = kaopu;
                    ObraTixProxyApi.doGetBSOpenId(activity, userParam);
                } catch (ObraTixProxyApiException e) {
                    e.printStackTrace();
                    error = e;
                    userParam = null;
                }
                return userParam;
            }

            @Override
            protected void onPostExecute(User user) {
                if (user == null) {
                    if (error == null) {
                        listener.onLoginFailed(new ObraTixError());
                    } else {
                        listener.onLoginFailed(new ObraTixError(error.mCode, error.getMessage()));
                    }
                } else {
                    listener.onLoginSuccess(user);
                }
            }
        }.execute(channel_user_id, channel_token, channel_uname);
    }

    /**
     * Oppo login: the signature puts oppo_ssoid before channel_uname, while execute still passes
     * user id, token, name; the ssoid is taken from the captured parameter.
     */
    public static void doGetOppoBSOpenId(final Activity activity, final UserListener listener, final String channel_user_id,
                                        final String channel_token, final String oppo_ssoid,  final String channel_uname) {
        new AsyncTask<String, Void, User>() {
            ObraTixProxyApiException error;
            @Override
            protected User doInBackground(String... params) {
                UserParam userParam;
                try {
                    userParam = new UserParam("", params[0], params[1], params[2]);
                    userParam.oppo_ssoid = oppo_ssoid;
                    ObraTixProxyApi.doGetBSOpenId(activity, userParam);
                } catch (ObraTixProxyApiException e) {
                    e.printStackTrace();
                    error = e;
                    userParam = null;
                }
                return userParam;
            }

            @Override
            protected void onPostExecute(User user) {
                if (user == null) {
                    if (error == null) {
                        listener.onLoginFailed(new ObraTixError());
                    } else {
                        listener.onLoginFailed(new ObraTixError(error.mCode, error.getMessage()));
                    }
                } else {
                    listener.onLoginSuccess(user);
                }
            }
        }.execute(channel_user_id, channel_token, channel_uname);
    }

    /**
     * 通知区服信息
     */
    public static void doNotifyZone(final Activity activity, final UserExtData extdata, final User user) {
        // Has no listener and no result, so the caller never learns the outcome; a null user from
        // a caller that has not logged in is passed through unchanged.
        new AsyncTask<UserExtData, Void, Void>() {
            @Override
            protected Void doInBackground(UserExtData... params) {
                UserExtData userData = params[0];
                ObraTixProxyApi.doNotifyZone(activity, userData, user);
                return null;
            }
        }.execute(extdata);
    }

}
