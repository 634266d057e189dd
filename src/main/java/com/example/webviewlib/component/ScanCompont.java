/*
 * Connects the web page's scan requests to native scanning. toScan opens CustomCaptureActivity
 * once the camera permission is held, passing along the page's JSON string. stopScan and
 * resumeScanning only post events on the default EventBus for whatever subscriber controls the
 * scanner. scanToast shows the content field of a parsed payload as a toast.
 */
package com.example.webviewlib.component;

import android.Manifest;
import android.content.Intent;
import android.util.Log;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.event.ResumeScanEvent;
import com.example.webviewlib.event.StopScanEvent;
import com.example.webviewlib.ui.activity.CustomCaptureActivity;
import com.example.webviewlib.util.ToastUtil;
import com.example.webviewlib.x5.X5WebViewActivity;

import org.greenrobot.eventbus.EventBus;

import pub.devrel.easypermissions.EasyPermissions;

public class ScanCompont extends BaseCompont {

    /**
     * 扫一扫
     * @param activity
     * @param jsonData
     */
    public void toScan(X5WebViewActivity activity, String jsonData) {
        // Without camera permission, EasyPermissions asks for it with request code 10004, and this
        // call does not open the scanner in that branch.
        String[] perms = {Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(activity, perms)) {
            Intent intent = new Intent(activity, CustomCaptureActivity.class);
            // The page's JSON is passed unparsed under Constants.JSONDATABEAN so the capture
            // screen can read it itself.
            intent.putExtra(Constants.JSONDATABEAN, jsonData);
            // The launch is delegated to the hosting activity's registerActivityForResult rather
            // than calling startActivity here.
            activity.registerActivityForResult(intent);
        } else
            EasyPermissions.requestPermissions(activity, "申请相机权限", 10004, perms);
    }

    /**
     * 停止扫码
     * @param activity
     * @param jsonData
     */
    public void stopScan(X5WebViewActivity activity, String jsonData) {
        // Under EventBus rules, a posted event reaches only registered subscribers, so the scan
        // stops only if one is listening.
        EventBus.getDefault().post(new StopScanEvent());
    }

    /**
     * 恢复扫码
     * @param activity
     * @param jsonData
     */
    public void resumeScanning(X5WebViewActivity activity, String jsonData) {
        EventBus.getDefault().post(new ResumeScanEvent());
    }

    /**
     * 扫码提示信息
     * @param activity
     * @param webData
     */
    public void scanToast(X5WebViewActivity activity, JsonDataBean webData) {
        Log.e("WWW", "scanToast>>>>>>>>>>>" + webData.toString());
        // Prefixing with "" turns the content into the String that ToastUtil takes.
        ToastUtil.showToast(activity, "" + webData.getJsJsonData().getContent().toString());
    }


}
