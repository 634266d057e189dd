/*
 * Collects the details of one request and its answer in a fluent Builder that RetrofitClient fills
 * in as the request runs. build wraps that same builder in an RxBuilder whose only job is
 * printLog, which writes every field to the debug log as one message.
 * ResultExceptionUtils.handleException reads getCode for its error text and then calls
 * build().printLog().
 */
package com.zalmevik.health.zzywb.network;

import com.zalmevik.health.zzywb.utils.LogUtil;

import okhttp3.Headers;

/**
 * What is known about one request and its answer, gathered by RetrofitClient while the request
 * runs, for the log and for error handling.
 */
public class RxBuilder {

    private static final String TAG = "RxBuilder";

    /**
     * Held by reference, not copied, so setters called after build still show in a later printLog.
     */
    private final Builder<?> builder;

    private RxBuilder(Builder<?> builder) {
        this.builder = builder;
    }

    public void printLog() {
        // parseClass is null when no class to parse into was given, and is then printed as "null".
        LogUtil.d(TAG, builder.requestMethod + " " + builder.requestUrl
                + " fromH5=" + builder.requestFromH5
                + " parseClass=" + (builder.parseClass == null ? null : builder.parseClass.getSimpleName())
                + "\nrequestHeaders=" + builder.requestHeaders
                + "\nrequestJsons=" + builder.requestJsons
                + "\ncode=" + builder.code + " successed=" + builder.successed
                + "\nresponseData=" + builder.responseData);
    }

    public static class Builder<T> {
        private Class<T> parseClass;
        private String requestUrl;
        private boolean requestFromH5;
        private String requestMethod;
        private Object requestJsons;
        private Headers requestHeaders;
        private String responseData;
        /**
         * Stays 0 until setCode is called, so getCode returns 0 for a request that never got an
         * answer.
         */
        private int code;
        /**
         * Starts as true, so only an explicit setSuccessed(false) marks the request as failed.
         */
        private boolean successed = true;

        /**
         * Every setter returns this so calls chain, e.g. setRequestUrl(u).setRequestMethod("GET").
         */
        public Builder<T> setParseClass(Class<T> parseClass) {
            this.parseClass = parseClass;
            return this;
        }

        public Builder<T> setRequestUrl(String requestUrl) {
            this.requestUrl = requestUrl;
            return this;
        }

        public Builder<T> setRequestFromH5(boolean requestFromH5) {
            this.requestFromH5 = requestFromH5;
            return this;
        }

        public Builder<T> setRequestMethod(String requestMethod) {
            this.requestMethod = requestMethod;
            return this;
        }

        /**
         * The request's parameters or body as given by the caller: a map, a RequestBody or any
         * object.
         */
        public Builder<T> setRequestJsons(Object requestJsons) {
            this.requestJsons = requestJsons;
            return this;
        }

        public Builder<T> setRequestHeaders(Headers requestHeaders) {
            this.requestHeaders = requestHeaders;
            return this;
        }

        public Builder<T> setResponseData(String responseData) {
            this.responseData = responseData;
            return this;
        }

        /**
         * The HTTP status code of the answer.
         */
        public Builder<T> setCode(int code) {
            this.code = code;
            return this;
        }

        /**
         * False for an answer outside 2xx.
         */
        public Builder<T> setSuccessed(boolean successed) {
            this.successed = successed;
            return this;
        }

        public String getRequestUrl() {
            return requestUrl;
        }

        public int getCode() {
            return code;
        }

        /**
         * Each call makes a new RxBuilder over the same Builder.
         */
        public RxBuilder build() {
            return new RxBuilder(this);
        }
    }
}
