package com.zalmevik.health.zzywb.network;

import android.text.TextUtils;

import com.zalmevik.health.zzywb.base.BaseApplication;

import java.io.IOException;

/**
 * Turns whatever ended a request into the ResponseThrowable the callbacks receive.
 */
public class ResultExceptionUtils {

    /**
     * The message comes from the application's handlerErrorMsg for the HTTP code when the server
     * answered, else from the kind of failure.
     */
    public static ResponseThrowable handleException(Throwable e, RxBuilder.Builder builder) {
        ResponseThrowable ex;
        if (e instanceof ResponseThrowable) {
            // Thrown by RetrofitClient for an answer outside 2xx, or one the application rejected.
            ex = (ResponseThrowable) e;
            String msg = BaseApplication.getContext().handlerErrorMsg(builder.getCode());
            ex.message = TextUtils.isEmpty(msg) ? "请求失败(" + builder.getCode() + ")" : msg;
        } else if (e instanceof RxJsonParseException) {
            ex = new ResponseThrowable(e);
            ex.message = "数据解析错误";
        } else if (e instanceof IOException) {
            ex = new ResponseThrowable(e);
            ex.message = "网络连接失败";
        } else {
            ex = new ResponseThrowable(e);
            ex.message = "未知错误";
        }
        ex.builder = builder;
        builder.build().printLog();
        return ex;
    }

    public static class ResponseThrowable extends Exception {
        private String message;
        private RxBuilder.Builder builder;

        public ResponseThrowable(Throwable throwable) {
            super(throwable);
            this.message = throwable.getMessage();
        }

        @Override
        public String getMessage() {
            return message;
        }

        /**
         * The request's builder; null unless the error went through handleException.
         */
        public RxBuilder.Builder getBuilder() {
            return builder;
        }
    }

    /**
     * A 2xx body that is empty or does not parse into the class asked for.
     */
    public static class RxJsonParseException extends Exception {
        public RxJsonParseException(String data) {
            super("json parse error: " + data);
        }
    }
}
