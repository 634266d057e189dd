/*
 * Shows a full-width popup inflated from dialog_onelogin at the bottom of the given root layout
 * and returns it. Tapping either the close or the agree image dismisses it.
 */
package com.example.webviewlib.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.example.webviewlib.R;

public class PopupwindowUtils {


    /**
     * 隐私条例
     */
    public static PopupWindow appPrivacyWindow(Activity activity, RelativeLayout rootLayout) {
        //创建　popup
        View contentView = activity.getLayoutInflater().inflate(R.layout.dialog_onelogin, null);
        PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        ImageView statement, agree;
        // Both ids must exist in that layout, or setting a listener on the null view fails.
        statement = contentView.findViewById(R.id.iv_close);
        agree = contentView.findViewById(R.id.iv_agree);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                if (v.getId() == R.id.iv_close) {
                } else if (v.getId() == R.id.iv_agree) {
                }
            }
        };
        statement.setOnClickListener(listener);
        agree.setOnClickListener(listener);
        // rootLayout must already be attached to a window, since its window token places the
        // popup; zero offsets pin it to the bottom edge.
        popupWindow.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 0);
        return popupWindow;
    }
}
