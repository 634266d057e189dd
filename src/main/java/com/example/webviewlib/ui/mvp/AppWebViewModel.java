/*
 * Turns activity results and event-bus beans into JSON strings for the MvpCallback. For a scan
 * result, it parses the bean carried in the result intent, attaches a native reply holding the
 * scan data and an enter or cancel type, and serializes the whole bean. An event-bus bean is
 * serialized unchanged, and the string goes to onSuccess in both cases.
 */
package com.example.webviewlib.ui.mvp;

import androidx.activity.result.ActivityResult;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.listener.MvpCallback;
import com.example.webviewlib.util.GsonUtil;

public class AppWebViewModel implements IAppWebViewModel {
    @Override
    public void onActivityResult(ActivityResult result, MvpCallback listener) {
        // A result without a data intent produces no callback at all.
        if (result.getData() != null) {
            String scanData = result.getData().getStringExtra(Constants.SCANDATA);
            String json = result.getData().getStringExtra(Constants.JSONDATABEAN);
            // The bean comes from the JSONDATABEAN extra of the same intent that carries the scan
            // data.
            JsonDataBean dataBean = GsonUtil.getInstance().fromJson(json, JsonDataBean.class);
            JsonDataBean.NativeJsonData nativeJsonData = new JsonDataBean.NativeJsonData();
            JsonDataBean.NativeJsonDataBean nativeJsonDataBean = new JsonDataBean.NativeJsonDataBean();
            // Any other result code leaves the type unset, yet the reply is still sent with the
            // success code and an empty error message.
            switch (result.getResultCode()) {
                case Constants.SCANSUCCESS:
                    nativeJsonDataBean.setType(Constants.ENTER);
                    break;
                case Constants.SCANCANCEL:
                    nativeJsonDataBean.setType(Constants.CANCEL);
                    break;
            }
            JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
            nativeJsonDataDetailBean.setScanData(scanData);
            nativeJsonDataBean.setData(nativeJsonDataDetailBean);
            nativeJsonData.setData(nativeJsonDataBean);
            nativeJsonData.setErrorMsg("");
            nativeJsonData.setCode(Constants.NATIVESUCCESS);
            dataBean.setNativeJsonData(nativeJsonData);//通信数据Json
            listener.onSuccess(GsonUtil.toJson(dataBean));
        }
    }

    @Override
    public void onEventBus(JsonDataBean dataBean, MvpCallback listener) {
        listener.onSuccess(GsonUtil.toJson(dataBean));
    }
}
