package com.example.webviewlib.bean;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * The message between the page and the app: the page's request (type, methodName, methodId,
 * jsJsonData) and the app's reply in nativeJsonData. Field names are the page's JSON keys.
 */
public class JsonDataBean {
    private String type;
    private String methodName;
    private String methodId;
    private JsJsonData jsJsonData;
    private NativeJsonData nativeJsonData;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodId() {
        return methodId;
    }

    public void setMethodId(String methodId) {
        this.methodId = methodId;
    }

    public JsJsonData getJsJsonData() {
        return jsJsonData;
    }

    public void setJsJsonData(JsJsonData jsJsonData) {
        this.jsJsonData = jsJsonData;
    }

    public NativeJsonData getNativeJsonData() {
        return nativeJsonData;
    }

    public void setNativeJsonData(NativeJsonData nativeJsonData) {
        this.nativeJsonData = nativeJsonData;
    }

    public static class JsJsonData {
        private String data;
        private String dataKey;
        private String url;
        private String alias;
        private List<String> tags;
        private String cmd;
        private Object content;
        private String mac;
        private String ssid;
        private String pwd;
        private String onoff;
        private String value;
        private String name;
        private String page;
        private ServiceUuid service;

        public String getData() {
            return data;
        }

        public String getDataKey() {
            return dataKey;
        }

        public String getUrl() {
            return url;
        }

        public String getAlias() {
            return alias;
        }

        public List<String> getTags() {
            return tags;
        }

        public String getCmd() {
            return cmd;
        }

        public Object getContent() {
            return content;
        }

        public String getMac() {
            return mac;
        }

        public String getSsid() {
            return ssid;
        }

        public String getPwd() {
            return pwd;
        }

        public String getOnoff() {
            return onoff;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public String getPage() {
            return page;
        }

        public ServiceUuid getService() {
            return service;
        }

        public static class ServiceUuid {
            private String serviceUUID;
            private String writeUUID;

            public String getServiceUUID() {
                return serviceUUID;
            }

            public String getWriteUUID() {
                return writeUUID;
            }

        }
    }

    public static class NativeJsonData {
        private String code;
        private String errorMsg;
        private NativeJsonDataBean data;

        public void setCode(String code) {
            this.code = code;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        public void setData(NativeJsonDataBean data) {
            this.data = data;
        }

    }

    public static class NativeJsonDataBean {
        private String type;
        private NativeJsonDataDetailBean data;

        public void setType(String type) {
            this.type = type;
        }

        public void setData(NativeJsonDataDetailBean data) {
            this.data = data;
        }

    }

    public static class NativeJsonDataDetailBean {
        private String versionName;
        private String versionCode;
        private String becameState;
        private Boolean on;
        private Boolean hasPermission;
        private String mac;
        private String wifiMacStr;
        private String rssi;
        private String devId;
        private String readData;
        private JsonObject ble;
        private String isAndroidBack;
        private String model;
        private String brand;
        private String product;
        private String platform;
        private String manufacturer;
        private String isVirtual;
        private String serial;
        private String sdkVersion;
        private String uuid;
        private String statusBarHeight;
        private String virtualBarHeight;
        private String fontSize;
        private String electricQuantity;
        private Boolean installedWx;
        private String progress;
        private String message;
        private String registrationID;
        private String jCode;
        private String jMsg;
        private Boolean nativeInit;
        private Boolean jIsCheckVerifyEnable;
        private String preLoginCode;
        private String preLoginContent;
        private String tokenCode;
        private String tokenContent;
        private String tokenOperator;
        private String jType;
        private String closeCode;
        private String closeDesc;
        private String language;
        private String latitude;
        private String longitude;
        private String coorType;
        private String name;
        private String wifi;
        private String network;
        private String base64Photo;
        private String saveData;
        private String softKeyboardHeight;
        private Boolean displayState;
        private String wxLoginCode;
        private String scanData;
        private JpushMessageBean extras;

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public void setVersionCode(String versionCode) {
            this.versionCode = versionCode;
        }

        public void setBecameState(String becameState) {
            this.becameState = becameState;
        }

        public void setOn(Boolean on) {
            this.on = on;
        }

        public void setHasPermission(Boolean hasPermission) {
            this.hasPermission = hasPermission;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public void setWifiMacStr(String wifiMacStr) {
            this.wifiMacStr = wifiMacStr;
        }

        public void setRssi(String rssi) {
            this.rssi = rssi;
        }

        public void setDevId(String devId) {
            this.devId = devId;
        }

        public void setReadData(String readData) {
            this.readData = readData;
        }

        public void setBle(JsonObject ble) {
            this.ble = ble;
        }

        public void setIsAndroidBack(String isAndroidBack) {
            this.isAndroidBack = isAndroidBack;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setBrand(String brand) {
            this.brand = brand;
        }

        public void setProduct(String product) {
            this.product = product;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        public void setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
        }

        public void setIsVirtual(String isVirtual) {
            this.isVirtual = isVirtual;
        }

        public void setSerial(String serial) {
            this.serial = serial;
        }

        public void setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public void setStatusBarHeight(String statusBarHeight) {
            this.statusBarHeight = statusBarHeight;
        }

        public void setVirtualBarHeight(String virtualBarHeight) {
            this.virtualBarHeight = virtualBarHeight;
        }

        public void setFontSize(String fontSize) {
            this.fontSize = fontSize;
        }

        public void setElectricQuantity(String electricQuantity) {
            this.electricQuantity = electricQuantity;
        }

        public void setInstalledWx(Boolean installedWx) {
            this.installedWx = installedWx;
        }

        public void setProgress(String progress) {
            this.progress = progress;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setRegistrationID(String registrationID) {
            this.registrationID = registrationID;
        }

        public void setjCode(String jCode) {
            this.jCode = jCode;
        }

        public void setjMsg(String jMsg) {
            this.jMsg = jMsg;
        }

        public void setNativeInit(Boolean nativeInit) {
            this.nativeInit = nativeInit;
        }

        public void setjIsCheckVerifyEnable(Boolean jIsCheckVerifyEnable) {
            this.jIsCheckVerifyEnable = jIsCheckVerifyEnable;
        }

        public void setPreLoginCode(String preLoginCode) {
            this.preLoginCode = preLoginCode;
        }

        public void setPreLoginContent(String preLoginContent) {
            this.preLoginContent = preLoginContent;
        }

        public void setTokenCode(String tokenCode) {
            this.tokenCode = tokenCode;
        }

        public void setTokenContent(String tokenContent) {
            this.tokenContent = tokenContent;
        }

        public void setTokenOperator(String tokenOperator) {
            this.tokenOperator = tokenOperator;
        }

        public void setjType(String jType) {
            this.jType = jType;
        }

        public void setCloseCode(String closeCode) {
            this.closeCode = closeCode;
        }

        public void setCloseDesc(String closeDesc) {
            this.closeDesc = closeDesc;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public void setCoorType(String coorType) {
            this.coorType = coorType;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setWifi(String wifi) {
            this.wifi = wifi;
        }

        public void setNetwork(String network) {
            this.network = network;
        }

        public void setBase64Photo(String base64Photo) {
            this.base64Photo = base64Photo;
        }

        public void setSaveData(String saveData) {
            this.saveData = saveData;
        }

        public void setSoftKeyboardHeight(String softKeyboardHeight) {
            this.softKeyboardHeight = softKeyboardHeight;
        }

        public void setDisplayState(Boolean displayState) {
            this.displayState = displayState;
        }

        public void setWxLoginCode(String wxLoginCode) {
            this.wxLoginCode = wxLoginCode;
        }

        public void setScanData(String scanData) {
            this.scanData = scanData;
        }

        public void setExtras(JpushMessageBean extras) {
            this.extras = extras;
        }

    }
}
