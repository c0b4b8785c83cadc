/*
 * Exit confirmation screen: it reads the CallingPid and "intent" extras, and for "gameout" it
 * wires the exit button. Both the exit button and the back key pass a result JSON (result 1) to
 * finishing. finishing stores the JSON in ObraTixHelper.resultMap under the caller's pid, wakes
 * any thread waiting on that pid's lock in lockMap, then closes the screen.
 */
package com.obratix.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obratix.android.helper.ObraTixHelper;
import com.obratix.android.utils.R;
import com.obratix.android.widget.RoundImageViewByXfermode;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitActivity extends BaseActivity {

	private Context mContext;
	private View titleLayout;
	private TextView title;
	private RoundImageViewByXfermode gameout_img;
	private Button gameout_out;
	private Button gameout_forum;
	private Bundle mBundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obratix_activity_exit);
		mContext = this;
		titleLayout = findViewById(R.layout.obratix_title);
		title = (TextView) findViewById(R.id.obratix_title_content);
		mBundle = getIntent().getExtras();
		if (mBundle != null) {
			try {
				// getInt returns 0 for a missing key, and callingpid also stays 0 if the read
				// throws, so in either case the result is stored under key 0.
				callingpid = mBundle.getInt("CallingPid");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mBundle.getString("intent").equals("gameout")) {
				title.setText("退出游戏");
				gameout_img = (RoundImageViewByXfermode) findViewById(R.id.obratix_id_gameout_img);
				gameout_out = (Button) findViewById(R.id.obratix_id_gameout_out);
				gameout_forum = (Button) findViewById(R.id.obratix_id_gameout_forum);
				gameout_out.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						JSONObject json = new JSONObject();
						try {
							json.put("result", 1);
							json.put("message", "用户退出游戏");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						finishing(json);
					}
				});
				gameout_forum.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});
			}
		}
	}

	@Override
	public void onBackPressed() {
		JSONObject json = new JSONObject();
		try {
			json.put("result", 1);
			json.put("message", "用户退出游戏");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		finishing(json);
	}

	private int callingpid;

	/**
	 * The result is put in resultMap before notifyAll so that a waiter woken on the lock finds it.
	 * If lockMap holds no lock for the pid, synchronizing on null throws; the exception is printed
	 * and the activity still finishes.
	 */
	protected void finishing(JSONObject resultJson) {
		if (resultJson != null) {
			ObraTixHelper.resultMap.put(this.callingpid, resultJson.toString());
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
}
