/*
 * Reports network state to the web page. saveNetwork stores the calling activity and request and
 * registers the activity's receiver; each later sendNetworkState call answers that stored request
 * with the given state. One shared instance holds this state, so only the latest saveNetwork
 * request receives updates.
 */
package com.example.webviewlib.component;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.x5.X5WebViewActivity;

public class NetworkCompont extends BaseCompont {
    private X5WebViewActivity webViewActivity;
    private JsonDataBean jsonDataBean;
    private static NetworkCompont networkCompont;

    /**
     * Created lazily on the first call and reused afterwards, so the code that stores a request
     * and the code that sends state reach the same fields.
     */
    public static NetworkCompont getInstance() {
        if (networkCompont == null) {
            networkCompont = new NetworkCompont();
        }
        return networkCompont;
    }

    /**
     * 网络回调
     */

    public void saveNetwork(X5WebViewActivity webViewActivity, final JsonDataBean jsonDataBean) {

        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
        webViewActivity.registerNewReceiver();
    }

    public void sendNetworkState(String netState) {
        // Before any saveNetwork call both fields are null, and the state is dropped without a
        // reply.
        if(webViewActivity != null && jsonDataBean != null) {
            JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
            nativeJsonDataDetailBean.setNetwork(netState);
            onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
        }
    }
}
