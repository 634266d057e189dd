/*
 * Event carrying a scan's result plus a second string in the jsonDataBean field, which here is
 * plain text, not a JsonDataBean object as in HasPermissionEvent.
 */
package com.example.webviewlib.event;

public class ScanResultEvent {

    private String result;
    private String jsonDataBean;

    public ScanResultEvent(String result, String jsonDataBean) {
        this.result = result;
        this.jsonDataBean = jsonDataBean;
    }

    public String getJsonDataBean() {
        return jsonDataBean;
    }

    public void setJsonDataBean(String jsonDataBean) {
        this.jsonDataBean = jsonDataBean;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
