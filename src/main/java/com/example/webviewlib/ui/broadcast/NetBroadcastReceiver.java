/*
 * Listens for connectivity broadcasts and reports the network state as a string code to the shared
 * NetworkCompont instance. It sends "2" for a connected Wi-Fi network, "1" for connected mobile
 * data, and "0" when the network is not connected or not available.
 */
package com.example.webviewlib.ui.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.example.webviewlib.component.NetworkCompont;
import com.example.webviewlib.util.WebLogUtils;

public class NetBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            //获取联网状态的NetworkInfo对象
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // A broadcast without the network info extra sends no state.
            if (info != null) {
                //如果当前的网络连接成功并且网络连接可用
                if (NetworkInfo.State.CONNECTED == info.getState() && info.isAvailable()) {
                    // A connected network of any type other than Wi-Fi or mobile sends no code at
                    // all.
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        WebLogUtils.d("连接上WiFi");
                        NetworkCompont.getInstance().sendNetworkState("2");
                    } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        WebLogUtils.d("连接上移动网络数据");
                        NetworkCompont.getInstance().sendNetworkState("1");
                    }
                } else {
                    WebLogUtils.d("网络断开");
                    NetworkCompont.getInstance().sendNetworkState("0");
                }
            }
        }
    }
}
