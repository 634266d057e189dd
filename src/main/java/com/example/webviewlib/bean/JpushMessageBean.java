package com.example.webviewlib.bean;

/**
 * A pushed message as the page receives it under "extras": MyJPushReceiver fills it from the JSON of
 * the message's extra (or its body) and JpushCompont sends it to the page, where Gson writes its
 * fields.
 */
public class JpushMessageBean {
    private String msgType;
    private String msgGroup;
    private String msg;
    private String msgEn;
    private String homeId;
    private String token;
    private String id;
    private String almCode;
    private String iezCode;
    private String iuId;
    private String iuName;
    private String iuNo;
    private String systemNo;
    private String alarmCode;
    private String xkqCode;

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setMsgGroup(String msgGroup) {
        this.msgGroup = msgGroup;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setMsgEn(String msgEn) {
        this.msgEn = msgEn;
    }

    public void setHomeId(String homeId) {
        this.homeId = homeId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAlmCode(String almCode) {
        this.almCode = almCode;
    }

    public void setIezCode(String iezCode) {
        this.iezCode = iezCode;
    }

    public void setIuId(String iuId) {
        this.iuId = iuId;
    }

    public void setIuName(String iuName) {
        this.iuName = iuName;
    }

    public void setIuNo(String iuNo) {
        this.iuNo = iuNo;
    }

    public void setSystemNo(String systemNo) {
        this.systemNo = systemNo;
    }

    public void setAlarmCode(String alarmCode) {
        this.alarmCode = alarmCode;
    }

    public void setXkqCode(String xkqCode) {
        this.xkqCode = xkqCode;
    }
}
