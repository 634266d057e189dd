/*
 * Answers device queries from the page hosted in an X5WebViewActivity. Each public handler
 * receives the activity and the request bean, reads one piece of device state such as model, font
 * scale, battery, WeChat presence or permissions, fills a NativeJsonDataDetailBean and passes it
 * to onFinishCallback with the success code. A single shared instance, reached through
 * getInstance, also keeps the activity and bean from receiveIsAndroidBack so that
 * sendIsAndroidBack can later tell the page about a back press. receiveIsAndroidBack must run
 * before sendIsAndroidBack, or the send does nothing. The permission handlers either report the
 * current grant state or, when the request data is "1", ask the user through EasyPermissions.
 */
package com.example.webviewlib.component;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.util.SystemUtil;
import com.example.webviewlib.util.VirtualNavigationUtil;
import com.example.webviewlib.x5.X5WebViewActivity;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Method;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class DeviceCompont extends BaseCompont {
    /**
     * Shared instance; it also carries the back-key registration state held in webViewActivity and
     * jsonDataBean below.
     */
    private static DeviceCompont deviceCompont;

    /**
     * Creates the instance on the first call and returns that same object on every later call, so
     * the back-key registration survives between calls.
     */
    public static DeviceCompont getInstance() {
        if (deviceCompont == null) {
            deviceCompont = new DeviceCompont();
        }
        return deviceCompont;
    }


    //如果用户没有允许权限，可以使用以下方法打开权限设置界面
    public void openAppSettings(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {

        // The package: scheme URI points at this app's own details page in system settings, where
        // the user can change the permissions granted to it.
        Uri packageURI = Uri.parse("package:" + webViewActivity.getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        webViewActivity.startActivity(intent);
    }

    //退出app
    public void exitApp(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        // Ends the process at once with status 0, so no reply reaches the page for this request.
        System.exit(0);
    }

    /**
     * Set by receiveIsAndroidBack and read by sendIsAndroidBack. Both stay null until the page
     * registers, and nothing here clears them, so one registration serves every later back press.
     */
    private X5WebViewActivity webViewActivity;
    private JsonDataBean jsonDataBean;

    //接收返回值以及回调内容
    public void receiveIsAndroidBack(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        //接收返回值
        this.webViewActivity = webViewActivity;
        this.jsonDataBean = jsonDataBean;
    }

    /**
     * True once receiveIsAndroidBack has stored a request bean, so callers can tell whether the
     * page wants back-key events.
     */
    public boolean isReceiveIsAndroidBack() {
        return jsonDataBean != null;
    }

    //告诉前端,接收到返回键
    public void sendIsAndroidBack() {
        Log.e("WWW", "sendIsAndroidBack发送接收的消息给前端");
        // Skips silently if nothing was registered. Otherwise it replies to the stored request
        // with isAndroidBack set to the string "1", posting to the UI thread because the reply
        // goes through the activity's WebView.
        if (webViewActivity != null && jsonDataBean != null) {
            webViewActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                    nativeJsonDataDetailBean.setIsAndroidBack(1 + "");
                    onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
                }
            });
        }
    }

    //获取当前手机的设备信息
    public void deviceInfo(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        // Each value is sent as a string, e.g. SDK_INT 33 becomes "33" and version code 12 becomes
        // "12"; isVirtual is always the fixed text "release".
        JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
        nativeJsonDataDetailBean.setModel(Build.MODEL);//手机型号
        nativeJsonDataDetailBean.setBrand(Build.BRAND);//手机品牌
        nativeJsonDataDetailBean.setProduct(Build.PRODUCT);//手机名称
        nativeJsonDataDetailBean.setPlatform("android");//android
        nativeJsonDataDetailBean.setVersionName(SystemUtil.getVersionName(webViewActivity));//当前版本号
        nativeJsonDataDetailBean.setVersionCode(SystemUtil.getVersionCode(webViewActivity) + "");//当前版本
        nativeJsonDataDetailBean.setManufacturer(Build.MANUFACTURER);//手机制造商
        nativeJsonDataDetailBean.setIsVirtual("release");//手机是否是虚拟测试
        nativeJsonDataDetailBean.setSerial(Build.SERIAL);//手机的序列号
        nativeJsonDataDetailBean.setSdkVersion(Build.VERSION.SDK_INT + "");//sdk版本号
        nativeJsonDataDetailBean.setUuid(SystemUtil.getDeviceId(webViewActivity));//手机唯一标识
        // The push registration ID for this device comes from the JPush SDK.
        nativeJsonDataDetailBean.setRegistrationID(JPushInterface.getRegistrationID(webViewActivity));//极光推送id
        nativeJsonDataDetailBean.setStatusBarHeight(SystemUtil.getStatusBarHeight(webViewActivity) + "");
        if (!VirtualNavigationUtil.navigationGestureEnabled(webViewActivity)) {
            nativeJsonDataDetailBean.setVirtualBarHeight(VirtualNavigationUtil.getVirtualBarHeight(webViewActivity) + "");
        } else {
            nativeJsonDataDetailBean.setVirtualBarHeight(VirtualNavigationUtil.getVirtualBarHeight(webViewActivity) + "");
        }
        // This reply runs on the caller's thread, unlike sendIsAndroidBack, which posts to the UI
        // thread.
        onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
    }

    /**
     * 获取虚拟按键的高度：屏幕真实高度减去内容展示区域高度
     */
    public static int getVirtualBarHeight(Context context) {
        // Stays 0 if the reflective call fails, so callers get 0 rather than an exception.
        int vh = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        try {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            // Real height minus the usable height gives the bar size, e.g. 2340 - 2210 = 130
            // pixels; when the two heights are equal the result is 0.
            vh = dm.heightPixels - display.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vh;
    }

    //获取当前手机的字号
    public void fontSize(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
        // Copies the activity's current configuration into a fresh object before reading
        // fontScale.
        Configuration configuration = new Configuration();
        configuration.updateFrom(webViewActivity.getResources().getConfiguration());
        // fontScale is the system font multiplier, sent as text, e.g. 1.15 becomes "1.15"; 1.0 is
        // the default size.
        nativeJsonDataDetailBean.setFontSize(configuration.fontScale + "");
        onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
    }

    //获取当前电量 参数 电池电量
    public void getElectricQuantity(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        BatteryManager batteryManager = (BatteryManager) webViewActivity.getSystemService(Context.BATTERY_SERVICE);
        // BATTERY_PROPERTY_CAPACITY is the remaining charge as a percentage from 0 to 100, e.g. 87
        // is sent as "87".
        int currentLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
        nativeJsonDataDetailBean.setElectricQuantity(currentLevel + "");
        onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
    }

    //判断微信是否安装 参数 isInstalledWx
    public void isInstalledWx(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        boolean isInstalledWx;
        // Asks the WeChat SDK first; only when it reports not installed does the code fall back to
        // scanning the installed package list.
        IWXAPI api = WXAPIFactory.createWXAPI(webViewActivity.getApplicationContext(), "YOUR_WX_APP_ID");
        //判断用户是否已经安装微信
        if (api.isWXAppInstalled()) {
            isInstalledWx = true;
        } else {
            // getInstalledPackages(0) returns basic info for the packages this app can see; a null
            // list counts as not installed.
            List<PackageInfo> packageInfos = webViewActivity.getApplicationContext().getPackageManager().getInstalledPackages(0);
            if (packageInfos != null) {
                isInstalledWx = false;
                for (int i = 0; i < packageInfos.size(); i++) {
                    String packageName = packageInfos.get(i).packageName;
                    // Matches the WeChat package name ignoring case; the loop keeps going after a
                    // hit, but the flag stays true.
                    if (packageName.equalsIgnoreCase("com.tencent.mm")) {
                        isInstalledWx = true;
                    }
                }
            } else {
                isInstalledWx = false;
            }
        }

        JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
        nativeJsonDataDetailBean.setInstalledWx(isInstalledWx);
        onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);

    }

    //申请相机权限
    public void getCameraPermissions(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        // Data "1" means ask the user when the permission is missing; any other value, null
        // included, only reports the current state.
        String data = jsonDataBean.getJsJsonData().getData();
        if (data != null && data.equals("1")) {
            String[] mPerList = {
                    Manifest.permission.CAMERA
            };
            // Already granted: reply at once with hasPermission true.
            if (EasyPermissions.hasPermissions(webViewActivity, mPerList)) {
                JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                //已有的权限
                nativeJsonDataDetailBean.setHasPermission(true);
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
            } else {
                //需要申请权限
                EasyPermissions.requestPermissions(webViewActivity, "申请相机权限", 10001, mPerList);
            }
        } else {
            // Check-only path: the grant state is read and returned on the UI thread, with
            // hasPermission false if the permission is missing.
            webViewActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String[] permissions = new String[]{
                            Manifest.permission.CAMERA
                    };
                    boolean permissionGranted = isPermissionGranted(webViewActivity.getApplicationContext(), permissions);
                    JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                    //已有的权限
                    nativeJsonDataDetailBean.setHasPermission(permissionGranted);
                    onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
                }
            });
        }
    }

    //申请相册权限
    public void getAlbumPermissions(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        // Same flow as getCameraPermissions, but both storage permissions are required and the
        // request code is 10002.
        String data = jsonDataBean.getJsJsonData().getData();
        if (data != null && data.equals("1")) {
            String[] mPerList = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
            if (EasyPermissions.hasPermissions(webViewActivity, mPerList)) {
                JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                //已有的权限
                nativeJsonDataDetailBean.setHasPermission(true);
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
            } else {
                //需要申请权限
                EasyPermissions.requestPermissions(webViewActivity, "申请相册权限", 10002, mPerList);
            }
        } else {
            webViewActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String[] permissions = new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    };
                    boolean permissionGranted = isPermissionGranted(webViewActivity.getApplicationContext(), permissions);
                    JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                    //已有的权限
                    nativeJsonDataDetailBean.setHasPermission(permissionGranted);
                    onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
                }
            });
        }
    }

    //申请定位权限
    public void getLocationPermissions(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        // Same flow as getCameraPermissions, but fine and coarse location must both be granted;
        // the request code is 10003.
        String data = jsonDataBean.getJsJsonData().getData();
        if (data != null && data.equals("1")) {
            String[] mPerList = {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
            if (EasyPermissions.hasPermissions(webViewActivity, mPerList)) {
                JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                //已有的权限
                nativeJsonDataDetailBean.setHasPermission(true);
                onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
            } else {
                //需要申请权限
                EasyPermissions.requestPermissions(webViewActivity, "申请位置权限", 10003, mPerList);
            }
        } else {
            webViewActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String[] permissions = new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    };
                    boolean permissionGranted = isPermissionGranted(webViewActivity.getApplicationContext(), permissions);
                    JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                    //已有的权限
                    nativeJsonDataDetailBean.setHasPermission(permissionGranted);
                    onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
                }
            });
        }
    }

    /**
     * 检查是否已授予全部给定权限
     */
    public boolean isPermissionGranted(Context context, String[] permissions) {
        // Below Android 6.0 (API 23) permissions are granted at install, so the method returns
        // true without checking; an empty array also returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < permissions.length; i++) {
                int checkRet = ContextCompat.checkSelfPermission(context, permissions[i]);
                // Stops at the first permission not granted, so one missing entry makes the whole
                // result false.
                if (checkRet != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

}
