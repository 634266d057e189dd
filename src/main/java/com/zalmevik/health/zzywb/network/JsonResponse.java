package com.zalmevik.health.zzywb.network;

/**
 * An unparsed body with the HTTP status code as text, e.g. "200".
 */
public class JsonResponse implements IParseResponse {

    private final String code;
    private final String data;

    public JsonResponse(String code, String data) {
        this.code = code;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public String getData() {
        return data;
    }
}
