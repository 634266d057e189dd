/*
 * Response wrapper for the version check: data holds the parsed payload, and obtainUIModel returns
 * this same object as its model.
 */
package com.jalveno.himit2.network.jsondata;

/**
 * app检查版本接口数据
 */
public class AppVersionCheckData extends BaseJsonData<AppVersionCheckData> {

    AppVersionCheck data;

    public AppVersionCheck getData() {
        return data;
    }

    public void setData(AppVersionCheck data) {
        this.data = data;
    }

    @Override
    public AppVersionCheckData obtainUIModel() {
        return this;
    }
}
