/*
 * Runs a guest-account screen inside one activity: a welcome view where the guest continues,
 * switches account or starts an upgrade, a bind form that turns the guest into a phone-number
 * account, and an image-captcha view the server can demand before it sends an SMS code. onCreate
 * copies host-supplied settings from the intent extras into CoreModel statics and wires the
 * welcome and area widgets. The show methods swap visibility and set currLayout. Network calls run
 * in AsyncTasks, and the SMS request posts SHOW_TOURIST_BIND or SHOW_CAPTCHA through
 * TouristHandler so the view switch happens on the main thread. Leaving from the welcome view
 * hands the guest's tokens back as JSON and wakes the caller that waits on a lock.
 */
package com.obratix.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obratix.android.ObraTixLoader;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.api.CollectApi;
import com.obratix.android.helper.ObraTixHelper;
import com.obratix.android.model.CoreModel;
import com.obratix.android.model.TouristUserModel;
import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.utils.AreaDefault;
import com.obratix.android.utils.CheckUtils;
import com.obratix.android.utils.DialogUtil;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.R;
import com.obratix.android.utils.ShowPopupWindowUtils;
import com.obratix.android.utils.ToastUtil;
import com.obratix.android.widget.SwitchImg;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity that swaps three stacked layouts (welcome, bind/upgrade, image captcha). currLayout
 * records which one is showing and drives both the slide animations and back navigation. The login
 * result goes back to the caller through ObraTixHelper maps keyed by callingpid.
 */
public class TouristActivity extends BaseActivity {
	
	private ImageButton login_close;
	private ImageButton login_back;
	private TextView title;
	/**
	 * Read from the "CallingPid" extra, so it stays 0 when that key is absent. It is the key for
	 * ObraTixHelper.resultMap and lockMap in finishing, and is passed to the helper intents on
	 * switch and on bind success.
	 */
	private int callingpid; // 调用者的进程id
	private View touristMainLayout;
	private View titleLayout;// 标题栏布局
	private View areaLayout;// 地区布局
	private Button btn_tourist_wel_up;// 游客引导页的升级
	private Bundle mBundle;
	private TouristUserModel mTouristUserModel;
	private TouristUserParceable mTouristUser;
	private ProgressDialog pbd;
	private CollectApi collectApi;
	private ShowPopupWindowUtils mShowPopupWindowUtils;
	private Animation anim_to_left;
	private Animation anim_from_right;

	/**
	 * These three values are the states of currLayout. Because an int field starts at 0, the
	 * activity counts as being on the welcome view before any show method runs, which is what
	 * onBackPressed relies on when extras are missing.
	 */
	private final int ENTRANCE_FROM_TOURIST_WEL=0;
	private final int ENTRANCE_FROM_TOURIST_BIND=1;
	private final int ENTRANCE_FROM_CAPTCHA_FROM_BIND=101;
	/**
	 * Each show method reads this before overwriting it, to pick the slide direction, so the old
	 * value must still be in place while the animations are chosen.
	 */
	private int currLayout;
	private int entrance;
	//绑定布局
	private View touristBindLayout; 
	private EditText edit_username_bind;
	private EditText edit_captcha_bind;
	private EditText edit_password_bind;
	private ImageButton bind_usernameDel;
	private ImageButton bind_captchaDel;
	private SwitchImg bind_switchImg;
	private CheckBox checkboxAgree_bind;
	private Button buttonAgreement_bind;
	private Button submit_bind;
	private Button bind_obtain;//绑定的获取按钮
	private RelativeLayout obratix_id_reg_area_rl;
	private TextView obratix_id_reg_area_name;
	private CheckUtils.EditCountDownTimer edit_obtain_countDownTimer;
	//游客引导布局
	private View touristWelLayout;
	private TextView textTouriSwitch;
	private TextView textTouriEnter;
	private TextView textNameTourist;
	//验证码布局
	private View touristCaptchaLayout;
	private EditText editCaptcha;
	private ImageView imgCaptcha;
	private Button btnCaptcha;
	
	//显示验证码
	private static final int SHOW_CAPTCHA =1001;
	//显示游客绑定界面
	private static final int SHOW_TOURIST_BIND = SHOW_CAPTCHA+1;
	/**
	 * Created in the constructor, so it exists before onCreate and is bound to the looper of the
	 * thread that builds the activity. onDestroy sets it to null, which is why background code
	 * copies it to a local and checks it before sending.
	 */
	private Handler mHandler;
	private Context mContext = this;

	public TouristActivity(){
		mHandler = new TouristHandler(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obratix_activity_tourist);
		touristMainLayout = findViewById(R.id.obratix_touristMainLayout);
		
		// 用户数据
		this.mTouristUserModel = new TouristUserModel(mContext);
		
		titleLayout = findViewById(R.id.obratix_titleLayout);
		areaLayout = findViewById(R.id.obratix_areaLayout);
		touristWelLayout =findViewById(R.id.obratix_touristWelLayout);
		touristBindLayout = findViewById(R.id.obratix_touristBindLayout);
		touristCaptchaLayout = findViewById(R.id.obratix_touristCaptchaLayout);
		
		login_close = (ImageButton) findViewById(R.id.obratix_title_close);
		login_back = (ImageButton) findViewById(R.id.obratix_title_back);
		title = (TextView) findViewById(R.id.obratix_title_content);
		
		//默认不显示，关闭
		login_close.setVisibility(View.GONE);
		titleLayout.setVisibility(View.GONE);
		
		//游客引导界面
		Intent intent =this.getIntent();
		mBundle = intent.getExtras();
		
		
		// With no extras nothing below runs: no listeners, no CoreModel settings and no area
		// label. Back then takes the welcome branch of onBackPressed.
		if(mBundle!=null){
			// Only the "tourist" value wires the welcome view. Any other value skips to the
			// settings reads, leaving the welcome widgets unbound.
			if(mBundle.getString("intent").equals("tourist")){
				textTouriSwitch =(TextView)findViewById(R.id.obratix_id_tourist_switch);
				textNameTourist =(TextView)findViewById(R.id.obratix_tourist_name);
				textTouriEnter =(TextView)findViewById(R.id.obratix_id_tourist_enter);
				btn_tourist_wel_up = (Button) findViewById(R.id.obratix_id_tourist_wel_up);
				
				
				//初始化游客名称
				mTouristUser = mTouristUserModel.getTouristUserinfo();
				// The name falls back to the uid when the nickname is empty. For example, an empty
				// nickname with uid 12345 gives "" + 12345 = "12345". The same rule is used for
				// the result JSON in onBackPressed.
				if(mTouristUser!=null){
					String username ="";
					if(!TextUtils.isEmpty(mTouristUser.nickname)){
						username =mTouristUser.nickname;
					}else{
						username  +=mTouristUser.uid;
					}
					textNameTourist.setText(username);
				}
				//游客切换
				textTouriSwitch.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						//退出
						ObraTixLoader.utils.loginout(mContext);
						//切换
						ObraTixHelper sdkIntent = new ObraTixHelper((Activity)mContext);
						// Logs out first, then opens login/register for the same calling process
						// and finishes without calling finishing, so no result JSON is stored from
						// this path.
						sdkIntent.intentLogReg4Torist(callingpid);
						finish();
					}
				});
				//游客直接进入游戏
				textTouriEnter.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						//直接与返回按钮一致
						onBackPressed();
					}
				});
				//游客升级
				btn_tourist_wel_up.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showTouristBind();
						

					}

					
				});
				
				// currLayout is still 0 at this point, so showTouristWel runs no slide animation
				// on first display.
				showTouristWel();
			}
			// Bundle.getString returns null for absent keys, so missing settings become null
			// statics rather than exceptions. callingpid is set here, after the welcome listeners
			// were attached, but those listeners read the field only when clicked, so they see
			// this value.
			try {
				//得到SdkDemo过来的appId
				CoreModel.appId = mBundle.getString("appId");
				//得到SdkDemo过来的渠道名称
				CoreModel.channel = mBundle.getString("channel");
				//得到SdkDemo过来的服务器id
				CoreModel.serverId = mBundle.getString("serverId");
				//得到SdkDemo过来的商户id
				CoreModel.merchantId = mBundle.getString("merchantId");
				//得到SdkDemo过来的登录key
				CoreModel.key = mBundle.getString("key");
				//得到SdkDemo过来的appKey
				CoreModel.appKey = mBundle.getString("appKey");
				// 接收登录主进程的id
				callingpid = mBundle.getInt("CallingPid");
			} catch (Exception e) {
				e.printStackTrace();
			}

			//后退
			login_back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//返回
					onBackPressed();
				}});
			
			//获取游戏的地区标识，供游客绑定
			obratix_id_reg_area_rl = (RelativeLayout) findViewById(R.id.obratix_id_reg_area_rl);
			obratix_id_reg_area_name = (TextView) findViewById(R.id.obratix_id_reg_area_name);
			// The area label starts on the chosen country, the one the requests send.
			obratix_id_reg_area_name.setText(AreaDefault.mCountries.get(AreaDefault.index).getCname());
			//弹出地区
			mShowPopupWindowUtils = new ShowPopupWindowUtils(mContext, obratix_id_reg_area_name, titleLayout,touristMainLayout,titleLayout);

			//弹出地区对话框
			obratix_id_reg_area_rl.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					mShowPopupWindowUtils.showAreaPopupWindowOptimized();
					
				}
				
			});
			
		}

	}

	/**
	 * 
	 * @Title: showTouristBind
	 * @Description: 显示游客升级，登录注册的全屏布局页面
	 * @return void 返回类型
	 */
	private void showTouristBind(){

		
		touristBindLayout.setVisibility(View.VISIBLE);
		// Going from welcome to bind slides the welcome view out to the left and the bind view in
		// from the right. Coming back from captcha reverses the direction. Any other previous
		// state shows the bind view with no animation.
		if(currLayout==ENTRANCE_FROM_TOURIST_WEL){//页面跳跃
			
			anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_to_left);
			anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_from_right);
			touristWelLayout.setAnimation(anim_to_left);
			touristBindLayout.setAnimation(anim_from_right);
			
			anim_to_left.start();
			anim_from_right.start();
		}else if(currLayout==ENTRANCE_FROM_CAPTCHA_FROM_BIND){
			anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_from_left);
			anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_to_right);
			touristBindLayout.setAnimation(anim_to_left);
			touristCaptchaLayout.setAnimation(anim_from_right);
			
			anim_to_left.start();
			anim_from_right.start();
		}
		title.setText("升级");
		areaLayout.setVisibility(View.VISIBLE);
		titleLayout.setVisibility(View.VISIBLE);
		login_close.setVisibility(View.GONE);// 默认不显示
		login_back.setVisibility(View.VISIBLE);
		touristWelLayout.setVisibility(View.GONE);
		touristCaptchaLayout.setVisibility(View.GONE);

		
		// Set only after the animation choice above, which needs the previous state.
		currLayout =ENTRANCE_FROM_TOURIST_BIND;


		// The null check on the first field makes the lookups and listeners below run once. Later
		// calls only swap views and clear fields.
		if(edit_username_bind==null){/*绑定界面绑定*/
			edit_username_bind = (EditText) findViewById(R.id.obratix_edit_username_bind);

			edit_captcha_bind = (EditText) findViewById(R.id.obratix_edit_captcha_bind);
			edit_password_bind = (EditText) findViewById(R.id.obratix_edit_password_bind);
			bind_usernameDel = (ImageButton) findViewById(R.id.obratix_bind_usernameDel);
			bind_captchaDel = (ImageButton) findViewById(R.id.obratix_bind_captchaDel);
			bind_switchImg = (SwitchImg)findViewById(R.id.obratix_bind_switchImg);
			checkboxAgree_bind = (CheckBox)findViewById(R.id.obratix_id_checkboxAgree_bind);
			buttonAgreement_bind =(Button)findViewById(R.id.obratix_id_buttonAgreement_bind);
			submit_bind = (Button)findViewById(R.id.obratix_Submit_bind);
			bind_obtain=(Button)findViewById(R.id.obratix_id_bind_obtain);//获取验证码
			
			edit_username_bind.setOnTouchListener(new CheckUtils.EditDel_OnTouchListener(edit_username_bind, bind_usernameDel));
			edit_username_bind.setOnFocusChangeListener(new CheckUtils.EditDel_OnFocusChangeListener(bind_usernameDel));
			edit_username_bind.addTextChangedListener(new CheckUtils.Edit_TextWatcher(bind_usernameDel));
			
			edit_captcha_bind.setOnTouchListener(new CheckUtils.EditDel_OnTouchListener(edit_captcha_bind, bind_captchaDel));
			edit_captcha_bind.setOnFocusChangeListener(new CheckUtils.EditDel_OnFocusChangeListener(bind_captchaDel));
			edit_captcha_bind.addTextChangedListener(new CheckUtils.Edit_TextWatcher(bind_captchaDel));
			
			// When the password field gains focus, the other fields have lost theirs, so both
			// clear buttons are hidden together.
			edit_password_bind.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						bind_usernameDel.setVisibility(View.GONE);
						bind_captchaDel.setVisibility(View.GONE);
					}
				}
			});
			bind_usernameDel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					edit_username_bind.setText("");
				}
			});
			bind_captchaDel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					edit_captcha_bind.setText("");
				}
			});
			//协议注册按钮
			buttonAgreement_bind.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showAgreement();
				}
			});
			//切换是否可见
			bind_switchImg.setOnStatusChangeListener(new CheckUtils.SwitchEdit_OnStatusChangeListener(edit_password_bind));
			bind_switchImg.setStatus(SwitchImg.SHOW);
			
			//提交
			submit_bind.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The progress dialog and the request start only when checkFormReg accepts the
					// phone, code, password and agreement checkbox. The dialog is dismissed in the
					// task's onPostExecute.
					if (CheckUtils.checkFormReg(mContext, edit_username_bind,
							edit_captcha_bind, edit_password_bind, checkboxAgree_bind)) {
						pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...",
								true, false);
						doToursitBind();
					}
				}
			});
			// The countdown is tied to the obtain button and is started only from
			// doGetPhoneCaptcha after a successful send.
			edit_obtain_countDownTimer = new CheckUtils.EditCountDownTimer(bind_obtain);
			//获取验证码
			bind_obtain.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(CheckUtils.checkFormTel(mContext,edit_username_bind)){
						pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...",
								true, false);
						// The first request sends no image captcha and no reset value. If the
						// server asks for one, the captcha view is shown and the request is sent
						// again from there.
						doGetPhoneCaptcha(edit_username_bind,"","");
						// The button stays unclickable until the background task re-enables it, on
						// success or on any error, which blocks a double send.
						bind_obtain.setClickable(false);
					}
					
				}
			});
		}
		// Code and password are cleared on every show while the phone number is kept, so returning
		// from the captcha view keeps the number entered.
		edit_captcha_bind.setText("");
		edit_password_bind.setText("");
	}

	/**
	 * 
	 * @Title: showTouristWel
	 * @Description: 显示游客引导页面界面
	 * @return void 返回类型
	 */
	private void showTouristWel(){

		
		touristWelLayout.setVisibility(View.VISIBLE);
		// Only the return from the bind view animates. Any other state just shows the welcome
		// view.
		if(currLayout==ENTRANCE_FROM_TOURIST_BIND){//页面跳跃
			
			anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_from_left);
			anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_to_right);
			touristWelLayout.setAnimation(anim_to_left);
			touristBindLayout.setAnimation(anim_from_right);
			
			anim_to_left.start();
			anim_from_right.start();
		}

		areaLayout.setVisibility(View.GONE);
		titleLayout.setVisibility(View.GONE);
		touristBindLayout.setVisibility(View.GONE);
		touristCaptchaLayout.setVisibility(View.GONE);
		login_close.setVisibility(View.GONE);// 默认不显示
		login_back.setVisibility(View.VISIBLE);
		entrance = ENTRANCE_FROM_TOURIST_WEL;

		// With this state, onBackPressed stops stepping back and returns the guest result instead.
		currLayout =ENTRANCE_FROM_TOURIST_WEL;
	}
	/**
	 * @Title: showCaptcha
	 * @Description: 显示游客升级验证码
	 * @return void 返回类型
	 */
	private void showCaptcha() {
		
		
		// Opened by TouristHandler when the SMS request reports that an image captcha is required.
		touristCaptchaLayout.setVisibility(View.VISIBLE);
		titleLayout.setVisibility(View.VISIBLE);
		title.setText("验证");
		if(editCaptcha==null){//初始化验证码
			editCaptcha = (EditText)findViewById(R.id.obratix_captcha_edit);
			imgCaptcha = (ImageView)findViewById(R.id.obratix_captcha_img);
			btnCaptcha = (Button)findViewById(R.id.obratix_captcha_login);
		}
		// The input is emptied and doGetCaptcha is called with the image view on every show, so
		// each visit starts from an empty entry.
		editCaptcha.setText("");
		doGetCaptcha(imgCaptcha);
		// Only this branch changes the state to the captcha view and attaches the submit listener.
		// Each pass replaces the earlier listener.
		if(currLayout==ENTRANCE_FROM_TOURIST_BIND){//页面跳跃
			anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_to_left);
			anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_from_right);
			touristCaptchaLayout.setAnimation(anim_from_right);
			touristBindLayout.setAnimation(anim_to_left);
			
			

			currLayout =ENTRANCE_FROM_CAPTCHA_FROM_BIND;
			btnCaptcha.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String captcha = editCaptcha.getText().toString();
					if(TextUtils.isEmpty(captcha)){
						ToastUtil.showCustomToast(mContext,"请输入验证码");
					}else{
						// The input is uppercased before sending. For example, "ab3x" becomes
						// "AB3X".
						captcha = captcha.toUpperCase(Locale.getDefault());
						LogUtils.d("captcha", captcha);
						pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...",
								true, false);
						// The same phone field is passed, so success both returns to the bind view
						// and starts the countdown on the obtain button.
						doGetPhoneCaptcha(edit_username_bind,captcha,"");	
					}
					
				}
			});	
		}
		anim_to_left.start();
		anim_from_right.start();
		areaLayout.setVisibility(View.GONE);
		touristBindLayout.setVisibility(View.GONE);		
		login_close.setVisibility(View.GONE);// 默认不显示
		login_back.setVisibility(View.VISIBLE);
		
		
	}
	

	/**
	 * 获取手机验证
	 */
	protected void doGetPhoneCaptcha(final TextView edit,
			final String captcha, final String reset_pwd) {
		// The phone number and country id are captured on the main thread when the call is made.
		// The country id comes from the currently selected area.
		final String tel = edit.getText().toString().trim();
		final String country_id = String.valueOf(AreaDefault.mCountries
				.get(AreaDefault.index).getId());
		
		
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... args) {
				try {

					/** 1. 请求发送手机验证码 */
					ObraTixLoader.authApi.callPhoneCaptcha(
							mContext, tel, country_id, captcha, reset_pwd);
					// 2.显示信息
					publishProgress("已发送验证码");
					
					// On success the handler switches to the bind view on the main thread. When
					// the request came from the bind view itself, this reruns showTouristBind,
					// which clears the code and password fields again.
					Message msg = new Message();
					msg.what = SHOW_TOURIST_BIND;
					Handler handler = mHandler;
					if (handler != null) {
						handler.sendMessage(msg);
					}
					bind_obtain.setClickable(true);
					// The countdown only runs when the request came from the bind username field.
					// The captcha-layout resubmit also passes that field, so it starts there too.
					// Copied to a local like mHandler: onDestroy sets the timer to null.
					CheckUtils.EditCountDownTimer timer = edit_obtain_countDownTimer;
					if(edit==edit_username_bind && timer != null){
						timer.start();
					}
					
				} catch (ObraTixExceptionCode e) {
					bind_obtain.setClickable(true);
					
					// -105: 需要图形验证码
					if(e.mCode == ObraTixExceptionCode.E_CAPTCHA_IS_NOT_MATCH){
						Message msg = new Message();
						msg.what = SHOW_CAPTCHA;
						Handler handler = mHandler;
						if (handler != null) {
							handler.sendMessage(msg);
						}
					}else{
						int iCode = e.mCode;
						String message = e.getMessage();				
						// For E_FAIL the exception's own message is shown. Every other code is
						// mapped through getErrorMessage.
						if (e.mCode != ObraTixExceptionCode.E_FAIL) {
							message = ObraTixExceptionCode.getErrorMessage(iCode);
						}
						publishProgress("获取验证码失败，" + message);
						bind_obtain.setClickable(true);
					}
					
				}
				// The result is always null. onPostExecute only needs to close the shared progress
				// dialog.
				return null;
			}

			@Override
			protected void onProgressUpdate(String... values) {
				if (values != null) {
					ToastUtil.showCustomToastLong(mContext, values[0]);
				}
			}

			protected void onPostExecute(String result) {
				
				// pbd is shared by every request. Setting it to null after dismissal keeps a later
				// task from dismissing it twice.
				if (pbd != null) {
					pbd.dismiss();
					pbd = null;
				}
			}
		}.execute();
	}
	/**
	 * 
	 * @Title: doToursitBind
	 * @Description: 游客升级绑定
	 * @return void 返回类型
	 */
	private void doToursitBind() {
		// All inputs are read on the main thread before the task starts. The access key comes from
		// the guest record loaded in onCreate.
		final String tel = edit_username_bind.getText().toString().trim();
		final String country_id = String.valueOf(AreaDefault.mCountries
				.get(AreaDefault.index).getId());
		final String captcha = edit_captcha_bind.getText().toString().trim();
		final String access_key =mTouristUser.access_token;
		final String pwd = edit_password_bind.getText().toString().trim();
		new AsyncTask<String, String, Boolean>() {

			@Override
			protected Boolean doInBackground(String... args) {
				// This stays null when the call throws, and onPostExecute treats null the same as
				// false, so only a true result counts as success.
				Boolean reg = null;
				try {
					reg = ObraTixLoader.authApi.callTouristBind(mContext, tel,
							country_id, captcha, access_key, pwd);
				} catch (ObraTixExceptionCode e) {
					int iCode = e.mCode;
					String message = e.getMessage();
					if (e.mCode != ObraTixExceptionCode.E_FAIL) {
						message = ObraTixExceptionCode.getErrorMessage(iCode);
					}
					publishProgress("升级失败," + message);
				}
				return reg;
			}

			@Override
			protected void onProgressUpdate(String... values) {
				if (values != null) {
					ToastUtil.showCustomToastLong(mContext, values[0]);
				}
			}

			protected void onPostExecute(Boolean result) {
				if (pbd != null) {
					pbd.dismiss();
					pbd = null;
				}
				// On success the account is recorded, the stored guest record is cleared, and the
				// login screen is opened with the new phone number and password. The activity
				// finishes without writing to resultMap.
				if (result != null && result) {
					// 收集注册账号
					collectApi = new CollectApi(mContext);
					//注意，升级成功后，游客模式就无效了
					collectApi.reg(0, tel, 0);
					ToastUtil.showCustomToast(mContext,"升级成功");
					//清除游客信息
					mTouristUserModel.clear();
					// 升级成功后返回登录界面
					ObraTixHelper obraTixHelper = new ObraTixHelper((Activity)mContext);
					obraTixHelper.intentLogReg4BindSuccess(callingpid, tel, pwd);
					finish();
				}
			}
		}.execute();
	}

	@Override
	public void onBackPressed() {
		// Back goes one step: bind goes to welcome, and captcha goes to bind. Only from welcome,
		// or with no extras, does back end the activity with a result.
		if (currLayout == ENTRANCE_FROM_TOURIST_BIND) {
			showTouristWel();
		} else if (currLayout == ENTRANCE_FROM_CAPTCHA_FROM_BIND) {
			showTouristBind();
		} else {
			
			// The guest record is read again here rather than reusing the copy from onCreate,
			// which is not loaded when extras are missing or the intent is not "tourist".
			mTouristUser = mTouristUserModel.getTouristUserinfo();
			JSONObject resultJSon = new JSONObject();
			// Every value is stored as a string, including result "1", the uid and expire_in.
			String result = "1";
			String uid =String.valueOf(mTouristUser.uid);
			String access_token =mTouristUser.access_token;
			String expire_in =String.valueOf(mTouristUser.expire_in);
			String refresh_token =mTouristUser.access_token;
			String uname;
			if(!TextUtils.isEmpty(mTouristUser.nickname)){
				uname =mTouristUser.nickname;
			}else{
				uname =mTouristUser.uid+"";
			}
			 try {
				resultJSon.put("result",result);
				resultJSon.put("uid", uid);
				resultJSon.put("username", uname);
				resultJSon.put("nickname", uname);
				resultJSon.put("access_token", access_token);
				resultJSon.put("expire_times", expire_in);
				resultJSon.put("refresh_token", refresh_token);
				
			} catch (JSONException e) {
				LogUtils.printExceptionStackTrace(e);
			}
			finishing(resultJSon);
		}
	}
	
	protected void finishing(JSONObject reJson) {
		// A null JSON skips storing a result but still wakes the waiter and finishes.
		if (reJson != null) {
			ObraTixHelper.resultMap.put(callingpid, reJson.toString());
		}
		// The waiting caller blocks on the Integer stored in lockMap under the same callingpid.
		// notifyAll must be called while holding that object's monitor, hence the synchronized
		// block. If no lock is registered, synchronizing on null throws NullPointerException,
		// which the catch absorbs so the activity still finishes.
		Integer lock = ObraTixHelper.lockMap.get(callingpid);
		try {
			synchronized (lock) {
				lock.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// Dropping queued messages stops a late SHOW_TOURIST_BIND or SHOW_CAPTCHA from switching
		// views on a destroyed activity. Nulling the field tells running tasks not to send more.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		// Cancelling stops the countdown from updating the button after destroy, and nulling it
		// keeps a late task from restarting it.
		if(edit_obtain_countDownTimer !=null){
			edit_obtain_countDownTimer.cancel();
			edit_obtain_countDownTimer = null;
		}
		super.onDestroy();
	}
	/**
	 * Maps the two message codes to showTouristBind and showCaptcha so these UI changes run on the
	 * handler's looper rather than in doInBackground. Unknown codes are ignored.
	 */
	static class TouristHandler extends Handler {

		private TouristActivity mActivity;

		public TouristHandler(Activity activity) {
			mActivity = (TouristActivity) activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (null != mActivity) {

				switch (msg.what) {
				
				case SHOW_TOURIST_BIND:
					mActivity.showTouristBind();// 显示游客绑定账号界面
					break;
				case SHOW_CAPTCHA:
					mActivity.showCaptcha();// 显示验证码
					break;
				default:
					break;
				}
			}
		}
	}
}
