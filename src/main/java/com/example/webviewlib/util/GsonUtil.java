package com.example.webviewlib.util;

import com.google.gson.Gson;

public class GsonUtil {
    private static final Gson gson = new Gson();

    public static Gson getInstance() {
        return gson;
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
