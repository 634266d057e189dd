/*
 * Connects a web page hosted in an X5WebViewActivity to the push SDK (notification state,
 * stop/resume, alias and tags) and to the one-click phone verification SDK (init, pre-login, token
 * retrieval and the custom login page). Most methods make one SDK call and then answer the page
 * through the inherited onFinishCallback, passing the activity's mWebView, a
 * NativeJsonDataDetailBean with the result fields and the request bean that started the call. The
 * singleton also keeps an activity and two request beans for replies that arrive later without a
 * request. observeMessage must run before sendJpushMessage can deliver anything, and
 * selectJLoginType must run before sendMessage, tatSuccess or selectType. The login-page builders
 * (configUi, configDialogUi) install their layout before loginAuth is called, and the checkBox
 * flag carries the privacy-checkbox state from auth-page events to the extra login button.
 */
package com.example.webviewlib.component;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.JVerificationConfig;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyUIClickCallback;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.PreLoginListener;
import cn.jiguang.verifysdk.api.PrivacyBean;
import cn.jiguang.verifysdk.api.RequestCallback;
import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.ups.JPushUPSManager;
import cn.jpush.android.ups.TokenResult;
import cn.jpush.android.ups.UPSTurnCallBack;

import com.example.webviewlib.R;
import com.example.webviewlib.bean.JpushMessageBean;
import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.ble.MUtil;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.util.ToastUtil;
import com.example.webviewlib.x5.X5WebViewActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the saved activity and request beans as instance state, so every caller of getInstance
 * shares them.
 */
public class JpushCompont extends BaseCompont {
    /**
     * Activity saved by observeMessage or selectJLoginType; the deferred reply methods
     * (sendMessage, sendJpushMessage, tatSuccess, selectType) post to it because they receive no
     * activity of their own.
     */
    private X5WebViewActivity webViewActivity;
    /**
     * Request bean saved by selectJLoginType and reused as the reply target of sendMessage,
     * tatSuccess and selectType; selectType also rewrites its type field.
     */
    private JsonDataBean jsonDataBean;
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static JpushCompont jpushCompont;
    /**
     * Request bean saved by observeMessage; each later push message is sent back against it, so
     * one registration keeps receiving replies until it is replaced.
     */
    private JsonDataBean observeMessageJsonDataBean;

    /**
     * Lazily creates the instance on first use; later calls return the same object with whatever
     * activity and beans were last saved.
     */
    public static JpushCompont getInstance() {
        if (jpushCompont == null) {
            jpushCompont = new JpushCompont();
        }
        return jpushCompont;
    }


    /**
     * 监听消息
     *
     * @param webViewActivity
     * @param jsonDataBean
     */
    public void observeMessage(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        // Nothing is sent back here: the page only hears from this registration when
        // sendJpushMessage is called, and a later observeMessage call replaces both saved values.
        this.webViewActivity = webViewActivity;
        this.observeMessageJsonDataBean = jsonDataBean;
    }
    /**
     * 推送通知权限
     * @param x5WebViewActivity
     * @param jsonDataBean
     */
    public void requestNotificationAuthorization(final X5WebViewActivity x5WebViewActivity, final JsonDataBean jsonDataBean) {
        // Reads the current system setting synchronously; this method does not show a permission
        // prompt, it only reports whether notifications are on (setOn true or false).
        NotificationManagerCompat notification = NotificationManagerCompat.from(x5WebViewActivity);
        boolean isOpened = notification.areNotificationsEnabled(); // 已组开启返回true，否则返回false
        Log.e("WWW", "requestNotificationAuthorization>>>" + isOpened);
        final JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
        nativeJsonDataDetailBean.setOn(isOpened);
        // The reply is posted to the UI thread because onFinishCallback works with the activity's
        // WebView, and Android requires WebView calls on the UI thread.
        x5WebViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onFinishCallback(x5WebViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
            }
        });

    }
    /**
     * 到系统推送通知打开界面
     * @param x5WebViewActivity
     * @param jsonDataBean
     */
    public void openNotificationSettings(X5WebViewActivity x5WebViewActivity, JsonDataBean jsonDataBean) {
        // Opens the app's notification settings screen; the extras carry the package under both
        // the older "app_package"/"app_uid" keys and the newer android.provider.extra.APP_PACKAGE
        // key, so the settings app can find this app on Android releases that read either form.
        Intent intent = new Intent();
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.putExtra("app_package", x5WebViewActivity.getPackageName());
        intent.putExtra("app_uid", x5WebViewActivity.getApplicationInfo().uid);
        intent.putExtra("android.provider.extra.APP_PACKAGE", x5WebViewActivity.getPackageName());
        x5WebViewActivity.startActivity(intent);
        // The reply is sent as soon as the settings screen starts, not after the user leaves it,
        // so the page has to call requestNotificationAuthorization again to learn the new state.
        onFinishCallback(x5WebViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "", Constants.NATIVESUCCESS, jsonDataBean);
    }


    /**
     * 关闭极光推送
     *
     * @param x5WebViewActivity
     * @param jsonDataBean
     */
    public void turnOffPush(X5WebViewActivity x5WebViewActivity, JsonDataBean jsonDataBean) {
        // The TokenResult callback is empty, so the outcome of turning push off is not reported;
        // the following reply always carries an empty detail with success status.
        JPushUPSManager.turnOffPush(x5WebViewActivity, new UPSTurnCallBack() {
            @Override
            public void onResult(TokenResult tokenResult) {

            }
        });
        onFinishCallback(x5WebViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "", Constants.NATIVESUCCESS, jsonDataBean);
    }

   /**
     * 打开极光推送
     *
     * @param x5WebViewActivity
     * @param jsonDataBean
     */
    public void turnOnPush(X5WebViewActivity x5WebViewActivity, JsonDataBean jsonDataBean) {
        // As with turnOffPush, the TokenResult is ignored and the page gets the same empty success
        // reply at once, before the SDK has answered.
        JPushUPSManager.turnOnPush(x5WebViewActivity, new UPSTurnCallBack() {
            @Override
            public void onResult(TokenResult tokenResult) {

            }
        });
        onFinishCallback(x5WebViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "", Constants.NATIVESUCCESS, jsonDataBean);
    }
    /**
     * 停止推送
     *
     * @param x5WebViewActivity
     * @param jsonDataBean
     */
    public void stopPush(X5WebViewActivity x5WebViewActivity, JsonDataBean jsonDataBean) {
        // Stops push for the app immediately; the reply carries no data and does not depend on the
        // SDK state.
        JPushInterface.stopPush(x5WebViewActivity);
        onFinishCallback(x5WebViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "", Constants.NATIVESUCCESS, jsonDataBean);
    }

    /**
     * 恢复推送
     *
     * @param x5WebViewActivity
     * @param jsonDataBean
     */
    public void resumePush(X5WebViewActivity x5WebViewActivity, JsonDataBean jsonDataBean) {
        // resumePush is only called when the SDK reports push as stopped; in either case the page
        // gets the same empty success reply.
        if (JPushInterface.isPushStopped(x5WebViewActivity)) {
            JPushInterface.resumePush(x5WebViewActivity);
        }
        onFinishCallback(x5WebViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "", Constants.NATIVESUCCESS, jsonDataBean);
    }

    /**
     * 添加别名
     *
     * @param x5WebViewActivity
     * @param jsonDataBean
     */
    public void setAlias(X5WebViewActivity x5WebViewActivity, JsonDataBean jsonDataBean) {
        // Constants.JPUSHALIAS is the sequence number that identifies this request in the SDK's
        // asynchronous answer; no reply is sent to the page from this method.
        int sequence = Constants.JPUSHALIAS;
        // The alias comes from the page's JSON data, so getJsJsonData must not return null here.
        String alias = jsonDataBean.getJsJsonData().getAlias();
        JPushInterface.setAlias(x5WebViewActivity, sequence, alias);
    }

    /**
     * 获取别名
     *
     * @param x5WebViewActivity
     * @param jsonDataBean
     */
    public void getAlias(X5WebViewActivity x5WebViewActivity, JsonDataBean jsonDataBean) {
        int sequence = 100;
        // Asks for the current alias with the literal sequence 100; as with setAlias, nothing is
        // returned to the page from this method itself.
        JPushInterface.getAlias(x5WebViewActivity, sequence);
    }


    /**
     * 删除别名
     *
     * @param x5WebViewActivity
     * @param jsonDataBean
     */
    public void deleteAlias(X5WebViewActivity x5WebViewActivity, JsonDataBean jsonDataBean) {
        String data = jsonDataBean.getJsJsonData().getData();
        int sequence = Constants.JPUSHALIAS;
        // Removes the alias under the same sequence number that setAlias uses; the request's data
        // field plays no part in the call.
        JPushInterface.deleteAlias(x5WebViewActivity, sequence);
    }

    /**
     * 设置标签
     *
     * @param x5WebViewActivity
     * @param jsonDataBean
     */
    public void setTags(X5WebViewActivity x5WebViewActivity, JsonDataBean jsonDataBean) {
        // The page must send a non-null tag list; calling size() on a null list throws before any
        // SDK call.
        List<String> jsonDataBeanTags = jsonDataBean.getJsJsonData().getTags();
        Log.e("WWW", "setTags>>>>>" + jsonDataBeanTags);
        int sequence = Constants.JPUSHTAG;
        // Copies the list into a set, so duplicates collapse: ["a","b","a"] becomes {"a","b"};
        // appending "" turns a null element into the string "null".
        Set<String> tags = new HashSet<>();
        for (int i = 0; i < jsonDataBeanTags.size(); i++) {
            tags.add(jsonDataBeanTags.get(i) + "");
        }
        // Tag results, like alias results, come back through the SDK asynchronously under
        // Constants.JPUSHTAG; this method sends no reply.
        JPushInterface.setTags(x5WebViewActivity, sequence, tags);
    }

    /**
     * 删除标签
     *
     * @param x5WebViewActivity
     * @param jsonDataBean
     */
    public void deleteTags(X5WebViewActivity x5WebViewActivity, JsonDataBean jsonDataBean) {
        // Same list-to-set conversion as setTags, so duplicate names are removed once and a null
        // list throws at size().
        List<String> jsonDataBeanTags = jsonDataBean.getJsJsonData().getTags();
        int sequence = Constants.JPUSHTAG;
        Set<String> tags = new HashSet<>();
        for (int i = 0; i < jsonDataBeanTags.size(); i++) {
            tags.add(jsonDataBeanTags.get(i) + "");
        }
        JPushInterface.deleteTags(x5WebViewActivity, sequence, tags);
    }

    /**
     * 清空标签
     *
     * @param x5WebViewActivity
     * @param jsonDataBean
     */
    public void cleanTags(X5WebViewActivity x5WebViewActivity, JsonDataBean jsonDataBean) {
        int sequence = Constants.JPUSHTAG;
        // Clears every tag for this device under the shared tag sequence; no tag list from the
        // page is read.
        JPushInterface.cleanTags(x5WebViewActivity, sequence);
    }
    /**
     * 获取标签
     *
     * @param x5WebViewActivity
     * @param jsonDataBean
     */
    public void getTags(X5WebViewActivity x5WebViewActivity, JsonDataBean jsonDataBean) {
        int sequence = Constants.JPUSHTAG;
        // Requests all tags asynchronously under the same sequence as the other tag calls; this
        // method sends no reply.
        JPushInterface.getAllTags(x5WebViewActivity, sequence);
    }

    /**
     * Replies with the text against the bean saved by selectJLoginType; if selectJLoginType has
     * not been called yet, either field is null and the message is dropped without notice.
     */
    public void sendMessage(String text) {
        if (webViewActivity == null || jsonDataBean == null) {
            return;
        }
        final JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
        nativeJsonDataDetailBean.setMessage(text);
        webViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
            }
        });
    }

    /**
     * 推送消息回调给网页
     *
     * @param jpushMessageBean
     */
    public void sendJpushMessage(JpushMessageBean jpushMessageBean) {
        // Needs observeMessage to have run first; without it the push message is silently
        // discarded.
        if (webViewActivity == null || observeMessageJsonDataBean == null) {
            return;
        }
        final JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
        // The whole push message bean is placed in the extras field of the reply.
        nativeJsonDataDetailBean.setExtras(jpushMessageBean);
        webViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, observeMessageJsonDataBean);
            }
        });
    }

    /**
     * 成功回调
     */
    public void tatSuccess() {
        // Sends an empty success reply to the bean saved by selectJLoginType; only the activity is
        // checked, so the reply target is whatever jsonDataBean currently holds.
        if (webViewActivity == null) {
            return;
        }
        webViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, new JsonDataBean.NativeJsonDataDetailBean(), "", Constants.NATIVESUCCESS, jsonDataBean);
            }
        });
    }

    /**
     * 获取极光推送id
     * @param x5WebViewActivity
     * @param jsonDataBean
     */
    public void getJpushId(X5WebViewActivity x5WebViewActivity, JsonDataBean jsonDataBean) {
        // Read from the application context; appending "" turns a null ID into the string "null"
        // rather than leaving the field null.
        String registrationId = JPushInterface.getRegistrationID(x5WebViewActivity.getApplicationContext());
        JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
        nativeJsonDataDetailBean.setRegistrationID(registrationId + "");
        onFinishCallback(x5WebViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
    }

    //==================================一键登录和取号====================================
    //=======================初始化等操作=============================================
    public void initJVerification(final X5WebViewActivity x5WebViewActivity, final JsonDataBean jsonDataBean) {
        try {
            // The verification app key is read from the manifest meta-data entry JPUSH_APPKEY; if
            // the package lookup fails, the exception is only printed and the page never gets a
            // reply.
            ApplicationInfo applicationInfo = x5WebViewActivity.getPackageManager().getApplicationInfo(x5WebViewActivity.getPackageName(), PackageManager.GET_META_DATA);
            String appKey = applicationInfo.metaData.getString("JPUSH_APPKEY");
            JVerificationConfig jVerificationConfig = new JVerificationConfig();
            jVerificationConfig.setjAppKey(appKey);
            //初始化SDK前设置此接口，开启调试模式
            //setDebugMode必须在init之前调用
            JVerificationInterface.setDebugMode(true);
            // The init result code is sent to the page as a string (code + "") along with the
            // SDK's message text, from the thread on which the SDK calls back.
            JVerificationInterface.init(x5WebViewActivity, new RequestCallback<String>() {
                @Override
                public void onResult(int code, String result) {
                    JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                    nativeJsonDataDetailBean.setjCode(code + "");
                    nativeJsonDataDetailBean.setjMsg(result);
                    onFinishCallback(x5WebViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


    }

    public void getJVerificationInit(X5WebViewActivity x5WebViewActivity, JsonDataBean jsonDataBean) {
        // Reports whether init has already succeeded, without starting it; false before
        // initJVerification completes.
        boolean result = JVerificationInterface.isInitSuccess();
        JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
        nativeJsonDataDetailBean.setNativeInit(result);
        onFinishCallback(x5WebViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
    }

    public void checkVerifyEnable(X5WebViewActivity x5WebViewActivity, JsonDataBean jsonDataBean) {
        // Returns the SDK's synchronous check of whether one-click verification can be used on
        // this device and network.
        boolean result = JVerificationInterface.checkVerifyEnable(x5WebViewActivity);
        JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
        nativeJsonDataDetailBean.setjIsCheckVerifyEnable(result);
        onFinishCallback(x5WebViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
    }

    //============预取号===============================================
    public void preLogin(final X5WebViewActivity x5WebViewActivity, final JsonDataBean jsonDataBean) {
        // 5000 is the timeout argument for pre-fetching the number; the result code and content go
        // back as strings, and the operator and extra values are not forwarded.
        JVerificationInterface.preLogin(x5WebViewActivity, 5000, new PreLoginListener() {

            @Override
            public void onResult(int code, String content, String operator, String extra) {
                JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                nativeJsonDataDetailBean.setPreLoginCode(code + "");
                nativeJsonDataDetailBean.setPreLoginContent(content);
                onFinishCallback(x5WebViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
            }
        });
    }

    //==========一键登录===================================================
    private boolean checkBox = false;//选中

    /**
     * 正常取号
     *
     * @param x5WebViewActivity
     * @param jsonDataBean
     */
    public void getJVerificationToken(final X5WebViewActivity x5WebViewActivity, final JsonDataBean jsonDataBean) {
        // The custom full-screen layout must be installed before getJToken calls loginAuth, since
        // the auth page uses the UI config current at that moment.
        configUi(x5WebViewActivity);
        getJToken(x5WebViewActivity, jsonDataBean);
    }

    /**
     * 弹窗取号 --登陆注册弹窗
     *
     * @param x5WebViewActivity
     * @param jsonDataBean
     */
    public void getJVerificationDialogToken(final X5WebViewActivity x5WebViewActivity, final JsonDataBean jsonDataBean) {
        // Same order as getJVerificationToken, but installs the dialog-style layout before the
        // auth page opens.
        configDialogUi(x5WebViewActivity);
        getJToken(x5WebViewActivity, jsonDataBean);
    }

    private void getJToken(final X5WebViewActivity x5WebViewActivity, final JsonDataBean jsonDataBean) {

        // Opens the auth page with false as the second argument; the VerifyListener delivers the
        // token result and the AuthPageEventListener tracks page events.
        JVerificationInterface.loginAuth(x5WebViewActivity, false, new VerifyListener() {
                    @Override
                    public void onResult(final int code, final String content, final String operator) {
                        // The token result is moved to the UI thread before onFinishCallback
                        // touches the WebView.
                        x5WebViewActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                                nativeJsonDataDetailBean.setTokenCode(code + "");
                                nativeJsonDataDetailBean.setTokenContent(content);
                                nativeJsonDataDetailBean.setTokenOperator(operator);
                                onFinishCallback(x5WebViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
                            }
                        });
                    }
                },
                new AuthPageEventListener() {
                    @Override
                    public void onEvent(int cmd, String msg) {
                        // Event code 6 sets checkBox and codes 7 and 1 clear it; any other code
                        // leaves it unchanged. The wx button added in configUi reads this flag,
                        // and because the singleton keeps it, its value carries over from one
                        // login page to the next.
                        Log.e("WWW", "[onEvent]. [" + cmd + "]message=" + msg);
                        if (cmd == 6) {
                            checkBox = true;
                        } else if (cmd == 7||cmd == 1) {
                            checkBox = false;
                        }
                    }
                });
    }

    public void getToken(final X5WebViewActivity x5WebViewActivity, final JsonDataBean jsonDataBean) {
        // Fetches a token without showing the auth page; unlike getJToken, the reply is sent
        // straight from the SDK's callback thread.
        JVerificationInterface.getToken(x5WebViewActivity, new VerifyListener() {

            @Override
            public void onResult(int code, String content, String operator) {
                JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                nativeJsonDataDetailBean.setTokenCode(code + "");
                nativeJsonDataDetailBean.setTokenContent(content);
                nativeJsonDataDetailBean.setTokenOperator(operator);
                onFinishCallback(x5WebViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
            }
        });
    }

    /**
     * Saves the activity and request so that the login-page buttons (via selectType) and
     * sendMessage/tatSuccess can reply later; nothing is sent to the page now.
     */
    public void selectJLoginType(X5WebViewActivity x5WebViewActivity, JsonDataBean jsonDataBean) {
        this.webViewActivity = x5WebViewActivity;
        this.jsonDataBean = jsonDataBean;
    }

    public void selectType(final String jType) {
        // Closes the auth page before reporting, so the page gets the choice after the native
        // login screen is gone; this needs selectJLoginType to have stored webViewActivity and
        // jsonDataBean.
        JVerificationInterface.dismissLoginAuthActivity();
        webViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                nativeJsonDataDetailBean.setjType(jType + "");
                // Rewrites the type of the saved request, so this reply and any later reply
                // through the same bean carry "selectJLoginClickType".
                jsonDataBean.setType("selectJLoginClickType");
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
            }
        });

    }

    public void closeJLoginPage(final X5WebViewActivity x5WebViewActivity, final JsonDataBean jsonDataBean) {
        // Closes the auth page and forwards the SDK's close code (as a string) and description in
        // the reply.
        JVerificationInterface.dismissLoginAuthActivity(true, new RequestCallback<String>() {
            @Override
            public void onResult(int code, String content) {
                JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                nativeJsonDataDetailBean.setCloseCode(code + "");
                nativeJsonDataDetailBean.setCloseDesc(content);
                onFinishCallback(x5WebViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
            }
        });
    }

    /**
     * 正常取号ui
     *
     * @param x5WebViewActivity
     */
    private void configUi(final X5WebViewActivity x5WebViewActivity) {
        RelativeLayout relativeLayout = new RelativeLayout(x5WebViewActivity);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayout.setLayoutParams(relativeLayoutParams);

        // Two named privacy clauses, each with a title and URL, shown as links in the privacy line
        // of the auth page.
        ArrayList<PrivacyBean> privacyList = new ArrayList<>();
        privacyList.add(new PrivacyBean("软件使用条款", "https://policies.example/api/appuser/policies/1/zh_CN/7/latest", ""));
        privacyList.add(new PrivacyBean("隐私条款", "https://policies.example/api/appuser/policies/1/zh_CN/8/latest", ""));

        // The "switch phone number" button added as a bottom view; its 327 x 46 size matches the
        // login button's setLogBtnWidth/Height, converted to pixels by MUtil.dp2px, and its top
        // margin of 439 places it below the login button.
        TextView phone = new TextView(x5WebViewActivity);
        phone.setText("切换手机号");
        phone.setTextSize(16f);
        phone.setGravity(Gravity.CENTER);
        phone.setTextColor(0xffffffff);
        phone.setTextColor(0xff232323);
        // A stroke width of 1 with FILL_AND_STROKE thickens the glyph outlines, giving a bold look
        // without changing the typeface.
        phone.getPaint().setStrokeWidth(1.0f);
        phone.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        phone.setBackgroundResource(R.drawable.switch_phone_login);
        RelativeLayout.LayoutParams phoneLayoutParams = new RelativeLayout.LayoutParams(MUtil.dp2px(x5WebViewActivity, 327), MUtil.dp2px(x5WebViewActivity, 46));
        phoneLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        phoneLayoutParams.topMargin = MUtil.dp2px(x5WebViewActivity, 439);
        phone.setLayoutParams(phoneLayoutParams);

        // Text link placed under the switch button at a 501 top margin, horizontally centred.
        TextView experience = new TextView(x5WebViewActivity);
        experience.setText("虚拟体验");
        experience.setTextSize(14f);
        experience.setTextColor(0xFF33BADB);
        RelativeLayout.LayoutParams experienceLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        experienceLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        experienceLayoutParams.topMargin = MUtil.dp2px(x5WebViewActivity, 501);
        experience.setLayoutParams(experienceLayoutParams);


        JVerifyUIConfig.Builder uiConfig = new JVerifyUIConfig.Builder()
                //导航栏
                .setAuthBGImgPath("jg_bg_selector")//jg_bg_selector背景
                .setStatusBarColorWithNav(true)
                .setStatusBarTransparent(true)
                .setSloganTextSize(12)
                .setSloganTextColor(0x00000000)
                .setNavHidden(true)
                .setLogoHidden(false)
                .setNumberColor(0xFF333333)//号码填充色
                .setNumberTextBold(true)
                .setLogBtnText("本机号码一键登录")//登录按钮文字
                .setLogBtnTextColor(Color.WHITE)//文字颜色
                .setLogBtnWidth(327)//登录按钮宽
                .setLogBtnHeight(46)//登录按钮高
                .setLogBtnImgPath("onelogin_login")//登录按钮背景
                .setPrivacyNameAndUrlBeanList(privacyList)
                .setPrivacyMarginL(24)
                .setPrivacyMarginR(24)
                .setPrivacyMarginB(21)
                .setUncheckedImgPath("onelogin_un_checked")//勾选框未选中时的图片
                .setCheckedImgPath("onelogin_checked")//勾选框选中时的图片
                //slogan
                .setSloganTextColor(0xA6000000)
                //logo
                .setLogoOffsetY(130)
                .setLogoImgPath("app_logo")//应用logo图片
                .setLogoWidth(70)
                .setLogoHeight(70)
                //号码
                .enablePrivacyCheckDialog(true)
                .setNumFieldOffsetY(260)
                //slogan 偏移
                .setSloganOffsetY(304)
                //登录按钮偏移
                .setLogBtnOffsetY(377)

                .setNumberSize(24)


                //条款
                .setPrivacyState(false)
                .setPrivacyCheckboxHidden(false)
                .setNavTransparent(false)
                .setPrivacyText("我已阅读并同意使用", "")
                .setPrivacyTextSize(12)
                .setPrivacyCheckboxSize(12)
                .enableHintToast(true, Toast.makeText(x5WebViewActivity, "请阅读并同意使用条款", Toast.LENGTH_LONG))
                .setPrivacyWithBookTitleMark(true)//书名号是否需要
                .setAppPrivacyColor(0x99232323, 0xFF232323)//协议颜色 --号码协议颜色
                .setPrivacyNavColor(0xFF33BADB)
                .setPrivacyMarginL(20)
                .setPrivacyMarginR(20)
                .setPrivacyTextCenterGravity(true) //条款文案居中显示，默认为居左
                .setPrivacyStatusBarColorWithNav(true)

                //弹框参数设置
                .setprivacyCheckDialogGravity(Gravity.BOTTOM)
                .setPrivacyCheckDialogTitleTextSize(16)
                .setPrivacyCheckDialogLogBtnImgPath("onelogin_login")
                .setPrivacyCheckDialogLogBtnText("同意并继续")
                .setPrivacyCheckDialogWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setPrivacyCheckDialogOffsetX(20)
                .setPrivacyCheckDialogContentTextSize(12)
                .setPrivacyCheckDialogLogBtnWidth(327)
                .setPrivacyCheckDialogLogBtnHeight(46)
                .setPrivacyCheckDialogContentTextGravity(Gravity.CENTER)
                .setPrivacyCheckDialogLogBtnMarginL(20)
                .setPrivacyCheckDialogLogBtnMarginR(20)
                .setPrivacyCheckDialogTitleText("请阅读并同意以下条款")

                .addBottomView(phone, new JVerifyUIClickCallback() {
                    // Tapping "switch phone number" closes the auth page and reports "changePhone"
                    // through selectType.
                    @Override
                    public void onClicked(Context context, View view) {
                        selectType("changePhone");
                    }
                }).addBottomView(experience, new JVerifyUIClickCallback() {
            // Reports "virtualExperience" the same way; neither of these two buttons checks the
            // checkBox flag.
            @Override
            public void onClicked(Context context, View view) {
                selectType("virtualExperience");
            }
        });
        // The extra login icon is only added when MUtil.isWeChatAvailable returns true; it sits 80
        // above the bottom edge of the layout, centred.
        if (MUtil.isWeChatAvailable(x5WebViewActivity)) {
            ImageView wechatLogin = new ImageView(x5WebViewActivity);
            wechatLogin.setImageResource(R.drawable.onelogin_wx);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(MUtil.dp2px(x5WebViewActivity, 40), MUtil.dp2px(x5WebViewActivity, 40));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layoutParams.setMargins(0, 0, 0, MUtil.dp2px(x5WebViewActivity, 80));
            wechatLogin.setLayoutParams(layoutParams);

            // Reassigning uiConfig keeps the builder chain, so this bottom view is part of the
            // config built below.
            uiConfig = uiConfig.addBottomView(wechatLogin, new JVerifyUIClickCallback() {
                @Override
                public void onClicked(Context context, View view) {
                    // 未勾选协议时只提示
                    if (checkBox) {
                        // checkBox is set only by auth-page events in getJToken, so this branch
                        // follows the latest checkbox event the SDK has reported.
                        selectType("wxLogin");
                    } else {
                        ToastUtil.showToast(x5WebViewActivity, "请阅读并同意使用协议");
                    }
                }
            });
        }
        // The privacy offset is added last and the built config is installed before getJToken
        // opens the page.
        JVerificationInterface.setCustomUIWithConfig(uiConfig
                .setPrivacyOffsetY(30)
                .build());
    }

    /**
     * Builds the dialog-style auth page: privacy checkbox hidden and privacy already accepted, a
     * title label, and a close icon that reports back through selectType.
     */
    private void configDialogUi(X5WebViewActivity x5WebViewActivity) {
        //获取手机的尺寸
        DisplayMetrics dm = new DisplayMetrics();
        x5WebViewActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Converts the screen width from pixels to dp: for example 1080 px at density 3.0 gives
        // 360, which setDialogTheme receives as its width.
        int screenWidthInDp = (int) (dm.widthPixels / dm.density);
        // The privacy entry list stays empty here, so no named clauses are added beside the
        // privacy text.
        ArrayList<PrivacyBean> privacyList = new ArrayList<>();

        // Title label at the top centre of the dialog, bolded by the same FILL_AND_STROKE stroke
        // trick as configUi.
        TextView fillPhone = new TextView(x5WebViewActivity);
        fillPhone.setText("填写手机号");
        fillPhone.setTextSize(16f);
        fillPhone.setTextColor(0xFF000000);
        fillPhone.getPaint().setStrokeWidth(1.0f);
        fillPhone.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        RelativeLayout.LayoutParams fillPhoneLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        fillPhoneLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        fillPhoneLayoutParams.topMargin = MUtil.dp2px(x5WebViewActivity, 23);
        fillPhone.setLayoutParams(fillPhoneLayoutParams);

        // Close icon, 20 x 20, pinned to the top-right with 20 margins on both sides.
        ImageView cancel = new ImageView(x5WebViewActivity);
        cancel.setImageResource(R.mipmap.onelogin_dialog_cancel);
        RelativeLayout.LayoutParams cancelLayoutParams = new RelativeLayout.LayoutParams(MUtil.dp2px(x5WebViewActivity, 20), MUtil.dp2px(x5WebViewActivity, 20));
        cancelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        cancelLayoutParams.topMargin = MUtil.dp2px(x5WebViewActivity, 20);
        cancelLayoutParams.rightMargin = MUtil.dp2px(x5WebViewActivity, 20);
        cancel.setLayoutParams(cancelLayoutParams);

        //授权页控件
        JVerifyUIConfig uiConfig = new JVerifyUIConfig.Builder()
                .setNavColor(0xFF0086D0)
                .setNavText("登录")
                .setNavTextColor(0xFFFFFFFF)
                .setLogoWidth(70)
                .setLogoHeight(70)
                .setLogoHidden(true)
                .setNumberTextBold(true)
                .setNumberSize(24)
                .setNumberColor(0xFF333333)
                .setSloganTextSize(12)
                .setSloganTextColor(0xA6000000)
                .setLogBtnText("一键验证并填写")
                .setLogBtnTextSize(16)
                .setLogBtnTextColor(0xFFFFFFFF)
                .setLogBtnWidth(327)
                .setLogBtnHeight(46)
                .setLogBtnImgPath("onelogin_login")
                .setPrivacyNameAndUrlBeanList(privacyList)
                .setPrivacyText("点击按钮即同意", "并授权示例家居APP获取本机号码")
                .setPrivacyTextCenterGravity(true) //条款文案居中显示，默认为居左
                .setPrivacyTextSize(12)
                .setPrivacyMarginL(20)
                .setPrivacyMarginR(20)
                .setPrivacyWithBookTitleMark(true)//书名号是否需要
                .setAppPrivacyColor(0x99232323, 0x99232323)//协议颜色 --号码协议颜色
                .setPrivacyNavColor(0xFF33BADB)
                .setPrivacyStatusBarColorWithNav(true)
                .setUncheckedImgPath("onelogin_un_checked")//勾选框未选中时的图片
                .setCheckedImgPath("onelogin_checked")//勾选框选中时的图片
                .setSloganTextColor(0xFF999999)
                .setLogoOffsetY(50)
                .setLogoImgPath("app_logo")//应用logo图片
                .setNumFieldOffsetY(65)
                .setSloganOffsetY(102)
                .setLogBtnOffsetY(147)

                .setNumberSize(18)
                .setPrivacyState(true)
                .setPrivacyCheckboxHidden(true)

                .setNavTransparent(false)
                .addBottomView(fillPhone, new JVerifyUIClickCallback() {
                    // The title label's click handler is empty, so tapping it does nothing.
                    @Override
                    public void onClicked(Context context, View view) {
                    }
                })
                .addBottomView(cancel, new JVerifyUIClickCallback() {
                    @Override
                    public void onClicked(Context context, View view) {
                        // The close icon reports "closeVerificationPhone" through selectType,
                        // which also dismisses the auth page.
                        selectType("closeVerificationPhone");
                    }
                })
                .setDialogTheme(screenWidthInDp, 280, 0, 0, true).setPrivacyOffsetY(30).build();
        // Installed before getJToken's loginAuth so the next auth page opens as this dialog.
        JVerificationInterface.setCustomUIWithConfig(uiConfig);

    }
}
