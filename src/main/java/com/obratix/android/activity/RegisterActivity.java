/*
 * Runs a phone-number registration flow and reports the outcome to the caller through
 * ObraTixHelper's static maps, keyed by the calling process id. It starts on the get-code panel,
 * with currLayout set to ENTRANCE_FROM_REG_GET_CAPTCHA. "Obtain" or "next" validates the number
 * and asks the server for an SMS code in an AsyncTask. If the server answers
 * E_CAPTCHA_IS_NOT_MATCH, mHandler opens the image-captcha panel, and currLayout records where the
 * user came from. A later successful request switches to the submit panel. currLayout is the
 * shared state that decides which branch each method and the background task take.
 */
package com.obratix.android.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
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
import com.obratix.android.helper.ObraTixHelper;
import com.obratix.android.model.CoreModel;
import com.obratix.android.utils.AreaDefault;
import com.obratix.android.utils.ObraTixTransformationMethod;
import com.obratix.android.utils.CheckUtils;
import com.obratix.android.utils.DialogUtil;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.R;
import com.obratix.android.utils.ShowPopupWindowUtils;
import com.obratix.android.utils.ToastUtil;
import com.obratix.android.widget.SwitchImg;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
	/**
	 * Only the four values defined just below are ever assigned to currLayout; this field itself
	 * is never read or written here.
	 */
	private int entrance;// 进入此页面的入口，0无定义，1注册、2提交注册、3获取验证码、101验证码-提交注册、102验证码-获取验证码
	private final int ENTRANCE_FROM_REG = 1;
	private final int ENTRANCE_FROM_REG_SUBMIT = 2;
	private final int ENTRANCE_FROM_REG_GET_CAPTCHA = 3;
	private final int ENTRANCE_FROM_CAPTCHA_FROM_REG_SUBMIT = 101;
	private final int ENTRANCE_FROM_CAPTCHA_FROM_REG_GET_CAPTCHA = 102;

	/**
	 * Key under which the result string is stored in resultMap and whose lock in lockMap is
	 * notified.
	 */
	private int callingpid;

	/**
	 * Message codes handled by mHandler. The background task sends them so that panel changes run
	 * through the handler instead of inside doInBackground.
	 */
	private final int SHOW_CAPTCHA = 1001;
	private final int SHOW_REG_SUBMIT = 1002;
	private final int SHOW_REG_GET_CAPTCHA = 1003;
	private Button btnCaptcha;
	private EditText editCaptcha;
	private ImageView imgCaptcha;
	private Bundle mBundle = null;
	private TextView title;
	private Button register_obtain;
	private ImageButton login_back;
	private ImageButton login_close;

	private ImageButton register_captchaDel;
	private ImageButton register_usernameDel;
	private TextView txt_tel_reg;
	private EditText edit_captcha_reg;

	private int currLayout;// 当前界面

	private View registerLayout;
	private View titleLayout;
	private View areaLayout;
	private View activity_registerLayout;
	private View captchaLayout;
	private View register_get_captchaLayout;
	private View register_submitLayout;

	private View unameRegisterLayout;

	private EditText edit_nicename_reg;
	private EditText edit_username_reg;
	private EditText edit_password_reg;
	private SwitchImg register_switchImg;
	private CheckBox checkboxAgree;// 同意服务条款
	private Button buttonAgreement;// 查看条款按钮
	private Button submit_reg;// 提交注册

	private Button reg_btn_next;
	private TextView reg_other_reg;
	private Handler mHandler;

	private ShowPopupWindowUtils mShowPopupWindowUtils;// 弹出窗口

	private Context mContext;

	private RelativeLayout obratix_id_reg_area_rl;
	private TextView obratix_id_reg_area_name;

	/**
	 * The handler is created in the constructor, so it binds to the looper of the thread that
	 * builds the activity. Only SHOW_CAPTCHA and SHOW_REG_SUBMIT do anything; any other code is
	 * ignored.
	 */
	public RegisterActivity() {
		mContext = this;
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SHOW_CAPTCHA:
					showCaptcha();
					break;
				case SHOW_REG_SUBMIT:
					showRegister_submit();
					break;
				default:
					break;
				}
			}
		};
	}

	@SuppressWarnings("static-access")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obratix_activity_register);

		registerLayout = findViewById(R.id.obratix_registerLayout);// 手机注册
		titleLayout = findViewById(R.id.obratix_titleLayout);// 标题layout
		areaLayout = findViewById(R.id.obratix_areaLayout);
		activity_registerLayout = findViewById(R.id.obratix_activity_registerLayout);
		captchaLayout = findViewById(R.id.obratix_captchaLayout);// 验证码
		register_get_captchaLayout = findViewById(R.id.obratix_register_get_captchaLayout);// 获取验证码
		register_submitLayout = findViewById(R.id.obratix_register_submitLayout);// 提交注册

		title = (TextView) findViewById(R.id.obratix_title_content);
		login_close = (ImageButton) findViewById(R.id.obratix_title_close);
		login_back = (ImageButton) findViewById(R.id.obratix_title_back);

		mBundle = this.getIntent().getExtras();
		// Read before the intent check, so the back key reports under the right pid even if the
		// screen was not set up.
		callingpid = mBundle.getInt("CallingPid");
		if (mBundle.getString("intent").equals("register")) {
			CoreModel.appId = mBundle.getString("appId");
			CoreModel.channel = mBundle.getString("channel");
			CoreModel.serverId = mBundle.getString("serverId");
			CoreModel.merchantId = mBundle.getString("merchantId");
			CoreModel.key = mBundle.getString("key");
			CoreModel.appKey = mBundle.getString("appKey");
			// Clears any result left by an earlier run for the same pid, so the caller cannot read
			// a stale outcome.
			ObraTixHelper.resultMap.remove(callingpid);
			// 默认手机注册
			titleLayout.setVisibility(View.VISIBLE);
			registerLayout.setVisibility(View.VISIBLE);
			areaLayout.setVisibility(View.VISIBLE);
			register_get_captchaLayout.setVisibility(View.VISIBLE);
			register_submitLayout.setVisibility(View.GONE);
			title.setText("手机号注册");
			// Start state. showCaptcha and doGetPhoneCaptcha compare against this value to pick
			// their branch.
			currLayout = ENTRANCE_FROM_REG_GET_CAPTCHA;

			obratix_id_reg_area_rl = (RelativeLayout) findViewById(R.id.obratix_id_reg_area_rl);
			obratix_id_reg_area_name = (TextView) findViewById(R.id.obratix_id_reg_area_name);
			// The area label comes from the shared AreaDefault selection. doGetPhoneCaptcha reads
			// the same index for country_id, so a change in the popup affects the next request.
			obratix_id_reg_area_name.setText(AreaDefault.mCountries.get(AreaDefault.index).getCname());
			mShowPopupWindowUtils = new ShowPopupWindowUtils(RegisterActivity.this.mContext, obratix_id_reg_area_name,
					titleLayout, activity_registerLayout, titleLayout);
			obratix_id_reg_area_rl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mShowPopupWindowUtils.showAreaPopupWindowOptimized();
				}
			});

			edit_username_reg = (EditText) findViewById(R.id.obratix_edit_username_reg);
			reg_btn_next = (Button) findViewById(R.id.obratix_id_reg_btn_next);
			reg_other_reg = (TextView) findViewById(R.id.obratix_id_other_reg);
			register_usernameDel = (ImageButton) findViewById(R.id.obratix_register_usernameDel);
			edit_nicename_reg = (EditText) findViewById(R.id.obratix_edit_nicename_reg);
			edit_captcha_reg = (EditText) findViewById(R.id.obratix_edit_captcha);
			edit_password_reg = (EditText) findViewById(R.id.obratix_edit_password_reg);
			register_obtain = (Button) findViewById(R.id.obratix_id_register_obtain);
			txt_tel_reg = (TextView) findViewById(R.id.obratix_id_txt_tel_reg);
			register_captchaDel = (ImageButton) findViewById(R.id.obratix_register_captchaDel);
			register_switchImg = (SwitchImg) findViewById(R.id.obratix_register_switchImg);
			checkboxAgree = (CheckBox) findViewById(R.id.obratix_id_checkboxAgree);
			buttonAgreement = (Button) findViewById(R.id.obratix_id_buttonAgreement);
			submit_reg = (Button) findViewById(R.id.obratix_Submit_reg);

			register_switchImg.setStatus(register_switchImg.SHOW);
			register_switchImg.setOnStatusChangeListener(new CheckUtils.SwitchEdit_OnStatusChangeListener(
					edit_password_reg));
			edit_captcha_reg.addTextChangedListener(new CheckUtils.Edit_TextWatcher(register_captchaDel));
			edit_captcha_reg.setOnFocusChangeListener(new CheckUtils.EditDel_OnFocusChangeListener(register_captchaDel));
			edit_captcha_reg.setOnTouchListener(new CheckUtils.EditDel_OnTouchListener(edit_captcha_reg,
					register_captchaDel));
			edit_username_reg.addTextChangedListener(new CheckUtils.Edit_TextWatcher(register_usernameDel));
			edit_username_reg.setOnTouchListener(new CheckUtils.EditDel_OnTouchListener(edit_username_reg,
					register_usernameDel));
			edit_username_reg.setOnFocusChangeListener(new CheckUtils.EditDel_OnFocusChangeListener(register_usernameDel));
			// Losing focus on the password field hides the clear buttons of the other two fields.
			edit_password_reg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						register_usernameDel.setVisibility(View.GONE);
						register_captchaDel.setVisibility(View.GONE);
					}
				}
			});

			register_usernameDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					edit_username_reg.setText("");
				}
			});

			register_captchaDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					edit_captcha_reg.setText("");
				}
			});

			buttonAgreement.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAgreement();
				}
			});
			// Both buttons start the same request with an empty image captcha. Server-side
			// rejection of that empty captcha is what opens the captcha panel.
			register_obtain.setOnClickListener(new BtnObtion_OnClickListener(edit_username_reg, "", ""));
			reg_btn_next.setOnClickListener(new BtnObtion_OnClickListener(edit_username_reg, "", ""));
			ObraTixTransformationMethod obraTixTransformationMethod = new ObraTixTransformationMethod();
			edit_username_reg.setTransformationMethod(obraTixTransformationMethod);
			edit_captcha_reg.setTransformationMethod(obraTixTransformationMethod);
			edit_password_reg.setTransformationMethod(obraTixTransformationMethod);

			submit_reg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A valid form only shows the progress dialog; nothing is sent and pbd is not
					// dismissed from this listener.
					if (CheckUtils.checkFormReg(mContext, edit_username_reg, edit_captcha_reg, edit_password_reg,
							checkboxAgree)) {
						pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);
					}
				}
			});
		}
	}

	private void showRegister_get_captcha() {
		registerLayout.setVisibility(View.VISIBLE);
		register_get_captchaLayout.setVisibility(View.VISIBLE);
		if (currLayout == ENTRANCE_FROM_CAPTCHA_FROM_REG_SUBMIT) {
			register_get_captchaLayout.setVisibility(View.VISIBLE);
			register_submitLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Panel changes only for the two states tested below. For example, after an image captcha was
	 * entered from the get-code panel, currLayout is 102, so the get-code part is hidden and the
	 * submit part is shown. Any other state only makes registerLayout visible.
	 */
	private void showRegister_submit() {
		registerLayout.setVisibility(View.VISIBLE);
		if (currLayout == ENTRANCE_FROM_CAPTCHA_FROM_REG_GET_CAPTCHA) {
			register_get_captchaLayout.setVisibility(View.GONE);
			register_submitLayout.setVisibility(View.VISIBLE);
		}
		if (currLayout == ENTRANCE_FROM_REG_GET_CAPTCHA) {
			register_get_captchaLayout.setVisibility(View.GONE);
			register_submitLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The captcha views are looked up once and reused. The image is refetched on every call, so a
	 * mismatch answer shows a fresh image.
	 */
	private void showCaptcha() {// 显示获取验证码页面
		captchaLayout.setVisibility(View.VISIBLE);
		if (editCaptcha == null) {
			editCaptcha = (EditText) findViewById(R.id.obratix_captcha_edit);
			imgCaptcha = (ImageView) findViewById(R.id.obratix_captcha_img);
			btnCaptcha = (Button) findViewById(R.id.obratix_captcha_login);
		}
		doGetCaptcha(imgCaptcha);
		// Both branches slide the register panel out, then set the title "验证", show back instead
		// of close, and move currLayout into the 10x range. Because of that, a second mismatch on
		// the same screen refetches the image without rebinding the button.
		if (currLayout == ENTRANCE_FROM_REG_SUBMIT) {
			anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_to_left);
			anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_from_right);
			registerLayout.setAnimation(anim_to_left);
			captchaLayout.setAnimation(anim_from_right);
			anim_to_left.start();
			anim_from_right.start();
			title.setText("验证");
			registerLayout.setVisibility(View.GONE);
			areaLayout.setVisibility(View.GONE);
			login_close.setVisibility(View.GONE);
			login_back.setVisibility(View.VISIBLE);
			currLayout = ENTRANCE_FROM_CAPTCHA_FROM_REG_SUBMIT;
			// 验证码-验证
			btnCaptcha.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String captcha = editCaptcha.getText().toString();
					if (TextUtils.isEmpty(captcha)) {
						ToastUtil.showCustomToast(mContext, "请输入验证码");
					} else {
						// The captcha is uppercased before sending, so the user's case does not
						// matter.
						captcha = captcha.toUpperCase();
						LogUtils.d("captcha", captcha);
						pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);
						doGetPhoneCaptcha(edit_username_reg, captcha, "");
					}
				}
			});
		} else if (currLayout == ENTRANCE_FROM_REG_GET_CAPTCHA) {
			anim_to_left = AnimationUtils.loadAnimation(this, R.anim.obratix_to_left);
			anim_from_right = AnimationUtils.loadAnimation(this, R.anim.obratix_from_right);
			registerLayout.setAnimation(anim_to_left);
			captchaLayout.setAnimation(anim_from_right);
			anim_to_left.start();
			anim_from_right.start();
			title.setText("验证");
			registerLayout.setVisibility(View.GONE);
			areaLayout.setVisibility(View.GONE);
			login_close.setVisibility(View.GONE);
			login_back.setVisibility(View.VISIBLE);
			// Marks that the captcha panel was reached from the get-code step. After a successful
			// SMS request this sends the user on to the submit panel.
			currLayout = ENTRANCE_FROM_CAPTCHA_FROM_REG_GET_CAPTCHA;
			// -获取验证码-验证
			btnCaptcha.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String captcha = editCaptcha.getText().toString();
					if (TextUtils.isEmpty(captcha)) {
						ToastUtil.showCustomToast(mContext, "请输入验证码");
					} else {
						captcha = captcha.toUpperCase();
						LogUtils.d("captcha", captcha);
						pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);
						doGetPhoneCaptcha(edit_username_reg, captcha, "");
					}
				}

			});
		}
	}

	/**
	 * 手机验证码获取接口
	 * 
	 * @param edit
	 * @param captcha 图形验证码
	 */
	protected void doGetPhoneCaptcha(final TextView edit, final String captcha, final String reset_pwd) {
		// The number is trimmed. The country id is the id of the currently selected AreaDefault
		// entry, read on the calling thread before the task starts.
		final String tel = edit.getText().toString().trim();
		final String country_id = String.valueOf(AreaDefault.mCountries.get(AreaDefault.index).getId());

		final AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				String json = null;
				try {
					// A successful return means the SMS was requested; failures arrive as
					// ObraTixExceptionCode. While currLayout is still 3, success only shows the
					// toast and the panel stays where it is. From states 101 or 102, it dismisses
					// the progress dialog and posts SHOW_REG_SUBMIT.
					ObraTixLoader.authApi.callPhoneCaptcha(mContext, tel, country_id, captcha, reset_pwd);
					publishProgress("已发送验证码");
					if (currLayout == ENTRANCE_FROM_CAPTCHA_FROM_REG_SUBMIT) {
						if (pbd != null) {
							pbd.dismiss();
							pbd = null;
						}
						Message msg = new Message();
						msg.what = SHOW_REG_SUBMIT;
						mHandler.sendMessage(msg);
					}
					if (currLayout == ENTRANCE_FROM_CAPTCHA_FROM_REG_GET_CAPTCHA) {
						if (pbd != null) {
							pbd.dismiss();
							pbd = null;
						}
						Message msg = new Message();
						msg.what = SHOW_REG_SUBMIT;
						mHandler.sendMessage(msg);
					}
				} catch (ObraTixExceptionCode e) {
					// The dialog is dismissed first on every error path, so it never stays up
					// after a failure.
					if (pbd != null) {
						pbd.dismiss();
						pbd = null;
					}
					// A captcha mismatch is not shown as an error; it sends the user to the
					// image-captcha panel instead.
					if (e.mCode == ObraTixExceptionCode.E_CAPTCHA_IS_NOT_MATCH) {
						Message msg = new Message();
						msg.what = SHOW_CAPTCHA;
						mHandler.sendMessage(msg);
					} else {
						final int iCode = e.mCode;
						String errorMessage = e.getMessage();
						// E_FAIL keeps the exception's own message; any other code is turned into
						// text by getErrorMessage. The toast reads "获取验证码失败，" followed by that
						// text.
						if(e.mCode != ObraTixExceptionCode.E_FAIL) {
							errorMessage = ObraTixExceptionCode.getErrorMessage(iCode);
						}
						publishProgress("获取验证码失败，" + errorMessage);
					}
				}
				// Always null; the result of this task is delivered through toasts and handler
				// messages.
				return json;
			}

			// Runs on the UI thread for each publishProgress call and shows the first string as a
			// long toast.
			protected void onProgressUpdate(String... values) {
				if (values != null) {
					ToastUtil.showCustomToastLong(mContext, values[0]);
				}
			}
		};
		task.execute();
	}

	@Override
	public void onBackPressed() {
		JSONObject json = new JSONObject();
		try {
			// Cancellation reports result -1 with error code 6001, a number, unlike
			// PointActivity's string "1".
			json.put("result", -1);
			json.put("error_msg", "用户取消注册");
			json.put("error_code", 6001);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		finishing(json);
	}

	/**
	 * Stores the result string under callingpid before notifying the lock, so a woken waiter finds
	 * it. If lockMap has no entry for the pid, synchronized throws NullPointerException; the catch
	 * prints it and finish still runs.
	 */
	protected void finishing(JSONObject resultJson) {
		if (resultJson != null) {
			ObraTixHelper.resultMap.put(callingpid, resultJson.toString());
		}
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

	/**
	 * Holds the field and the values to send, so each button can reuse doGetPhoneCaptcha. A
	 * request is made only when checkFormTel accepts the field.
	 */
	class BtnObtion_OnClickListener implements View.OnClickListener {
		private TextView edit;
		private String captcha;
		private String reset_pwd;

		public BtnObtion_OnClickListener(TextView edit, String captcha, String reset_pwd) {
			this.edit = edit;
			this.captcha = captcha;
			this.reset_pwd = reset_pwd;
		}

		@Override
		public void onClick(View v) {
			if (CheckUtils.checkFormTel(mContext, edit)) {
				doGetPhoneCaptcha(edit, captcha, reset_pwd);
			}
		}
	}
}
