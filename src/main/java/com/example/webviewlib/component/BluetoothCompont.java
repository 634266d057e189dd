/*
 * Bridges the page's Bluetooth LE requests to the Ble library through one shared instance. A
 * typical order is checkBlePermission, then startBle to report each scanned device, then connect
 * to an address sent by the page, then write and readData. Connect's onReady stores the ready
 * device in connectDevice and turns on notifications, and write sends to that stored device.
 * Notified values reach the page through readDataToNative only after write or readData has saved a
 * page and request in the fields. Every reply goes through onFinishCallback, with error codes for
 * failed connects and writes.
 */
package com.example.webviewlib.component;

import static com.example.webviewlib.constants.Constants.BLECONNECTERROR;
import static com.example.webviewlib.constants.Constants.BLEWRITEERROR;
import static com.example.webviewlib.constants.Constants.CANCEL;
import static com.example.webviewlib.constants.Constants.ENTER;
import static com.example.webviewlib.constants.Constants.NATIVESUCCESS;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.utils.ByteUtils;

import com.example.webviewlib.bean.JsonDataBean;
import com.example.webviewlib.bean.JsonDataBean.NativeJsonDataDetailBean;
import com.example.webviewlib.util.StringUtil;
import com.example.webviewlib.util.WebLogUtils;
import com.example.webviewlib.x5.X5WebViewActivity;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 蓝牙Compont
 */
public class BluetoothCompont extends BaseCompont {

  /**
   * Single shared instance, created lazily by getInstance; connectDevice and the saved page and
   * request live in it across calls.
   */
  private static BluetoothCompont bluetoothCompont = null;

  public static BluetoothCompont getInstance() {
    if (bluetoothCompont == null) {
      bluetoothCompont = new BluetoothCompont();
    }
    return bluetoothCompont;
  }


  /**
   * 透传
   */
  private X5WebViewActivity webViewActivity;
  /**
   * Set only in connect's onReady; write and disConnect act on this device.
   */
  private BleDevice connectDevice;
  /**
   * Together with webViewActivity, this is set by write or readData and read by readDataToNative;
   * connect does not change either field.
   */
  private JsonDataBean jsonDataBean;


  /**
   * 打开蓝牙设置
   */
  public void openBleSettings(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
    // Only opens the system Bluetooth settings screen; no reply is sent to the page.
    webViewActivity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
  }

  /**
   * 获取蓝牙开关状态
   */
  public void getBleEnable(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
    Ble.getInstance().isSupportBle(webViewActivity);
    // Answers success either way, with on set to whether Bluetooth is currently enabled.
    if (Ble.getInstance().isBleEnable()) {
      NativeJsonDataDetailBean nativeJsonData = new NativeJsonDataDetailBean();
      nativeJsonData.setOn(true);
      onFinishCallback(webViewActivity.mWebView, ENTER, nativeJsonData, "", NATIVESUCCESS,
          jsonDataBean);
    } else {
      NativeJsonDataDetailBean nativeJsonData = new NativeJsonDataDetailBean();
      nativeJsonData.setOn(false);
      onFinishCallback(webViewActivity.mWebView, ENTER, nativeJsonData, "", NATIVESUCCESS,
          jsonDataBean);
    }
  }

  /**
   * 检查蓝牙相关权限
   */
  public void checkBlePermission(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
    Log.e("WWW","蓝牙权限申请--checkBlePermission");
    String[] perms;
    // On API level S and later, the Bluetooth scan, advertise and connect runtime permissions are
    // asked for along with fine location; older levels only ask for fine location.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      perms = new String[] {
          Manifest.permission.BLUETOOTH_SCAN,
          Manifest.permission.BLUETOOTH_ADVERTISE,
          Manifest.permission.BLUETOOTH_CONNECT,
          Manifest.permission.ACCESS_FINE_LOCATION,
      };
    } else {
      perms = new String[] {
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_FINE_LOCATION
      };
    }

    // With every permission granted, the page is answered at once with on and hasPermission true;
    // otherwise a request is started under request code 10005 and this method sends no reply
    // itself.
    if (EasyPermissions.hasPermissions(webViewActivity, perms)) {
      // Already have permission, do the thing
      Log.e("WWW","啊啊啊啊啊啊onSuccess");
      JsonDataBean.NativeJsonDataDetailBean nativeJsonData =
          new JsonDataBean.NativeJsonDataDetailBean();
      nativeJsonData.setOn(true);
      nativeJsonData.setHasPermission(true);
      onFinishCallback(webViewActivity.mWebView, ENTER, nativeJsonData, "", NATIVESUCCESS,
          jsonDataBean);
    } else {
      // Do not have permissions, request them now
      Log.e("WWW","申请蓝牙权限---checkBlePermission");
      EasyPermissions.requestPermissions(webViewActivity, "申请蓝牙权限", 10005, perms);
    }
  }

  /**
   * 开始扫描
   */
  public void startBle(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
    // Any device stored by an earlier connect is disconnected before scanning.
    disConnect();
    try {
      Ble.getInstance()
          .startScan(new BleScanCallback<BleDevice>() {

            @Override
            public void onLeScan(final BleDevice device, int rssi, byte[] scanRecord) {
              // Each scan result is sent as its own reply to the same startBle request, so the
              // page may get many answers.
              try {
                String devId = "";
                String wifiMacStr = "";
                String scanRecordStr = new String(scanRecord, "utf8");
                String mac = device.getBleAddress();
                // Only a 26-character record text is split. With text starting "AB", devId becomes
                // "01AB" and wifiMacStr gets the 12 characters from index 14 on; any other length
                // leaves both empty.
                if (!TextUtils.isEmpty(scanRecordStr) && scanRecordStr.length() == 26) {
                  devId = "01" + scanRecordStr.substring(0, 2);
                  wifiMacStr = scanRecordStr.substring(14);
                }
                JsonDataBean.NativeJsonDataDetailBean nativeJsonData =
                    new JsonDataBean.NativeJsonDataDetailBean();
                nativeJsonData.setMac(mac);
                nativeJsonData.setWifiMacStr(wifiMacStr);
                // A device without a name is sent with an empty name rather than null.
                nativeJsonData.setName(device.getBleName() == null ? "" : device.getBleName());
                nativeJsonData.setRssi(rssi + "");
                nativeJsonData.setDevId(devId);

                onFinishCallback(webViewActivity.mWebView, ENTER, nativeJsonData, "",
                    NATIVESUCCESS, jsonDataBean);

                WebLogUtils.d("设备名称：" + device.getBleName() + "连接地址：" + device.getBleAddress() + "scanRecord:" + new String(scanRecord, "utf8"));
              } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
              }

            }

            @Override
            public void onStart() {
              super.onStart();
              WebLogUtils.d("开始扫描设备：");
            }

            @Override
            public void onStop() {
              super.onStop();
              WebLogUtils.d("停止扫描设备：" + Ble.getInstance().getConnectedDevices());
            }

            @Override
            public void onScanFailed(int errorCode) {
              super.onScanFailed(errorCode);
              WebLogUtils.d("onScanFailed: " + errorCode);
            }
          });
    } catch (UndeclaredThrowableException e) {
      WebLogUtils.d("异常信息：" + e.getMessage());
    }
  }

  /**
   * 连接
   */

  public void connect(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
    // Scanning is stopped and any stored device disconnected before a new connect, so only one
    // link is worked on at a time.
    if (Ble.getInstance().isScanning()) {
      Ble.getInstance().stopScan();
    }
    disConnect();
    // The page sends the target device address in the request's data field.
    String connectDeviceMac = jsonDataBean.getJsJsonData().getData();
    Ble.getInstance()
        .connect(connectDeviceMac, new BleConnectCallback<BleDevice>() {
          @Override
          public void onConnectionChanged(BleDevice device) {
            WebLogUtils.d("onConnectionChanged: " + device.getConnectionState()
                + Thread.currentThread().getName());
            if (device.isConnected()) {
              WebLogUtils.d("已连接");

            } else if (device.isConnecting()) {
              WebLogUtils.d("连接中...");
            } else if (device.isDisconnected()) {
              WebLogUtils.d("未连接");
            }
          }

          @Override
          public void onConnectFailed(BleDevice device, int errorCode) {
            super.onConnectFailed(device, errorCode);
            WebLogUtils.d("连接异常，异常状态码:" + errorCode);
            NativeJsonDataDetailBean nativeJsonData = new NativeJsonDataDetailBean();
            // Failure is reported with BLECONNECTERROR and a message, using the page and request
            // captured from this connect call.
            onFinishCallback(webViewActivity.mWebView, ENTER, nativeJsonData, "连接异常",
                BLECONNECTERROR, jsonDataBean);
          }

          @Override
          public void onConnectCancel(BleDevice device) {
            super.onConnectCancel(device);
            WebLogUtils.d("onConnectCancel: " + device.getBleName());
            NativeJsonDataDetailBean nativeJsonData = new NativeJsonDataDetailBean();
            // A cancel is sent as type CANCEL but with the success code.
            onFinishCallback(webViewActivity.mWebView, CANCEL, nativeJsonData, "蓝牙连接取消",
                NATIVESUCCESS, jsonDataBean);
          }

          @Override
          public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
            super.onServicesDiscovered(device, gatt);
            WebLogUtils.d("搜索到的结果：" + gatt.getServices().size());
          }

          @Override
          public void onReady(BleDevice connectDevice) {
            super.onReady(connectDevice);
            // Stores the ready device so later write calls and disConnect target it; the outer
            // class is named because the parameter has the same name as the field.
            BluetoothCompont.this.connectDevice = connectDevice;
            NativeJsonDataDetailBean nativeJsonData = new NativeJsonDataDetailBean();
            // The page learns the connection succeeded only here, once the device is ready, not
            // when the state first changes to connected.
            onFinishCallback(webViewActivity.mWebView, ENTER, nativeJsonData, "", NATIVESUCCESS,
                jsonDataBean);

            // Notifications are enabled right after the ready reply, so data the device pushes is
            // forwarded from then on.
            Ble.getInstance().enableNotify(connectDevice, true, new BleNotifyCallback<BleDevice>() {

              @Override
              public void onChanged(BleDevice device,
                  final BluetoothGattCharacteristic characteristic) {
                WebLogUtils.d("onChanged==uuid:" + characteristic.getUuid().toString());
                WebLogUtils
                    .d("readDataonChanged==data:" + ByteUtils.toHexString(characteristic.getValue()));
                // Incoming values are passed on to the UI thread, each read as it arrives: the
                // characteristic is reused for the next. They reach the page only once write or
                // readData has saved a page and request.
                final byte[] value = characteristic.getValue();
                webViewActivity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    readDataToNative(value);
                  }
                });
              }

              @Override
              public void onNotifySuccess(BleDevice device) {
                super.onNotifySuccess(device);
                WebLogUtils.d("onNotifySuccess: " + device.getBleName());
              }
            });
          }
        });
  }

  /**
   * 写数据
   */

  public void write(X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
    // Saving the page and request here also makes them the target of later notified data in
    // readDataToNative.
    this.webViewActivity = webViewActivity;
    this.jsonDataBean = jsonDataBean;
    String data = jsonDataBean.getJsJsonData().getData();
    // The page sends the bytes as a hex string, which is converted to raw bytes; they go to
    // connectDevice as set by the last onReady.
    byte[] datas = ByteUtils.hexStr2Bytes(data);
    Ble.getInstance()
        .write(connectDevice, datas, new BleWriteCallback<BleDevice>() {

          // Success and failure both answer this write's own request, the failure with
          // BLEWRITEERROR and a message.
          @Override
          public void onWriteSuccess(final BleDevice device,
              final BluetoothGattCharacteristic characteristic) {
            WebLogUtils.d("写入数据成功..." + ByteUtils.toHexString(characteristic.getValue()));

            NativeJsonDataDetailBean nativeJsonData = new NativeJsonDataDetailBean();
            onFinishCallback(webViewActivity.mWebView, ENTER, nativeJsonData, "", NATIVESUCCESS,
                jsonDataBean);
          }

          @Override
          public void onWriteFailed(BleDevice device, int errorCode) {
            super.onWriteFailed(device, errorCode);
            WebLogUtils.d("写入数据失败..." + errorCode);

            NativeJsonDataDetailBean nativeJsonData = new NativeJsonDataDetailBean();
            onFinishCallback(webViewActivity.mWebView, ENTER, nativeJsonData, "写入数据失败",
                BLEWRITEERROR, jsonDataBean);
          }
        });
  }

  /**
   * 断开连接
   */
  public void disConnect(X5WebViewActivity webViewActivity,
      JsonDataBean jsonDataBean) {
    // Disconnects the stored device if there is one, then answers success even when nothing was
    // connected.
    disConnect();
    NativeJsonDataDetailBean nativeJsonData = new NativeJsonDataDetailBean();
    onFinishCallback(webViewActivity.mWebView, ENTER, nativeJsonData, "", NATIVESUCCESS,
        jsonDataBean);
  }

  /**
   * Leaves connectDevice in place after disconnecting, and does nothing when no device has become
   * ready yet.
   */
  private void disConnect() {
    if (connectDevice != null) {
      Ble.getInstance().disconnect(connectDevice);
    }
  }


  /**
   * 设置特征值通知
   */

  private void setCharacteristicNotification(BluetoothGatt mGatt,
      BluetoothGattCharacteristic characteristic, boolean enabled) {
    try {
      // Turns notification on or off locally, then writes the matching enable or disable value to
      // every descriptor of the characteristic; any exception is logged and swallowed.
      mGatt.setCharacteristicNotification(characteristic, enabled);
      List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
      if (descriptors != null) {
        for (BluetoothGattDescriptor descriptor : descriptors) {
          descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
              : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
          mGatt.writeDescriptor(descriptor);
        }
      }
    } catch (Exception e) {
      WebLogUtils.d("setCharacteristicNotification()=>出现错误：" + e.getMessage());
    }
  }

  /**
   * 保存读取数据回传js所需的页面和参数
   */
  public void readData(final X5WebViewActivity webViewActivity, JsonDataBean jsonDataBean) {
    // Sends no reply itself; replies come later, one per notified value, through readDataToNative.
    this.webViewActivity = webViewActivity;
    this.jsonDataBean = jsonDataBean;
  }

  /**
   * 传输蓝牙读取的数据到js中
   */
  public void readDataToNative(byte[] value) {
    // The value is sent as a hex string in readData, and each call answers the same saved request
    // again.
    if(webViewActivity != null && jsonDataBean != null) {
      String readData = StringUtil.bytesToHexString(value);
      NativeJsonDataDetailBean nativeJsonData = new NativeJsonDataDetailBean();
      nativeJsonData.setReadData(readData);
      onFinishCallback(webViewActivity.mWebView,ENTER, nativeJsonData,"",NATIVESUCCESS,jsonDataBean);
    }
  }


  /**
   * 释放资源
   */
  public void released(X5WebViewActivity webViewActivity,
      JsonDataBean jsonDataBean) {
    // Releases the Ble library's resources, then answers success; the stored device and page
    // fields are left as they are.
    Ble.getInstance().released();
    NativeJsonDataDetailBean nativeJsonData = new NativeJsonDataDetailBean();
    onFinishCallback(webViewActivity.mWebView, ENTER, nativeJsonData, "", NATIVESUCCESS,
        jsonDataBean);
  }


}
