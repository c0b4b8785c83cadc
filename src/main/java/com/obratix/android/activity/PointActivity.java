/*
 * Shows a one-button notice screen titled 提示 and hands a result back to the caller through
 * ObraTixHelper's static maps, keyed by the calling process id. When the launch extras carry
 * intent "point", it copies the app credentials from the extras into CoreModel's static fields and
 * wires the button to the back action. So both the button and the back key end in finishing, which
 * stores {"result":"1"}, wakes the waiter and closes the screen.
 */
package com.obratix.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obratix.android.helper.ObraTixHelper;
import com.obratix.android.model.CoreModel;
import com.obratix.android.utils.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PointActivity extends BaseActivity {
    /**
     * Key into ObraTixHelper.resultMap and lockMap; stays 0 when extras are missing or intent is
     * not "point".
     */
    private int callingpid;
    private Button btn_point_determine;
    private Bundle mBundle = null;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.obratix_activity_point);
        mBundle = getIntent().getExtras();
        if (mBundle != null) {
            // Views are bound only in this branch; for any other intent value the layout is shown
            // but the button has no listener.
            if (mBundle.getString("intent").equals("point")) {
                CoreModel.appId = mBundle.getString("appId");
                CoreModel.channel = mBundle.getString("channel");
                CoreModel.serverId = mBundle.getString("serverId");
                CoreModel.merchantId = mBundle.getString("merchantId");
                CoreModel.key = mBundle.getString("key");
                CoreModel.appKey = mBundle.getString("appKey");
                callingpid = mBundle.getInt("CallingPid");

                title = (TextView) findViewById(R.id.obratix_title_content);
                title.setText("提示");
                btn_point_determine = (Button) findViewById(R.id.obratix_id_point_determine);
                btn_point_determine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
        }
    }

    /**
     * Stores the result before notifying, so a thread woken on the lock can already read it from
     * resultMap. A null resultJson skips the store but still notifies. With no lock registered for
     * callingpid, synchronizing on null throws NullPointerException, which the catch prints, and
     * finish still runs.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The result is the string "1", not a number.
        JSONObject successJson = new JSONObject();
        try {
            successJson.put("result", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finishing(successJson);
    }
}
