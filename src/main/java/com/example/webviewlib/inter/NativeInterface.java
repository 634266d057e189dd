/*
 * Takes text requests from the web page through one JavaScript bridge method and turns each one
 * into a call on one of many native helper objects. nativeApi parses the message into a
 * JsonDataBean and drops it when it has no type. It then moves to the activity's UI thread and
 * switches on the type string to pick a handler. Most handlers get the hosting X5WebViewActivity
 * and the parsed bean, the three scan-control handlers get the raw message text, and the keyboard
 * show and hide cases call MUtil directly on the activity's mWebView.
 */
package com.example.webviewlib.inter;

import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.jpush.android.api.JPushInterface;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.ble.MUtil;
import com.example.webviewlib.component.AppUtilCompont;
import com.example.webviewlib.component.BecameStateCompont;
import com.example.webviewlib.component.BluetoothCompont;
import com.example.webviewlib.component.DeviceBleCompont;
import com.example.webviewlib.component.DeviceCompont;
import com.example.webviewlib.component.DownloadOpenFileCompont;
import com.example.webviewlib.component.JpushCompont;
import com.example.webviewlib.component.LanguageCompont;
import com.example.webviewlib.component.LocationCompont;
import com.example.webviewlib.component.LogSaveCompont;
import com.example.webviewlib.component.MlilyBleCompont;
import com.example.webviewlib.component.NetworkCompont;
import com.example.webviewlib.component.PhotoCompont;
import com.example.webviewlib.component.QPBleCompont;
import com.example.webviewlib.component.SaveDataCompont;
import com.example.webviewlib.component.ScanCompont;
import com.example.webviewlib.component.SettingCompont;
import com.example.webviewlib.component.SoftKeyboardCompont;
import com.example.webviewlib.component.ToastCompont;
import com.example.webviewlib.component.WXCompont;
import com.example.webviewlib.component.WxShareCompont;
import com.example.webviewlib.component.XkqBleCompont;
import com.example.webviewlib.util.GsonUtil;
import com.example.webviewlib.util.WebLogUtils;
import com.example.webviewlib.x5.X5WebViewActivity;

/**
 * The type strings in the switch below are the contract with the page scripts. Renaming or
 * misspelling one does not fail loudly: the request falls through to the default branch and
 * nothing happens.
 */
public class NativeInterface implements INativeInterface {
    /**
     * The hosting activity plays three roles. It is the first argument of nearly every handler
     * call, it provides the UI thread that dispatch runs on, and it owns the mWebView used by the
     * keyboard cases. Unlike the helper fields, it is package-private and not final.
     */
    X5WebViewActivity x5WebViewActivity;
    /**
     * The helper fields are final and assigned only in the constructor, so once a bridge exists
     * every case label has a non-null target. Each field serves one group of labels in nativeApi.
     */
    private final PhotoCompont photoCompont;
    private final ScanCompont scanCompont;
    private final LogSaveCompont logSaveCompont;
    private final AppUtilCompont appUtilCompont;
    private final SettingCompont settingCompont;
    private final LocationCompont locationCompont;
    private final BluetoothCompont bluetoothCompont;
    private final QPBleCompont qpBleCompont;
    private final MlilyBleCompont mlilyBleCompont;
    private final DeviceBleCompont deviceBleCompont;
    private final XkqBleCompont xkqBleCompont;
    private final SaveDataCompont saveDataCompont;
    private final ToastCompont toastCompont;
    private final LanguageCompont languageCompont;
    private final BecameStateCompont becameStateCompont;
    private final SoftKeyboardCompont softKeyboardCompont;
    private final NetworkCompont networkCompont;
    private final DeviceCompont deviceCompont;
    private final WXCompont wxCompont;
    private final DownloadOpenFileCompont downloadCompont;
    private final JpushCompont jpushCompont;
    private final WxShareCompont wxShareCompont;

    /**
     * Creates every helper before the bridge can receive a request. Photo, scan, log, app-utility,
     * setting, location, save-data, toast, language and download helpers are built fresh for each
     * bridge. The rest come from their getInstance() accessors, so any state those accessors keep
     * belongs to them, not to this bridge.
     */
    public NativeInterface(X5WebViewActivity x5WebViewActivity) {
        this.x5WebViewActivity = x5WebViewActivity;
        photoCompont = new PhotoCompont();
        scanCompont = new ScanCompont();
        logSaveCompont = new LogSaveCompont();
        appUtilCompont = new AppUtilCompont();
        settingCompont = new SettingCompont();
        locationCompont = new LocationCompont();
        // The Bluetooth-family helpers come from accessors here, so a second bridge created later
        // is handed whatever these calls return rather than newly built objects.
        bluetoothCompont = BluetoothCompont.getInstance();
        qpBleCompont = QPBleCompont.getInstance();
        mlilyBleCompont = MlilyBleCompont.getInstance();
        deviceBleCompont = DeviceBleCompont.getInstance();
        xkqBleCompont = XkqBleCompont.getInstance();
        saveDataCompont = new SaveDataCompont();
        toastCompont = new ToastCompont();
        languageCompont = new LanguageCompont();
        becameStateCompont = BecameStateCompont.getInstance();
        softKeyboardCompont = SoftKeyboardCompont.getInstance();
        networkCompont = NetworkCompont.getInstance();
        deviceCompont = DeviceCompont.getInstance();
        wxCompont = WXCompont.getInstance();
        downloadCompont = new DownloadOpenFileCompont();
        jpushCompont = JpushCompont.getInstance();
        wxShareCompont = WxShareCompont.getInstance();
        // The JPush registration ID is looked up with the activity as context and only written to
        // the log. The page gets the ID by sending a getRegistrationID request, which is handled
        // in the switch below.
        WebLogUtils.d("registrationID:"+ JPushInterface.getRegistrationID(x5WebViewActivity));
    }


    /**
     * WebView exposes to page scripts only methods that carry this annotation, so this single
     * method is the whole bridge surface. nativeApi returns void, so any answer to the page must
     * come from the handler itself. Activity.runOnUiThread runs inline only when the caller is
     * already on the UI thread, so this method usually returns before the handler has even
     * started.
     */
    @JavascriptInterface
    @Override
    public void nativeApi(String message) {
        // Writes the entire raw message to the log, including every parameter the page sent along
        // with the type.
        WebLogUtils.d("NativeInterface调用:" + message);
        // Parsing runs on the calling thread, before the thread hop. The unparsed message string
        // stays in scope because the scan cases pass it on as text instead of the bean.
        JsonDataBean jsonDataBean = GsonUtil.getInstance().fromJson(message, JsonDataBean.class);
        // An empty body or a request without a type names no job.
        if (jsonDataBean == null || jsonDataBean.getType() == null) {
            return;
        }
        // Methods called through a WebView JavaScript interface run on a background thread, not
        // the main thread. Handlers that work with the activity are therefore queued onto the UI
        // thread here. The anonymous Runnable captures jsonDataBean and message, so both must stay
        // effectively final.
        x5WebViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Logs at error level under the tag WWW for every parsed request. This includes
                // types that match no case, which makes this line the place to look when a page
                // request appears to do nothing.
                Log.e("WWW", "jsonDataBean.getType()>>>" + jsonDataBean.getType());
                // A switch on a String compares with equals, so matching is exact and
                // case-sensitive. For example, a message whose type is setdata matches no case,
                // while setData reaches saveDataCompont.setData. Every case ends in break, so at
                // most one handler runs per message.
                switch (jsonDataBean.getType()) {
                    // Push, alias, tag and verification requests all go to jpushCompont with the
                    // activity and the parsed bean.
                    case "getRegistrationID":
                        jpushCompont.getJpushId(x5WebViewActivity, jsonDataBean);
                        break;
                    case "initJVerification":
                        jpushCompont.initJVerification(x5WebViewActivity, jsonDataBean);
                        break;
                    case "getJVerificationInit":
                        jpushCompont.getJVerificationInit(x5WebViewActivity, jsonDataBean);
                        break;
                    case "preLogin":
                        jpushCompont.preLogin(x5WebViewActivity, jsonDataBean);
                        break;
                    case "checkVerifyEnable":
                        jpushCompont.checkVerifyEnable(x5WebViewActivity, jsonDataBean);
                        break;
                    // The page-facing name and the handler name differ here: selectJLoginClickType
                    // calls selectJLoginType. When tracing a request, search for the type string
                    // rather than the method name.
                    case "selectJLoginClickType":
                        jpushCompont.selectJLoginType(x5WebViewActivity, jsonDataBean);
                        break;
                    case "getJVerificationToken":
                        jpushCompont.getJVerificationToken(x5WebViewActivity, jsonDataBean);
                        break;
                    case "getJVerificationDialogToken":
                        jpushCompont.getJVerificationDialogToken(x5WebViewActivity, jsonDataBean);
                        break;
                    case "setAlias":
                        jpushCompont.setAlias(x5WebViewActivity, jsonDataBean);
                        break;
                    case "deleteAlias":
                        jpushCompont.deleteAlias(x5WebViewActivity, jsonDataBean);
                        break;
                    case "getAlias":
                        jpushCompont.getAlias(x5WebViewActivity, jsonDataBean);
                        break;
                    // More name mismatches in this group: addTags calls setTags, stopPush calls
                    // turnOffPush and resumePush calls turnOnPush.
                    case "addTags":
                        jpushCompont.setTags(x5WebViewActivity, jsonDataBean);
                        break;
                    case "getTags":
                        jpushCompont.getTags(x5WebViewActivity, jsonDataBean);
                        break;
                    case "deleteTags":
                        jpushCompont.deleteTags(x5WebViewActivity, jsonDataBean);
                        break;
                    case "cleanTags":
                        jpushCompont.cleanTags(x5WebViewActivity, jsonDataBean);
                        break;
                    case "stopPush":
                        jpushCompont.turnOffPush(x5WebViewActivity, jsonDataBean);
                        break;
                    case "resumePush":
                        jpushCompont.turnOnPush(x5WebViewActivity, jsonDataBean);
                        break;
                    case "requestNotificationAuthorization":
                        jpushCompont.requestNotificationAuthorization(x5WebViewActivity, jsonDataBean);
                        break;
                    case "getToken":
                        jpushCompont.getToken(x5WebViewActivity, jsonDataBean);
                        break;
                    case "closeJLoginPage":
                        jpushCompont.closeJLoginPage(x5WebViewActivity, jsonDataBean);
                        break;
                    // This case fetches the helper through JpushCompont.getInstance() instead of
                    // the jpushCompont field. The constructor filled that field from the same
                    // accessor.
                    case "observeMessage":
                        JpushCompont.getInstance().observeMessage(x5WebViewActivity, jsonDataBean);
                        break;
                    // Settings, exit, font size, permission queries, device info, battery and
                    // install checks all go to deviceCompont. The label device calls deviceInfo,
                    // and electricQuantity calls getElectricQuantity.
                    case "openSettings":
                        deviceCompont.openAppSettings(x5WebViewActivity, jsonDataBean);
                        break;
                    case "exitApp":
                        deviceCompont.exitApp(x5WebViewActivity, jsonDataBean);
                        break;
                    case "fontSize":
                        deviceCompont.fontSize(x5WebViewActivity, jsonDataBean);
                        break;
                    case "getCameraPermissions":
                        deviceCompont.getCameraPermissions(x5WebViewActivity, jsonDataBean);
                        break;
                    case "getAlbumPermissions":
                        deviceCompont.getAlbumPermissions(x5WebViewActivity, jsonDataBean);
                        break;
                    case "getLocationPermissions":
                        deviceCompont.getLocationPermissions(x5WebViewActivity, jsonDataBean);
                        break;
                    case "device":
                        deviceCompont.deviceInfo(x5WebViewActivity, jsonDataBean);
                        break;
                    case "electricQuantity":
                        deviceCompont.getElectricQuantity(x5WebViewActivity, jsonDataBean);
                        break;
                    case "isInstalledWx":
                        deviceCompont.isInstalledWx(x5WebViewActivity, jsonDataBean);
                        break;
                    case "receiveIsAndroidBack":
                        deviceCompont.receiveIsAndroidBack(x5WebViewActivity,jsonDataBean);
                        break;
                    // Generic Bluetooth requests go to bluetoothCompont, with several renames:
                    // scanBle calls startBle, writeBle calls write, readBle calls readData and
                    // releasedBle calls released.
                    case "connectBle":
                        bluetoothCompont.connect(x5WebViewActivity, jsonDataBean);
                        break;
                    case "scanBle":
                        bluetoothCompont.startBle(x5WebViewActivity, jsonDataBean);
                        break;
                    case "disConnect":
                        bluetoothCompont.disConnect(x5WebViewActivity, jsonDataBean);
                        break;
                    case "checkBlePermission":
                        bluetoothCompont.checkBlePermission(x5WebViewActivity, jsonDataBean);
                        break;
                    case "getBleEnable":
                        bluetoothCompont.getBleEnable(x5WebViewActivity, jsonDataBean);
                        break;
                    case "openBleSettings":
                        bluetoothCompont.openBleSettings(x5WebViewActivity, jsonDataBean);
                        break;
                    case "writeBle":
                        bluetoothCompont.write(x5WebViewActivity, jsonDataBean);
                        break;
                    case "readBle":
                        bluetoothCompont.readData(x5WebViewActivity, jsonDataBean);
                        break;
                    case "releasedBle":
                        bluetoothCompont.released(x5WebViewActivity, jsonDataBean);
                        break;
                    // The page's key-value storage requests go to saveDataCompont. clearData,
                    // setData and getData keep the same names on both sides.
                    case "clearData":
                        saveDataCompont.clearData(x5WebViewActivity, jsonDataBean);
                        break;
                    case "setData":
                        saveDataCompont.setData(x5WebViewActivity, jsonDataBean);
                        break;
                    case "getData":
                        saveDataCompont.getData(x5WebViewActivity, jsonDataBean);
                        break;
                    // saveLog and the two app-utility requests each reach a single helper method.
                    // appVersions calls getVersions.
                    case "saveLog":
                        logSaveCompont.saveLog(x5WebViewActivity, jsonDataBean);
                        break;
                    case "appVersions":
                        appUtilCompont.getVersions(x5WebViewActivity, jsonDataBean);
                        break;
                    case "toAppShare":
                        appUtilCompont.toAppShare(x5WebViewActivity, jsonDataBean);
                        break;


                    // The keyboard show and hide cases skip softKeyboardCompont and never read the
                    // bean, so any extra fields the page sends with them are ignored. They act on
                    // the activity's mWebView field directly. Only keyboardState goes through the
                    // helper.
                    case "keyboardHide":
                        MUtil.hideInputMethod(x5WebViewActivity, x5WebViewActivity.mWebView);
                        break;
                    case "keyboardShow":
                        MUtil.showKeyBoard(x5WebViewActivity, x5WebViewActivity.mWebView);
                        break;
                    case "keyboardState":
                        softKeyboardCompont.keyboardState(x5WebViewActivity, jsonDataBean);
                        break;

                    case "takePhoto":
                        photoCompont.takePhoto(x5WebViewActivity, jsonDataBean);
                        break;
                    // The type string photoCompont opens the album through album(). Pages send
                    // this exact string, so it must not be renamed to match the method.
                    case "photoCompont":
                        photoCompont.album(x5WebViewActivity, jsonDataBean);
                        break;
                    case "showToast":
                        toastCompont.showToast(x5WebViewActivity, jsonDataBean);
                        break;
                    // scan, stopScan and resumeScanning receive the raw JSON text rather than the
                    // parsed bean, so those handlers see the message exactly as the page sent it.
                    // scanToast is the only scan case that receives the bean.
                    case "scan":
                        scanCompont.toScan(x5WebViewActivity, message);
                        break;
                    case "stopScan":
                        scanCompont.stopScan(x5WebViewActivity, message);
                        break;
                    case "resumeScanning":
                        scanCompont.resumeScanning(x5WebViewActivity, message);
                        break;
                    case "scanToast":
                        scanCompont.scanToast(x5WebViewActivity, jsonDataBean);
                        break;
                    // setVibrator and setting both go to settingCompont. The label setting calls
                    // jump.
                    case "setVibrator":
                        settingCompont.setVibrator(x5WebViewActivity, jsonDataBean);
                        break;
                    case "setting":
                        settingCompont.jump(x5WebViewActivity, jsonDataBean);
                        break;
                    // i18n calls language, and network calls saveNetwork on the helper taken from
                    // NetworkCompont.getInstance().
                    case "i18n":
                        languageCompont.language(x5WebViewActivity, jsonDataBean);
                        break;
                    case "network":
                        networkCompont.saveNetwork(x5WebViewActivity, jsonDataBean);
                        break;
                    // Login and image sharing go to two separate helpers, wxCompont and
                    // wxShareCompont. Each was obtained from its own getInstance() accessor.
                    case "wxLogin":
                        wxCompont.wxLogin(x5WebViewActivity, jsonDataBean);
                        break;
                    case "wxShareImage":
                        wxShareCompont.shareImage(x5WebViewActivity, jsonDataBean);
                        break;
                    case "location":
                        locationCompont.getLocation(x5WebViewActivity, jsonDataBean);
                        break;
                    case "getLocationEnable":
                        locationCompont.getLocationEnable(x5WebViewActivity, jsonDataBean);
                        break;
                    case "checkLocationPermission":
                        locationCompont.checkLocationPermission(x5WebViewActivity, jsonDataBean);
                        break;
                    // becameState is stored through saveBecameState on the helper obtained from
                    // BecameStateCompont.getInstance().
                    case "becameState":
                        becameStateCompont.saveBecameState(x5WebViewActivity, jsonDataBean);
                        break;
                    // Six QP requests map one-to-one onto qpBleCompont methods with the same
                    // names: scanning, stopping, connecting, disconnecting, and setting or reading
                    // WIFI.
                    case "scanQPBle":
                        qpBleCompont.scanQPBle(x5WebViewActivity, jsonDataBean);
                        break;
                    case "stopScanQPBle":
                        qpBleCompont.stopScanQPBle(x5WebViewActivity, jsonDataBean);
                        break;
                    case "connectQPBle":
                        qpBleCompont.connectQPBle(x5WebViewActivity, jsonDataBean);
                        break;
                    case "disconnectQPBle":
                        qpBleCompont.disconnectQPBle(x5WebViewActivity, jsonDataBean);
                        break;
                    case "setQPWIFI":
                        qpBleCompont.setQPWIFI(x5WebViewActivity, jsonDataBean);
                        break;
                    case "getQPWIFI":
                        qpBleCompont.getQPWIFI(x5WebViewActivity, jsonDataBean);
                        break;
                    // Mlily requests go to mlilyBleCompont. Most labels match their method names,
                    // except disconnectMlilyBle, which calls disConnect.
                    case "scanMlilyBle":
                        mlilyBleCompont.scanMlilyBle(x5WebViewActivity, jsonDataBean);
                        break;
                    case "stopScanMlilyBle":
                        mlilyBleCompont.stopScanMlilyBle(x5WebViewActivity, jsonDataBean);
                        break;
                    case "connectMlilyBle":
                        mlilyBleCompont.connectMlilyBle(x5WebViewActivity, jsonDataBean);
                        break;
                    case "disconnectMlilyBle":
                        mlilyBleCompont.disConnect(x5WebViewActivity, jsonDataBean);
                        break;
                    case "deviceStateIsDisconnected":
                        mlilyBleCompont.deviceStateIsDisconnected(x5WebViewActivity, jsonDataBean);
                        break;
                    case "settingBluetoothShakesS":
                        mlilyBleCompont.settingBluetoothShakesS(x5WebViewActivity, jsonDataBean);
                        break;
                    case "realBluetoothTimeData":
                        mlilyBleCompont.realBluetoothTimeData(x5WebViewActivity, jsonDataBean);
                        break;
                    case "settingBluetoothShakesV":
                        mlilyBleCompont.settingBluetoothShakesV(x5WebViewActivity, jsonDataBean);
                        break;
                    case "findBluetoothShakesS":
                        mlilyBleCompont.findBluetoothShakesS(x5WebViewActivity, jsonDataBean);
                        break;
                    case "findBluetoothShakesV":
                        mlilyBleCompont.findBluetoothShakesV(x5WebViewActivity, jsonDataBean);
                        break;
                    case "settingMlilySeverUrl":
                        mlilyBleCompont.settingMlilySeverUrl(x5WebViewActivity, jsonDataBean);
                        break;
                    case "addMlilyBleWifi":
                        mlilyBleCompont.addMlilyBleWifi(x5WebViewActivity, jsonDataBean);
                        break;
                    case "getMlilyWifiList":
                        mlilyBleCompont.getMlilyWifiList(x5WebViewActivity, jsonDataBean);
                        break;
                    // deviceBleCompont handles scanning, connecting, data writes and reads.
                    // disconnectDeviceBle calls disConnect, a name that also appears on
                    // mlilyBleCompont and bluetoothCompont, so check the receiver when tracing.
                    case "scanDeviceBle":
                        deviceBleCompont.scanDeviceBle(x5WebViewActivity, jsonDataBean);
                        break;
                    case "stopScanDeviceBle":
                        deviceBleCompont.stopScanDeviceBle(x5WebViewActivity, jsonDataBean);
                        break;
                    case "connectDeviceBle":
                        deviceBleCompont.connectDeviceBle(x5WebViewActivity, jsonDataBean);
                        break;
                    case "disconnectDeviceBle":
                        deviceBleCompont.disConnect(x5WebViewActivity, jsonDataBean);
                        break;
                    case "writeDeviceBledata":
                        deviceBleCompont.writeDeviceBledata(x5WebViewActivity, jsonDataBean);
                        break;
                    case "readDeviceBledata":
                        deviceBleCompont.readDeviceBledata(x5WebViewActivity, jsonDataBean);
                        break;
                    // File requests go to downloadCompont with renamed handlers: openSaveFile
                    // calls openFile, saveFile calls downLoad and saveBase64ToFile calls
                    // savePicture.
                    case "openDocument":
                        downloadCompont.openDocument(x5WebViewActivity, jsonDataBean);
                        break;
                    case "openSaveFile":
                        downloadCompont.openFile(x5WebViewActivity, jsonDataBean);
                        break;
                    case "saveFile":
                        downloadCompont.downLoad(x5WebViewActivity, jsonDataBean);
                        break;
                    case "saveBase64ToFile":
                        downloadCompont.savePicture(x5WebViewActivity, jsonDataBean);
                        break;
                    // These labels never mention Xkq, yet they all reach xkqBleCompont. For
                    // example, getBluetoothDevList calls scanXkqBle and getBSSID calls getBssid.
                    // Do not confuse them with scanBle or connectBle, which go to
                    // bluetoothCompont.
                    case "getBluetoothDevList":
                        xkqBleCompont.scanXkqBle(x5WebViewActivity, jsonDataBean);
                        break;
                    case "stopBluetoothScan":
                        xkqBleCompont.stopScanXkqBle(x5WebViewActivity, jsonDataBean);
                        break;
                    case "connectBluetoothDevice":
                        xkqBleCompont.connectXkqBle(x5WebViewActivity, jsonDataBean);
                        break;
                    case "disconnectBluetoothDevice":
                        xkqBleCompont.disconnectXkqBle(x5WebViewActivity, jsonDataBean);
                        break;
                    case "getWifiList":
                        xkqBleCompont.getXkqWifiList(x5WebViewActivity, jsonDataBean);
                        break;
                    case "getBSSID":
                        xkqBleCompont.getBssid(x5WebViewActivity, jsonDataBean);
                        break;
                    case "readDataFromBle":
                        xkqBleCompont.readDataFromBle(x5WebViewActivity, jsonDataBean);
                        break;
                    case "sendCmdDataToBle":
                        xkqBleCompont.sendCmdDataToBle(x5WebViewActivity, jsonDataBean);
                        break;
                    // An unknown type ends here with no reply and no error. A misspelled type from
                    // the page only leaves a trace in the WWW log line written before the switch.
                    default:
                        break;
                }
            }
        });
    }
}
