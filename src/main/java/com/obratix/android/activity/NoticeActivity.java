/*
 * Shows a notice fetched from the server, then either opens the login/registration welcome flow or
 * hands a failure result back to a waiting caller. onCreate copies the launch extras into
 * CoreModel's static fields, shows a progress dialog and starts doGetNotice. The fetched Notice
 * decides what the layout shows and sets isOpenLogin, which onBackPressed reads. With isOpenLogin,
 * leaving starts login for callingpid. Otherwise finishing stores a JSON result in
 * ObraTixHelper.resultMap under callingpid and wakes the threads waiting on the matching lockMap
 * entry. A fetch failure goes through NoticeHandler, which also opens login.
 */
package com.obratix.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obratix.android.ObraTixLoader;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.helper.ObraTixHelper;
import com.obratix.android.model.CoreModel;
import com.obratix.android.model.Notice;
import com.obratix.android.utils.DialogUtil;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.R;
import com.obratix.android.utils.ToastUtil;
import com.obratix.android.widget.RoundImageViewByXfermode;

import org.json.JSONObject;

public class NoticeActivity extends BaseActivity{
	
	/**
	 * Static so the static NoticeHandler can read it; it keys resultMap and lockMap, and each
	 * launch overwrites it.
	 */
	private static int callingpid;
	private Context mContext;
	private Handler mHandler;
	private Bundle mBundle;
	/**
	 * Starts true, so pressing back before the notice arrives opens login.
	 */
	private boolean isOpenLogin=true;
	/**
	 * The value 1 is reused in onPostExecute as the open-login flag, the has-notice flag and the
	 * text notice type.
	 */
	private final int OPEN_LOGIN=1;
	private final int NOT_OPEN_LOGIN=0;
	private View noticeLayout;
	private TextView textContent;
	private RoundImageViewByXfermode imgNotice;
	private Button btnNotice;
	private TextView title;
	
	public NoticeActivity()
	{
		// Created in the constructor so it exists before onCreate starts the fetch that may post
		// to it.
		mHandler = new NoticeHandler(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obratix_activity_notice); 
		mContext = this;
		Intent intent = getIntent();
		mBundle = intent.getExtras();
		// Only a launch whose "intent" extra equals "notice" builds the screen and loads anything.
		if (mBundle!=null && mBundle.getString("intent").equals("notice")){
			
			// Missing keys give null strings and a pid of 0; if a read throws, the fields after it
			// keep their earlier static values.
			try{	
				CoreModel.appId = mBundle.getString("appId");
				CoreModel.channel = mBundle.getString("channel");
				CoreModel.serverId = mBundle.getString("serverId");
				CoreModel.merchantId = mBundle.getString("merchantId");
				CoreModel.key = mBundle.getString("key");
				CoreModel.appKey = mBundle.getString("appKey");
				callingpid = mBundle.getInt("CallingPid");
			}catch(Exception e){
				e.printStackTrace();
			}
		
			noticeLayout=this.findViewById(R.id.obratix_id_noticeLayout);
			textContent=(TextView) this.findViewById(R.id.obratix_id_notice_content);
			imgNotice=(RoundImageViewByXfermode) this.findViewById(R.id.obratix_id_notice_img);
			btnNotice=(Button) this.findViewById(R.id.obratix_id_notice_btn);
			title=(TextView) this.findViewById(R.id.obratix_title_content);
			
			btnNotice.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onBackPressed();				
				}
			});
			
			title.setText("公告");
			// Stays hidden behind the progress dialog until onPostExecute decides what to show.
			noticeLayout.setVisibility(View.GONE);
			
			pbd = DialogUtil.showProgress(mContext, null, "数据发送中，请稍候...", true, false);	
			doGetNotice();
			
		}
	}

	/**
	 * 启动一个异步线程去获取公告信息
	 */
	private void doGetNotice() {
			AsyncTask<Void , String , Notice> getNoticeTask =	new AsyncTask<Void , String , Notice>(){
				String error_msg = null;
				@Override
				protected Notice doInBackground(Void... params) {
					Notice response = null;
					try {		
						response =ObraTixLoader.authApi.callGetNotice(mContext);
						LogUtils.d("notice", response.toString());
					}catch(ObraTixExceptionCode e){
						e.printStackTrace();
						int errCode = e.mCode;
						error_msg = e.getMessage();
						if (e.mCode != ObraTixExceptionCode.E_FAIL){
							error_msg = ObraTixExceptionCode.getErrorMessage(errCode);
						}
						LogUtils.d(error_msg);
						// This empty message is the only failure signal. The handler opens login
						// whatever it contains, and onPostExecute gets null and does nothing.
						// onDestroy sets mHandler to null; after that nothing is sent.
						Handler handler = mHandler;
						if (handler != null) {
							handler.sendMessage(new Message());
						}
					}
					return response;
				}

				@Override
				protected void onProgressUpdate(String... values) {
					if(values != null){
						ToastUtil.showCustomToastLong(mContext, values[0]);
					}
				}

				@Override
				protected void onPostExecute(Notice result) {
					if (pbd != null){
						pbd.dismiss();
						pbd=null;
					}
					// A screen already left (back during loading opened login) does nothing more.
					if (result!=null && !isFinishing())
					{
						// Example: open_login=0, has_notice=1, type=2 sets isOpenLogin false,
						// starts the image load and shows the layout before the bitmap arrives.
						// With has_notice=1 and a type other than 1 or 2, nothing becomes visible.
						int has_notice=result.getHas_notice();
						int open_Login=result.getOpen_login();
						if (open_Login==OPEN_LOGIN)
						{
							isOpenLogin=true;
						}else{
							isOpenLogin=false;
						}
						
						if (has_notice==OPEN_LOGIN)
						{
							int type=result.getType();
							//1:文字类型
							if(type==OPEN_LOGIN)
							{
								String content=result.getContent();
								textContent.setText(content);
								noticeLayout.setVisibility(View.VISIBLE);
								textContent.setVisibility(View.VISIBLE);
							}else if (type==2)
							//2:图片
							{
								String image_url=result.getImage_url();
								doGetNoticeImg(imgNotice,image_url);
								noticeLayout.setVisibility(View.VISIBLE);
								imgNotice.setVisibility(View.VISIBLE);
							}
						}else{
							
							//无公告
							onBackPressed();
						}
						
				}}};	
		getNoticeTask.execute();		
	}
	
	/**
	 * 启动一个异步线程去加载图片
	 * @param view
	 */
	private void doGetNoticeImg(View view,final String url){
		// The target view goes in as the execute parameter and is read back on the worker thread.
		AsyncTask<View, String, Bitmap> getNoticeImg =	new AsyncTask<View, String, Bitmap>(){
			private ImageView mImageView;
			String error_msg = null;

			@Override
			protected Bitmap doInBackground(View... params) {
				mImageView = (ImageView) params[0];
				Bitmap response = null;
				try {			

					response =ObraTixLoader.authApi.callGetBitMap4Url(mContext, url);
				}catch(ObraTixExceptionCode e){
					e.printStackTrace();
					int errCode = e.mCode;
					error_msg = e.getMessage();
					if (e.mCode != ObraTixExceptionCode.E_FAIL){
						error_msg = ObraTixExceptionCode.getErrorMessage(errCode);
					}
					// publishProgress shows the error toast on the UI thread.
					publishProgress("获取失败: " +error_msg );
				}
				return response;
			}

			@Override
			protected void onProgressUpdate(String... values) {
				if(values != null){
					ToastUtil.showCustomToastLong(mContext, values[0]);
				}
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// On failure the result is null and the image view stays empty.
				if(mImageView != null && result != null){
					mImageView.setImageBitmap(result);
				}
			}
			
		};	
		getNoticeImg.execute(view);	
	}


	protected void finishing(final JSONObject resultJson) {
		
		// The result is stored before the notify so that a woken waiter can find it in resultMap.
		if(null != resultJson){
			ObraTixHelper.resultMap.put(callingpid, resultJson.toString());
		}		
		
		final Integer lock = ObraTixHelper.lockMap.get(callingpid);
		try {
			// If no lock is registered for callingpid, synchronizing on null throws; the catch
			// logs it and the activity still finishes.
			synchronized (lock) {
				lock.notifyAll();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Clearing mHandler here means a fetch that fails later sends no message.
		mHandler = null;
		finish();
	}
	
	@Override
	protected void onDestroy() {

		// Removing queued messages stops a pending failure message from opening login after
		// destruction.
		if (mHandler != null)
		{
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// The login path closes without writing any result; the other path reports result -1 to
		// the waiting caller.
		if(isOpenLogin)
		{
			new ObraTixHelper((Activity) mContext).intentLogReg4Welcome(callingpid);	
			this.finish();
		}else{
			JSONObject json = new JSONObject();
			try{
				json.put("result", -1);
				json.put("error_msg", "关闭登入");
			}catch(Exception e){
				LogUtils.printExceptionStackTrace(e);
			}
			finishing(json);

		}
	}
	
	/**
	 * Any message, whatever it contains, opens login for the shared callingpid and finishes the
	 * activity passed in.
	 */
	static class NoticeHandler extends Handler {
		private Activity mActivity;
		
		public NoticeHandler(Activity activity) {
			mActivity = activity;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if(mActivity != null) {
				new ObraTixHelper(mActivity).intentLogReg4Welcome(callingpid);
				mActivity.finish();		
			}
		}
	}
	
}
