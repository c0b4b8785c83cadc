/*
 * Supplies form helpers for phone login and registration screens. Listeners show or hide a clear
 * button as a field gains text or loses focus, and a switch listener toggles password masking.
 * Validators show a toast and refocus the first bad field, and a countdown locks a button while it
 * ticks. The validators hand the phone, captcha and password rules to ObraTixLoader.utils. They
 * then call viewOnFocus, which also raises the soft keyboard.
 */
package com.obratix.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obratix.android.ObraTixLoader;
import com.obratix.android.widget.SwitchImg;

public class CheckUtils {
	/**
	 * The no-argument constructor counts down 60000 ms in 1000 ms steps, which is about sixty
	 * one-second ticks.
	 */
	public static abstract class AbsCountDownTimer extends CountDownTimer {

	    protected final static long INTERVAL_TIME = 1000L;

	    protected final static long ALL_TIME = 60000L;

	    public AbsCountDownTimer() {
	        this(ALL_TIME, INTERVAL_TIME);
	    }

	    public AbsCountDownTimer(long millisInFuture, long countDownInterval) {
	        super(millisInFuture, countDownInterval);
	    }
	}

	/**
	 * Hides the clear view when the field loses focus. Gaining focus does nothing here, so showing
	 * the view is left to the touch listener and the text watcher.
	 */
	public static class EditDel_OnFocusChangeListener implements View.OnFocusChangeListener {

	    private View del;

	    public EditDel_OnFocusChangeListener(View del) {
	        this.del = del;
	    }

	    @Override
	    public void onFocusChange(View v, boolean hasFocus) {
	        if (!hasFocus) {
	            del.setVisibility(View.GONE);
	        }
	    }
	}

	public static class EditDel_OnTouchListener implements View.OnTouchListener {

	    private View del;

	    private View edit;

	    public EditDel_OnTouchListener(View edit, View del) {
	        this.edit = edit;
	        this.del = del;
	    }

	    @SuppressLint("ClickableViewAccessibility")
		@Override
	    public boolean onTouch(View v, MotionEvent event) {
	        // Shows the clear view on touch only if the field already holds text. The cast
	        // requires the edit view to be a TextView.
	        if (((TextView) edit).getText().toString().length() != 0) {
	            del.setVisibility(View.VISIBLE);
	        }
	        // Returning false leaves the event unconsumed, so the field still handles the touch
	        // itself.
	        return false;
	    }
	}

	public static class Edit_TextWatcher implements TextWatcher {

	    private View del;

	    public Edit_TextWatcher(View del) {
	        this.del = del;
	    }

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    @Override
	    public void afterTextChanged(Editable s) {
	        // Visibility follows the text after every change: any text shows the clear view, and
	        // empty text hides it.
	        if (s.length() != 0) {
	            del.setVisibility(View.VISIBLE);
	        } else {
	            del.setVisibility(View.GONE);
	        }
	    }
	}

	public static class SwitchEdit_OnStatusChangeListener implements SwitchImg.OnStatusChangeListener {

	    private TextView edit;

	    public SwitchEdit_OnStatusChangeListener(EditText edit) {
	        this.edit = edit;
	    }

	    @Override
	    public void OnStatusChange(View view, int status) {
	        // SwitchImg.SHOW reveals the plain text, and any other status masks it.
	        if (status == SwitchImg.SHOW) {
	            edit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
	        } else {
	            edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
	        }
	        // Re-setting the same text and then selecting its length puts the cursor after the
	        // last character; for a 6-character password the cursor ends at 6. The cast requires
	        // the field to be an EditText.
	        String pwd = edit.getText().toString();
	        edit.setText(pwd);
	        ((EditText) edit).setSelection(pwd.length());
	    }

	}

	/**
	 * Newlines and surrounding spaces are removed before checking. The result is true only when
	 * the text is non-empty and passes checkPhone; otherwise the method shows a toast and
	 * refocuses the field.
	 */
	public static boolean checkFormTel(Context mContext, TextView edit) {
		boolean result = false;
		String tel = edit.getText().toString().replace("\n", "").trim();
		if (tel.length() == 0) {
			ToastUtil.showCustomToast(mContext, "请输入手机号");
			viewOnFocus(mContext, edit);
		} else if (!ObraTixLoader.utils.checkPhone(tel)) {
			ToastUtil.showCustomToast(mContext, "手机号格式不正确，请输入正确的手机号");
			viewOnFocus(mContext, edit);
		} else {
			result = true;
		}
		return result;
	}
	/**
	 * Checks the phone, captcha, password and agreement box in that order and stops at the first
	 * failure. The failing field is passed first to viewOnFocus, so it takes focus and the others
	 * lose it. A null checkbox skips the agreement check and returns true.
	 */
	public static boolean checkFormReg(Context mContext, EditText uname, EditText capt, EditText pwd, CheckBox checkBoxReg) {
		boolean result = false;
		String username = uname.getText().toString().replace("\n", "").trim();
		String captcha = capt.getText().toString().replace("\n", "").trim();
		String password = pwd.getText().toString().replace("\n", "").trim();
		if (username.length() == 0) {
			ToastUtil.showCustomToast(mContext, "请输入手机号");
			viewOnFocus(mContext, uname, capt, pwd);
		} else if (!ObraTixLoader.utils.checkPhone(username)) {
			ToastUtil.showCustomToast(mContext, "手机号格式不正确，请输入正确的手机号");
			viewOnFocus(mContext, uname, capt, pwd);
		} else if (captcha.length() == 0) {
			ToastUtil.showCustomToast(mContext, "");
			viewOnFocus(mContext, capt, uname, pwd);
		} else if (!ObraTixLoader.utils.checkCaptcha(captcha)) {
			ToastUtil.showCustomToast(mContext, "");
			viewOnFocus(mContext, capt, uname, pwd);
		} else if (password.length() == 0) {
			ToastUtil.showCustomToast(mContext, "");
			viewOnFocus(mContext, pwd, uname, capt);
		} else if (!ObraTixLoader.utils.checkPassword(password)) {
			ToastUtil.showCustomToast(mContext, "密码格式不正确，请输入正确的密码");
			viewOnFocus(mContext, pwd, uname, capt);
		} else if (null != checkBoxReg) {
			boolean agree = checkBoxReg.isChecked();
			if (!agree) {
				ToastUtil.showCustomToast(mContext, "您没有同意我们的服务条款");
			} else {
				result = true;
			}
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * The first view gets focus and the keyboard, and every later view has its focus cleared. A
	 * null or empty argument does nothing.
	 */
	public static void viewOnFocus(Context context, View... views) {
		if (views != null && views.length > 0) {
			views[0].requestFocus();
			for (int i = 1; i < views.length; i++) {
				views[i].clearFocus();
			}
			showInput(context, views[0]);
		}
	}

	private static void showInput(Context context, View view) {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Shows the whole seconds left on a button and blocks clicks, until onFinish clears the text
	 * and enables clicks again.
	 */
	public static class EditCountDownTimer extends AbsCountDownTimer {

        private Button mButton;
        
        private long mMillisInFuture, mCountDownInterval;

        public EditCountDownTimer(Button view) {
            this(ALL_TIME, INTERVAL_TIME, view);
        }

        public EditCountDownTimer(long millisInFuture, long countDownInterval, Button view) {
            super(millisInFuture, countDownInterval);
            this.mMillisInFuture = millisInFuture;
            this.mCountDownInterval = countDownInterval;
            this.mButton = view;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // With a null button the timer still runs but has no visible effect.
            if (mButton != null) {
                // Integer division truncates, so 59400 ms left is shown as 59.
                mButton.setText(millisUntilFinished / 1000 + "");
                mButton.setClickable(false);
            }
        }

        @Override
        public void onFinish() {
            if (mButton != null) {
                mButton.setText("");
                mButton.setClickable(true);
            }
        }
    }
}
