package com.jalveno.himit2.network.jsondata;

/**
 * The "data" of the version-check answer: the newest version and where to get it.
 */
public class AppVersionCheck {

    String versionName;
    String downloadUrl;
    String updateContent;
    boolean forceUpdate;

    public String getVersionName() {
        return versionName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }
}
