/*
 * Event pairing a result string with a JsonDataBean; both fields can be replaced through setters
 * after construction.
 */
package com.example.webviewlib.event;

import com.example.webviewlib.bean.JsonDataBean;

public class HasPermissionEvent {

    private String result;
    private JsonDataBean jsonDataBean;

    /**
     * Stores both arguments as given, with no null check, so either getter may return null.
     */
    public HasPermissionEvent(String result, JsonDataBean jsonDataBean) {
        this.result = result;
        this.jsonDataBean = jsonDataBean;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public JsonDataBean getJsonDataBean() {
        return jsonDataBean;
    }

    public void setJsonDataBean(JsonDataBean jsonDataBean) {
        this.jsonDataBean = jsonDataBean;
    }
}
