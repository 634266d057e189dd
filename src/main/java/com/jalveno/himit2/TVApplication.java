/*
 * Sets up the app's libraries when the process starts and supplies the network settings that
 * BaseApplication asks for. onCreate stores the instance in a static field, then runs its setup
 * steps in a fixed order: crash reporting, HTTP config and screen values, foreground tracking,
 * push, WeChat, BLE, and finally the X5 web engine. Foreground and background changes go to
 * BecameStateCompont, and coming to the foreground also posts a ReloadWebviewEvent on EventBus.
 * The static api and mTvApplication fields are shared with other code, and the push helpers at the
 * end depend on onCreate having run first.
 */
package com.jalveno.himit2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import com.example.webviewlib.component.BecameStateCompont;
import com.example.webviewlib.component.WXCompont;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.event.ReloadWebviewEvent;
import com.example.webviewlib.util.ForegroundCallbacks;
import com.example.webviewlib.util.X5ProcessInitService;
import com.zalmevik.health.zzywb.base.BaseActivity;
import com.zalmevik.health.zzywb.base.BaseApplication;
import com.zalmevik.health.zzywb.utils.PackageUtils;
import com.jalveno.himit2.network.HttpConfig;
import com.jalveno.himit2.network.HttpInterceptor;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;
import com.tencent.smtt.sdk.TbsListener;
import com.tencent.smtt.sdk.WebView;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.HashMap;
import java.util.List;

import okhttp3.Interceptor;

import org.greenrobot.eventbus.EventBus;

public class TVApplication extends BaseApplication {

    /**
     * WeChat API handle created in initWX; the same instance is also placed in WXCompont.api.
     */
    public static IWXAPI api;
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";//换成当前的APPID

    public static TVApplication mTvApplication;

    private static final String TAG = "TVApplication";

    private int mScreenWidth;
    private int mScreenHeight;
    private String mDpi;
    private String mAppVersionName;
    /**
     * Public static flag that starts as true; nothing in this class changes it.
     */
    public static boolean x5OnViewInitFinished = true;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("WWW", "Application----------------------");
        // Assigned before any setup step, so getTvApplication, deleteAlias and cleanTags can use
        // this instance once onCreate has started.
        mTvApplication = this;
        initBugly();
        initBase();
        initState();
        initJPush();
        initWX();
        Ble.getInstance().init(this);
        initX5(); // tbs内核预加载
    }

    /**
     * The TBS settings are applied in every process, but listener setup, core download and
     * initX5Environment run only when startX5WebProcessPreinitService reports the main process.
     */
    private void initX5() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);

        int tbsVersion = QbSdk.getTbsVersion(TVApplication.this);
        Log.e("WWW", "X5内核: " + tbsVersion);

        if (!startX5WebProcessPreinitService()) {
            return;
        }

        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.setCoreMinVersion(45912);
        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int i) {
            }
            @Override
            public void onInstallFinish(int i) {
            }
            @Override
            public void onDownloadProgress(int i) {
            }
        });
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean x5CoreLoaded) {//x5 内核未加载时开始下载
                if (!x5CoreLoaded) {
                    TbsDownloader.startDownload(TVApplication.this);
                }
            }
            @Override
            public void onCoreInitFinished() {
            }
        };
        // x5webview 初始化接口
        QbSdk.initX5Environment(TVApplication.this, cb);
    }

    /**
     * 开启 X5内核 子进程预加载
     */
    private boolean startX5WebProcessPreinitService() {
        //获取当前包名
        String packageName = getPackageName();
        //获取当前进程名
        String processName = QbSdk.getCurrentProcessName(this);
        //设置X5的内核加载目录根据进程名
        WebView.setDataDirectorySuffix(QbSdk.getCurrentProcessName(this));
        Log.e("WWW", "startX5WebProcessPreinitService>>>>>>" + processName);
        //仅在主进程（进程名与包名一致）中启动
        if (processName.equals(packageName)) {
            // Returning true here lets initX5 continue, while any other process gets false and
            // stops after the TBS settings.
            Intent intent = new Intent(this, X5ProcessInitService.class);
            //启动预加载服务
            startService(intent);
            return true;
        }
        return false;
    }

    /**
     * 注册APPid
     */
    private void initWX() {
        // The third argument turns on signature checking, and the handle is registered before it
        // is shared with WXCompont.
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        api.registerApp(APP_ID);
        WXCompont.api = api;
    }

    /**
     * Opens "CalendarPro.realm" at schema version 4, and deleteRealmIfMigrationNeeded drops all
     * stored data instead of migrating when the schema changes.
     */
    private void initRealm() {
        Realm.init(this);

        RealmConfiguration config = new RealmConfiguration.Builder()
                .name("CalendarPro.realm")
                .schemaVersion(4) // 数据库版本号
                .deleteRealmIfMigrationNeeded()
                .build();

        Realm.setDefaultConfiguration(config);
    }

    private void initBugly() {
        // 初始化Bugly错误上报
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
    }

    private void initJPush() {
        // Collection consent is granted before JPushInterface.init, so the SDK starts with
        // permission already set.
        JCollectionAuth.setAuth(this, true);
        //初始化推送
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
    }

    /**
     * Base URL setup is keyed on the package name, and initBaseParams must run before
     * getAppVersionName or getDpi return values.
     */
    private void initBase() {

        String appName = getPackageName();
        String processName = PackageUtils.getCurProcessName(getApplicationContext());
        HttpConfig.getUserAgent(null);
        HttpConfig.initBaseUrl(appName);
        initBaseParams();

        // On Android 9 (API 28) and later, processes that share a WebView data directory fail, so
        // each non-main process gets its own suffix.
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            if (!appName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    private void initState() {
        // Coming to the foreground posts ReloadWebviewEvent(true) and then sends state "1", while
        // going to the background only sends "0".
        ForegroundCallbacks.init(this).addListener(new ForegroundCallbacks.Listener() {
            public void onBecameForeground() {
                //app进入前台
                EventBus.getDefault().post(new ReloadWebviewEvent(true));
                setBecameState("1");
            }

            public void onBecameBackground() {
                //app切入后台
                setBecameState("0");
            }
        });
    }

    private void setBecameState(String state) {
        //app切入或切出后台，进行相应操作
        BecameStateCompont.getInstance().sendBecameState(state);
    }

    /**
     * Finds this process by matching its pid in the running-process list, and returns null when
     * cxt is null or no entry matches.
     */
    public String getProcessName(Context cxt) {
        if (cxt == null) {
            return null;
        }
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) cxt.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    /**
     * Returns null if called before onCreate has assigned the instance.
     */
    public static TVApplication getTvApplication() {
        return mTvApplication;
    }

    @Override
    public String getBaseUrlApi() {
        return HttpConfig.APP_URL_API;
    }

    @Override
    public String getCertificate() {
        // Returning null means no certificate is supplied to the base networking.
        return null;
    }

    @Override
    public Interceptor getInterceptor() {
        // A new HttpInterceptor is built on every call.
        return new HttpInterceptor();
    }

    public String getAccessToken() {
        return "";
    }

    @Override
    public String handlerErrorMsg(int code) {
        // Gives an empty message for every error code.
        return "";
    }

    @Override
    public boolean interceptorNetworkError(String url, int code, String message) {
        // Both overloads return false for every input.
        return false;
    }

    @Override
    public boolean interceptorNetworkError(String url, Object result) {
        return false;
    }

    @Override
    public void setLightMode(BaseActivity baseActivity) {

    }

    /**
     * mDpi holds the pixel size as width then height, so a 1080 by 1920 screen gives "1080x1920".
     */
    private void initBaseParams() {
        mAppVersionName = PackageUtils.getVersionName(this);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        mScreenWidth = displayMetrics.widthPixels;
        mScreenHeight = displayMetrics.heightPixels;
        mDpi = mScreenWidth + "x" + mScreenHeight;
    }

    public String getAppVersionName() {
        return mAppVersionName;
    }

    public String getDpi() {
        return mDpi;
    }

    public void deleteAlias() {
        // JPUSHALIAS is the sequence number the SDK passes back in the alias result callback, which
        // identifies this request.
        JPushInterface.deleteAlias(mTvApplication,Constants.JPUSHALIAS);
    }

    public void cleanTags() {
        // JPUSHTAG is passed back in the tag result callback, keeping this request apart from the alias
        // one.
        JPushInterface.cleanTags(mTvApplication,Constants.JPUSHTAG);
    }
}
