/*
 * Shows a short, centered toast built from a custom layout. It drops a message that repeats the
 * previous one within 500 ms. Two static fields hold the last message shown and when it was shown,
 * so they are shared by every caller.
 */
package com.example.webviewlib.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.webviewlib.R;

public class ToastUtil {

	/**
	 * This field and `time` are updated only when a toast is actually shown. Suppressed repeats
	 * therefore do not extend the 500 ms window.
	 */
	private static String msgs;
	private static long time;

	public static void showToast(Context context, String msg) {
		try {
			long currentTime = System.currentTimeMillis();
			// A null `msg` throws here and is caught below, so nothing is shown. For the same text
			// at 0, 300 and 600 ms: the first is shown, the second is dropped (300 is not over
			// 500), and the third is shown (600 is over 500).
			if (msg.equals(msgs)) {
				if (currentTime - time > 500) {
					msgs = msg;
					time = currentTime;
					show(context, msg);
				}
			} else {
				msgs = msg;
				time = currentTime;
				show(context, msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void show(Context context,  String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.app_view_toast, null);
		TextView toastTv = layout.findViewById(R.id.tv_toast);
		// This tests `msgs`, which `showToast` has already set to `msg` before calling here.
		if(StringUtil.isNotNull(msgs)){
			toastTv.setText(msg);
			Toast toast = new Toast(context);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
		}
	}
}
