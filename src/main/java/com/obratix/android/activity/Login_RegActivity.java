/*
 * Runs every login, registration, password-reset, activation and coupon screen in one activity. It
 * switches screens by toggling the visibility of sibling layouts instead of starting new
 * activities. The launch extras pick the mode ("login", "register" or "tourist_bind"), supply the
 * calling pid, and carry app settings that are copied into static CoreModel fields. Each server
 * call runs in an AsyncTask whose background step posts codes to mHandler, which switches layouts
 * on the main thread, while the entrance and currLayout fields record the starting and current
 * screen so animations and back navigation pick the right target. Outcomes go back through
 * ObraTixHelper, either as a JSON string put in resultMap with the pid's lock notified in
 * finishing, or through the helper's welcome and tourist intents.
 */
package com.obratix.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obratix.android.ObraTixLoader;
import com.obratix.android.api.ObraTixAuth;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.api.BiliStatusProvider;
import com.obratix.android.api.CheckedThread;
import com.obratix.android.api.CollectApi;
import com.obratix.android.api.OneLoginCheckedThread;
import com.obratix.android.api.TouristLoginCheckedThread;
import com.obratix.android.helper.ObraTixHelper;
import com.obratix.android.model.CoreModel;
import com.obratix.android.model.Country;
import com.obratix.android.model.Coupon;
import com.obratix.android.model.TouristUserModel;
import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.model.UNamePwdMap;
import com.obratix.android.model.UserModel;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.model.UserinfoCache;
import com.obratix.android.model.UserinfoCacheModel;
import com.obratix.android.model.UsernameListModel;
import com.obratix.android.utils.AreaDefault;
import com.obratix.android.utils.ObraTixTransformationMethod;
import com.obratix.android.utils.CheckUtils;
import com.obratix.android.utils.DialogUtil;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.R;
import com.obratix.android.utils.ShowPopupWindowUtils;
import com.obratix.android.utils.ToastUtil;
import com.obratix.android.widget.APScrollView;
import com.obratix.android.widget.SwitchImg;
import com.obratix.android.widget.UserAutoViewAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form state lives in instance fields shared by the show* methods, the AsyncTask callbacks and the
 * nested Log_Reg_Handler. A value written in one step, such as username, password, mBLAuth or
 * resultJson, is what a later step reads. The order in which those steps run therefore matters as
 * much as the values themselves.
 */
public class Login_RegActivity extends BaseActivity {

    /**
     * Stored record of the normal account. initForm reads it to prefill the login form,
     * userAutoLogin reads it to resume a session, and saveUserInfo and saveUserInfoWithUser write
     * it after a successful login.
     */
    private UserModel model;
    private TouristUserModel mTouristUserModel;
    /**
     * Tourist record loaded from mTouristUserModel. autoTouristUserinfo sends it to the server,
     * and its onPostExecute then writes the returned token and profile fields back into this same
     * object.
     */
    private TouristUserParceable mTouristUser;

    /**
     * Background checker threads are kept in static fields, so a thread started by one activity
     * instance is still reachable from the next. threadDismiss casts each one to CheckedThread and
     * dismisses it before a replacement is started.
     */
    static Thread mLoginCheckedThread;
    private static Thread mOneLoginCheckedThread;
    private static Thread mTouristLoginCheckedThread;


    Context mContext;
    /**
     * Pid taken from the "CallingPid" extra. It is the key for ObraTixHelper.resultMap and
     * lockMap, and every helper intent (welcome, tourist, log/reg) receives it so results reach
     * the right caller.
     */
    private int callingpid;
    CollectApi collectApi;
    /**
     * Latest auth result, shared between steps. Login tasks park an unactivated result here before
     * switching to the activation screen, doActivateSubmit reads its access key, and
     * doAcceptCoupon passes it to verifyCoupon.
     */
    ObraTixAuth mBLAuth;
    /**
     * Created only in "login" mode. Its isLogin result decides whether the one-click layout is
     * offered when no stored session exists.
     */
    private BiliStatusProvider biliStatusProvider;

    /**
     * View
     */
    private View loginMainLayout;


    private View loginLayout;
    private TextView text_forgetPwd;

    private View registerLayout;
    private View activateLayout;
    private View oneClickLayout;
    private View couponLayout;
    private View areaLayout;
    private View captchaLayout;
    private View unameRegisterLayout;
    private View register_get_captchaLayout;//注册获取验证码页面
    private View register_submitLayout;//注册提交页面
    private View resetPwdLayout;

    private ImageButton login_close;
    private ImageButton login_back;
    private TextView title;

    private Button btnLogin;
    private Button btnReg;
    private ImageButton delBtn_login;
    private ImageButton delBtn_reg_username;
    private TextView text_toursitLogin;
    private EditText edit_username_login;
    private EditText edit_passwd_login;
    private SwitchImg switchImg_login;
    private SwitchImg switchImg_username_more;
    private CheckBox checkBoxLogin;
    private EditText edit_username_reg_uname;
    private EditText edit_password_reg_uname;
    private SwitchImg register_switchImg_uname;
    private ImageButton register_usernameDel_uname;
    private CheckBox checkboxAgree_uname;
    private Button buttonAgreement_uname;
    private Button submit_reg_uname;
    private APScrollView scrollViewLogin;
    private APScrollView scrollViewReg;

    private Button btnActivate;
    private EditText edit_activate;

    private Button btnOneClick;
    private TextView text_login_switchUser;

    private Button btnCoupon;
    private TextView text_coupon_title;
    private TextView text_coupon_item;
    private TextView text_coupon_time;

    /**
     * Message codes handled by Log_Reg_Handler. They lie above the layout codes (0 to 8 and 101 to
     * 105), so ENTRANCE_FROM_ACTIVATE, value 3, can also be sent as a message without clashing
     * with any of them.
     */
    private static final int SHOW_CAPTCHA = 1001;
    private static final int SHOW_RESET_PWD = 1002;
    private static final int SHOW_REG = 1003;
    private static final int SHOW_REG_SUBMIT = 1004;
    private ImageView imgCaptcha;
    private EditText editCaptcha;
    private Button btnCaptcha;

    //----------------------手机号注册-------------------
    private EditText edit_username_reg;
    private EditText edit_captcha;
    private EditText edit_passwd_reg;
    private SwitchImg switchImg_reg;
    private EditText edit_nicename_reg;
    private TextView obratix_id_reg_area_name;
    private Button btn_obtain_reg;
    private Button reg_btn_next;
    private CheckBox checkBoxReg;
    private Button btnSubmit;
    private ImageButton delBtn_reg_captcha;
    private Button serviceButton;
    private TextView text_other_reg;
    private TextView txt_tel_reg;
    private RelativeLayout obratix_id_reg_area_rl;

    //----------------------重置密码-------------------
    private EditText edit_username_reset_pwd;
    private EditText edit_captcha_reset_pwd;
    private EditText edit_password_reset_pwd;
    private SwitchImg reset_pwd_switchImg;
    private ImageButton reset_pwd_usernameDel;
    private ImageButton reset_pwd_captchaDel;
    private Button reset_pwd_obtain;
    private Button determine_reset_pwd;

    /**
     * Copied from the username-registration terms checkbox inside checkFromRegUname. The
     * phone-registration form checks its own checkbox through CheckUtils.checkFormReg instead.
     */
    private boolean agree = false;
    /**
     * Shared scratch values. They are written by the form checks, by the submit methods and by
     * initForm, and read later by success handlers: onLoginSuccessWithAuth stores the pair in the
     * remembered list and saveUserInfo stores password. Their value at that moment is whatever the
     * last writer left.
     */
    String username;
    String password;
    private String captcha;
    /**
     * Set true by doLoginSubmit and false by doTouristSubmit. The captcha screen reached from the
     * login form reads it to retry the same request that asked for a captcha.
     */
    private boolean captchaForLogin;//验证码页面重试账号登录（否则为游客登录）

    /**
     * Model
     */
    UserParcelable mUser;
    /**
     * The single progress dialog. Every completion path dismisses it and sets it to null, and each
     * new showProgress call simply replaces the reference.
     */
    ProgressDialog pbd;

    /**
     * 入口
     */
    private final int ENTRANCE_FROM_LOGIN = 0;//登录界面，正常登录
    private final int ENTRANCE_FROM_REG = 1;//注册界面
    private final int ENTRANCE_FROM_REG_SUBMIT = 2;//注册界面的更改手机注册提交
    private final int ENTRANCE_FROM_ONECLICK = 4;//一键登录界面
    private final int ENTRANCE_FROM_COUPON = 5;//优惠券页面
    private final int ENTRANCE_FROM_REG_UNAME = 6;//用户名注册
    private final int ENTRANCE_FORM_RESET_PWD = 7;//重置密码
    private final int ENTRANCE_FROM_LOGIN_TOURIST = 8;//游客登录
    /**
     * Decides what a successful registration and a back press do. With ENTRANCE_FROM_LOGIN,
     * registration fills the login form and returns to it; any other entrance hands off through
     * intentPoint4LogReg and finishes.
     */
    private int entrance;
    /**
     * Each show method reads it to choose which outgoing view to animate and then overwrites it
     * with the new screen's code. onBackPressed switches on it to pick the previous screen.
     */
    private int currLayout;
    /**
     * Request code for the external one-click authorization activity. onActivityResult only
     * handles results that carry this code.
     */
    private static int BiliActivityRequestCode = 1000;
    /**
     * Tell doActivateSubmit and doAcceptCoupon whether to complete as a normal user (finish or
     * welcome) or as a tourist (tourist result or tourist intent).
     */
    private static final int ACTIVATE_STATUS_LOGIN = 2001;
    private static final int ACTIVATE_STATUS_TOURIST = 2002;
    private static final int ENTRANCE_FROM_ACTIVATE = 3;
    /**
     * Countdown timers that lock the obtain buttons after a code has been sent. They start only on
     * a successful send in doGetPhoneCaptcha, and onDestroy cancels both.
     */
    private CountDownTimer reset_pwd_obtain_countDownTimer;
    private CheckUtils.AbsCountDownTimer btn_obtain_reg_countDownTimer;


    /**
     * Dao
     */
    private UserinfoCache mUserinfoCache;
    /**
     * Saves a cache entry after each successful login: keyed by username for password login, and
     * by uid for automatic, activated-by-renewal and one-click logins.
     */
    UserinfoCacheModel mUserinfoCacheModel;
    /**
     * Holds the UNamePwdMap of remembered username to password pairs. The dropdown popup lists
     * them and fills both fields from them.
     */
    private UsernameListModel mUsernameListModel;

    /**
     * Captcha-screen states, one for each screen that can lead to the image captcha. showCaptcha
     * binds btnCaptcha to the matching retry, and onBackPressed maps each state back to its source
     * screen.
     */
    private final int ENTRANCE_FROM_CAPTCHA_FROM_TOURIST = 101; //从游客登录跳到验证
    private final int ENTRANCE_FROM_CAPTCHA_FROM_REG_UNAME = 102; //从用户名注册跳到验证
    private final int ENTRANCE_FROM_CAPTCHA_FROM_RESET_PWD = 103; //从重置密码跳到验证
    private final int ENTRANCE_FROM_CAPTCHA_FROM_REG_SUBMIT = 104; //从手机号注册提交跳到验证
    private final int ENTRANCE_FROM_CAPTCHA_FROM_REG = 105; //手机号注册获取验证码时跳到验证

    private UserAutoViewAdapter mUserAutoViewAdapter;
    private List<String> mUserList;
    /**
     * Snapshot of the remembered map, taken once when the popup is first built.
     */
    private Map<String, String> mUserMap;
    /**
     * Built lazily on first show and reused afterwards, so its list holds the names stored at that
     * time minus any deleted from the popup.
     */
    private PopupWindow mUserPopupWindow;
    private Animation anim_to_left;
    private Animation anim_from_right;
    /**
     * Launch extras. onCreate reads "CallingPid", "intent" and the CoreModel settings from it
     * directly.
     */
    private Bundle bundle;
    /**
     * Result prepared by the tourist paths before a coupon is shown, so that accepting the coupon
     * or backing out of it can still hand a result to finishing. If no tourist path set it, it
     * stays null and finishing only wakes the caller.
     */
    private JSONObject resultJson;
    private View titleLayout;
    private ShowPopupWindowUtils mShowPopupWindowUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.obratix_login_main);
        mContext = this;

        model = new UserModel(mContext);
        mTouristUserModel = new TouristUserModel(mContext);
        mUsernameListModel = new UsernameListModel(mContext);

        loginMainLayout = findViewById(R.id.obratix_login_main);
        loginLayout = findViewById(R.id.obratix_loginLayout);
        registerLayout = findViewById(R.id.obratix_registerLayout);//手机号注册
        activateLayout = findViewById(R.id.obratix_activateLayout);
        oneClickLayout = findViewById(R.id.obratix_oneClickLoginLayout);
        couponLayout = findViewById(R.id.obratix_couponLayout);
        captchaLayout = findViewById(R.id.obratix_captchaLayout);
        titleLayout = findViewById(R.id.obratix_titleLayout);
        areaLayout = findViewById(R.id.obratix_areaLayout);//地区选择
        unameRegisterLayout = findViewById(R.id.obratix_unameRegisterLayout);//用户名注册
        resetPwdLayout = findViewById(R.id.obratix_resetPwdLayout);//重置密码页面
        register_submitLayout = findViewById(R.id.obratix_register_submitLayout);//注册提交页面
        register_get_captchaLayout = findViewById(R.id.obratix_register_get_captchaLayout);//注册获取验证码页面



        login_close = (ImageButton) findViewById(R.id.obratix_title_close);
        login_back = (ImageButton) findViewById(R.id.obratix_title_back);
        title = (TextView) findViewById(R.id.obratix_title_content);
        login_close.setVisibility(View.VISIBLE);

        // Bundle.getInt returns 0 when "CallingPid" is absent, so the pid key would then be 0.
        bundle = this.getIntent().getExtras();
        callingpid = bundle.getInt("CallingPid");
        LogUtils.d("callingpid:" + callingpid);
        mUser = new UserParcelable();
        mUserinfoCacheModel = new UserinfoCacheModel(mContext);
        mUserinfoCache = mUserinfoCacheModel.getUserinfoCache();

        // In bind mode the passed username and password are written into UserModel first, so that
        // initForm, which runs at the end of initLogin, prefills them. An exception while reading
        // them leaves both empty.
        if (bundle.getString("intent").equals("tourist_bind")) {

            loginLayout.setVisibility(View.VISIBLE);

            try {
                username = bundle.getString("username");
                password = bundle.getString("password");
            } catch (Exception e) {
                LogUtils.printExceptionStackTrace(e);
                username = "";
                password = "";
            }

            UserParcelable user = new UserParcelable();
            user.username = username;
            user.original_password = password;
            model.putUserinfo(user);


            initLogin();
        }

        // Login mode: a stored tourist session is checked before a stored user session. Either one
        // hides the main layout behind a progress dialog and logs in automatically. Otherwise the
        // one-click layout shows if biliStatusProvider reports a login, and the plain form shows
        // if not.
        if (bundle.getString("intent").equals("login")) {
            biliStatusProvider = new BiliStatusProvider();
            boolean resTourist = ObraTixLoader.utils.checkIsTouristLogined(mContext);
            boolean resUser = ObraTixLoader.utils.checkIsLogined(mContext);

            if (resTourist) {
                pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);
                loginMainLayout.setVisibility(View.GONE);
                autoTouristUserinfo();
            } else if (resUser) {
                pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);
                loginMainLayout.setVisibility(View.GONE);
                userAutoLogin();
            } else {
                if (biliStatusProvider.isLogin(this)) {
                    entrance = ENTRANCE_FROM_ONECLICK;
                    currLayout = ENTRANCE_FROM_ONECLICK;
                    oneClickLayout.setVisibility(View.VISIBLE);
                } else {
                    loginLayout.setVisibility(View.VISIBLE);
                }
            }
            // Runs in all three login cases, so entrance and currLayout end as ENTRANCE_FROM_LOGIN
            // even when the one-click layout was chosen above, and the close button and form
            // listeners are always bound.
            initLogin();
        } else if (bundle.getString("intent").equals("register")) {
            initReg();
        }


        // App settings copied into static CoreModel fields. Every CollectApi built later in this
        // class reads serverId, merchantId, appId and channel from there.
        CoreModel.appId = bundle.getString("appId");
        CoreModel.channel = bundle.getString("channel");
        CoreModel.serverId = bundle.getString("serverId");
        CoreModel.merchantId = bundle.getString("merchantId");

        CoreModel.key = bundle.getString("key");
        CoreModel.appKey = bundle.getString("appKey");

        // Removes any result left under this pid from an earlier run, so the only entry the caller
        // can find is the one finishing puts.
        ObraTixHelper.resultMap.remove(callingpid);


        //-----------------------------手机号注册------------------
        edit_nicename_reg = (EditText) findViewById(R.id.obratix_edit_nicename_reg);
        reg_btn_next = (Button) findViewById(R.id.obratix_id_reg_btn_next);
        txt_tel_reg = (TextView) findViewById(R.id.obratix_id_txt_tel_reg);


        obratix_id_reg_area_rl = (RelativeLayout) findViewById(R.id.obratix_id_reg_area_rl);
        obratix_id_reg_area_name = (TextView) findViewById(R.id.obratix_id_reg_area_name);
        // Shows the country at AreaDefault.index right away; doGetCountryList sets the label again
        // once its request returns.
        obratix_id_reg_area_name.setText(AreaDefault.mCountries.get(AreaDefault.index).getCname());
        mShowPopupWindowUtils = new ShowPopupWindowUtils(mContext, obratix_id_reg_area_name, titleLayout, loginMainLayout, titleLayout);
        obratix_id_reg_area_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowPopupWindowUtils.showAreaPopupWindowOptimized();
            }
        });
        // The country id sent with code requests, phone registration and password reset is always
        // read from AreaDefault.mCountries at AreaDefault.index at call time.
        doGetCountryList();

        edit_passwd_reg = (EditText) findViewById(R.id.obratix_edit_password_reg);
        switchImg_reg = (SwitchImg) findViewById(R.id.obratix_register_switchImg);
        switchImg_reg.setStatus(SwitchImg.SHOW);
        switchImg_reg.setOnStatusChangeListener(new CheckUtils.SwitchEdit_OnStatusChangeListener(edit_passwd_reg));
        edit_username_reg = (EditText) findViewById(R.id.obratix_edit_username_reg);
        edit_captcha = (EditText) findViewById(R.id.obratix_edit_captcha);
        btn_obtain_reg = (Button) findViewById(R.id.obratix_id_register_obtain);
        // On each tick the button shows the remaining whole seconds, so 59,999 ms left gives "59",
        // and the button stays unclickable. onFinish restores clickability and the original label.
        btn_obtain_reg_countDownTimer = new CheckUtils.AbsCountDownTimer() {

            @Override
            public void onTick(long millisUntilFinished) {
                if (btn_obtain_reg != null) {
                    btn_obtain_reg.setText(millisUntilFinished / 1000 + "");
                    btn_obtain_reg.setClickable(false);
                }
            }

            @Override
            public void onFinish() {
                if (btn_obtain_reg != null) {
                    // 重新赋值
                    btn_obtain_reg.setClickable(true);
                    btn_obtain_reg.setText("获取");
                }
            }
        };
        // Both buttons request a registration code (empty reset flag) for the number in
        // edit_username_reg. The obtain listener disables both buttons while the request runs, the
        // next listener only itself, and doGetPhoneCaptcha makes both clickable again when it
        // completes.
        btn_obtain_reg.setOnClickListener(new Log_Reg_BtnObtion_OnClickListener(edit_username_reg, "", "", btn_obtain_reg_countDownTimer, btn_obtain_reg, reg_btn_next));
        reg_btn_next.setOnClickListener(new Log_Reg_BtnObtion_OnClickListener(edit_username_reg, "", "", btn_obtain_reg_countDownTimer, reg_btn_next));

        checkBoxReg = (CheckBox) findViewById(R.id.obratix_id_checkboxAgree);
        btnSubmit = (Button) findViewById(R.id.obratix_Submit_reg);
        delBtn_reg_username = (ImageButton) findViewById(R.id.obratix_register_usernameDel);
        delBtn_reg_captcha = (ImageButton) findViewById(R.id.obratix_register_captchaDel);
        scrollViewReg = (APScrollView) findViewById(R.id.obratix_register_ScrollView);
        serviceButton = (Button) findViewById(R.id.obratix_id_buttonAgreement);


        edit_captcha.addTextChangedListener(new CheckUtils.Edit_TextWatcher(delBtn_reg_captcha));
        edit_captcha.setOnFocusChangeListener(new CheckUtils.EditDel_OnFocusChangeListener(delBtn_reg_captcha));
        edit_captcha.setOnTouchListener(new CheckUtils.EditDel_OnTouchListener(edit_captcha, delBtn_reg_captcha));
        edit_username_reg.addTextChangedListener(new CheckUtils.Edit_TextWatcher(delBtn_reg_username));
        edit_username_reg.setOnTouchListener(new CheckUtils.EditDel_OnTouchListener(edit_username_reg, delBtn_reg_username));
        edit_username_reg.setOnFocusChangeListener(new CheckUtils.EditDel_OnFocusChangeListener(delBtn_reg_username));

        // Losing focus hides both clear buttons. Gaining focus scrolls the registration scroll
        // view to y = 200, presumably to keep the password field in view above the keyboard.
        edit_passwd_reg.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    delBtn_reg_username.setVisibility(View.GONE);
                    delBtn_reg_captcha.setVisibility(View.GONE);
                } else {
                    scrollViewReg.smoothScrollTo(0, 200);
                }
            }

        });
        serviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgreement();
            }
        });

        delBtn_reg_username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_username_reg.setText("");
            }
        });
        delBtn_reg_captcha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_captcha.setText("");
            }
        });

        // One transformation instance serves both the number field and the password field.
        ObraTixTransformationMethod obraTixTransformationMethod = new ObraTixTransformationMethod();
        edit_username_reg.setTransformationMethod(obraTixTransformationMethod);
        edit_passwd_reg.setTransformationMethod(obraTixTransformationMethod);

        // CheckUtils.checkFormReg validates number, code, password and the terms checkbox before
        // the dialog opens and doRegTelSubmit runs.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckUtils.checkFormReg(mContext, edit_username_reg, edit_captcha, edit_passwd_reg, checkBoxReg)) {
                    pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);
                    doRegTelSubmit();
                }
            }
        });

        // Switches from phone registration to username registration, which animates from the
        // register layout only while currLayout is ENTRANCE_FROM_REG.
        text_other_reg = (TextView) findViewById(R.id.obratix_id_other_reg);
        text_other_reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnameReg();
            }
        });

        //------------------------------------------------

        login_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // Activation views. The button's listener is bound in showActivate, because the status it
        // submits depends on which login flow led there.
        btnActivate = (Button) findViewById(R.id.obratix_button_activate);
        edit_activate = (EditText) findViewById(R.id.obratix_edit_activate);
        btnOneClick = (Button) findViewById(R.id.obratix_button_oneClickLogin);
        // Starts the external authorization activity; its result arrives in onActivityResult with
        // BiliActivityRequestCode.
        btnOneClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);
                doOneClickLogin();
            }
        });
        text_login_switchUser = (TextView) findViewById(R.id.obratix_textview_oneClickLogin_switchUser);
        // Leaves one-click for the password form. showLogin animates from oneClickLayout only when
        // currLayout is ENTRANCE_FROM_ONECLICK.
        text_login_switchUser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                oneClickLayout.setVisibility(View.GONE);
                loginLayout.setVisibility(View.VISIBLE);
                showLogin();
            }
        });

        btnCoupon = (Button) findViewById(R.id.obratix_button_coupon);
        text_coupon_title = (TextView) findViewById(R.id.obratix_textview_coupon_title);
        text_coupon_item = (TextView) findViewById(R.id.obratix_textview_coupon_item);
        text_coupon_time = (TextView) findViewById(R.id.obratix_textview_coupon_time);

        //------------------------用户名注册---------------------
        edit_username_reg_uname = (EditText) findViewById(R.id.obratix_edit_username_reg_uname);
        edit_password_reg_uname = (EditText) findViewById(R.id.obratix_edit_password_reg_uname);
        register_switchImg_uname = (SwitchImg) findViewById(R.id.obratix_register_switchImg_uname);
        register_usernameDel_uname = (ImageButton) findViewById(R.id.obratix_register_usernameDel_uname);
        checkboxAgree_uname = (CheckBox) findViewById(R.id.obratix_id_checkboxAgree_uname);
        buttonAgreement_uname = (Button) findViewById(R.id.obratix_id_buttonAgreement_uname);
        submit_reg_uname = (Button) findViewById(R.id.obratix_Submit_reg_uname);//用户名注册按钮

        register_usernameDel_uname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_username_reg_uname.setText("");
            }
        });

        edit_username_reg_uname.addTextChangedListener(new CheckUtils.Edit_TextWatcher(register_usernameDel_uname));
        edit_username_reg_uname.setOnTouchListener(new CheckUtils.EditDel_OnTouchListener(edit_username_reg_uname, register_usernameDel_uname));
        edit_username_reg_uname.setOnFocusChangeListener(new CheckUtils.EditDel_OnFocusChangeListener(register_usernameDel_uname));
        edit_password_reg_uname.setOnFocusChangeListener(new CheckUtils.EditDel_OnFocusChangeListener(register_usernameDel_uname));
        register_switchImg_uname.setStatus(SwitchImg.SHOW);
        register_switchImg_uname.setOnStatusChangeListener(new CheckUtils.SwitchEdit_OnStatusChangeListener(edit_password_reg_uname));
        buttonAgreement_uname.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAgreement();
            }
        });

        ObraTixTransformationMethod mObraTixTransformationMethod2 = new ObraTixTransformationMethod();
        edit_username_reg_uname.setTransformationMethod(mObraTixTransformationMethod2);
        edit_password_reg_uname.setTransformationMethod(mObraTixTransformationMethod2);
// 用户名注册按钮
        submit_reg_uname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (checkFromRegUname()) {
                    pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);
                    doRegUnameSubmit("");
                }
            }
        });
    }

    /**
     * Binds the login form's widgets and listeners and marks login as both entrance and current
     * screen. onCreate calls it in "tourist_bind" and "login" modes, and the final initForm call
     * prefills the stored credentials.
     */
    private void initLogin() {
        entrance = ENTRANCE_FROM_LOGIN;
        currLayout = ENTRANCE_FROM_LOGIN;

        title.setText("登录");
        switchImg_login = (SwitchImg) findViewById(R.id.obratix_switchImg);
        edit_username_login = (EditText) findViewById(R.id.obratix_edit_username_login);
        edit_passwd_login = (EditText) findViewById(R.id.obratix_edit_password_login);
        checkBoxLogin = (CheckBox) findViewById(R.id.obratix_checkBoxRemeberPassword);
        btnLogin = (Button) findViewById(R.id.obratix_buttonLogin);
        btnReg = (Button) findViewById(R.id.obratix_buttonReg);
        delBtn_login = (ImageButton) findViewById(R.id.obratix_login_usernameDel);
        scrollViewLogin = (APScrollView) findViewById(R.id.obratix_login_ScrollView);
        text_toursitLogin = (TextView) findViewById(R.id.obratix_textview_login_toursitLogin);
        text_forgetPwd = (TextView) findViewById(R.id.obratix_textview_login_forgetPwd);
        switchImg_username_more = (SwitchImg) findViewById(R.id.obratix_id_more_user);

        // The arrow toggle opens the remembered-names popup on SHOW and closes it on HIDE. The
        // popup's dismiss listener sets the toggle back to HIDE so both stay in step.
        switchImg_username_more.setOnStatusChangeListener(new SwitchImg.OnStatusChangeListener() {

            @Override
            public void OnStatusChange(View view, int status) {
                if (status == SwitchImg.SHOW) {
                    showUserPopupWindowOptimized();
                } else if (status == SwitchImg.HIDE) {
                    dismissUserPopupWindow();
                }
            }
        });
        edit_username_login.addTextChangedListener(new CheckUtils.Edit_TextWatcher(delBtn_login));
        edit_username_login.setOnTouchListener(new CheckUtils.EditDel_OnTouchListener(edit_username_login, delBtn_login));
        edit_username_login.setOnFocusChangeListener(new CheckUtils.EditDel_OnFocusChangeListener(delBtn_login));
        edit_passwd_login.setOnFocusChangeListener(new CheckUtils.EditDel_OnFocusChangeListener(delBtn_login));

        // Close reports a cancellation to the caller: result -1, a cancel message and error_code
        // 6001, delivered through finishing.
        login_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                JSONObject json = new JSONObject();
                try {
                    json.put("result", -1);
                    json.put("error_msg", "用户取消登录");
                    json.put("error_code", 6001);
                } catch (Exception e) {
                    LogUtils.printExceptionStackTrace(e);
                }
                finishing(json);

            }
        });


        switchImg_login.setOnStatusChangeListener(new CheckUtils.SwitchEdit_OnStatusChangeListener(edit_passwd_login));
        delBtn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_username_login.setText("");
            }
        });

        // initForm, which runs at the end of this method, later replaces the password field's
        // transformation with PasswordTransformationMethod.
        ObraTixTransformationMethod mTransformationMethod = new ObraTixTransformationMethod();
        edit_username_login.setTransformationMethod(mTransformationMethod);
        edit_passwd_login.setTransformationMethod(mTransformationMethod);

        // The first login attempt sends an empty captcha; a captcha mismatch opens the captcha
        // screen, which retries with the typed code.
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkFormLogin()) {
                    pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);
                    doLoginSubmit("");
                }

            }
        });

        btnReg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showRegister();
            }
        });
        // Tourist login also starts without a captcha. doTouristSubmit resumes a stored tourist
        // session instead when one exists.
        text_toursitLogin.setOnClickListener(new View.OnClickListener() { // 游客登录
            @Override
            public void onClick(View v) {
                pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);
                doTouristSubmit("");
            }
        });

        text_forgetPwd.setOnClickListener(new View.OnClickListener() {// 忘记密码
            @Override
            public void onClick(View v) {
                showResetPwd();
            }
        });


        initForm();

    }


    /**
     * Register mode opens directly on the phone-registration code step, with the submit step
     * hidden. Close reports a registration cancellation, and because entrance is
     * ENTRANCE_FROM_REG, a successful registration hands off through intentPoint4LogReg instead of
     * returning to a login form.
     */
    private void initReg() {
        entrance = ENTRANCE_FROM_REG;
        currLayout = ENTRANCE_FROM_REG;

        registerLayout.setVisibility(View.VISIBLE);
        areaLayout.setVisibility(View.VISIBLE);
        register_get_captchaLayout.setVisibility(View.VISIBLE);
        register_submitLayout.setVisibility(View.GONE);

        title.setText("注册");
        login_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                JSONObject json = new JSONObject();
                try {
                    json.put("result", -1);
                    json.put("error_msg", "用户取消注册");
                    json.put("error_code", 6001);
                } catch (Exception e) {
                    LogUtils.printExceptionStackTrace(e);
                }
                finishing(json);

            }
        });


    }

    /**
     * Reached from the forgot-password link on the login form, by back from the reset captcha
     * screen, or through SHOW_RESET_PWD after a code is sent from that captcha screen. The two
     * branches slide in opposite directions; any other currLayout only makes the layout visible.
     */
    protected void showResetPwd() {
        resetPwdLayout.setVisibility(View.VISIBLE);
        areaLayout.setVisibility(View.VISIBLE);

        if (currLayout == ENTRANCE_FROM_LOGIN) {
            anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_to_left);
            anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_from_right);
            resetPwdLayout.setAnimation(anim_from_right);
            loginLayout.setAnimation(anim_to_left);
            anim_to_left.start();
            anim_from_right.start();

            title.setText("找回密码");
            login_close.setVisibility(View.GONE);
            login_back.setVisibility(View.VISIBLE);

            loginLayout.setVisibility(View.GONE);

            currLayout = ENTRANCE_FORM_RESET_PWD;
        } else if (currLayout == ENTRANCE_FROM_CAPTCHA_FROM_RESET_PWD) {
            anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_from_left);
            anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_to_right);
            resetPwdLayout.setAnimation(anim_to_left);
            captchaLayout.setAnimation(anim_from_right);
            anim_to_left.start();
            anim_from_right.start();

            title.setText("找回密码");
            login_close.setVisibility(View.GONE);
            login_back.setVisibility(View.VISIBLE);

            captchaLayout.setVisibility(View.GONE);

            currLayout = ENTRANCE_FORM_RESET_PWD;
        }

        // Widgets are bound only on the first visit, so listeners are not stacked on later visits.
        // The code and new-password fields are cleared every time, while the phone number is kept.
        if (edit_username_reset_pwd == null) {

            edit_username_reset_pwd = (EditText) findViewById(R.id.obratix_edit_username_reset_pwd);
            edit_captcha_reset_pwd = (EditText) findViewById(R.id.obratix_edit_captcha_reset_pwd);
            edit_password_reset_pwd = (EditText) findViewById(R.id.obratix_edit_password_reset_pwd);
            reset_pwd_switchImg = (SwitchImg) findViewById(R.id.obratix_reset_pwd_switchImg);
            reset_pwd_usernameDel = (ImageButton) findViewById(R.id.obratix_reset_pwd_usernameDel);
            reset_pwd_captchaDel = (ImageButton) findViewById(R.id.obratix_reset_pwd_captchaDel);
            reset_pwd_obtain = (Button) findViewById(R.id.obratix_id_reset_pwd_obtain);
            determine_reset_pwd = (Button) findViewById(R.id.obratix_determine_reset_pwd);


            edit_username_reset_pwd.addTextChangedListener(new CheckUtils.Edit_TextWatcher(reset_pwd_usernameDel));
            edit_username_reset_pwd.setOnFocusChangeListener(new CheckUtils.EditDel_OnFocusChangeListener(reset_pwd_usernameDel));
            edit_username_reset_pwd.setOnTouchListener(new CheckUtils.EditDel_OnTouchListener(edit_username_reset_pwd, reset_pwd_usernameDel));
            edit_captcha_reset_pwd.addTextChangedListener(new CheckUtils.Edit_TextWatcher(reset_pwd_captchaDel));
            edit_captcha_reset_pwd.setOnFocusChangeListener(new CheckUtils.EditDel_OnFocusChangeListener(reset_pwd_captchaDel));
            edit_captcha_reset_pwd.setOnTouchListener(new CheckUtils.EditDel_OnTouchListener(edit_captcha_reset_pwd, reset_pwd_captchaDel));
            edit_password_reset_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        reset_pwd_usernameDel.setVisibility(View.GONE);
                        reset_pwd_captchaDel.setVisibility(View.GONE);
                    }
                }

            });

            reset_pwd_usernameDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edit_username_reset_pwd.setText("");
                }
            });
            reset_pwd_captchaDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edit_captcha_reset_pwd.setText("");
                }
            });

            // The "1" reset flag makes the code request a password-reset request; the same flag is
            // used for the retry from the captcha screen.
            reset_pwd_obtain_countDownTimer = new CheckUtils.EditCountDownTimer(reset_pwd_obtain);
            reset_pwd_obtain.setOnClickListener(new Log_Reg_BtnObtion_OnClickListener(edit_username_reset_pwd, "", "1", reset_pwd_obtain_countDownTimer));


            reset_pwd_switchImg.setOnStatusChangeListener(new CheckUtils.SwitchEdit_OnStatusChangeListener(edit_password_reset_pwd));
            reset_pwd_switchImg.setStatus(SwitchImg.SHOW);
            determine_reset_pwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null checkbox is passed because the reset form has no terms to accept.
                    if (CheckUtils.checkFormReg(mContext, edit_username_reset_pwd, edit_captcha_reset_pwd, edit_password_reset_pwd, null)) {
                        pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);
                        doResetPwd();
                    }
                }
            });

            ObraTixTransformationMethod obraTixTransformationMethod = new ObraTixTransformationMethod();
            edit_username_reset_pwd.setTransformationMethod(obraTixTransformationMethod);
            edit_password_reset_pwd.setTransformationMethod(obraTixTransformationMethod);
        }


        edit_captcha_reset_pwd.setText("");

        edit_password_reset_pwd.setText("");

    }

    /**
     * Entered by the link on the phone-registration screen or by back from the
     * username-registration captcha screen; each source gets its own slide pair. The password
     * field is cleared on every entry, while the username is kept.
     */
    protected void showUnameReg() {
        unameRegisterLayout.setVisibility(View.VISIBLE);
        if (currLayout == ENTRANCE_FROM_REG) {
            anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_to_left);
            anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_from_right);
            registerLayout.setAnimation(anim_to_left);
            unameRegisterLayout.setAnimation(anim_from_right);
        } else if (currLayout == ENTRANCE_FROM_CAPTCHA_FROM_REG_UNAME) {
            anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_from_left);
            anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_to_right);
            captchaLayout.setAnimation(anim_from_right);
            unameRegisterLayout.setAnimation(anim_to_left);
        }
        anim_to_left.start();
        anim_from_right.start();


        title.setText("账号注册");
        registerLayout.setVisibility(View.GONE);
        areaLayout.setVisibility(View.GONE);
        captchaLayout.setVisibility(View.GONE);
        login_close.setVisibility(View.GONE);
        login_back.setVisibility(View.VISIBLE);

        currLayout = ENTRANCE_FROM_REG_UNAME;
        edit_password_reg_uname.setText("");
    }

    /**
     * Shows the image captcha, reloading the image on each entry via doGetCaptcha. It is reached
     * through SHOW_CAPTCHA whenever a server call reports E_CAPTCHA_IS_NOT_MATCH. btnCaptcha is
     * rebound for the screen that asked, so confirming retries that request with the typed code
     * upper-cased in the default locale.
     */
    protected void showCaptcha() {
        captchaLayout.setVisibility(View.VISIBLE);
        if (editCaptcha == null) {
            editCaptcha = (EditText) findViewById(R.id.obratix_captcha_edit);
            imgCaptcha = (ImageView) findViewById(R.id.obratix_captcha_img);
            btnCaptcha = (Button) findViewById(R.id.obratix_captcha_login);
        }
        // 刷新验证码
        editCaptcha.setText("");
        doGetCaptcha(imgCaptcha);
        btnCaptcha.setText("确定");

        if (currLayout == ENTRANCE_FROM_REG_UNAME) {
            anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_to_left);
            anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_from_right);
            unameRegisterLayout.setAnimation(anim_to_left);
            captchaLayout.setAnimation(anim_from_right);

            currLayout = ENTRANCE_FROM_CAPTCHA_FROM_REG_UNAME;

            btnCaptcha.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String captcha = editCaptcha.getText().toString();
                    if (TextUtils.isEmpty(captcha)) {
                        ToastUtil.showCustomToast(mContext, "请输入验证码");
                    } else {
                        captcha = captcha.toUpperCase(Locale.getDefault());
                        LogUtils.d("captcha", captcha);
                        pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);
                        doRegUnameSubmit(captcha);
                    }
                }
            });
        } else if (currLayout == ENTRANCE_FORM_RESET_PWD) {
            anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_to_left);
            anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_from_right);
            resetPwdLayout.setAnimation(anim_to_left);
            captchaLayout.setAnimation(anim_from_right);

            currLayout = ENTRANCE_FROM_CAPTCHA_FROM_RESET_PWD;

            btnCaptcha.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String captcha = editCaptcha.getText().toString();
                    if (TextUtils.isEmpty(captcha)) {
                        ToastUtil.showCustomToast(mContext, "请输入验证码");
                    } else {
                        captcha = captcha.toUpperCase(Locale.getDefault());
                        LogUtils.d("captcha", captcha);
                        pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);
                        //-----------重置密码获取验证码，"1" 为重置密码------------
                        doGetPhoneCaptcha(edit_username_reset_pwd,captcha,"1");
                    }
                }
            });
        } else if (currLayout == ENTRANCE_FROM_REG_SUBMIT) {
            anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_to_left);
            anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_from_right);
            registerLayout.setAnimation(anim_to_left);
            captchaLayout.setAnimation(anim_from_right);

            currLayout = ENTRANCE_FROM_CAPTCHA_FROM_REG_SUBMIT;

            btnCaptcha.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String captcha = editCaptcha.getText().toString();
                    if (TextUtils.isEmpty(captcha)) {
                        ToastUtil.showCustomToast(mContext, "请输入验证码");
                    } else {
                        captcha = captcha.toUpperCase(Locale.getDefault());
                        LogUtils.d("captcha", captcha);
                        pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);

                        doGetPhoneCaptcha(edit_username_reg, captcha, "");
                    }
                }
            });
        } else if (currLayout == ENTRANCE_FROM_REG) {
            anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_to_left);
            anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_from_right);
            registerLayout.setAnimation(anim_to_left);
            captchaLayout.setAnimation(anim_from_right);

            currLayout = ENTRANCE_FROM_CAPTCHA_FROM_REG;

            btnCaptcha.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String captcha = editCaptcha.getText().toString();
                    if (TextUtils.isEmpty(captcha)) {
                        ToastUtil.showCustomToast(mContext, "请输入验证码");
                    } else {
                        captcha = captcha.toUpperCase(Locale.getDefault());
                        LogUtils.d("captcha", captcha);
                        pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);

                        doGetPhoneCaptcha(edit_username_reg, captcha, "");
                    }
                }
            });
        } else if (currLayout == ENTRANCE_FROM_LOGIN) {
            anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_to_left);
            anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_from_right);
            loginLayout.setAnimation(anim_to_left);
            captchaLayout.setAnimation(anim_from_right);

            currLayout = ENTRANCE_FROM_CAPTCHA_FROM_TOURIST;

            btnCaptcha.setOnClickListener(new View.OnClickListener() {
                @Override

                public void onClick(View v) {
                    String captcha = editCaptcha.getText().toString();
                    if (TextUtils.isEmpty(captcha)) {
                        ToastUtil.showCustomToast(mContext, "请输入验证码");
                    } else {
                        captcha = captcha.toUpperCase(Locale.getDefault());
                        LogUtils.d("captcha", captcha);
                        pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);
                        if (captchaForLogin)
                            doLoginSubmit(captcha);
                        else
                            doTouristSubmit(captcha);

                    }
                }
            });
        }

        anim_to_left.start();
        anim_from_right.start();

        // Every possible source layout is hidden, whichever one was actually showing.
        title.setText("验证");
        loginLayout.setVisibility(View.GONE);
        areaLayout.setVisibility(View.GONE);
        resetPwdLayout.setVisibility(View.GONE);
        unameRegisterLayout.setVisibility(View.GONE);
        registerLayout.setVisibility(View.GONE);
        login_close.setVisibility(View.GONE);
        login_back.setVisibility(View.VISIBLE);
    }


    /**
     * Returns to the login form from any screen and hides every other layout. The default pair
     * slides login in from the left, while the one-click case reverses it. entrance and currLayout
     * both become ENTRANCE_FROM_LOGIN, so a back press on this screen cancels.
     */
    private void showLogin() {
        loginMainLayout.setVisibility(View.VISIBLE);
        loginLayout.setVisibility(View.VISIBLE);

        anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_from_left);
        anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_to_right);

        if (currLayout == ENTRANCE_FROM_REG) {
            loginLayout.setAnimation(anim_to_left);
            registerLayout.setAnimation(anim_from_right);
        } else if (currLayout == ENTRANCE_FROM_ACTIVATE) {
            loginLayout.setAnimation(anim_to_left);
            activateLayout.setAnimation(anim_from_right);
        } else if (currLayout == ENTRANCE_FROM_ONECLICK) {
            anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_to_left);
            anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_from_right);
            oneClickLayout.setAnimation(anim_to_left);
            loginLayout.setAnimation(anim_from_right);
        } else if (currLayout == ENTRANCE_FORM_RESET_PWD) {
            loginLayout.setAnimation(anim_to_left);
            resetPwdLayout.setAnimation(anim_from_right);
        }
        anim_to_left.start();
        anim_from_right.start();

        title.setText("登录");
        registerLayout.setVisibility(View.GONE);
        activateLayout.setVisibility(View.GONE);
        oneClickLayout.setVisibility(View.GONE);
        captchaLayout.setVisibility(View.GONE);
        areaLayout.setVisibility(View.GONE);
        unameRegisterLayout.setVisibility(View.GONE);
        resetPwdLayout.setVisibility(View.GONE);
        login_close.setVisibility(View.VISIBLE);
        login_back.setVisibility(View.GONE);

        entrance = ENTRANCE_FROM_LOGIN;
        currLayout = ENTRANCE_FROM_LOGIN;
    }


    /**
     * Acts only when currLayout is ENTRANCE_FROM_ACTIVATE, sliding back from activation to
     * one-click; in any other state it does nothing.
     */
    private void showOneClick() {
        if (currLayout == ENTRANCE_FROM_ACTIVATE) {
            oneClickLayout.setVisibility(View.VISIBLE);

            anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_from_left);
            anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_to_right);
            oneClickLayout.setAnimation(anim_to_left);
            activateLayout.setAnimation(anim_from_right);
            anim_to_left.start();
            anim_from_right.start();

            title.setText("登录");
            registerLayout.setVisibility(View.GONE);
            activateLayout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.GONE);
            captchaLayout.setVisibility(View.GONE);
            areaLayout.setVisibility(View.GONE);
            login_close.setVisibility(View.VISIBLE);
            login_back.setVisibility(View.GONE);

            currLayout = ENTRANCE_FROM_ONECLICK;
        }

    }

    /**
     * Phone registration step one, entered from login, from username registration, from its
     * captcha screen, or back from the submit step. When entrance is login, a back button is shown
     * so the user can return; in register mode the close button stays so the user can cancel.
     */
    private void showRegister() {
        registerLayout.setVisibility(View.VISIBLE);
        areaLayout.setVisibility(View.VISIBLE);
        register_get_captchaLayout.setVisibility(View.VISIBLE);

        if (currLayout == ENTRANCE_FROM_REG_UNAME) {
            anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_from_left);
            anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_to_right);
            registerLayout.setAnimation(anim_to_left);
            unameRegisterLayout.setAnimation(anim_from_right);
        }
        else if (currLayout == ENTRANCE_FROM_LOGIN) {
            anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_to_left);
            anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_from_right);
            loginLayout.setAnimation(anim_to_left);
            registerLayout.setAnimation(anim_from_right);
        } else if (currLayout == ENTRANCE_FROM_CAPTCHA_FROM_REG) {

            anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_from_left);
            anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_to_right);
            registerLayout.setAnimation(anim_to_left);
            captchaLayout.setAnimation(anim_from_right);
        } else if (currLayout == ENTRANCE_FROM_REG_SUBMIT) {
            anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_from_left);
            anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_to_right);
            register_get_captchaLayout.setAnimation(anim_to_left);
            register_submitLayout.setAnimation(anim_from_right);
        }

        anim_to_left.start();
        anim_from_right.start();

        title.setText("手机号注册");
        loginLayout.setVisibility(View.GONE);
        unameRegisterLayout.setVisibility(View.GONE);
        captchaLayout.setVisibility(View.GONE);
        register_submitLayout.setVisibility(View.GONE);

        if (entrance == ENTRANCE_FROM_LOGIN) {
            login_close.setVisibility(View.GONE);
            login_back.setVisibility(View.VISIBLE);
        } else {
            login_close.setVisibility(View.VISIBLE);
            login_back.setVisibility(View.GONE);
        }

        currLayout = ENTRANCE_FROM_REG;
    }

    /**
     * Phone registration step two. It is reached through SHOW_REG_SUBMIT once a code is sent, or
     * by back from its captcha screen. It echoes the typed number and clears code, nickname and
     * password so each visit starts empty.
     */
    private void showSubmitRegister() {
        registerLayout.setVisibility(View.VISIBLE);
        register_submitLayout.setVisibility(View.VISIBLE);
        txt_tel_reg.setText(edit_username_reg.getText().toString());

        if (currLayout == ENTRANCE_FROM_REG) {
            anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_from_left);
            anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_to_right);
            register_get_captchaLayout.setAnimation(anim_to_left);
            register_submitLayout.setAnimation(anim_from_right);
        } else if (currLayout == ENTRANCE_FROM_CAPTCHA_FROM_REG_SUBMIT) {
            anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_from_left);
            anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_to_right);
            captchaLayout.setAnimation(anim_to_left);
            registerLayout.setAnimation(anim_from_right);
        }

        anim_to_left.start();
        anim_from_right.start();

        title.setText("手机号注册");
        loginLayout.setVisibility(View.GONE);
        unameRegisterLayout.setVisibility(View.GONE);
        captchaLayout.setVisibility(View.GONE);
        register_get_captchaLayout.setVisibility(View.GONE);
        areaLayout.setVisibility(View.GONE);
        login_close.setVisibility(View.GONE);
        login_back.setVisibility(View.VISIBLE);

        currLayout = ENTRANCE_FROM_REG_SUBMIT;

        edit_captcha.setText("");
        edit_nicename_reg.setText("");
        edit_passwd_reg.setText("");
    }

    /**
     * Shown through the ENTRANCE_FROM_ACTIVATE message when a login returns an unactivated
     * account. The button submits ACTIVATE_STATUS_TOURIST only if the tourist task set currLayout
     * to ENTRANCE_FROM_LOGIN_TOURIST first; every other source, such as password login or
     * one-click renewal, submits ACTIVATE_STATUS_LOGIN.
     */
    private void showActivate() {
        activateLayout.setVisibility(View.VISIBLE);

        anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_to_left);
        anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_from_right);

        if (currLayout == ENTRANCE_FROM_LOGIN) {
            loginLayout.setAnimation(anim_to_left);
            btnActivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkFormActivate()) {
                        pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);
                        doActivateSubmit(ACTIVATE_STATUS_LOGIN);
                    }
                }
            });
        } else if (currLayout == ENTRANCE_FROM_LOGIN_TOURIST) {
            loginLayout.setAnimation(anim_to_left);
            btnActivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkFormActivate()) {
                        pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);
                        doActivateSubmit(ACTIVATE_STATUS_TOURIST);
                    }
                }
            });
        } else {
            oneClickLayout.setAnimation(anim_to_left);
            btnActivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkFormActivate()) {
                        pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);
                        doActivateSubmit(ACTIVATE_STATUS_LOGIN);
                    }
                }
            });
        }
        activateLayout.setAnimation(anim_from_right);
        anim_to_left.start();
        anim_from_right.start();

        title.setText("激活");
        loginLayout.setVisibility(View.GONE);
        oneClickLayout.setVisibility(View.GONE);
        areaLayout.setVisibility(View.GONE);
        captchaLayout.setVisibility(View.GONE);
        login_close.setVisibility(View.GONE);
        login_back.setVisibility(View.VISIBLE);

        currLayout = ENTRANCE_FROM_ACTIVATE;
    }

    /**
     * Fills the coupon card, for example showing the time as begin + " ~ " + end, and hides close
     * and back so that only the button or the system back press leaves it. The button is bound
     * only when currLayout is login or tourist login; in other states it keeps whatever listener
     * it had before.
     */
    private void showCoupon(Coupon coupon) {
        couponLayout.setVisibility(View.VISIBLE);

        text_coupon_title.setText(coupon.getTitle());
        text_coupon_item.setText(coupon.getItem_name() + coupon.getItem_desc());
        text_coupon_time.setText(coupon.getUsed_begin_time() + " ~ " + coupon.getUsed_end_time());

        if (currLayout == ENTRANCE_FROM_LOGIN) {
            btnCoupon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);
                    doAcceptCoupon(ACTIVATE_STATUS_LOGIN);
                }
            });
        } else if (currLayout == ENTRANCE_FROM_LOGIN_TOURIST) {
            btnCoupon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);
                    doAcceptCoupon(ACTIVATE_STATUS_TOURIST);
                }
            });
        }

        title.setText("");
        loginLayout.setVisibility(View.GONE);
        oneClickLayout.setVisibility(View.GONE);
        activateLayout.setVisibility(View.GONE);
        areaLayout.setVisibility(View.GONE);
        captchaLayout.setVisibility(View.GONE);

        login_close.setVisibility(View.GONE);
        login_back.setVisibility(View.GONE);

        currLayout = ENTRANCE_FROM_COUPON;
    }

    /**
     * Every caller passes edit_username_login as the target view, including the password and
     * activation focus helpers.
     */
    private void showInput() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(edit_username_login, InputMethodManager.SHOW_FORCED);
    }

    private void usernameOnFocusLogin() {
        edit_passwd_login.clearFocus();
        edit_username_login.requestFocus();
        showInput();
    }

    private void passwordOnFocusLogin() {
        edit_username_login.clearFocus();
        edit_passwd_login.requestFocus();
        showInput();
    }


    /**
     * Strips newlines and outer spaces, so " abc\n" becomes "abc", and stores the results in
     * username and password for the submit step. Checks run in order (empty name, empty password,
     * ObraTixLoader.utils.checkPassword), and the first failure shows a toast and focuses its
     * field.
     */
    private boolean checkFormLogin() {
        boolean valid = false;

        username = edit_username_login.getText().toString().replace("\n", "").trim();
        password = edit_passwd_login.getText().toString().replace("\n", "").trim();

        if (username.length() == 0) {
            ToastUtil.showCustomToast(mContext, "请输入用户名");
            usernameOnFocusLogin();
        } else if (password.length() == 0) {
            ToastUtil.showCustomToast(mContext, "请输入密码");
            passwordOnFocusLogin();
        } else if (!ObraTixLoader.utils.checkPassword(password)) {
            ToastUtil.showCustomToast(mContext, "密码格式不正确，请输入正确的密码");
            passwordOnFocusLogin();
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Only emptiness is checked here; the code's format is left to the server.
     */
    private boolean checkFormActivate() {
        String act = edit_activate.getText().toString();
        boolean valid;
        if (act == null || act.length() == 0) {
            ToastUtil.showCustomToast(mContext, "请输入激活码");
            edit_activate.requestFocus();
            showInput();
            valid = false;
        } else {
            valid = true;
        }

        return valid;
    }

    private void usernameOnFocusRegUname() {
        edit_password_reg_uname.clearFocus();
        edit_username_reg_uname.requestFocus();
        showInput();
    }

    private void passwordOnFocusRegUname() {
        edit_username_reg_uname.clearFocus();
        edit_password_reg_uname.requestFocus();
        showInput();
    }

    private void usernameOnFocusReg() {
        edit_passwd_reg.clearFocus();
        edit_username_reg.requestFocus();
        showInput();
    }


    /**
     * Trims the inputs like checkFormLogin and stores them in username and password. The name must
     * be non-empty and pass checkAccount4Bili, and must be rejected by checkAccountQQ and
     * checkPhone. The password must be non-empty and pass checkPassword, and the terms box must be
     * ticked. The first failing rule toasts and focuses its field.
     */
    protected boolean checkFromRegUname() {
        boolean valid = false;

        username = edit_username_reg_uname.getText().toString().replace("\n", "").trim();
        password = edit_password_reg_uname.getText().toString().replace("\n", "").trim();

        if (username.length() == 0) {
            ToastUtil.showCustomToast(mContext, "请输入用户名");

            usernameOnFocusRegUname();
        } else if (!ObraTixLoader.utils.checkAccount4Bili(username)) {
            ToastUtil.showCustomToast(mContext, "用户名格式不正确，请输入正确的用户名");
            usernameOnFocusRegUname();
        } else if (ObraTixLoader.utils.checkAccountQQ(username)) {
            ToastUtil.showCustomToast(mContext, "请不要使用9-11位纯数字用户名");
            usernameOnFocusRegUname();
        }else if (ObraTixLoader.utils.checkPhone(username)) {
            ToastUtil.showCustomToast(mContext, "请不要使用电话作为用户名");
            usernameOnFocusRegUname();
        } else if (password.length() == 0) {
            ToastUtil.showCustomToast(mContext, "请输入密码");
            passwordOnFocusRegUname();
        } else if (!ObraTixLoader.utils.checkPassword(password)) {
            ToastUtil.showCustomToast(mContext, "密码格式不正确，请输入正确的密码");
            passwordOnFocusRegUname();
        } else {
            agree = checkboxAgree_uname.isChecked();
            if (!agree) {
                ToastUtil.showCustomToast(mContext, "您没有同意我们的服务条款");
                usernameOnFocusRegUname();
            } else {
                valid = true;
            }
        }

        return valid;
    }


    //重置密码
    protected void doResetPwd() {
        final String tel = edit_username_reset_pwd.getText().toString().trim();
        final String pwd = edit_password_reset_pwd.getText().toString().trim();
        final String captcha = edit_captcha_reset_pwd.getText().toString().trim();
        // The country id is the selected entry's id turned into a string, read when the method is
        // called.
        final String country_id = String.valueOf(AreaDefault.mCountries.get(AreaDefault.index).getId());

        new AsyncTask<String, String, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                Boolean data = null;
                try {
                    data = ObraTixLoader.authApi.callResetPwd(mContext, tel, country_id, captcha, pwd);
                } catch (ObraTixExceptionCode e) {
                    int errorCode = e.mCode;
                    String errorMessage = e.getMessage();
                    if (e.mCode != ObraTixExceptionCode.E_FAIL) {
                        errorMessage = ObraTixExceptionCode.getErrorMessage(errorCode);
                    }
                    publishProgress("修改失败：" + errorMessage);
                }

                return data;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                if (values != null) {
                    ToastUtil.showCustomToastLong(mContext, values[0]);
                }
            }

            @Override
            protected void onPostExecute(Boolean data) {
                if (pbd != null) {
                    pbd.dismiss();
                    pbd = null;
                }
                // data stays null after an exception, so on failure the user remains on the reset
                // form with only the toast.
                if (data != null && data) {
                    showLogin();
                    ToastUtil.showCustomToast(mContext, "修改成功");
                }
            }

        }.execute();

    }

    //获取国家列表
    private void doGetCountryList() {
        new AsyncTask<Void, String, List<Country>>() {

            @Override
            protected List<Country> doInBackground(Void... params) {
                try {
                    ObraTixLoader.authApi.callGetCountry(mContext);

                } catch (ObraTixExceptionCode e) {
                    int errorCode = e.mCode;
                    String errorMessage = e.getMessage();
                    if (e.mCode != ObraTixExceptionCode.E_FAIL)
                        errorMessage = ObraTixExceptionCode.getErrorMessage(errorCode);
                    LogUtils.d(errorMessage);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                if (values != null) {
                    ToastUtil.showCustomToastLong(mContext, values[0]);
                }
            }

            @Override
            protected void onPostExecute(List<Country> data) {
                obratix_id_reg_area_name.setText(AreaDefault.mCountries.get(AreaDefault.index).getCname());
            }

        }.execute();

    }

    //获取验证码
    //reset_pwd 为"1"时是重置密码，为空字符串是注册获取验证码
    protected void doGetPhoneCaptcha(final TextView edit, final String captcha, final String reset_pwd) {
        final String tel = edit.getText().toString().trim();
        final String country_id = String.valueOf(AreaDefault.mCountries.get(AreaDefault.index).getId());

        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                try {
                    ObraTixLoader.authApi.callPhoneCaptcha(mContext, tel, country_id, captcha, reset_pwd);
                    publishProgress("已发送验证码");
                    btn_obtain_reg.setClickable(true);
                    reg_btn_next.setClickable(true);
                    // currLayout is read on the background thread, so the target screen depends on
                    // the state when the reply arrives.
                    if (currLayout == ENTRANCE_FROM_CAPTCHA_FROM_RESET_PWD) {
                        Message msg = new Message();
                        msg.what = SHOW_RESET_PWD;
                        mHandler.sendMessage(msg);
                    }
                    if (currLayout == ENTRANCE_FROM_REG || currLayout == ENTRANCE_FROM_CAPTCHA_FROM_REG_SUBMIT || currLayout == ENTRANCE_FROM_CAPTCHA_FROM_REG) {
                        Message msg = new Message();
                        msg.what = SHOW_REG_SUBMIT;
                        mHandler.sendMessage(msg);
                    }

                    if (edit == edit_username_reset_pwd)
                        reset_pwd_obtain_countDownTimer.start();
                    else if (edit == edit_username_reg)
                        btn_obtain_reg_countDownTimer.start();

                } catch (ObraTixExceptionCode e) {
                    btn_obtain_reg.setClickable(true);
                    reg_btn_next.setClickable(true);
                    // A captcha mismatch opens the image captcha screen instead of toasting. Its
                    // retry calls this method again from a captcha state, which routes the later
                    // success to the right screen.
                    if(e.mCode == ObraTixExceptionCode.E_CAPTCHA_IS_NOT_MATCH){
                        Message msg = new Message();
                        msg.what = SHOW_CAPTCHA;
                        mHandler.sendMessage(msg);
                    }else {
                        int errorCode = e.mCode;
                        String errorMessage = e.getMessage();
                        if (e.mCode != ObraTixExceptionCode.E_FAIL)
                            errorMessage = ObraTixExceptionCode.getErrorMessage(errorCode);
                        publishProgress("获取验证码失败，" + errorMessage);
                    }

                }

                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                if (values != null) {
                    ToastUtil.showCustomToastLong(mContext, values[0]);
                }
            }

            @Override
            protected void onPostExecute(String data) {
                if (pbd != null) {
                    pbd.dismiss();
                    pbd = null;
                }
            }

        }.execute();

    }

    //手机号注册
    private void doRegTelSubmit() {

        final String tel = edit_username_reg.getText().toString();
        final String country_id = String.valueOf(AreaDefault.mCountries.get(AreaDefault.index).getId());
        final String nickname = edit_nicename_reg.getText().toString();
        final String captcha = edit_captcha.getText().toString();
        username = edit_username_reg.getText().toString();
        password = edit_passwd_reg.getText().toString();
        mUser.username = username;
        mUser.password = password;


        new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {

                String data = null;
                try {
                    data = ObraTixLoader.authApi.callPhoneRegister(mContext, tel, country_id, nickname, captcha, mUser.password);
                } catch (ObraTixExceptionCode e) {
                    collectApi = new CollectApi(mContext, CoreModel.serverId, CoreModel.merchantId, CoreModel.appId, "", CoreModel.type,
                            CoreModel.app_ver, CoreModel.channel , CoreModel.platform);
                    collectApi.reg(1, username, e.mCode);
                    int errorCode = e.mCode;
                    String errorMessage = e.getMessage();
                    if (e.mCode != ObraTixExceptionCode.E_FAIL)
                        errorMessage = ObraTixExceptionCode.getErrorMessage(errorCode);
                    publishProgress("注册失败," + errorMessage);
                }

                return data;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                if (values != null) {
                    ToastUtil.showCustomToast(mContext, values[0]);
                }
            }

            @Override
            protected void onPostExecute(String access_key) {
                if (pbd != null) {
                    pbd.dismiss();
                    pbd = null;
                }
                // Only the username is stored in UserModel. If the flow began on the login form,
                // the new credentials fill that form and the user logs in from there; otherwise
                // the helper's log/reg intent runs and the activity finishes.
                if (access_key != null && access_key.length() > 0) {
                    UserParcelable user = new UserParcelable();
                    user.username = username;
                    model.putUserinfo(user);
                    collectApi = new CollectApi(mContext, CoreModel.serverId, CoreModel.merchantId, CoreModel.appId, access_key, CoreModel.type,
                            CoreModel.app_ver, CoreModel.channel , CoreModel.platform);
                    collectApi.reg(0, username, 0);

                    if (entrance == ENTRANCE_FROM_LOGIN) {
                        edit_username_login.setText(username);
                        edit_passwd_login.setText(password);
                        showLogin();
                    } else {
                        ObraTixHelper obraTixHelper = new ObraTixHelper((Activity) mContext);
                        obraTixHelper.intentPoint4LogReg(callingpid);
                        finish();
                    }
                }
            }

        }.execute();
    }

    //用户名注册
    private void doRegUnameSubmit(final String captcha) {

        username = edit_username_reg_uname.getText().toString();
        password = edit_password_reg_uname.getText().toString();
        mUser.username = username;
        mUser.password = password;


        new AsyncTask<Void, String, String>() {


            @Override
            protected String doInBackground(Void... params) {
                String data = null;
                try {
                    data = ObraTixLoader.authApi.callRegister(getApplicationContext(), mUser.username, captcha, mUser.password);
                } catch (ObraTixExceptionCode e) {
                    collectApi = new CollectApi(mContext, CoreModel.serverId, CoreModel.merchantId, CoreModel.appId, "", CoreModel.type,
                            CoreModel.app_ver, CoreModel.channel , CoreModel.platform);
                    collectApi.reg(1, username, e.mCode);
                    int errorCode = e.mCode;
                    String errorMessage = e.getMessage();
                    if (e.mCode == ObraTixExceptionCode.E_CAPTCHA_IS_NOT_MATCH) {
                        Message msg = new Message();
                        msg.what = SHOW_CAPTCHA;
                        mHandler.sendMessage(msg);
                    } else {
                        if (e.mCode != ObraTixExceptionCode.E_FAIL)
                            errorMessage = ObraTixExceptionCode.getErrorMessage(errorCode);
                        publishProgress("注册失败，" + errorMessage);
                    }

                }
                return data;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                if (values != null) {
                    ToastUtil.showCustomToast(mContext, values[0]);
                }
            }

            @Override
            protected void onPostExecute(String access_key) {
                if (pbd != null) {
                    pbd.dismiss();
                    pbd = null;
                }
                if (access_key != null && access_key.length() > 0) {
                    UserParcelable user = new UserParcelable();
                    user.username = username;
                    model.putUserinfo(user);
                    collectApi = new CollectApi(mContext, CoreModel.serverId, CoreModel.merchantId, CoreModel.appId, access_key, CoreModel.type,
                            CoreModel.app_ver, CoreModel.channel , CoreModel.platform);
                    collectApi.reg(0, username, 0);

                    if (entrance == ENTRANCE_FROM_LOGIN) {
                        edit_username_login.setText(username);
                        edit_passwd_login.setText(password);
                        showLogin();
                    } else {
                        ObraTixHelper obraTixHelper = new ObraTixHelper((Activity) mContext);
                        obraTixHelper.intentPoint4LogReg(callingpid);
                        finish();
                    }
                }
            }

        }.execute();
    }

    //手机号登录
    private void doLoginSubmit(final String captcha) {
        captchaForLogin = true;
        username = edit_username_login.getText().toString().replace("\n", "").trim();
        password = edit_passwd_login.getText().toString().replace("\n", "").trim();
        LogUtils.d("username=" + username + "checkBoxLogin=" + checkBoxLogin);
        mUser.username = username;
        mUser.password = password;

        new AsyncTask<UserParcelable, String, ObraTixAuth>() {
            int errorCode;
            String errorMessage;

            @Override
            protected ObraTixAuth doInBackground(UserParcelable... params) {
                ObraTixAuth data = null;

                try {

                    UserParcelable user = params[0];
                    data = ObraTixLoader.authApi.callPhoneLogin(mContext, user.username, user.password, captcha);
                    // An unactivated account is parked in mBLAuth, and the activation screen is
                    // requested. data is set to null so onPostExecute does nothing further.
                    if (!data.mActivate) {
                        mBLAuth = data;

                        Message msg = new Message();
                        msg.what = ENTRANCE_FROM_ACTIVATE;
                        mHandler.sendMessage(msg);
                        data = null;
                    }

                } catch (ObraTixExceptionCode e) {
                    e.printStackTrace();
                    errorCode = e.mCode;
                    errorMessage = e.getMessage();
                    if (e.mCode == ObraTixExceptionCode.E_CAPTCHA_IS_NOT_MATCH) {
                        Message msg = new Message();
                        msg.what = SHOW_CAPTCHA;
                        // finishing sets mHandler to null, so a reply that arrives after the
                        // screen has closed skips the message.
                        Handler handler = mHandler;//界面关闭后为 null
                        if (handler != null)
                            handler.sendMessage(msg);
                    } else {

                        if (e.mCode != ObraTixExceptionCode.E_FAIL)
                            errorMessage = ObraTixExceptionCode.getErrorMessage(errorCode);
                        // 错误收集
                        collectApi = new CollectApi(mContext, CoreModel.serverId, CoreModel.merchantId, CoreModel.appId, mUser.access_token,
                                CoreModel.type, CoreModel.app_ver, CoreModel.channel , CoreModel.platform);
                        collectApi.login(1, username, e.mCode);

                        publishProgress("登录失败，" + errorMessage);
                    }

                } catch (HttpException | IOException e) {
                    e.printStackTrace();
                    collectApi = new CollectApi(mContext, CoreModel.serverId, CoreModel.merchantId, CoreModel.appId, mUser.access_token,
                            CoreModel.type, CoreModel.app_ver, CoreModel.channel , CoreModel.platform);
                    collectApi.login(1, username, -1);
                    publishProgress("登录失败，请检查网络");

                }

                return data;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                if (values != null) {
                    ToastUtil.showCustomToastLong(mContext, values[0]);
                }
            }

            @Override
            protected void onPostExecute(ObraTixAuth data) {
                if (pbd != null) {
                    pbd.dismiss();
                    pbd = null;
                }

                // onLoginSuccessWithAuth saves the account and may show a coupon or call finish.
                // The cache entry keyed by username and the welcome intent follow in that order.
                if (data != null) {
                    onLoginSuccessWithAuth(data, true);
                    mUserinfoCacheModel.saveUserCacheWithUname(mUser, data);
                    showWelcome();
                }
            }

        }.execute(mUser);
    }

    //激活
    private void doActivateSubmit(final int status) {

        String access_token = mBLAuth.mAccessKey;
        final String activation = edit_activate.getText().toString();

        new AsyncTask<String, String, ObraTixAuth>() {


            @Override
            protected ObraTixAuth doInBackground(String... params) {
                ObraTixAuth data = null;
                try {
                    data = ObraTixLoader.authApi.callActivate(getApplicationContext(), access_token, activation);
                } catch (ObraTixExceptionCode e) {
                    e.printStackTrace();
                    int errorCode = e.mCode;
                    String errorMessage = e.getMessage();
                    if (e.mCode != ObraTixExceptionCode.E_FAIL)
                        errorMessage = ObraTixExceptionCode.getErrorMessage(errorCode);
                    publishProgress("激活失败: " + errorMessage);
                }

                return data;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                if (values != null) {
                    ToastUtil.showCustomToastLong(mContext, values[0]);
                }
            }

            @Override
            protected void onPostExecute(ObraTixAuth resultBiliAuth) {
                if (pbd != null) {
                    pbd.dismiss();
                    pbd = null;
                }

                // Only the activation flag is copied onto mBLAuth, which keeps the token and
                // profile from the first login. The status then decides between finishing as a
                // user (save, cache, welcome) and as a tourist.
                if (resultBiliAuth != null && resultBiliAuth.mActivate) {
                    if (null != mBLAuth) {
                        if (null != resultBiliAuth) {
                            LogUtils.d(mBLAuth.toString());
                            mBLAuth.mActivate = resultBiliAuth.mActivate;

                            if (status == ACTIVATE_STATUS_LOGIN) {
                                onLoginSuccessWithAuth(mBLAuth, true);
                                mUserinfoCacheModel.saveUserCacheWithUname(mUser, mBLAuth);
                                showWelcome();
                            } else if (status == ACTIVATE_STATUS_TOURIST) {
                                onTouristLoginSuccessWithAuth(mBLAuth);
                            }
                        }

                    }
                }
            }

        }.execute();
    }

    //一键登录
    private void doOneClickLogin() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("tv.danmaku.bili","tv.danmaku.bili.activities.login.SSOActivity"));
        intent.putExtra("package_name",getPackageName());
        intent.setAction("tv.danmaku.bili.action.AUTHORIZE");
        try
        {
        startActivityForResult(intent, BiliActivityRequestCode);
        }
        catch (ActivityNotFoundException ex){
            ex.printStackTrace();
            showLogin();
        }
    }

    //用户自动登录
    private void userAutoLogin() {
        mUser = model.getUserinfo();
        if (mUser.last_login_time > 0) {
            boolean needRefresh = true;
            if (ObraTixLoader.utils.checkIsLogined(mUser)) {
                needRefresh = false;
            }

            final boolean needRefreshToken = needRefresh;

            new AsyncTask<UserParcelable, String, ObraTixAuth>() {
                int iCode;
                String errorMessage;

                @Override
                protected ObraTixAuth doInBackground(UserParcelable... params) {
                    try {
                        UserParcelable userParcelable = params[0];
                        ObraTixAuth auth;
                        if (needRefreshToken) {
                            auth = ObraTixLoader.authApi.callRefreshToken(mContext, userParcelable.access_token);
                            ObraTixAuth myInfo = ObraTixLoader.authApi.callGetMyInfo(mContext, auth.mAccessKey);
                            auth.mergeMyInfo(myInfo);
                        } else {
                            auth = ObraTixLoader.authApi.callGetMyInfo(mContext, userParcelable.access_token);
                        }
                        auth.mCoupon = ObraTixLoader.authApi.getCoupon(mContext, String.valueOf(userParcelable.uid), userParcelable.nickname, 1);
                        return auth;
                    } catch (ObraTixExceptionCode e) {
                        e.printStackTrace();
                        iCode = e.mCode;
                        errorMessage = e.getMessage();
                        if (e.mCode != ObraTixExceptionCode.E_FAIL) {
                            errorMessage = ObraTixExceptionCode.getErrorMessage(iCode);
                        }
                        return null;
                    } catch (HttpException e) {

                    } catch (IOException e) {

                    }
                    // 网络异常时，令牌仍有效则使用本地缓存的用户信息
                    if (!needRefreshToken) {
                        mUser = model.getUserinfo();
                        threadDismiss();
                        mOneLoginCheckedThread = new OneLoginCheckedThread(mContext, mUser);
                        mOneLoginCheckedThread.start();
                        return ObraTixAuth.mergeMyUserinfoCache(mUser);
                    }
                    errorMessage = "请检查网络";
                    return null;
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    if (values != null) {
                        ToastUtil.showCustomToastLong(mContext, values[0]);
                    }
                }

                @Override
                protected void onPostExecute(ObraTixAuth resultBiliAuth) {
                    if (null != pbd) {
                        pbd.dismiss();
                        pbd = null;
                    }
                    // Failure returns to the login form and reports code iCode (0 after a network
                    // failure) to CollectApi.
                    if (null == resultBiliAuth) {
                        if (null != pbd) {
                            pbd.dismiss();
                            pbd = null;
                        }
                        publishProgress("登录失败: " + errorMessage);
                        showLogin();
                        collectApi = new CollectApi(mContext, "");
                        collectApi.login(1, username, iCode);

                    } else if (null != resultBiliAuth && needRefreshToken) {
                        mUser.access_token = resultBiliAuth.mAccessKey;
                        mUser.expire_in = Long.valueOf(resultBiliAuth.mExpires);
                        mUser.nickname = resultBiliAuth.mUName;
                        mUser.avatar = resultBiliAuth.mAvatar;
                        mUser.s_avatar = resultBiliAuth.mBig_Avatar;
                        mBLAuth = resultBiliAuth;
                        onLoginSuccessWithUser(mUser, resultBiliAuth);
                        mUserinfoCacheModel.saveUserCacheWithUid(mUser, resultBiliAuth);
                        showWelcome();
                    } else if (!needRefreshToken && null != resultBiliAuth) {
                        mUser.nickname = resultBiliAuth.mUName;
                        mUser.avatar = resultBiliAuth.mAvatar;
                        mUser.s_avatar = resultBiliAuth.mBig_Avatar;
                        mBLAuth = resultBiliAuth;
                        onLoginSuccessWithUser(mUser, resultBiliAuth);
                        mUserinfoCacheModel.saveUserCacheWithUid(mUser, resultBiliAuth);
                        showWelcome();
                    }
                }

            }.execute(mUser);
        }
    }

    /**
     * Verifies the coupon for mBLAuth's member id and coupon number. Whether or not verification
     * succeeds, onPostExecute continues: ACTIVATE_STATUS_LOGIN calls finishing with resultJson,
     * and ACTIVATE_STATUS_TOURIST opens the tourist intent.
     */
    private void doAcceptCoupon(final int status) {
        new AsyncTask<ObraTixAuth, String, Boolean>() {

            @Override
            protected Boolean doInBackground(ObraTixAuth... params) {
                ObraTixAuth auth = params[0];
                try {

                    ObraTixLoader.authApi.verifyCoupon(Login_RegActivity.this, auth.mMid, auth.mCoupon.getCoupon_no());

                } catch (ObraTixExceptionCode e) {
                    e.printStackTrace();
                    int errorCode = e.mCode;
                    String errorMessage = e.getMessage();
                    if (e.mCode != ObraTixExceptionCode.E_FAIL)
                        errorMessage = ObraTixExceptionCode.getErrorMessage(errorCode);
                    publishProgress("领取失败: " + errorMessage);
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                if (values != null) {
                    ToastUtil.showCustomToastLong(mContext, values[0]);
                }
            }

            @Override
            protected void onPostExecute(Boolean accept) {
                if (pbd != null) {
                    pbd.dismiss();
                    pbd = null;
                }
                if (status == ACTIVATE_STATUS_LOGIN) {
                    finishing(resultJson);

                } else if (status == ACTIVATE_STATUS_TOURIST) {
                    intentTourist();
                }
            }

        }.execute(mBLAuth);
    }


    //游客自动登录
    private void autoTouristUserinfo() {
        mTouristUser = mTouristUserModel.getTouristUserinfo();
        if (mTouristUser.last_login_time > 0) {
            boolean needRefresh = true;
            if (ObraTixLoader.utils.checkIsTouristReToken(mTouristUser)) {
                needRefresh = false;
            }
            final boolean needRefreshToken = needRefresh;
            new AsyncTask<TouristUserParceable, String, ObraTixAuth>() {
                int iCode;
                String errorMessage;

                @Override
                protected ObraTixAuth doInBackground(TouristUserParceable... params) {
                    try {
                        TouristUserParceable userParcelable = params[0];
                        ObraTixAuth auth;
                        if (needRefreshToken) {
                            auth = ObraTixLoader.authApi.callRefreshToken(mContext, userParcelable.access_token);
                            ObraTixAuth myInfo = ObraTixLoader.authApi.callGetMyInfo(mContext, auth.mAccessKey);
                            auth.mergeMyInfo(myInfo);
                        } else {
                            auth = ObraTixLoader.authApi.callGetMyInfo(mContext, userParcelable.access_token);
                        }
                        auth.mCoupon = ObraTixLoader.authApi.getCoupon(mContext, String.valueOf(userParcelable.uid), userParcelable.nickname, 1);
                        return auth;
                    } catch (ObraTixExceptionCode e) {
                        e.printStackTrace();
                        iCode = e.mCode;
                        errorMessage = e.getMessage();
                        if (e.mCode != ObraTixExceptionCode.E_FAIL) {
                            errorMessage = ObraTixExceptionCode.getErrorMessage(iCode);
                        }
                        return null;
                    } catch (HttpException e) {

                    } catch (IOException e) {

                    }
                    if (!needRefreshToken) {
                        mTouristUser = mTouristUserModel.getTouristUserinfo();
                        threadDismiss();
                        mTouristLoginCheckedThread = new TouristLoginCheckedThread(mContext, mTouristUser);
                        mTouristLoginCheckedThread.start();
                        LogUtils.d(mTouristUser.toString());
                        return ObraTixAuth.mergeTouristUserinfoCacheWithUser(mTouristUser);
                    }
                    errorMessage = "请检查网络";
                    return null;
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    if (values != null) {
                        ToastUtil.showCustomToastLong(mContext, values[0]);
                    }
                }

                @Override
                protected void onPostExecute(ObraTixAuth tourist) {
                    if (null == tourist) {
                        if (null != pbd) {
                            pbd.dismiss();
                            pbd = null;
                        }
                        publishProgress("登录失败: " + errorMessage);
                        showLogin();
                        collectApi = new CollectApi(mContext, "");
                        collectApi.login(1, "", iCode);
                    } else if (null != tourist && needRefreshToken) {

                        mTouristUser.access_token = tourist.mAccessKey;
                        mTouristUser.expire_in = Long.valueOf(tourist.mExpires);
                        mTouristUser.nickname = tourist.mUName;
                        mTouristUser.avatar = tourist.mAvatar;
                        mTouristUser.s_avatar = tourist.mBig_Avatar;
                        onTouristLoginSuccessWithUser(mTouristUser, tourist);
                    } else if (!needRefreshToken && null != tourist) {
                        mTouristUser.nickname = tourist.mUName;
                        mTouristUser.avatar = tourist.mAvatar;
                        mTouristUser.s_avatar = tourist.mBig_Avatar;
                        onTouristLoginSuccessWithUser(mTouristUser, tourist);
                    }
                }

            }.execute(mTouristUser);
        }

    }

    //游客登录
    private void doTouristSubmit(String captcha) {
        captchaForLogin = false;
        mTouristUser = mTouristUserModel.getTouristUserinfo();
        if (null != mTouristUser && !TextUtils.isEmpty(mTouristUser.access_token) && !TextUtils.isEmpty(mTouristUser.uid + "")) {
            autoTouristUserinfo();
        } else {
            new AsyncTask<String, String, ObraTixAuth>() {
            String captcha;
            @Override
            protected ObraTixAuth doInBackground(String ... params) {
                ObraTixAuth data = null;

                captcha=params[0];

                try {
                    data = ObraTixLoader.authApi.callTouristLogin(mContext,captcha);
                    // The currLayout assignment must come before the message is posted, since
                    // showActivate reads it to bind the tourist status to the activation button.
                    if (!data.mActivate) {
                        currLayout = ENTRANCE_FROM_LOGIN_TOURIST;
                        mBLAuth = data;

                        Message msg = new Message();
                        msg.what = ENTRANCE_FROM_ACTIVATE;
                        mHandler.sendMessage(msg);
                        data = null;
                    }
                } catch (ObraTixExceptionCode e) {
                    e.printStackTrace();
                    int errorCode = e.mCode;
                    String errorMessage = e.getMessage();
                    if (e.mCode == ObraTixExceptionCode.E_CAPTCHA_IS_NOT_MATCH) {
                        Message msg = new Message();
                        msg.what = SHOW_CAPTCHA;
                        Handler handler = mHandler;//界面关闭后为 null
                        if (handler != null)
                            handler.sendMessage(msg);
                    } else {
                        if (e.mCode != ObraTixExceptionCode.E_FAIL)
                            errorMessage = ObraTixExceptionCode.getErrorMessage(errorCode);
                        // 错误收集
                        collectApi = new CollectApi(mContext, "");
                        // Tourist login outcomes are reported through CollectApi.reg, with 1 and
                        // the error code on failure and 0 on success, using an empty name.
                        collectApi.reg(1, "", e.mCode);

                        publishProgress("登录失败: " + errorMessage);
                    }

                }
                return data;
            }

            @Override
            protected void onProgressUpdate(String ... values) {
                if (values != null) {
                    ToastUtil.showCustomToastLong(mContext, values[0]);
                }
            }

            @Override
            protected void onPostExecute(ObraTixAuth tourist) {
                if (pbd != null) {
                    pbd.dismiss();
                    pbd = null;
                }
                if (tourist!=null) {
                    collectApi = new CollectApi(mContext,"");
                    collectApi.reg(0, "", 0);
                    mBLAuth = tourist;
                    onTouristLoginSuccessWithAuth(mBLAuth);
                }

            }

        }.execute(captcha);
        }
    }

    //跳转欢迎页面
    final void showWelcome() {
        ObraTixHelper helper = new ObraTixHelper((Activity) mContext);
        helper.intentWelcome4LogReg(callingpid);
    }

    //跳转游客页面
    private void intentTourist() {
        ObraTixHelper helper = new ObraTixHelper((Activity) mContext);
        helper.intentTorist4LogReg(callingpid);
    }

    //登录成功返回个人信息
    private void onLoginSuccessWithUser(UserParcelable user, ObraTixAuth auth) {

        if (null != pbd) {
            pbd.dismiss();
            pbd = null;
        }

        if (user != null) {
            saveUserInfoWithUser(user, auth);
            collectApi = new CollectApi(mContext, String.valueOf(user.uid));
            collectApi.login(0, user.nickname, 0);

            if (null != auth && auth.mCoupon != null) {
                showCoupon(auth.mCoupon);
            } else {
                finish();
            }
        }

    }

    /**
     * Used by password login, activation and one-click. It writes a fresh user record and reports
     * success under the typed username, or the server's name when username is empty. With a coupon
     * it stops at the coupon screen; otherwise it updates the remembered list and finishes.
     */
    final void onLoginSuccessWithAuth(ObraTixAuth resultBiliAuth, boolean isSaveUNamePwd) {
        if (null != pbd) {
            pbd.dismiss();
            pbd = null;
        }
        if (null != resultBiliAuth) {

            mBLAuth = resultBiliAuth;

            saveUserInfo(mBLAuth);
            String uid = mBLAuth.mMid;
            String uname;
            if (!TextUtils.isEmpty(username)) {
                uname = username;
            } else {
                uname = mBLAuth.mUName;
            }
            collectApi = new CollectApi(mContext, uid);
            collectApi.login(0, uname, 0);

            if (resultBiliAuth.mCoupon != null) {
                showCoupon(resultBiliAuth.mCoupon);
            } else {
                //主要用来存储登陆过的用户名密码列表
                UNamePwdMap uNamePwdMap = mUsernameListModel.getUNameList();
                //是否保存这次的用户名密码
                if (isSaveUNamePwd) {
                    uNamePwdMap.mUNamepwdMap.put(username, password);
                }
                mUsernameListModel.putUNamePwdMap(uNamePwdMap);

                finish();
            }

        }

    }

    /**
     * Prefills the login form from the stored user, switching the password field to the standard
     * masking transformation. Any exception while reading is only logged, so the form stays as it
     * was.
     */
    private void initForm() {
        if (model == null) {
            model = new UserModel(mContext);
        }
        try {
            UserParcelable user = model.getUserinfo();

            username = user.username;
            if (!TextUtils.isEmpty(username)) {
                edit_username_login.setText(username);
            }
            edit_passwd_login.setTransformationMethod(PasswordTransformationMethod.getInstance());
            if (!TextUtils.isEmpty(user.original_password)) {
                password = user.original_password;
                edit_passwd_login.setText(password);
            }

        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
        }

    }

    /**
     * Logs out any normal user first so that only the tourist session remains. It then updates the
     * stored tourist record in place, using the uid as text when the server name is empty (uid 42
     * gives "42").
     */
    private void onTouristLoginSuccessWithUser(TouristUserParceable user, ObraTixAuth auth) {
        ObraTixLoader.utils.loginoutUser(mContext);
        if (null != pbd) {
            pbd.dismiss();
            pbd = null;
        }
        if (null != user) {
            TouristUserParceable storedTourist = mTouristUserModel.getTouristUserinfo();

            storedTourist.access_token = user.access_token;
            storedTourist.refresh_token = user.refresh_token;
            storedTourist.expire_in = user.expire_in;
            storedTourist.last_login_time = System.currentTimeMillis();
            storedTourist.is_login = true;
            if (null != auth) {
                storedTourist.nickname = !TextUtils.isEmpty(auth.mUName) ? auth.mUName : user.uid + "";
                storedTourist.avatar = auth.mAvatar;
                storedTourist.s_avatar = auth.mBig_Avatar;
            }
            mTouristUserModel.putTouristUserinfo(storedTourist);

            String uid = String.valueOf(user.uid);
            collectApi = new CollectApi(mContext, uid);
            collectApi.login(0, user.nickname, 0);

            // With a coupon, auth is parked in mBLAuth for doAcceptCoupon and resultJson is
            // prepared, so accepting or backing out still returns the tourist result.
            if (null != auth && auth.mCoupon != null) {
                // 领取优惠券用 mBLAuth，领取后返回游客的登录结果
                mBLAuth = auth;
                try {
                    resultJson = new JSONObject().put("result", "1").put("uid", uid).put("username", storedTourist.nickname)
                            .put("nickname", storedTourist.nickname).put("access_token", storedTourist.access_token)
                            .put("expire_times", storedTourist.expire_in).put("refresh_token", storedTourist.access_token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showCoupon(auth.mCoupon);
            } else {
                intentTourist();
                finish();
            }
        }

    }

    /**
     * Completes a fresh or activated tourist login: logs out the user, stores a new tourist record
     * and builds the result JSON. Name fallback: nickname is mUName or the uid, and uname is
     * mUName or nickname, so both become the uid when the name is empty. Without a coupon the
     * result goes straight to finishing.
     */
    private void onTouristLoginSuccessWithAuth(ObraTixAuth resultBiliAuth) {
        ObraTixLoader.utils.loginoutUser(mContext);
        LogUtils.d("----resultBiliAuth----", resultBiliAuth.toString());
        if (null != pbd) {
            pbd.dismiss();
            pbd = null;
        }
        if (null != resultBiliAuth) {
            mBLAuth = resultBiliAuth;

            String result = "1";
            JSONObject resultJSon = new JSONObject();
            saveTouristInfoWithAuth(mBLAuth);
            String uid = mBLAuth.mMid;
            String access_token = mBLAuth.mAccessKey;
            String expire_in = mBLAuth.mExpires;
            String refresh_token = mBLAuth.mAccessKey;
            String nickname = !TextUtils.isEmpty(resultBiliAuth.mUName) ? resultBiliAuth.mUName : uid;
            String uname = !TextUtils.isEmpty(resultBiliAuth.mUName) ? resultBiliAuth.mUName : nickname;
            ToastUtil.showCustomToastLong(mContext,"游客" +mBLAuth.mUName+ "欢迎进入游戏");
            try {
                resultJSon.put("result", result);
                resultJSon.put("uid", uid);
                resultJSon.put("username", uname);
                resultJSon.put("nickname", nickname);
                resultJSon.put("access_token", access_token);
                resultJSon.put("expire_times", expire_in);
                resultJSon.put("refresh_token", refresh_token);
                resultJson = resultJSon;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            collectApi = new CollectApi(mContext, uid);
            collectApi.login(0, uname, 0);

            if (resultBiliAuth.mCoupon != null) {
                showCoupon(resultBiliAuth.mCoupon);
            } else {
                finishing(resultJSon);
            }
        }

    }

    /**
     * Replaces the stored tourist record entirely. mMid and mExpires must be numeric strings,
     * because Integer.valueOf and Long.valueOf throw NumberFormatException otherwise.
     */
    public void saveTouristInfoWithAuth(ObraTixAuth auth) {
        TouristUserParceable tourist = new TouristUserParceable();

        tourist.uid = Integer.valueOf(auth.mMid);
        if (auth.mUName != null) {
            tourist.nickname = auth.mUName;
        }
        tourist.access_token = auth.mAccessKey;
        tourist.refresh_token = auth.mAccessKey;
        tourist.expire_in = Long.valueOf(auth.mExpires);
        tourist.avatar = auth.mAvatar;
        tourist.s_avatar = auth.mBig_Avatar;
        tourist.last_login_time = System.currentTimeMillis();
        tourist.is_login = true;

        mTouristUserModel.putTouristUserinfo(tourist);

    }

    /**
     * Updates only token, expiry, login time and profile on the stored record, so the username and
     * saved passwords that initForm prefills are kept.
     */
    private void saveUserInfoWithUser(UserParcelable user, ObraTixAuth auth) {
        UserParcelable storedUser = model.getUserinfo();
        storedUser.access_token = user.access_token;
        storedUser.refresh_token = user.access_token;
        storedUser.expire_in = user.expire_in;
        storedUser.last_login_time = System.currentTimeMillis();
        if (null != auth) {

            storedUser.nickname = auth.mUName;
            storedUser.avatar = auth.mAvatar;
            storedUser.s_avatar = auth.mBig_Avatar;
        }
        model.putUserinfo(storedUser);
    }

    /**
     * Overwrites the stored user with a new record: the name comes from mUser, and the password
     * field is stored as both original and current password, which initForm prefills next time.
     * The only caller passes mBLAuth itself, so the mUName check reads the same object.
     */
    public void saveUserInfo(ObraTixAuth mBiliAuth) {
        UserParcelable user = new UserParcelable();

        user.uid = Integer.valueOf(mBiliAuth.mMid);
        if (mUser.username != null) {
            user.username = mUser.username.toString();
        }
        if (mBLAuth.mUName != null) {
            user.nickname = mBiliAuth.mUName;
        }

        user.access_token = mBiliAuth.mAccessKey;
        user.refresh_token = mBiliAuth.mAccessKey;
        user.expire_in = Long.valueOf(mBiliAuth.mExpires);
        user.avatar = mBiliAuth.mAvatar;
        user.s_avatar = mBiliAuth.mBig_Avatar;

        if (password != null) {
            user.original_password = password.toString();
            user.password = password.toString();
        }

        user.last_login_time = System.currentTimeMillis();
        model.putUserinfo(user);
        LogUtils.d(model.getUserinfo().toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BiliLink登录回调
        if (requestCode == BiliActivityRequestCode) {

            if (resultCode == RESULT_CANCELED) {
                showLogin();
                if (null != pbd) {
                    pbd.dismiss();
                    pbd = null;
                }
                ToastUtil.showCustomToastLong(mContext, "授权登录失败：用户取消授权");
            } else {

                String access_key = data.getExtras().getString("access_key");
                if (access_key == null) {
                    showLogin();
                    if (null != pbd) {
                        pbd.dismiss();
                        pbd = null;
                    }
                    ToastUtil.showCustomToastLong(mContext, "授权登录失败:用户取消授权");
                } else {
                    ObraTixLoader.utils.loginoutTourist(mContext);
                    mUser.access_token = access_key;
                    new AsyncTask<UserParcelable, String, ObraTixAuth>() {


                        @Override
                        protected ObraTixAuth doInBackground(UserParcelable... params) {

                            ObraTixAuth data = null;
                            try {
                                UserParcelable user = params[0];
                                data = ObraTixLoader.authApi.callRenewToken(mContext, user.access_token);
                                if (!data.mActivate) {
                                    mBLAuth = data;

                                    Message msg = new Message();
                                    msg.what = ENTRANCE_FROM_ACTIVATE;
                                    mHandler.sendMessage(msg);
                                    data = null;

                                }
                            } catch (ObraTixExceptionCode e) {
                                e.printStackTrace();
                                String errorMessage = e.getMessage();
                                if (e.mCode != ObraTixExceptionCode.E_FAIL)
                                    errorMessage = ObraTixExceptionCode.getErrorMessage(e);
                                publishProgress("登录失败: " + errorMessage);
                                collectApi = new CollectApi(mContext, "");
                                collectApi.login(1, mUser.access_token, e.mCode);

                                return null;
                            } catch (HttpException | IOException e) {
                                publishProgress("登录失败: 请检查网络");
                                collectApi = new CollectApi(mContext, "");
                                collectApi.login(1, mUser.access_token, -1);

                                return null;
                            }
                            return data;
                        }

                        @Override
                        protected void onProgressUpdate(String... values) {
                            if (values != null) {
                                ToastUtil.showCustomToastLong(mContext, values[0]);
                            }
                        }

                        @Override
                        protected void onPostExecute(ObraTixAuth resultBiliAuth) {
                            if (pbd != null) {
                                pbd.dismiss();
                                pbd = null;
                            }

                            if (resultBiliAuth != null) {
                                // username is cleared before success, so onLoginSuccessWithAuth
                                // reports the server's name. With the save flag false, no
                                // credential pair is remembered.
                                username = "";
                                onLoginSuccessWithAuth(resultBiliAuth, false);
                                LogUtils.d("onActivityResult", mUser.toString());
                                mUser.username = username;
                                mUserinfoCacheModel.saveUserCacheWithUid(mUser, resultBiliAuth);
                                showWelcome();
                            }
                        }

                    }.execute(mUser);

                }
            }
        }
    }


    //显示用户名列表PopupWindow
    private void showUserPopupWindowOptimized() {
        if (null == mUserPopupWindow || !mUserPopupWindow.isShowing()) {
            if (mUserPopupWindow == null) {
                View rootView = getLayoutInflater().inflate(R.layout.obratix_username_list, null);
                ListView usernameListView = (ListView) rootView.findViewById(R.id.obratix_id_username_list);
                usernameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String user = mUserAutoViewAdapter.mList.get(position);
                        edit_username_login.setText(user + "");
                        UNamePwdMap uNamePwdMap = mUsernameListModel.getUNameList();
                        String pwd = uNamePwdMap.mUNamepwdMap.get(user);
                        edit_passwd_login.setText(pwd + "");
                        dismissUserPopupWindow();
                    }
                });

                mUserAutoViewAdapter = new UserAutoViewAdapter(mContext);

                mUserAutoViewAdapter.setDelOnClickListener(new UserAutoViewAdapter.DelOnClickListener() {

                    @Override
                    public void delOnClick(View view, int pos) {
                        String user = mUserAutoViewAdapter.mList.get(pos);
                        UNamePwdMap uNamePwdMap = mUsernameListModel.getUNameList();
                        uNamePwdMap.mUNamepwdMap.remove(user);
                        mUsernameListModel.putUNamePwdMap(uNamePwdMap);
                        mUserAutoViewAdapter.mList.remove(user);
                        mUserAutoViewAdapter.notifyDataSetChanged();
                        mUserPopupWindow.update();
                    }
                });
                usernameListView.setAdapter(mUserAutoViewAdapter);
                mUserList = new ArrayList<String>();


                mUserMap = mUsernameListModel.getUNameList().mUNamepwdMap;
                for (String key : mUserMap.keySet()) {
                    mUserList.add(key);
                }
                mUserAutoViewAdapter.mList.addAll(mUserList);
                int width = edit_username_login.getWidth();
                int height = loginMainLayout.getHeight();
                mUserPopupWindow = new PopupWindow(rootView, width, (int) (height * 0.5f));
                mUserPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mUserPopupWindow.setFocusable(true);
                mUserPopupWindow.setOutsideTouchable(false);
                mUserPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        switchImg_username_more.setStatus(SwitchImg.HIDE);
                    }
                });
            }

            mUserPopupWindow.update();
            mUserPopupWindow.showAsDropDown(edit_username_login);
        }
    }


    //关闭用户名列表PopupWindow
    private void dismissUserPopupWindow() {
        if (null != mUserPopupWindow) {
            mUserPopupWindow.dismiss();
        }
    }

    /**
     * Dismisses every checker thread that exists, including ones from an earlier instance, since
     * the fields are static. Both offline fallbacks call it before starting their own thread.
     */
    final void threadDismiss() {
        if (null != mOneLoginCheckedThread) {
            ((CheckedThread) mOneLoginCheckedThread).dismiss();
        }
        if (null != mLoginCheckedThread) {
            ((CheckedThread) mLoginCheckedThread).dismiss();
        }
        if (null != mTouristLoginCheckedThread) {
            ((CheckedThread) mTouristLoginCheckedThread).dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        if (currLayout == ENTRANCE_FROM_COUPON) {
            finishing(resultJson);
        } else if (currLayout == ENTRANCE_FROM_REG_UNAME) {
            showRegister();
        } else if (currLayout == ENTRANCE_FROM_CAPTCHA_FROM_REG_UNAME) {
            showUnameReg();
        } else if (currLayout == ENTRANCE_FROM_CAPTCHA_FROM_TOURIST) {
            showLogin();
        } else if (currLayout == ENTRANCE_FROM_CAPTCHA_FROM_RESET_PWD) {
            showResetPwd();
        } else if (currLayout == ENTRANCE_FORM_RESET_PWD) {
            showLogin();
        } else if (currLayout == ENTRANCE_FROM_CAPTCHA_FROM_REG) {
            showRegister();
        } else if (currLayout == ENTRANCE_FROM_CAPTCHA_FROM_REG_SUBMIT) {
            showSubmitRegister();
        } else if (currLayout == ENTRANCE_FROM_REG_SUBMIT) {
            showRegister();
        } else if (currLayout == ENTRANCE_FROM_CAPTCHA_FROM_REG) {
            showRegister();
        } else if (entrance == ENTRANCE_FROM_LOGIN) {

            if (currLayout != ENTRANCE_FROM_LOGIN && currLayout != ENTRANCE_FROM_ONECLICK) {
                showLogin();
            } else {
                JSONObject json = new JSONObject();
                try {
                    json.put("result", -1);
                    json.put("error_msg", "用户取消登录");
                    json.put("error_code", 6001);
                } catch (Exception e) {
                    LogUtils.printExceptionStackTrace(e);
                }
                finishing(json);
            }
        } else if (entrance == ENTRANCE_FROM_ONECLICK) {

            if (currLayout == ENTRANCE_FROM_ONECLICK) {
                JSONObject json = new JSONObject();
                try {
                    json.put("result", -1);
                    json.put("error_msg", "用户取消登录");
                    json.put("error_code", 6001);
                } catch (Exception e) {
                    LogUtils.printExceptionStackTrace(e);
                }
                finishing(json);
            } else {
                showOneClick();
            }
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("result", -1);
                json.put("error_msg", "用户取消注册");
                json.put("error_code", 6001);
            } catch (Exception e) {
                LogUtils.printExceptionStackTrace(e);
            }
            finishing(json);
        }
    }

    /**
     * Puts the result string under the calling pid when there is one, then wakes every thread
     * waiting on that pid's lock object. With no lock registered, synchronized throws and the
     * catch swallows it, so finish still runs. mHandler is set to null so late replies stop
     * switching screens.
     */
    protected void finishing(JSONObject resultJson) {

        if (resultJson!=null)
        ObraTixHelper.resultMap.put(callingpid, resultJson.toString());

        Integer lock = ObraTixHelper.lockMap.get(callingpid);
        try {
            synchronized (lock) {
                lock.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHandler = null;

        finish();
    }

    @Override
    protected void onDestroy() {
        if (pbd != null) {
            pbd.dismiss();
            pbd = null;
        }
        if (mUserPopupWindow != null) {
            mUserPopupWindow.dismiss();
            mUserPopupWindow = null;
        }
        if (null != mShowPopupWindowUtils)
            mShowPopupWindowUtils.close();

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (btn_obtain_reg_countDownTimer != null) {
            btn_obtain_reg_countDownTimer.cancel();
            btn_obtain_reg_countDownTimer = null;
        }
        if (reset_pwd_obtain_countDownTimer != null) {
            reset_pwd_obtain_countDownTimer.cancel();
            reset_pwd_obtain_countDownTimer = null;
        }

        super.onDestroy();
    }

    /**
     * Shared click handler for the code buttons. If CheckUtils.checkFormTel accepts the number, it
     * shows the dialog, requests a code with the stored captcha and reset flag, and disables the
     * given buttons until doGetPhoneCaptcha completes.
     */
    class Log_Reg_BtnObtion_OnClickListener implements View.OnClickListener {

        private TextView edit;
        private String captcha;
        private String reset_pwd;
        private Button[] btnArray;
        private CountDownTimer mCountDownTimer;

        public Log_Reg_BtnObtion_OnClickListener(TextView edit, String captcha, String reset_pwd, CountDownTimer countDownTimer, Button... btnArray) {
            this.edit = edit;
            this.captcha = captcha;
            this.reset_pwd = reset_pwd;
            this.mCountDownTimer = countDownTimer;
            this.btnArray = btnArray;
        }

        @Override
        public void onClick(View v) {
            if (CheckUtils.checkFormTel(mContext, edit)) {
                pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);
                doGetPhoneCaptcha(edit, captcha, reset_pwd);
                for (Button btn : btnArray)
                    btn.setClickable(false);
            }
        }
    }

       /*
        * 主要Handler
        */

    Handler mHandler = new Log_Reg_Handler(this);
    /**
     * Created in a field initializer on the main thread, so messages posted by background tasks
     * run their show method on the UI thread. It holds the activity directly, and finishing drops
     * the activity's reference to it.
     */
    static class Log_Reg_Handler extends Handler {
        private Login_RegActivity mActivity;
        public Log_Reg_Handler(Login_RegActivity activity) {
            this.mActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity != null) {
                switch (msg.what) {
                    case SHOW_CAPTCHA:
                        mActivity.showCaptcha();
                        break;
                    case SHOW_RESET_PWD:
                        mActivity.showResetPwd();
                        break;
                    //显示注册后页面手机号
                    case SHOW_REG_SUBMIT:
                        mActivity.showSubmitRegister();
                        break;
                    case ENTRANCE_FROM_ACTIVATE:
                        mActivity.showActivate();
                        break;
                }
            }
        }
    }
}
