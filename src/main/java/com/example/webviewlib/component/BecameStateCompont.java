/*
 * Holds one page and request, saved by saveBecameState, and pushes a became-state string to that
 * page through onFinishCallback each time sendBecameState is called. Until a page is saved, or
 * once its activity is destroyed, sends do nothing.
 */
package com.example.webviewlib.component;

import static com.example.webviewlib.constants.Constants.ENTER;
import static com.example.webviewlib.constants.Constants.NATIVESUCCESS;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.bean.JsonDataBean.NativeJsonDataDetailBean;
import com.example.webviewlib.x5.X5WebViewActivity;

public class BecameStateCompont extends BaseCompont{
  private static BecameStateCompont becameStateCompont = null;

  /**
   * Created on first call and reused afterward, so the saved page and request are shared by every
   * caller.
   */
  public static BecameStateCompont getInstance() {
    if (becameStateCompont == null) {
      becameStateCompont = new BecameStateCompont();
    }
    return becameStateCompont;
  }
  private X5WebViewActivity webViewActivity;
  private JsonDataBean jsonDataBean;

  /**
   * A later call replaces the earlier page and request; only the latest one receives states.
   */
  public void saveBecameState(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
    this.webViewActivity = webViewActivity;
    this.jsonDataBean = jsonDataBean;
  }

  public void sendBecameState(String becameState) {
    // A page whose screen has been closed is let go: nothing is sent to its web view.
    if (webViewActivity != null && webViewActivity.isDestroyed()) {
      webViewActivity = null;
    }
    if(webViewActivity != null && jsonDataBean != null) {
      NativeJsonDataDetailBean nativeJsonData = new NativeJsonDataDetailBean();
      nativeJsonData.setBecameState(becameState);
      onFinishCallback(webViewActivity.mWebView,ENTER, nativeJsonData,"",NATIVESUCCESS,jsonDataBean);
    }
  }
}
