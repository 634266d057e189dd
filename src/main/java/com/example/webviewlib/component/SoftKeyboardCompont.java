/*
 * Keeps one shared instance that forwards soft-keyboard changes to the web page. addListener
 * attaches SoftKeyBoardListener to an activity. keyboardState records which activity and request
 * to answer. sendKeyboardState builds a detail bean with the height and visibility and hands it to
 * onFinishCallback. Until keyboardState has been called, keyboard changes are dropped without
 * notice.
 */
package com.example.webviewlib.component;

import android.app.Activity;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.util.SoftKeyBoardListener;
import com.example.webviewlib.x5.X5WebViewActivity;

/**
 *软键盘
 */
public class SoftKeyboardCompont extends BaseCompont {
    /**
     * Set only by keyboardState; together with jsonDataBean, it decides whether sendKeyboardState
     * sends anything.
     */
    private X5WebViewActivity webViewActivity;
    private JsonDataBean jsonDataBean;

    /**
     * Created on the first getInstance call; the stored request and the listener callbacks all act
     * on this one object.
     */
    private static SoftKeyboardCompont softKeyboardCompont;

    public static SoftKeyboardCompont getInstance() {
        if (softKeyboardCompont == null)
            softKeyboardCompont = new SoftKeyboardCompont();
        return softKeyboardCompont;
    }

    /**
     * 添加软键盘监听
     */
    public void addListener(Activity mContext) {

        // Both callbacks turn the int height into a String, so 800 becomes "800".
        SoftKeyBoardListener.setListener(mContext, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                sendKeyboardState(true, "" + height);
            }

            @Override
            public void keyBoardHide(int height) {
                sendKeyboardState(false, "" + height);
            }
        });
    }

    /**
     * 获取软键盘状态
     */
    public void keyboardState(X5WebViewActivity activity, JsonDataBean jsonDataBean) {
        // A new call replaces the earlier request, and every later show or hide answers this same
        // stored request again.
        this.webViewActivity = activity;
        this.jsonDataBean = jsonDataBean;

    }

    /**
     * 发送软键盘状态
     */
    public void sendKeyboardState(boolean displayState, String softKeyboardHeight) {
        // If either field is still null, the keyboard change is ignored.
        if (webViewActivity != null && jsonDataBean != null) {
            JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
            nativeJsonDataDetailBean.setSoftKeyboardHeight(softKeyboardHeight);
            nativeJsonDataDetailBean.setDisplayState(displayState);
            onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
        }
    }
}
