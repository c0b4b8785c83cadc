/*
 * Implements IUtils as a set of account helpers. It checks user input against the regular
 * expressions declared below, reads the saved account and tourist records through UserModel and
 * TouristUserModel, and decides login state from them. Each Context overload of a login check
 * loads the stored record and hands it to the matching object overload, so the token and expiry
 * rules live in one place. Tourist login is a two-step test: checkIsTouristLogined checks identity
 * and the is_login flag, then defers to checkIsTouristReToken for token expiry. Logging out writes
 * reduced or flagged records back through the same models.
 */
package com.obratix.android.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.obratix.android.ObraTixLoader;
import com.obratix.android.dynamic.IUtils;
import com.obratix.android.model.TouristUserModel;
import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.model.UserModel;
import com.obratix.android.model.UserParcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils implements IUtils {

    /**电话的正则表达式*/
    public final static String phoneRegEx="^((1[3,5,8][0-9])|(14[5,7]))\\d{8}";
    /**电话输入正则表达式*/
    public final static String phoneEx="\\d{8,11}$";
    /**密码的正则表达式*/
    public final static String passwordRegEx=".{6,31}";
    /**QQ的正则表达式*/
    public final static String QQRegEx="^\\d{8,11}$";

    /**哔哩哔哩用户名的正则表达式*/
    public final static String biliUserRegEx=".{3,20}";

    /**验证码的正则表达式*/
    public final static String captchaEx=".{4,8}$";
    /**邮箱的正则表达式*/
    public final static String emailRegEx="^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
    /**
     * Builds a UserParcelable from the stored fields and returns null when uid or nickname is
     * empty, so callers treat null as "no saved account". A non-numeric uid, or a missing
     * last_login_time or expire_times, makes the number parsing throw; the catch logs it and also
     * returns null rather than a half-filled object.
     */
    @Override
    public UserParcelable getUserParcelable(Context context){
        UserParcelable uinfo = new UserParcelable();
        UserModel userModel = new UserModel(context);
        try{
            String uid = userModel.get("uid");
            String nickname = userModel.get("nickname");
            boolean hasNickname = !TextUtils.isEmpty(nickname);
            if(uid == null || uid.equals("") || !hasNickname){
                uinfo = null;
            }else{
                uinfo.uid = Integer.valueOf(uid);
                uinfo.username = userModel.get("username");
                uinfo.nickname = userModel.get("nickname");
                uinfo.last_login_time = Long.valueOf(userModel.get("last_login_time"));
                // expire_in is read from the key expire_times. checkIsLogined compares it directly
                // with System.currentTimeMillis(), so it is an absolute time in milliseconds.
                uinfo.expire_in = Long.valueOf(userModel.get("expire_times"));
                uinfo.avatar = userModel.get("avatar");
                uinfo.s_avatar = userModel.get("s_avatar");
                uinfo.original_password = userModel.get("original_password");
                uinfo.password = userModel.get("password");
                uinfo.access_token = userModel.get("access_token");
                uinfo.refresh_token = userModel.get("refresh_token");
            }
        }catch (Exception ex){
            LogUtils.printExceptionStackTrace(ex);
            uinfo =null;
        }
        return uinfo;
    }

    /**
     * Function:跳转页面
     *
     * @param context
     *            应用的上下文
     * @param targetClass 转到的目标Activity类
     * @param callingPid 调用者的pid
     * @param bundledata 传递的bundle，如果传递空值，那么会自动创建
     */
    public void startActivity(Context context,Class<?> targetClass,int callingPid,Bundle bundledata){
        Intent intent = new Intent(context,targetClass);
        if(bundledata == null){
            bundledata = new Bundle();
        }
        // The caller's pid always goes in under the key CallingPid, replacing any value of that
        // key already in the bundle. A null bundle is replaced with a new one first, so this put
        // cannot fail.
        bundledata.putInt("CallingPid", callingPid);
        intent.putExtras(bundledata);
        context.startActivity(intent);
    }


    /**
     * Returns true as soon as any network from getAllNetworkInfo is CONNECTED, not only the active
     * one. A missing service or a null array gives false.
     */
    @Override
    public boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    @Override
    public boolean checkAccount4Bili(String str){
        // Each check compiles its pattern on every call and uses matches(), so the whole string
        // must fit, not just a part of it. A null argument makes matcher throw
        // NullPointerException.
        Pattern p = Pattern.compile(biliUserRegEx);
        Matcher m = p.matcher(str);
        return m.matches();
    }

    @Override
    public boolean checkAccountQQ(String str){
        Pattern p = Pattern.compile(QQRegEx);
        Matcher m = p.matcher(str);
        return m.matches();
    }
    @Override
    public boolean checkPassword(String password){
        Pattern p = Pattern.compile(passwordRegEx);
        Matcher m = p.matcher(password);
        return m.matches();
    }
    @Override
    public boolean checkPhone(String phone){
        Pattern p = Pattern.compile(phoneEx);
        Matcher m = p.matcher(phone);
        return m.matches();
    }

    /**
     * Function: 判断当前的用户是否登陆，这里判断的逻辑是，
     * access_token 存在且当前时间早于过期时间，
     * 就认为此时用户是登陆状态
     * @return 执行完成后结果
     */
    @Override
    public boolean checkIsLogined(UserParcelable mUser){
        boolean rs=false;
        if(mUser !=null){
            LogUtils.d("cur:"+System.currentTimeMillis()+" last:"+mUser.last_login_time+" exp:"+mUser.expire_in+" hasToken:"+(mUser.access_token != null));
            // A login is valid only while the token exists and the current time is before
            // expire_in; last_login_time plays no part. For example, with expire_in = now +
            // 3600000 this returns true for the next hour.
            if(mUser.access_token !=null&& System.currentTimeMillis()<(mUser.expire_in)){
                rs=true;
                LogUtils.d("current:"+ System.currentTimeMillis()+ "expire_times" +mUser.expire_in);
            }
        }
        return rs;

    }

    /**
     * Loads the saved record through UserModel.getUserinfo and applies the object rule above. Any
     * exception while loading is logged and reported as not logged in.
     */
    @Override
    public boolean checkIsLogined(Context context){
        boolean rs=false;
        try{
            UserModel userModel = new UserModel(context);
            UserParcelable mUser=userModel.getUserinfo();
            rs=checkIsLogined(mUser);
        }catch(Exception ex){
            LogUtils.printExceptionStackTrace(ex);

        }
        return rs;
    }

    @Override
    public boolean checkIsTouristLogined(Context context) {
        boolean rs=false;
        try{
            TouristUserModel touristUserModel = new TouristUserModel(context);
            TouristUserParceable mTouristUser=touristUserModel.getTouristUserinfo();
            rs=checkIsTouristLogined(mTouristUser);
        }catch(Exception ex){
            LogUtils.printExceptionStackTrace(ex);

        }
        return rs;
    }
    @Override
    public boolean checkIsTouristLogined(TouristUserParceable touristUserParcelable) {
        boolean rs=false;
        // A tourist counts as logged in only with a non-null record, a non-empty access_token and
        // is_login set. Expiry is then delegated to checkIsTouristReToken, so an expired token
        // still gives false even when is_login is true.
        if(touristUserParcelable !=null &&!TextUtils.isEmpty(touristUserParcelable.access_token) && !TextUtils.isEmpty(String.valueOf(touristUserParcelable.uid))&&touristUserParcelable.is_login){
            rs=checkIsTouristReToken(touristUserParcelable);
        }
        return rs;
    }
    @Override
    public boolean checkIsTouristReToken(Context mContext) {
        boolean rs=false;
        try{
            TouristUserModel touristUserModel = new TouristUserModel(mContext);
            TouristUserParceable mTouristUser=touristUserModel.getTouristUserinfo();
            rs=checkIsTouristReToken(mTouristUser);
        }catch(Exception ex){
            LogUtils.printExceptionStackTrace(ex);

        }
        return rs;
    }
    @Override
    public boolean checkIsTouristReToken(TouristUserParceable touristUserParcelable) {
        boolean rs=false;
        // Applies the same expiry rule as checkIsLogined but ignores is_login. A tourist who
        // logged out but still holds an unexpired token passes this check.
        if(touristUserParcelable !=null&&touristUserParcelable.access_token!=null &&  System.currentTimeMillis()<(touristUserParcelable.expire_in)){
            rs=true;
            LogUtils.d("current:"+ System.currentTimeMillis()+ "expire_times" +touristUserParcelable.expire_in);
        }
        return rs;
    }

    /**
     * Function: 登出应用
     *
     * @param context
     *            应用的上下文
     */
    @Override
    public void loginout(Context context) {
        // Clears both sessions in this order. Each half reads its own store, so neither depends on
        // the other having run.
        loginoutUser(context);
        loginoutTourist(context);
    }

    @Override
    public void loginoutUser(Context mContext) {
        // Goes through the shared ObraTixLoader.utils instance rather than this object. Nothing
        // happens when no valid login exists, so an expired session keeps its stored record.
        boolean res = ObraTixLoader.utils.checkIsLogined(mContext);
        if(res)
        {
            UserModel userModel =new UserModel(mContext);
            UserParcelable muser = userModel.getUserinfo();
            String userName = muser.username;
            String uid = String.valueOf(muser.uid);
            boolean m_remember_password = Boolean.parseBoolean(muser.remember_passwrod);
            String password = muser.password;
            // A new object is written, so only the username, the password fields and the remember
            // flag are carried into the stored record; uid, tokens and expiry stay unset in it.
            // The username is copied only when it is non-empty.
            UserParcelable user =new UserParcelable();
            user.original_password = String.valueOf(m_remember_password);
            user.original_password = password;
            user.password = password;
            user.remember_passwrod = String.valueOf(m_remember_password);
            if(userName != null && !userName.equals("")){
                user.username = userName;
            }
            new UserModel(mContext).putUserinfo(user);
        }
    }

    @Override
    public void loginoutTourist(Context mContext) {
        TouristUserModel touristUserModel = new TouristUserModel(mContext);
        TouristUserParceable mTouristUser =touristUserModel.getTouristUserinfo();
        // Keeps the tourist identity and token. It only stamps the time and clears is_login, which
        // is the flag checkIsTouristLogined reads.
        mTouristUser.last_login_time=System.currentTimeMillis();
        mTouristUser.is_login=false;
        touristUserModel.putTouristUserinfo(mTouristUser);
    }

    @Override
    public void loginTourist(Context mContext) {
        TouristUserModel touristUserModel = new TouristUserModel(mContext);
        TouristUserParceable mTouristUser =touristUserModel.getTouristUserinfo();
        // Setting is_login alone does not make the tourist logged in: checkIsTouristLogined still
        // needs a non-empty token that has not expired.
        mTouristUser.last_login_time=System.currentTimeMillis();
        mTouristUser.is_login=true;
        touristUserModel.putTouristUserinfo(mTouristUser);
    }

    @Override
    public boolean checkCaptcha(String captcha){
        Pattern p = Pattern.compile(captchaEx);
        Matcher m = p.matcher(captcha);
        return m.matches();
    }

    @Override
    public boolean checkEmail(String email){

        Pattern p = Pattern.compile(emailRegEx);
        Matcher m = p.matcher(email);

        return m.matches();


    }
}
