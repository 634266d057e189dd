/* Stand-in for the Baidu location SDK's LocationClientOption (not served by Maven Central): the settings
 * LocationCompont gives LocationClient. Only the interval (scanSpan) and setOpenGps change what the stand-in does;
 * the other setters LocationCompont calls are accepted and have no effect here, since the platform's
 * LocationManager offers no address, description, POI list or direction. */
package com.baidu.location;

public class LocationClientOption {

    /** The only mode LocationCompont uses; the stand-in always asks the network provider. */
    public enum LocationMode {
        Battery_Saving
    }

    int scanSpan;
    boolean openGps;

    public void setLocationMode(LocationMode mode) {
    }

    /**
     * Accepted without effect: the platform's fixes are WGS84 and the stand-in does not convert them, so each
     * BDLocation says "wgs84".
     */
    public void setCoorType(String coorType) {
    }

    /** Interval between fixes in ms; 0 means a single fix. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
    }

    public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) {
    }

    public void setNeedDeviceDirect(boolean needDeviceDirect) {
    }

    public void setLocationNotify(boolean locationNotify) {
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
    }

    public void setIsNeedLocationPoiList(boolean isNeedLocationPoiList) {
    }

    public void SetIgnoreCacheException(boolean ignoreCacheException) {
    }

    /** True also asks the GPS provider, besides the network provider. */
    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setIsNeedAltitude(boolean isNeedAltitude) {
    }

    public void setOpenAutoNotifyMode() {
    }

    public void setOpenAutoNotifyMode(int minTimeInterval, int minDistance, int locSensitivity) {
    }
}
