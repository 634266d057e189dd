/*
 * Answers three kinds of page requests from the X5 web view page. closeWebShade and getVersions
 * each reply through onFinishCallback with an ENTER, NATIVESUCCESS result tied to the incoming
 * JsonDataBean. toAppShare opens a share screen or shows a toast, and it sends no reply.
 */
package com.example.webviewlib.component;

import android.content.Intent;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.ui.activity.ShareWebViewActivity;
import com.example.webviewlib.util.StringUtil;
import com.example.webviewlib.util.SystemUtil;
import com.example.webviewlib.util.ToastUtil;
import com.example.webviewlib.x5.X5WebViewActivity;

public class AppUtilCompont extends BaseCompont {


  /**
   * 关闭web的弹层
   */
  public void closeWebShade(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {

    // No native work is done here; the request is only answered with an empty detail bean.
    JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean =
        new JsonDataBean.NativeJsonDataDetailBean();

    onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "",
        Constants.NATIVESUCCESS, jsonDataBean);
  }

  /**
   * 获取应用版本号
   */
  public void getVersions(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
    JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean =
        new JsonDataBean.NativeJsonDataDetailBean();
    nativeJsonDataDetailBean.setVersionName(SystemUtil.getVersionName(webViewActivity));
    // The numeric version code is turned into a String by appending "" before it is stored in the
    // bean.
    nativeJsonDataDetailBean.setVersionCode(SystemUtil.getVersionCode(webViewActivity) + "");

    onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "",
        Constants.NATIVESUCCESS, jsonDataBean);
  }


  /**
   * 跳转到分享界面
   */
  public void toAppShare(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
    String shareUrl = jsonDataBean.getJsJsonData().getUrl();
    // When StringUtil.isNotNull rejects the URL, a toast is shown instead; neither branch calls
    // onFinishCallback, so the page gets no answer.
    if (StringUtil.isNotNull(shareUrl)) {
      Intent intent = new Intent(webViewActivity, ShareWebViewActivity.class);
      intent.putExtra(Constants.SHAREURL, shareUrl);
      webViewActivity.startActivity(intent);
    } else {
      ToastUtil.showToast(webViewActivity,"无效的url");
    }

  }
}
