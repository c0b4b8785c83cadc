/*
 * Bridges a Unity game to GameSdkProxy. Unity calls these methods, they act on
 * UnityPlayer.currentActivity, and results go back to Unity as comma-separated strings through
 * ObraTixCallBack.callbackMsg, such as "Login,10010,token,uid,channel", "Login,200",
 * "Pay,10010,..." or "Logout". init must run before the other methods, because it sets the static
 * gameSdkProxy and registers this object as the login listener. Role and server events are sent as
 * UserExtData records with a fixed "vip0" tag and 100.
 */
package com.obratix.unity;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.obratix.android.uo.ObraTixError;
import com.obratix.android.uo.callback.CallbackListener;
import com.obratix.android.uo.callback.ExiterListener;
import com.obratix.android.uo.callback.UserListener;
import com.obratix.android.uo.imp.GameSdkProxy;
import com.obratix.android.uo.model.User;
import com.obratix.android.uo.model.UserExtData;
import com.obratix.android.utils.ToastUtil;
import com.unity3d.player.UnityPlayer;

public class ObraTixCenter implements UserListener {
    public static final int OK = 1;


    public static GameSdkProxy gameSdkProxy;
    private static boolean debug = true;
    private String app_id;
    private String app_key;
    private String merchant_id;
    private String server_id;
    private User currentUser;
    private SharedPreferences preferences;
    public static String temp = "temp_sdfsdfsdf";


    public void init() {
        gameSdkProxy = GameSdkProxy.sharedInstance();
        gameSdkProxy.setUserListener(this);
        // Both init callbacks are empty, so Unity is not told whether initialisation succeeded.
        gameSdkProxy.init(UnityPlayer.currentActivity, new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {

            }

            @Override
            public void onFailed(ObraTixError obraTixError) {

            }
        });
    }


    public void exit() {
        // In onNo3rdExiterProvide the game stays open and Unity receives Logout. In onExit the
        // activity is finished after destroy.
        gameSdkProxy.exit(UnityPlayer.currentActivity, new ExiterListener() {
            @Override
            public void onNo3rdExiterProvide() {
                destory();
                ObraTixCallBack.callbackMsg("Logout");
            }

            @Override
            public void onExit() {
                destory();
                UnityPlayer.currentActivity.finish();
            }
        });

    }

    public void destory() {
        gameSdkProxy.destroy(UnityPlayer.currentActivity);
    }

    public void login() {
        gameSdkProxy.login(UnityPlayer.currentActivity);

    }

    public static void checkLogin(){
    }


    /**
     * Unlike login, this is static and also finishes the current activity after the proxy logout,
     * without sending a message to Unity.
     */
    public static void logout() {
        gameSdkProxy.logout(UnityPlayer.currentActivity);
        UnityPlayer.currentActivity.finish();
    }
//    暂未处理
    public static void getUserInfo() {
    }
//    暂未处理
    public static void register() {
    }

    /**
     * roleId must be numeric, or Long.parseLong throws.
     */
    private UserExtData.Role getRole(String roleId, String roleName, int roleLv) {
        // Also stores the role in the role field, so the last role built can still be reached
        // after the call.
        role = new UserExtData.Role(Long.parseLong(roleId), roleName, roleLv);
        return role;
    }

    private UserExtData.Server getServer(String serverId, String serverName) {
        server = new UserExtData.Server(serverId, serverName);
        return server;
    }

    private UserExtData.Role role;
    private UserExtData.Server server;

    /**
     * 升级数据上传
     *
     * @param roleId
     * @param roleLv
     * @param serverId
     * @param roleName
     * @param serverName
     */
    private void levelUp(String roleId, String roleName, int roleLv, String serverId, String serverName, String lvlupTime, String createTime) {
        UserExtData.Role r = getRole(roleId, roleName, roleLv);
        r.roleLevelupTime = lvlupTime;
        r.roleCreateTime = createTime;


        // Both timestamps are passed on as the strings received, without parsing.
        UserExtData data = new UserExtData(UserExtData.Type.LevelUp, r, getServer(serverId, serverName), "vip0", 100);
        gameSdkProxy.setUserExtData(UnityPlayer.currentActivity, data);
    }

    public void lvlUp(String roleId, String roleName, String roleLv, String serverId, String serverName, String lvlupTime, String createTime) {
        // roleLv arrives as text from Unity, so "12" becomes 12. Non-numeric text throws
        // NumberFormatException before anything is sent.
        int level = Integer.parseInt(roleLv);
        levelUp(roleId, roleName, level, serverId, serverName, lvlupTime, createTime);
    }

    /**
     * 进入服务器数据上传
     *
     * @param serverid
     * @param servername
     * @param roleid
     * @param rolename
     */
    public void notifyZone(String serverid, String servername, String roleid, String rolename, String roleLv, String createTime) {
        int level = Integer.parseInt(roleLv);
        UserExtData.Role r = getRole(roleid, rolename, level);
        r.roleCreateTime = createTime;
        UserExtData data = new UserExtData(UserExtData.Type.EnterServer, r, getServer(serverid, servername), "vip0", 100);
        gameSdkProxy.setUserExtData(UnityPlayer.currentActivity, data);
    }


    /**
     * 创建角色
     *
     * @param serverid
     * @param servername
     * @param roleid
     * @param rolename
     */
    public void createRole(String serverid, String servername, String roleid, String rolename, String createTime) {
        // A newly created role is always reported at level 1, with no level-up time.
        UserExtData.Role r = getRole(roleid, rolename, 1);
        r.roleCreateTime = createTime;
        UserExtData data = new UserExtData(UserExtData.Type.CreateRole, r, getServer(serverid, servername), "vip0", 100);
        gameSdkProxy.setUserExtData(UnityPlayer.currentActivity, data);
    }
    public void pay(int uid, String username, String role, String serverId,
                    int total_fee, int game_money, String out_trade_no, String subject,String body, String extension_info) {
        // Without a login the player sees a toast, and no Pay message goes to Unity.
        if (!gameSdkProxy.isLogin(UnityPlayer.currentActivity)) {
            ToastUtil.showToast(UnityPlayer.currentActivity, "用户没有登录");
        } else {
            gameSdkProxy.pay(UnityPlayer.currentActivity, total_fee, subject, game_money, out_trade_no, subject, extension_info, new CallbackListener() {
                @Override
                public void onSuccess(Bundle bundle) {
                    // On success both order numbers from the result bundle are sent, so Unity can
                    // match its own out_trade_no with the one returned as bs_out_trade_no.
                    String out_trade_no = bundle.getString("out_trade_no");
                    String bs_trade_no = bundle.getString("bs_out_trade_no");

                    ObraTixCallBack.callbackMsg("Pay,10010,"+ out_trade_no + "," + bs_trade_no);
                }

                @Override
                public void onFailed(ObraTixError obraTixError) {
                    // A failure sends code 200 with the error text, the same failure code used for
                    // login.
                    ObraTixCallBack.callbackMsg("Pay,200," + obraTixError.getErrorMessage());
                }
            });

        }
    }

    @Override
    public void onLoginSuccess(User user) {
        // A login by a different userID means an account switch. The proxy is destroyed, this
        // listener is registered again, and Unity gets Logout before the new Login message so it
        // can drop the old session. The first login, and a repeat login by the same user, skip
        // this step.
        if (currentUser != null && !(currentUser.userID.equals(user.userID))) {
            gameSdkProxy.destroy(UnityPlayer.currentActivity);
            gameSdkProxy.setUserListener(this);
            ObraTixCallBack.callbackMsg("Logout");
        }
        currentUser = user;

        StringBuffer sb = new StringBuffer();
        String access_token = user.channelToken;
        String access_uid = user.userID;
        // The channel id is read from the proxy at login time and sent as the last field.
        int access_channel_id = gameSdkProxy.channelid();

        sb.append("Login,10010,").append(access_token).append(",").append(access_uid).append(",").append(access_channel_id);

        ObraTixCallBack.callbackMsg(sb.toString());
    }

    @Override
    public void onLoginFailed(ObraTixError obraTixError) {
        ObraTixCallBack.callbackMsg("Login,200");

    }

    @Override
    public void onLogout() {
        // A logout raised by the proxy is passed to the proxy's logout and then reported to Unity.
        // Unlike the static logout, the activity stays open.
        gameSdkProxy.logout(UnityPlayer.currentActivity);
        ObraTixCallBack.callbackMsg("Logout");
    }
}
