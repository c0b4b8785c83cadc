/*
 * Runs one in-app payment for a caller identified by its process id, and reports the outcome as a
 * result string in ObraTixHelper.resultMap under that id. onCreate copies the intent extras into
 * CoreModel statics and fields. checkLogin installs the WebView hooks and submits the order in the
 * background. The returned cashier URL is loaded in a WebView whose page can start the Alipay
 * PayTask, through the "android" bridge or a quickpay_alipay URL. The PayTask result comes back
 * through mHandler, and every path ends in onSuccess or onFailure, which write the result before
 * finishing() wakes the thread waiting on the caller's lock and closes the activity.
 */
package com.obratix.android.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.android.app.lib.Result;
import com.alipay.sdk.app.PayTask;
import com.obratix.android.ObraTixLoader;
import com.obratix.android.api.ObraTixExceptionCode;
import com.obratix.android.api.CollectApi;
import com.obratix.android.helper.ObraTixHelper;
import com.obratix.android.helper.PayRequest;
import com.obratix.android.model.CoreModel;
import com.obratix.android.model.TouristUserModel;
import com.obratix.android.model.TouristUserParceable;
import com.obratix.android.model.UserModel;
import com.obratix.android.model.UserParcelable;
import com.obratix.android.utils.LogUtils;
import com.obratix.android.utils.R;
import com.obratix.android.utils.ToastUtil;

public class PaymentActivity extends Activity {

	/**
	 * what codes for messages posted to mHandler; onAlipay always posts RQF_PAY.
	 */
	public static final int RQF_PAY = 1;
	public static final int RQF_LOGIN = 2;
	public static final int RQF_CODE = 128;

	private Context mContext;
	private WebView wv;
	private LinearLayout linearLayoutLoad;
	private LinearLayout errorLinearLayout;
	private LinearLayout webLinearLayout;
	private Button btnRetry;
	private ImageButton btnClose;
	private TextView title;

	/**
	 * Key under which the outcome is stored in ObraTixHelper.resultMap and the waiting lock is
	 * looked up in ObraTixHelper.lockMap.
	 */
	private int callingpid;
	private ProgressDialog pbd;

	private Bundle bundle;
	private CollectApi collectApi;
	private String out_trade_no;
	/**
	 * Order number returned by buildOrder; it stays null until the order succeeds, so earlier
	 * failures report it as null.
	 */
	private String bs_trade_no;
	/**
	 * Host of the cashier URL, captured once the order is built; navigations to this host stay
	 * inside the WebView.
	 */
	private String cashierHost;
	private String total_fee = "0";
	private String username = "";
	private String role = "";
	private String game_money = "0";
	private String subject = "";

	private PayRequest payRequest;

	/**
	 * Set on a load error so onLoadResource does not re-show the WebView over the error layout
	 * until the user retries.
	 */
	private boolean webviewErrorReceieved = false;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A null obj becomes the string "null" before it gets here, because onAlipay replaces
			// empty results.
			Result result = new Result((String) msg.obj);
			switch (msg.what) {
			case RQF_PAY:
			case RQF_LOGIN:
				result.parseResult();
				LogUtils.d("resultStatus" + result.resultStatus + " isSignOk"
						+ result.isSignOk + " isSuccess" + result.isSuccess);
				// Success needs all three: status "9000", a valid signature and the success flag;
				// anything else is reported as failure code 1001.
				if (result.resultStatus.equals("9000") && result.isSignOk
						&& result.isSuccess) {// 交易状态
					onSuccess();
				} else {
					onFailure("支付宝交易失败", 1001);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.obratix_activity_payment);

		mContext = this;
		bundle = getIntent().getExtras();
		// getInt yields 0 when the extra is absent, so a missing pid keys the result under 0.
		callingpid = Integer.valueOf(bundle.getInt("CallingPid"));
		LogUtils.d("callingpid:" + callingpid);

		// If any extra is missing and a step throws, the fields set after it keep their defaults
		// ("0" fee, empty names) and collectApi stays null.
		try {
			CoreModel.appId = bundle.getString("appId");
			CoreModel.channel = bundle.getString("channel");
			CoreModel.serverId  = bundle.getString("serverId");
			CoreModel.merchantId = bundle.getString("merchantId");
			CoreModel.key = bundle.getString("key");
			CoreModel.appKey = bundle.getString("appKey");

			// Clears a result left over from an earlier payment by the same caller, so only this
			// run's outcome is read.
			ObraTixHelper.resultMap.remove(Integer.valueOf(this.callingpid));

			payRequest = (PayRequest) bundle.getParcelable("request");
			out_trade_no = payRequest.out_trade_no;

			String server_id = bundle.getString("serverId");
			String merchant_id = bundle.getString("merchantId");
			String app_id = bundle.getString("appId");
			String uid = String.valueOf(payRequest.uid);
			String ver = payRequest.version;
			String channel_id = bundle.getString("channel");
			String platform = CoreModel.platform;
			String type = CoreModel.type;

			total_fee = String.valueOf(payRequest.money);
			username = payRequest.username;
			role = payRequest.role;
			game_money = String.valueOf(payRequest.game_money);
			subject = payRequest.item_name;
			// CollectApi receives the session context once here; onSuccess and onFailure reuse it
			// to report the outcome.
			collectApi = new CollectApi(mContext, server_id, merchant_id, app_id, uid, type, ver, channel_id, platform);

		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		ObraTixHelper.resultMap.remove(Integer.valueOf(this.callingpid));
		wv = (WebView) findViewById(R.id.obratix_webView);

		btnClose = (ImageButton) findViewById(R.id.obratix_title_close);
		btnClose.setVisibility(View.VISIBLE);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showQuitConfirmDialog();
			}
		});

		title = (TextView) findViewById(R.id.obratix_title_content);
		title.setText("充值");

		linearLayoutLoad = (LinearLayout) findViewById(R.id.obratix_layoutLoading);
		webLinearLayout = (LinearLayout) findViewById(R.id.obratix_layoutWeb);
		errorLinearLayout = (LinearLayout) findViewById(R.id.obratix_errorLinearLayout);
		btnRetry = (Button) findViewById(R.id.obratix_id_ErrorRetry);
		btnRetry.setOnClickListener(new Button.OnClickListener() {

			// Retry undoes the error state set in onReceivedError and reloads the current page.
			public void onClick(View v) {
				wv.setVisibility(View.VISIBLE);
				linearLayoutLoad.setVisibility(View.VISIBLE);
				errorLinearLayout.setVisibility(View.GONE);
				wv.reload();
			}

		});

		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder jsAlertBuilder = new AlertDialog.Builder(mContext)
						.setTitle("温馨提示").setMessage(message)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						});
				jsAlertBuilder.setCancelable(false);
				jsAlertBuilder.create();
				jsAlertBuilder.show();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("温馨提示");
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						});
				builder.setNeutralButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						});
				builder.setCancelable(false);
				builder.create();
				builder.show();
				return true;
			}
		});

		// Checked after the views are wired, because checkLogin may immediately finish the
		// activity or load the page.
		checkLogin();

	}

	private void checkLogin() {
		// Either a normal or a tourist login is enough to continue.
		if (!ObraTixLoader.utils.checkIsLogined(mContext)
				&& !ObraTixLoader.utils.checkIsTouristLogined(mContext)) {
			AlertDialog.Builder tDialog = new AlertDialog.Builder(mContext);
			tDialog.setIcon(R.drawable.obratix_icon_info);
			tDialog.setTitle("提示");
			tDialog.setMessage("充值前请先登录");
			tDialog.setCancelable(false);

			tDialog.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The caller receives error code 3001, and finishing() wakes the
							// thread waiting on it.
							ObraTixHelper.resultMap.put(callingpid, "{result:-1,error_code:3001,error_msg:用户未登录或登录已超时}");
							finishing();
						}
					});

			tDialog.show();
		} else {
			// initView must come first so the bridge and WebViewClient exist before doPaySubmit
			// loads the cashier URL.
			initView();
			doPaySubmit();
		}
	}

	public void onBackPressed() {
		// Back walks the cashier's page history first and only asks to abandon the payment once
		// there is none.
		if (wv.canGoBack()) {
			wv.goBack();
		} else {
			showQuitConfirmDialog();
		}
	}

	private void doPaySubmit() {
		AsyncTask<String, String, String[]> task = new AsyncTask<String, String, String[]>() {

			// Written in doInBackground and read in onPostExecute, which AsyncTask runs strictly
			// after it.
			String error = "";
			int errorCode = 0;

			@Override
			protected String[] doInBackground(String... params) {
				try {
					boolean res = ObraTixLoader.utils.checkIsLogined(mContext);
					boolean touristRes = ObraTixLoader.utils.checkIsTouristLogined(mContext);
					// A normal login takes priority over a tourist login when both are present.
					if (res) {
						// The order uses the caller's uid unless a stored user with a non-zero uid
						// exists; for example, caller uid 5 with stored uid 42 sends 42 as mid.
						String mid = String.valueOf(payRequest.uid);
						UserParcelable user = new UserModel(mContext).getUserinfo();
						if (user != null && user.uid != 0) {
							mid = String.valueOf(user.uid);
						}
						UserParcelable mUser = new UserModel(mContext).getUserinfo();
						String[] ret = ObraTixLoader.authApi.buildOrder(PaymentActivity.this,
								mUser.access_token, String.valueOf(payRequest.uid),
								mid, username, role, out_trade_no, total_fee, game_money, subject, payRequest.item_desc, payRequest.extension_info);
						return ret;
					} else if (touristRes) {
						String mid = String.valueOf(payRequest.uid);
						TouristUserParceable mTouristUser = new TouristUserModel(mContext).getTouristUserinfo();
						if (mTouristUser != null && mTouristUser.uid != 0) {
							mid = String.valueOf(mTouristUser.uid);
						}
						mTouristUser = new TouristUserModel(mContext).getTouristUserinfo();
						String[] ret = ObraTixLoader.authApi.buildOrder(PaymentActivity.this,
								mTouristUser.access_token, String.valueOf(payRequest.uid),
								mid, username, role, out_trade_no, total_fee, game_money, subject, payRequest.item_desc, payRequest.extension_info);

						return ret;
					}
				} catch (ObraTixExceptionCode e) {
					e.printStackTrace();
					errorCode = e.mCode;
					error = "{result:-1,error_code:" + e.mCode + ",error_msg:" + e.getMessage() + "}";
				}

				// Reached when neither login holds any longer or buildOrder threw; onPostExecute
				// then reports failure.
				return null;
			}

			@Override
			protected void onPostExecute(String[] args) {

				// Expects at least two elements: index 0 is the cashier URL and index 1 the order
				// number.
				if (args == null || args.length < 2) {
					if (pbd != null) {
						pbd.dismiss();
						pbd = null;
					}

					// Default code 2001 is used unless an ObraTixExceptionCode supplied its own
					// code and message.
					String result = "{result:-1,error_code:2001,error_msg:服务器返回数据异常}";
					if (error != null && error.length() > 0) {
						result = error;
					}
					ObraTixHelper.resultMap.put(callingpid, result);
					finishing();
					ToastUtil.showCustomToast(mContext, "下单失败" + errorCode);
				} else {
					String url = args[0];
					String bs_order = args[1];
					// The parameters are joined with '&', so the URL from buildOrder is expected
					// to carry a query string already.
					url += "&supportSdk=alipay";
					boolean res = ObraTixLoader.utils.checkIsLogined(mContext);
					boolean touristRes = ObraTixLoader.utils.checkIsTouristLogined(mContext);
					UserParcelable mUser = new UserModel(mContext).getUserinfo();
					TouristUserParceable mTouristUser = new TouristUserModel(mContext).getTouristUserinfo();
					if (res) {
						url += "&accessKey=" + mUser.access_token;

					} else if (touristRes) {
						url += "&accessKey=" + mTouristUser.access_token;
					}
					bs_trade_no = bs_order;
					cashierHost = Uri.parse(url).getHost();
					wv.loadUrl(url);

				}
			}
		};
		task.execute("");
	}

    /**
     * 使用js调用安卓的本地方法 startPaySdk
     * startPaySdk 用于网页请求 App 的api
     *
     */
	@SuppressLint("JavascriptInterface")
	@TargetApi(19)
	private void initView() {
		initWebView();

		// Exposes startPaySdk to page script as window.android; only the "alipay" channel starts a
		// payment, other channels and the seller argument are ignored.
		wv.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void startPaySdk(String channelType, String seller, String data) {
				if (channelType.equals("alipay")) {
					onAlipay(data);
				}
			}
		}, "android");

		wv.setWebViewClient(new WebViewClient() {

			// Set only for the two appIds checked in shouldOverrideUrlLoading; records the first
			// URL overridden there.
			public String firstLoadUrl = null;

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				linearLayoutLoad.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				linearLayoutLoad.setVisibility(View.GONE);
			}

			// 当webivew发生错误的时候回调的函数
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Hides the page and sets the flag before the dialog, so resource loads in the
				// meantime keep the error layout visible.
				wv.setVisibility(View.GONE);
				errorLinearLayout.setVisibility(View.VISIBLE);
				webviewErrorReceieved = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setIcon(CoreModel.isBiliSdk ? R.drawable.bili_small_logo : R.drawable.sharejoy_logo);
				builder.setTitle(R.string.alipay_confirm_title);
				builder.setMessage(R.string.obratix_network_error);
				builder.setPositiveButton(R.string.alipay_redo,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								wv.reload();
								// The flag is cleared only after reload is called, so the new load
								// can show the WebView again.
								webviewErrorReceieved = false;
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						onFailure("网络较差用户关闭", 1000);
					}
				});
				builder.setNegativeButton(R.string.closetitle,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								onFailure("网络较差用户关闭", 1000);
							}
						});
				builder.setCancelable(false);
				builder.create().show();
				LogUtils.d("onReceivedError: " + description + "\nfailingUrl: " + failingUrl);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				if (!webviewErrorReceieved) {
					wv.setVisibility(View.VISIBLE);
					errorLinearLayout.setVisibility(View.GONE);
				}
				LogUtils.d("url onLoadResource:" + url);
				// Result URLs are caught here as well, because a page may request them as a
				// resource instead of navigating to them; a path with "success" or "failure" ends
				// the payment.
				if (url.startsWith("http://bilipaymentresult")) {
					Uri uri = Uri.parse(url);
					if (uri.getPath().contains("success")) {
						onSuccess();
					}
					if (uri.getPath().contains("failure")) {
						onFailure(uri.getQueryParameter("error_msg"), 1000);
					}
					LogUtils.d("onLoadResource ---> Url = " + url);
				} else {
					super.onLoadResource(view, url);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				LogUtils.d("onshouldOverrideUrlLoading ---> url = " + url);
				/**
				 * 仅针对指定的 appId：若跳转目标与首次跳转的地址一样，
				 * 就执行onBackPressed()。
				 */
				if ((CoreModel.appId.equalsIgnoreCase(CoreModel.MLK_APP_ID_BILI)) || (CoreModel.appId.equalsIgnoreCase(CoreModel.MLK_APP_ID_SJ))) {
					// Example: the first overridden URL is A; a later navigation to A again opens
					// back handling instead of loading.
					if (firstLoadUrl == null) {
						firstLoadUrl = url;
					} else if (firstLoadUrl.equalsIgnoreCase(url)) {
						onBackPressed();
						return true;
					}
				}

				wv.setVisibility(View.VISIBLE);
				errorLinearLayout.setVisibility(View.GONE);

				if (url.startsWith("http://bilipaymentresult")) {
					Uri uri = Uri.parse(url);
					if (uri.getPath().contains("success")) {
						// onSuccess and onFailure return true, which also tells the WebView not to
						// load the result URL.
						return onSuccess();
					}
					if (uri.getPath().contains("failure")) {

						return onFailure(uri.getQueryParameter("error_msg"), 1000);
					}
				}
				if (url.startsWith("http://quickpay_alipay:")) {
					// The rest of the URL after the prefix is Base64 text carrying the Alipay
					// order information.
					String srcString = url.replace("http://quickpay_alipay:", "");
					/**
					 * SDK 18 以上去掉 URL 尾部的 '/' 再做 Base64 解码
					 */
					if (Build.VERSION.SDK_INT > 18) {
						LogUtils.d("Android SDK VERSION: " + Build.VERSION.SDK_INT);
						// Example: "abc=/" has length 5 and its last '/' at index 4, so 4 + 1 == 5
						// and it becomes "abc="; a '/' elsewhere leaves the text unchanged.
						int strLength = srcString.length();
						if (strLength == (srcString.lastIndexOf("/") + 1)) {
							LogUtils.d("最后一个字符是 '/'");
							srcString = srcString.substring(0, strLength - 1);
							LogUtils.d("srcString ---> " + srcString);
						} else {
							LogUtils.d("最后一个字符不是 '/'");
						}
					}

					byte[] decoded = Base64.decode(srcString, Base64.DEFAULT);
					// new String never returns null, so in practice only an empty decode reaches
					// the 1001 failure.
					String alipayUrl = new String(decoded);
					if (alipayUrl == null || "".equals(alipayUrl)) {
						onFailure("支付宝交易失败", 1001);
						return true;
					}
					LogUtils.d("returnUrl: " + alipayUrl);
					boolean b = onAlipay(alipayUrl);

					return b;
				} else if (cashierHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
					view.loadUrl(url);
					return true;
				} else {
					// 收银台以外的链接交给浏览器打开，不在可调用 startPaySdk 的页面里加载
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						LogUtils.printExceptionStackTrace(e);
					}
					// Returns true even when no app can open the link, so the WebView never loads
					// it.
					return true;
				}
			}

		});

	}

	public boolean onSuccess() {
		// The result is written before finishing() wakes the waiting caller, so the caller finds
		// it once notified.
		ObraTixHelper.resultMap.put(callingpid, "{result:1,out_trade_no:"
				+ out_trade_no + ",bs_trade_no:" + bs_trade_no + "}");
		//总平台上报
		collectApi.pay(0, total_fee, username, role, game_money, bs_trade_no, out_trade_no, subject, 9000);
		finishing();
		return true;
	}

	/**
	 * Returning true lets URL handlers return this call directly to consume the navigation.
	 */
	public boolean onFailure(String msg, int code) {
		ObraTixHelper.resultMap.put(callingpid,
				"{result:-1,error_code:" + code + ",error_msg:" + msg + "}");
		//总平台上报
		collectApi.pay(1, total_fee, username, role, game_money, bs_trade_no, out_trade_no, subject, code);

		finishing();
		return true;
	}

    /**
     * 在子线程调起支付宝支付，结果以 RQF_PAY 发给 mHandler
     * @param orderInfo 支付宝订单信息
     * @return 总是 true
     */
	public boolean onAlipay(final String orderInfo) {
		Thread payThread = new Thread() {
			public void run() {
				// PayTask needs an Activity, so mContext, set to this activity in onCreate, is
				// cast back to Activity.
				PayTask alipay = new PayTask((Activity) mContext);
				LogUtils.d("alipay version = " + alipay.getVersion());
				// pay blocks until Alipay finishes, which is why it runs off the UI thread.
				String result = alipay.pay(orderInfo);
				if (result == null || "".equals(result)) {
					result = "null";
				}
				LogUtils.d("result = " + result);
				Message msg = new Message();
				msg.what = RQF_PAY;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};
		payThread.start();

		return true;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setDomStorageEnabled(true);
		// App cache is limited to 2 MB (1024 * 1024 * 2 bytes) in the app's private "cache"
		// directory.
		webSettings.setAppCacheMaxSize(1024 * 1024 * 2);
		webSettings.setAppCachePath(mContext.getApplicationContext()
				.getDir("cache", Context.MODE_PRIVATE).getPath());
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// 基准字体
		int DEFAULTFONTSIZE = 16;
		WebSettings.ZoomDensity zoomDensity = ZoomDensity.MEDIUM;
		// HIGH gives FAR zoom and size 16, MEDIUM gives MEDIUM and 20, LOW gives CLOSE and 20;
		// XHIGH falls through to default and keeps MEDIUM zoom and 16, as do all other densities.
		switch (dm.densityDpi) {
			case DisplayMetrics.DENSITY_HIGH:
				zoomDensity = ZoomDensity.FAR;
				DEFAULTFONTSIZE = 16;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				zoomDensity = ZoomDensity.MEDIUM;
				DEFAULTFONTSIZE = 20;
				break;
			case DisplayMetrics.DENSITY_LOW:
				zoomDensity = ZoomDensity.CLOSE;
				DEFAULTFONTSIZE = 20;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				DEFAULTFONTSIZE = 16;
			default:
				break;
		}
		webSettings.setDefaultZoom(zoomDensity);

		webSettings.setDefaultFontSize(DEFAULTFONTSIZE);

		webSettings.setDomStorageEnabled(true);

		webSettings.setPluginState(WebSettings.PluginState.OFF);

		webSettings.setDefaultTextEncodingName("UTF-8");

		wv.setLongClickable(true);
		wv.setScrollbarFadingEnabled(true);
		wv.setDrawingCacheEnabled(true);

		// Focus lets the page's input fields receive the keyboard.
		wv.requestFocus();
		wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		wv.setHorizontalScrollBarEnabled(false);
	}

	/**
	 *
	 * Function: 退出 Activity 前的提示
	 *
	 */
	public void showQuitConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setIcon(R.drawable.obratix_icon_info);
		builder.setTitle("提示");
		builder.setMessage("交易尚未完成，确定放弃？");
		// Confirming reports code 6001 and closes the activity; the cancel button has no listener
		// and only dismisses the dialog.
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onFailure("用户取消交易", 6001);
					}
				});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	protected void finishing() {
		// The caller's thread waits on this object; if no lock was registered, synchronized(null)
		// throws, the exception is logged, and the activity still closes.
		Integer lock = ObraTixHelper.lockMap.get(callingpid);
		try {
			synchronized (lock) {
				lock.notifyAll();
			}
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		// The WebView is detached and destroyed before finish so it stops loading and running
		// script while the activity closes.
		webLinearLayout.removeView(wv);
		wv.removeAllViews();
		wv.destroy();
		PaymentActivity.this.finish();
	}

	@Override
	protected void onDestroy() {
		// Dismisses any open progress dialog before the window goes away.
		if (pbd != null) {
			pbd.dismiss();
			pbd = null;
		}
		super.onDestroy();
	}
}
