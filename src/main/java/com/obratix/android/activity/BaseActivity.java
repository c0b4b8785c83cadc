/*
 * Base activity for the SDK screens. It holds shared fields, opens the agreement screen and
 * ignores touch-downs outside the window. It also loads a captcha image in the background through
 * ObraTixLoader.authApi, so loadClasses must have run before a captcha is requested.
 */
package com.obratix.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.obratix.android.ObraTixLoader;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.utils.ToastUtil;

public class BaseActivity extends Activity {
	public Context mContext = this;
	public ProgressDialog pbd;
	public Animation anim_from_right;
	public Animation anim_to_left;
	
	public final String STATUS_RESET_PWD = "1";
	public final String STATUS_NO_RESET_PWD = "";
	
	public void showAgreement(){
		Intent intent = new Intent(mContext, ObraTixAgreementActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 按下位置落在窗口之外时直接消费该事件，否则交给父类处理
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (isOutOfBounds(this, event)) {
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 判断点击的点是否落在窗口之外
	 */
	private boolean isOutOfBounds(Activity context, MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		// The slop lets touches slightly past the edge still count as inside. For example, with a
		// slop of 16 and a decor view 600 pixels wide, x = 610 is inside and x = 620 is outside.
		final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
		final View decorView = context.getWindow().getDecorView();
		return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop)) || (y > (decorView.getHeight() + slop));
	}
	
	/**
	 * Blanks the view to white at once, then fetches the captcha off the main thread. On an
	 * ObraTixExceptionCode, the toast shows the exception's own message only for E_FAIL; any other
	 * code is turned into text through getErrorMessage. The view is cast to ImageView, so it must
	 * be one.
	 */
	public void doGetCaptcha(View v){
		((ImageView)v).setImageDrawable(new ColorDrawable(Color.WHITE));
		new AsyncTask<View, String, Bitmap>() {
			private ImageView mImageView;
			protected Bitmap doInBackground(View... params) {
				mImageView = (ImageView) params[0];
				Bitmap bmp = null;
				try {
					bmp = ObraTixLoader.authApi.callGetCaptcha(mContext);
				} catch (ObraTixExceptionCode e) {
					e.printStackTrace();
					int errorCode = e.mCode;
					String msg = e.getMessage();
					if(e.mCode != ObraTixExceptionCode.E_FAIL){
						msg = ObraTixExceptionCode.getErrorMessage(errorCode);
					}
					publishProgress("获取失败: " + msg);
				} 
				return bmp;
			}

			protected void onProgressUpdate(String... progress) {
				if (progress != null) {
					ToastUtil.showCustomToastLong(mContext, progress[0]);
				}
			};
			protected void onPostExecute(Bitmap result) {
				// The bitmap is set only when one was returned, so after a failure the view stays
				// white.
				if (mImageView != null && result != null) {
					mImageView.setImageBitmap(result);
				}
			};
		}.execute(v);
	};
}
