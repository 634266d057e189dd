/*
 * Bridges device location to the web page shown by X5WebViewActivity. Each public method takes the
 * activity and the page's JsonDataBean request, and answers through onFinishCallback on the
 * activity's mWebView: ENTER for a result, CANCEL for a failure. initLocationOption starts a
 * repeating Baidu LocationClient, and its MyLocationListener answers the same request once per
 * fix. getLocation instead answers once, after a permission check, from the last fix cached by the
 * platform LocationManager. getLocationEnable and checkLocationPermission only report whether GPS
 * is on and whether location permission is held; when either is missing they open the settings
 * screen or a permission request. The class has no fields, so the activity and request travel as
 * arguments or in listener fields.
 */
package com.example.webviewlib.component;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.constants.Constants;
import com.example.webviewlib.listener.PermissionResultListener;
import com.example.webviewlib.util.WebLogUtils;
import com.example.webviewlib.x5.X5WebViewActivity;
import com.zalmevik.health.zzywb.utils.LogUtil;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class LocationCompont extends BaseCompont{

    /**
     * Each call builds a new client and listener bound to its own request, so two calls give two
     * independent streams of results, each answered against its own request.
     */
    public void initLocationOption(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
        LocationClient locationClient = new LocationClient(webViewActivity);
        LocationClientOption option = new LocationClientOption();

        // The listener keeps this call's activity and request, so every fix it receives is
        // answered against this request; with the 1000 ms scan span set below, the answer repeats
        // about once a second.
        MyLocationListener myLocationListener = new MyLocationListener(webViewActivity, jsonDataBean);
        //注册监听函数
        locationClient.registerLocationListener(myLocationListener);
        //定位模式：低功耗
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        // 设置返回的定位结果坐标系，如果配合百度地图使用，建议设置为bd09ll;
        option.setCoorType("bd09ll");
        // 设置发起定位请求的间隔，int类型，单位ms
        // 如果设置为0，则代表单次定位，即仅定位一次，默认为0
        // 如果设置非0，需设置1000ms以上才有效
        option.setScanSpan(1000);
        // 设置定位结果包含地址信息
        option.setIsNeedAddress(true);
        // 设置定位语义化结果，可以在BDLocation.getLocationDescribe中得到结果
        option.setIsNeedLocationDescribe(true);
        ///可选，设置是否需要设备方向结果
        option.setNeedDeviceDirect(false);
        //可选，设置是否当卫星定位有效时按照1S1次频率输出卫星定位结果
        option.setLocationNotify(true);
        //可选，定位SDK内部是一个Service，并放到了独立进程。
        //设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)
        option.setIgnoreKillProcess(true);
        option.setIsNeedLocationDescribe(true);
        //可选，设置是否需要POI结果
        option.setIsNeedLocationPoiList(true);
        option.SetIgnoreCacheException(false);
        //打开gps
        option.setOpenGps(true); //可选，设置是否使用gps，默认false

        option.setIsNeedAltitude(false);
        option.setOpenAutoNotifyMode();
        // This argument form runs after the no-argument form, so its arguments are the auto-notify
        // values that finally apply.
        option.setOpenAutoNotifyMode(3000, 1, 1);
        // Options are applied before start, so the first request already uses them.
        locationClient.setLocOption(option);

        // start returns at once; results arrive later in MyLocationListener.onReceiveLocation, not
        // as a return value of this method.
        locationClient.start();
    }

    /***
     * 判断gps是否打开使用，没有，跳转到开启的界面
     */
    public void getLocationEnable(final X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean){
        // Only the GPS provider is checked, so a device with just network location enabled is
        // reported as off.
        LocationManager locationManager =
                (LocationManager) webViewActivity.getSystemService(Context.LOCATION_SERVICE);
        // 判断GPS模块是否开启，如果没有开启则开启
        if (!isGpsAble(locationManager)) {
            Toast.makeText(webViewActivity, "请打开Gps!", Toast.LENGTH_SHORT).show();
            //转到位置设置界面
            openGps(webViewActivity);
            // The reply with on=false is sent right away and does not wait for the user to come
            // back from the settings screen.
            JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
            nativeJsonDataDetailBean.setOn(false);
            onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
        } else {
            JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
            // on=true only means the GPS provider is enabled; location permission is not checked
            // here.
            nativeJsonDataDetailBean.setOn(true);
            onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
        }
    }

    /***
     *  判断用户是否同意位置权限申请
     */
    public void checkLocationPermission(final X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean){

        // hasPermissions checks every entry in the array, so both fine and coarse location must be
        // granted to count as held.
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // When granted, the reply is immediate; otherwise this method sends no reply itself, and
        // EasyPermissions delivers the outcome to the activity's permission result, tagged with
        // request code 10003.
        if (EasyPermissions.hasPermissions(webViewActivity, perms)) {
            JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
            nativeJsonDataDetailBean.setHasPermission(true);
            onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
            // 已经获取权限
        } else {
            // 没有获取权限  申请权限
            EasyPermissions.requestPermissions(webViewActivity, "申请位置权限", 10003, perms);
        }
    }

    /***
     * 获取经纬度
     */
    public void getLocation(final X5WebViewActivity webViewActivity, final JsonDataBean jsonDataBean){
        // The activity's checkPermission decides between onSuccess and onFail, and every path
        // below ends in a reply for this request.
        webViewActivity.checkPermission(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, new PermissionResultListener() {
            @Override
            public void onSuccess() {

                try {
                    LocationManager locationManager =
                            (LocationManager) webViewActivity.getSystemService(Context.LOCATION_SERVICE);
                    // 判断GPS模块是否开启，如果没有开启则开启
                    if (!isGpsAble(locationManager)) {
                        // A disabled GPS only triggers the warning and the settings screen; the
                        // lookup below still runs, since getProvider can fall back to the network
                        // provider.
                        Toast.makeText(webViewActivity, "请打开Gps!", Toast.LENGTH_SHORT).show();
                        //转到位置设置界面
                        openGps(webViewActivity);
                    }
                    // This is the provider's cached last fix, not a fresh one, so it may be old;
                    // it is null when the chosen provider has no cached fix.
                    Location location = getLastKnownLocation(webViewActivity);
                    LogUtil.d("WWW", "getLastKnownLocation-Location---------" + location);
                    if (location != null) {
                        //获取经度
                        double longitude = location.getLongitude();
                        //获取纬度
                        double latitude = location.getLatitude();
                        //获取高度
                        double altitude = location.getAltitude();
                        //获取速度
                        float speed = location.getSpeed();
                        //获取方向
                        float bearing = location.getBearing();
                        //获取时间
                        long time = location.getTime();
                        location.getLongitude();

                        JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                        // Coordinates are sent as strings built by concatenation, e.g. a latitude
                        // of 39.9 becomes "39.9".
                        nativeJsonDataDetailBean.setLatitude("" + location.getLatitude());
                        nativeJsonDataDetailBean.setLongitude("" + location.getLongitude());
                        nativeJsonDataDetailBean.setHasPermission(true);
                        onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
                    } else {
                        // Without a cached fix, the reply is CANCEL with a fixed message.
                        JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                        nativeJsonDataDetailBean.setHasPermission(false);
                        onFinishCallback(webViewActivity.mWebView, Constants.CANCEL, new JsonDataBean.NativeJsonDataDetailBean(), "未获取到定位信息", Constants.NATIVESUCCESS, jsonDataBean);
                    }
                } catch (Exception e) {
                    // Any exception in the block, including one from the location lookup, becomes
                    // a CANCEL reply whose error text is the exception's message.
                    e.printStackTrace();
                    JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                    nativeJsonDataDetailBean.setHasPermission(false);
                    onFinishCallback(webViewActivity.mWebView, Constants.CANCEL, new JsonDataBean.NativeJsonDataDetailBean(), e.getMessage(), Constants.NATIVESUCCESS, jsonDataBean);
                }


            }

            @Override
            public void onFail() {
                // Denied permission gives CANCEL with hasPermission set to false.
                JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
                nativeJsonDataDetailBean.setHasPermission(false);
                onFinishCallback(webViewActivity.mWebView, Constants.CANCEL, nativeJsonDataDetailBean, "未获取到定位信息", Constants.NATIVESUCCESS, jsonDataBean);
            }
        });
    }

    /**
     * 百度回调
     */
    public class MyLocationListener extends BDAbstractLocationListener {
        /**
         * Captured at construction; each callback answers this same request, so repeated fixes
         * produce repeated replies to it.
         */
        X5WebViewActivity webViewActivity;
        JsonDataBean jsonDataBean;

        public MyLocationListener(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
            this.webViewActivity = webViewActivity;
            this.jsonDataBean = jsonDataBean;
        }

        /**
         * Called for each result. A fix (getLocType 61 GPS, 161 network or 66 offline) is replied
         * with ENTER; any other code is a failed fix, replied with CANCEL and its code.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            double latitude = location.getLatitude();    //获取纬度信息
            double longitude = location.getLongitude();    //获取经度信息
            float radius = location.getRadius();    //获取定位精度，默认值为0.0f

            String coorType = location.getCoorType();
            //获取经纬度坐标类型，以LocationClientOption中设置过的坐标类型为准

            int errorCode = location.getLocType();
            //获取定位类型、定位错误返回码，具体信息可参照类参考中BDLocation类中的说明
            //bd09ll为百度经纬度坐标
            WebLogUtils.d("定位坐标：" + "latitude:" + latitude + "  longitude:" + longitude);
            // Any code outside the three accepted ones is appended to the message, e.g. a code of
            // 62 gives the fixed text followed by 62.
            if (errorCode != 61 && errorCode != 161 && errorCode != 66) {
                onFinishCallback(webViewActivity.mWebView, Constants.CANCEL, new JsonDataBean.NativeJsonDataDetailBean(), "未获取到定位信息：" + errorCode, Constants.NATIVESUCCESS, jsonDataBean);
                return;
            }

//       给前端发消息
            JsonDataBean.NativeJsonDataDetailBean nativeJsonDataDetailBean = new JsonDataBean.NativeJsonDataDetailBean();
            // Latitude, longitude and coordinate type are turned into strings by concatenation
            // before going into the bean.
            nativeJsonDataDetailBean.setLatitude("" + latitude);
            nativeJsonDataDetailBean.setLongitude("" + longitude);
            nativeJsonDataDetailBean.setCoorType("" + coorType);
            onFinishCallback(webViewActivity.mWebView, Constants.ENTER, nativeJsonDataDetailBean, "", Constants.NATIVESUCCESS, jsonDataBean);
        }
    }



    /**
     * @param locationManager
     * @return true 表示开启
     */
    private boolean isGpsAble(LocationManager locationManager) {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Request code 0 is passed, but nothing in this class reads the result of the settings screen.
     */
    private void openGps(X5WebViewActivity webViewActivity) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        webViewActivity.startActivityForResult(intent, 0);
    }


    /**
     * 获取可用的位置提供者，优先使用网络定位
     */

    private static String getProvider(LocationManager locationManager) {
        // 返回当前已启用的位置提供者的名称列表
        List<String> providers = locationManager.getProviders(true);
        // Network is checked first, so with both enabled the network provider wins. For example,
        // an enabled list of [passive, gps] returns gps, and a list that is empty or holds only
        // passive returns null.
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        return null;
    }

    /**
     * Static and stateless, so it can be called without a LocationCompont instance; it returns
     * whatever the provider chosen by getProvider has cached.
     */
    public static Location getLastKnownLocation(X5WebViewActivity webViewActivity) {
        LocationManager locationmanager = (LocationManager) webViewActivity.getSystemService(Context.LOCATION_SERVICE);
        String locationProvider = getProvider(locationmanager);
        // 有可能没权限或者gps没开，此时返回值为NULL
        return locationmanager.getLastKnownLocation(locationProvider);
    }


}
