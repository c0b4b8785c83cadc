/*
 * Abstract base for IGameSdk implementations. It records the logged-in user and the current
 * player's server and role data, gives empty Activity lifecycle hooks and fixed anti-addiction and
 * real-name answers, and defines PayTask for paying. A login success passes through the wrapper
 * installed by setUserListener, which stores the user in mUser. setUserExtData then reports the
 * zone with that user once the data is complete. Payment needs setUserExtData to be called first,
 * because checkExtData throws otherwise. PayTask builds the order on a background thread and then
 * calls payOnChannelSdk on the UI thread.
 */
package com.obratix.android.uo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.obratix.android.uo.api.ObraTixProxyApi;
import com.obratix.android.uo.api.ObraTixProxyApiException;
import com.obratix.android.uo.callback.CallbackListener;
import com.obratix.android.uo.callback.UserListener;
import com.obratix.android.uo.model.OrderModel;
import com.obratix.android.uo.model.User;
import com.obratix.android.uo.model.UserExtData;

abstract public class AbsGameSdk implements IGameSdk {
    /**
     * Set only by the login-success wrapper below and never cleared in this class, not even by
     * destroy.
     */
    protected User mUser;
    /**
     * Last value given to setUserExtData, which may be incomplete or null; checkExtData reads it
     * before payment and destroy clears it.
     */
    protected UserExtData curPlayer;
    protected UserListener userListener;

    /**
     * Wraps listener so that every login success first stores the user in mUser, which notifyZone
     * later sends; the other callbacks just forward. listener must not be null, since each
     * callback calls it.
     */
    @Override
    public void setUserListener(final UserListener listener) {
        this.userListener = new UserListener() {
            @Override
            public void onLogout() {
                listener.onLogout();
            }

            @Override
            public void onLoginSuccess(User user) {
                mUser = user;
                listener.onLoginSuccess(user);
            }

            @Override
            public void onLoginFailed(ObraTixError error) {
                listener.onLoginFailed(error);
            }
        };
    }

    @Override
    public int channelid() {
        // Throws IllegalStateException before BSGameInfo.loadFromManifest has run, and
        // NumberFormatException when the stored channel id is not a decimal integer; for example,
        // metadata 1001 becomes the text "1001" and then the int 1001.
        BSGameInfo appInfo = BSGameInfo.getInstance();
        return Integer.parseInt(appInfo.channelId);
    }

    @Override
    public void setUserExtData(Activity context, UserExtData extData) {
        this.curPlayer = extData;
        // The data is stored even when incomplete, but the zone is reported only for complete
        // data, using whichever user mUser holds at that moment.
        if (extData != null && extData.isComplete()) {
            notifyZone(context, extData);
        }
    }

    @Override
    public void login(Activity context, int channel) {
        // The channel argument is ignored; this delegates to the one-argument login.
        login(context);
    }

    @Override
    public void pay(Activity context, int moneyAmount, String productName,
                    int productCount, String tradeNo, String subject, String extInfo,
                    CallbackListener listener) throws IllegalStateException {
        // Only validates here: it throws IllegalStateException when setUserExtData has not
        // supplied a player with both server info and role info.
        checkExtData();
    }

    @Override
    public void pay(Activity context, String productId, int moneyAmount, String productName,
                    int productCount, String tradeNo, String subject, String extInfo,
                    CallbackListener listener) throws IllegalStateException {
        // productId is dropped, and the call goes to the overload above with the remaining
        // arguments.
        pay(context, moneyAmount, productName, productCount, tradeNo, subject, extInfo, listener);
    }

    /**
     * This hook and each lifecycle hook down to onDestroy do nothing here; a subclass may override
     * any of them.
     */
    @Override
    public void onCreate(Activity context, Bundle savedInstanceState) {
    }

    @Override
    public void onStart(Activity context) {
    }

    @Override
    public void onRestart(Activity context) {
    }

    @Override
    public void onResume(Activity context) {
    }

    @Override
    public void onPause(Activity context) {
    }

    @Override
    public void onStop(Activity context) {
    }

    @Override
    public void onSaveInstanceState(Activity context, Bundle outState) {
    }

    @Override
    public void onNewIntent(Activity context, Intent intent) {
    }

    @Override
    public void onConfigurationChanged(Activity context, Configuration newConfig) {
    }

    @Override
    public void onActivityResult(Activity context, int requestCode, int resultCode, final Intent data) {
    }

    @Override
    public void onDestroy(Activity context) {
    }

    @Override
    public void destroy(Activity context) {
        // mUser is kept, so a later setUserExtData still reports the zone with the last logged-in
        // user, while checkExtData throws until new ext data is set.
        this.curPlayer = null;
        this.userListener = null;
    }

    /**
     * Precondition for payment; the message asks the caller to call setUserExtData() correctly
     * first.
     */
    protected void checkExtData() {
        if (curPlayer == null || curPlayer.serverInfo == null || curPlayer.roleInfo == null) {
            throw new IllegalStateException("请先正确的setUserExtData()");
        }
    }

    @Override
    public void antiAddictionQuery(Activity context, CallbackListener listener) {
        Bundle bundle = new Bundle();
        // Answers at once on the calling thread with a fixed status of "2" and makes no query.
        bundle.putString("status", "2");
        listener.onSuccess(bundle);
    }

    @Override
    public void realNameRegister(Activity context, CallbackListener listener) {
        // Reports success at once with an empty Bundle; no registration takes place here.
        listener.onSuccess(new Bundle());
    }

    /**
     * One order-then-pay attempt: onPreExecute shows a blocking progress dialog, doInBackground
     * asks the server to build the order, and onPostExecute either reports failure or calls
     * payOnChannelSdk. An AsyncTask instance runs only once, so each payment needs a new task.
     */
    abstract public static class PayTask extends AsyncTask<Void, Void, Void> {
        protected ProgressDialog dialog;
        protected Activity activity;
        protected CallbackListener listener;
        protected OrderModel order;
        /**
         * Written on the background thread and read in onPostExecute; AsyncTask makes that write
         * visible on the UI thread.
         */
        protected ObraTixError error;

        protected PayTask(Activity activity, OrderModel order, CallbackListener listener) {
            this.activity = activity;
            this.listener = listener;
            this.order = order;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(activity);
            dialog.setMessage("创建订单...");
            // Neither the back key nor an outside touch can dismiss the dialog, so it stays up
            // until onPostExecute.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ObraTixProxyApi.doBuildOrder(activity.getApplicationContext(), order);
                // A normal return that leaves order.bs_trade_no null still counts as failure, with
                // the same code -201 that a thrown API error gets.
                if (order.bs_trade_no == null) {
                    error = new ObraTixError(-201, "订单创建失败");
                }
            } catch (ObraTixProxyApiException e) {
                error = new ObraTixError(-201, e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void o) {
            // The dialog is dismissed before either outcome, so it never covers the failure
            // callback or the channel payment screen.
            dialog.dismiss();
            if (error != null) {
                listener.onFailed(error);
            } else {
                payOnChannelSdk();
            }
        }

        /**
         * From API 11, plain execute runs tasks one at a time, so this uses the thread pool there
         * and lets payment run beside other AsyncTasks; older versions use execute.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void executeCompat() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                super.execute();
            }
        }

        protected abstract void payOnChannelSdk();
    }

    /**
     * Starts a background task and returns at once; before any login, mUser is null and is passed
     * as null.
     */
    public void notifyZone(final Activity activity, final UserExtData data) {
        ObraTixProxyHelper.doNotifyZone(activity, data, mUser);
    }
}
