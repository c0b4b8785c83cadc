/*
 * Builds a CollectApi from an Activity for two reports. The start report is sent in the
 * background, while the role report blocks the caller and, once accepted, writes a marker file.
 */
package com.obratix.android.api;

import android.app.Activity;
import android.os.Handler;

import com.obratix.android.utils.FileUtils;

/**
 * Start-up and role-creation reports to the collector.
 */
public class CollectApiTask {

	/** The file whose content marks the role creation as reported (ObraTix.createRole reads it). */
	private static final String CREATE_ROLE_FILE = "collectApi_create_role";

	/** Reports the start of the SDK. */
	public static void init(Handler handler, Activity activity) {
		new CollectApi(activity).start();
	}

	/** Reports the role creation on the calling thread and, once the collector took it, marks it done. */
	public static void collectApiTask(String role, String role_id, Activity context) {
		// This posts synchronously, so it has to be called off Android's main thread. A failed
		// report leaves the marker file as it was.
		if (new CollectApi(context).createRole(role, role_id)) {
			FileUtils.writeFileData(context, CREATE_ROLE_FILE, "1");
		}
	}
}
