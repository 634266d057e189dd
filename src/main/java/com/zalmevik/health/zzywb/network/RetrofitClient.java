/*
 * Builds one shared Retrofit client over OkHttp and offers GET, POST, PUT, DELETE, upload and
 * download helpers that return RxJava Flowables. Most request methods pick a BaseApiService call
 * based on which of the headers and parameters are null. They then compose schedulersTransformer,
 * which subscribes on IO and delivers on the main thread, and transformer, which maps the raw
 * Response through ParseToEntity and routes every error through HttpResponseFunc. An
 * RxBuilder.Builder carries the URL, method name, parameters and H5 flag into both stages, so
 * parsing and error handling can log and report the request. The OkHttp client is built once in
 * the constructor from BaseApplication settings. cancelRequestByTag later reaches that same client
 * through mRetrofit.
 */
package com.zalmevik.health.zzywb.network;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.zalmevik.health.zzywb.base.BaseApplication;
import com.zalmevik.health.zzywb.utils.FileUtils;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.reactivestreams.Publisher;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    private static final String CANCELED = "Canceled";
    private static final String TAG = RetrofitClient.class.getSimpleName();

    /**
     * The holder class is initialized by the JVM on the first getInstance call, and class
     * initialization is thread-safe, so only one client is ever constructed, and only when first
     * needed.
     */
    private static class SingletonHolder {
        static RetrofitClient INSTANCE = new RetrofitClient();
    }

    /**
     * The first call runs the constructor, which reads BaseApplication.getContext() for the base
     * URL, interceptor, cache dir and certificate, so the application context must exist before
     * this is called.
     */
    public static RetrofitClient getInstance() {
        return RetrofitClient.SingletonHolder.INSTANCE;
    }

    /**
     * Retrofit proxy for BaseApiService bound to mRetrofit; the HTTP verb and path of each request
     * are fixed by the service method chosen, not by this class.
     */
    private BaseApiService mHttpApiService;
    /**
     * Kept after construction so cancelTag can recover the OkHttpClient through callFactory().
     */
    private Retrofit mRetrofit;

    //构造方法私有
    private RetrofitClient() {
        // The base URL is read once here, so this singleton keeps the value it saw at first use.
        // The RxJava2 adapter is what lets the service methods return Flowable.
        mRetrofit = new Retrofit.Builder()
                .callFactory(obtainOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create()) //设置使用Gson解析
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())  //解析成Rxjava接受数据
                .baseUrl(BaseApplication.getContext().getBaseUrlApi())
                .build();
        mHttpApiService = mRetrofit.create(BaseApiService.class);
    }

    /**
     * These names are only turned into strings for the builder's request record; they never select
     * the verb actually sent.
     */
    private enum RequestMethod {
        GET, POST, PUT, DELETE
    }

    /**
     * Passes null headers, so the headers-free executeGet overload is used below.
     */
    public final <T> Flowable getAsync(Class<T> instanceClass, String urlSuffix, Map<String, Object> parameters) {
        return getAsync(instanceClass, urlSuffix, parameters, null);
    }

    /**
     * No parameters are recorded in the builder, so its logs and error reports show only the URL
     * and method.
     */
    public final <T> Flowable getAsync(Class<T> instanceClass, String urlSuffix) {
        return mHttpApiService.executeGet(urlSuffix).compose(schedulersTransformer()).compose(transformer(instanceClass, new RxBuilder.Builder<T>()
                .setParseClass(instanceClass).setRequestUrl(urlSuffix).setRequestFromH5(false).setRequestMethod(RequestMethod.GET.toString())));
    }

    public final <T> Flowable getAsync(Class<T> instanceClass, String urlSuffix, Map<String, Object> parameters, HashMap<String, String> headers) {
        return getAsync(instanceClass, urlSuffix, parameters, headers, false);
    }

    /**
     * isFromH5 has no effect on the request itself; it is only stored in the builder for the parse
     * and error stages.
     */
    public final <T> Flowable getAsync(Class<T> instanceClass, String urlSuffix, Map<String, Object> parameters, HashMap<String, String> headers, boolean isFromH5) {

        Flowable data = null;
        if (headers == null)
            data = mHttpApiService.executeGet(urlSuffix, parameters);
        else
            data = mHttpApiService.executeGet(urlSuffix, parameters, headers);
        // transformer is composed after the main-thread observeOn in schedulersTransformer, so
        // ParseToEntity and HttpResponseFunc run on the Android main thread, while the call itself
        // runs on IO.
        return data.compose(schedulersTransformer()).compose(transformer(instanceClass, new RxBuilder.Builder<T>()
                .setParseClass(instanceClass).setRequestJsons(parameters).setRequestUrl(urlSuffix).setRequestFromH5(isFromH5).setRequestMethod(RequestMethod.GET.toString())));
    }

    /**
     * With a HashMap argument, Java picks this overload over the Map, RequestBody and Object ones
     * because HashMap is the most specific type. The map is therefore sent as a JSON body, while
     * any other Map goes to executePost.
     */
    public final <T> Flowable postAsync(Class<T> instanceClass, String urlSuffix, HashMap<String, String> jsonObject) {
        Flowable data = null;

        // Gson turns {"a":"1"} into the body {"a":"1"} with a JSON UTF-8 content type; a new Gson
        // is made on each call.
        RequestBody jsonBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(jsonObject));
        data = mHttpApiService.executePostJson(urlSuffix, jsonBody);
        return data.compose(schedulersTransformer()).compose(
                transformer(instanceClass, new RxBuilder.Builder<T>().setParseClass(instanceClass).setRequestJsons(jsonObject).setRequestUrl(urlSuffix).setRequestFromH5(false).setRequestMethod(RequestMethod.POST.toString())));
    }

    public final <T> Flowable postAsync(Class<T> instanceClass, String urlSuffix, Map<String, String> parameters) {
        return postAsync(instanceClass, urlSuffix, parameters, null, false);
    }

    public final <T> Flowable postAsync(Class<T> instanceClass, String urlSuffix, Map<String, String> parameters, boolean isFromH5) {
        return postAsync(instanceClass, urlSuffix, parameters, null, isFromH5);
    }

    public final <T> Flowable postAsync(Class<T> instanceClass, String urlSuffix, Map<String, String> parameters, HashMap<String, String> headers) {
        return postAsync(instanceClass, urlSuffix, parameters, headers, false);
    }


    /**
     * Four-way choice: no parameters and no headers uses executePostNoParams(url); each non-null
     * argument switches to the overload that also takes it.
     */
    public final <T> Flowable postAsync(Class<T> instanceClass, String urlSuffix, Map<String, String> parameters, HashMap<String, String> headers, boolean isFromH5) {
        Flowable data = null;
        if (parameters == null) {
            if (headers == null)
                data = mHttpApiService.executePostNoParams(urlSuffix);
            else
                data = mHttpApiService.executePostNoParams(urlSuffix, headers);
        } else {
            if (headers == null) {
                data = mHttpApiService.executePost(urlSuffix, parameters);
            } else {
                data = mHttpApiService.executePost(urlSuffix, parameters, headers);
            }
        }

        // parameters may still be null here, so the builder can record no request data.
        return data.compose(schedulersTransformer()).compose(transformer(instanceClass, new RxBuilder.Builder<T>()
                .setParseClass(instanceClass).setRequestJsons(parameters).setRequestUrl(urlSuffix).setRequestFromH5(isFromH5).setRequestMethod(RequestMethod.POST.toString())));
    }

    /**
     * Blocks the calling thread until the response arrives. Retrofit's body() is null for a
     * non-2xx response, and any thrown exception is printed and also turned into null, so callers
     * cannot tell these cases apart.
     */
    public final ResponseBody post(String urlSuffix, HashMap<String, String> parameters) {
        Call<ResponseBody> data = mHttpApiService.post(urlSuffix, parameters);
        try {
            return data.execute().body();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null class makes ParseToEntity skip Gson and return a JsonResponse holding the status code
     * and raw body text.
     */
    public final Flowable postAsync(String urlSuffix, Map<String, String> parameters, HashMap<String, String> headers) {
        return postAsync(null, urlSuffix, parameters, headers, false);
    }

    public final Flowable postAsync(String urlSuffix, Map<String, String> parameters, HashMap<String, String> headers, boolean isFromH5) {
        return postAsync(null, urlSuffix, parameters, headers, isFromH5);
    }

    /**
     * The casts are needed because a bare null would match the Map, RequestBody and Object
     * overloads equally and fail to compile. They steer the call to the no-parameter branch at the
     * Map overload.
     */
    public final <T> Flowable postAsync(Class<T> instanceClass, String urlSuffix) {
        return postAsync(instanceClass, urlSuffix, (Map<String, String>) null, (HashMap<String, String>) null, false);
    }

    public final <T> Flowable postAsync(Class<T> instanceClass, String urlSuffix, boolean isFromH5) {
        return postAsync(instanceClass, urlSuffix, (Map<String, String>) null, (HashMap<String, String>) null, isFromH5);
    }

    /**
     * A RequestBody is more specific than Object, so a prebuilt body goes here and is sent
     * unchanged instead of being re-serialized by Gson.
     */
    public final <T> Flowable postAsync(Class<T> instanceClass, String urlSuffix, RequestBody body) {
        return postAsync(instanceClass, urlSuffix, body, null, false);
    }

    public final <T> Flowable postAsync(Class<T> instanceClass, String urlSuffix, RequestBody body, boolean isFromH5) {
        return postAsync(instanceClass, urlSuffix, body, null, isFromH5);
    }

    public final <T> Flowable postAsync(Class<T> instanceClass, String urlSuffix, RequestBody body, HashMap<String, String> headers) {
        return postAsync(instanceClass, urlSuffix, body, headers, false);
    }

    public final <T> Flowable postAsync(Class<T> instanceClass, String urlSuffix, RequestBody body, HashMap<String, String> headers, boolean isFromH5) {
        Flowable data = null;
        if (headers == null) {
            data = mHttpApiService.executePostJson(urlSuffix, body);
        } else {
            data = mHttpApiService.executePostJson(urlSuffix, body, headers);
        }
        return data.compose(schedulersTransformer()).compose(
                transformer(instanceClass, new RxBuilder.Builder<T>().setParseClass(instanceClass).setRequestJsons(body).setRequestUrl(urlSuffix).setRequestFromH5(isFromH5).setRequestMethod(RequestMethod.POST.toString())));
    }

    /**
     * Any argument not matched by a more specific overload lands here and is serialized whole by
     * Gson.
     */
    public final <T> Flowable postAsync(Class<T> instanceClass, String urlSuffix, Object object) {
        return postAsync(instanceClass, urlSuffix, object, null, false);
    }

    public final <T> Flowable postAsync(Class<T> instanceClass, String urlSuffix, Object object, boolean isFromH5) {
        return postAsync(instanceClass, urlSuffix, object, null, isFromH5);
    }

    public final <T> Flowable postAsync(Class<T> instanceClass, String urlSuffix, Object object, HashMap<String, String> headers) {
        return postAsync(instanceClass, urlSuffix, object, headers, false);
    }

    public final <T> Flowable postAsync(Class<T> instanceClass, String urlSuffix, Object object, HashMap<String, String> headers, boolean isFromH5) {

        // Serialization happens before the call, so a Gson failure throws synchronously to the
        // caller rather than through the Flowable.
        RequestBody jsonBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(object));
        Flowable data = null;
        if (headers == null) {
            data = mHttpApiService.executePostJson(urlSuffix, jsonBody);
        } else {
            data = mHttpApiService.executePostJson(urlSuffix, jsonBody, headers);
        }
        return data.compose(schedulersTransformer()).compose(
                transformer(instanceClass, new RxBuilder.Builder<T>().setParseClass(instanceClass).setRequestJsons(object).setRequestUrl(urlSuffix).setRequestFromH5(isFromH5).setRequestMethod(RequestMethod.POST.toString())));
    }

    public final <T> Flowable deleteAsync(Class<T> instanceClass, String urlSuffix, HashMap<String, String> headers) {
        return deleteAsync(instanceClass, urlSuffix, headers, false);
    }

    /**
     * Sends no body or parameters; only the presence of headers changes the service call.
     */
    public final <T> Flowable deleteAsync(Class<T> instanceClass, String urlSuffix, HashMap<String, String> headers, boolean isFromH5) {
        Flowable data = null;
        if (headers == null) {
            data = mHttpApiService.executeDeleteNoParams(urlSuffix);
        } else {
            data = mHttpApiService.executeDeleteNoParams(urlSuffix, headers);
        }
        return data.compose(schedulersTransformer()).compose(
                transformer(instanceClass, new RxBuilder.Builder<T>().setParseClass(instanceClass).setRequestUrl(urlSuffix).setRequestFromH5(isFromH5).setRequestMethod(RequestMethod.DELETE.toString())));
    }

    public final <T> Flowable deleteAsync(Class<T> instanceClass, String urlSuffix, Map<String, String> parameters, HashMap<String, String> headers) {
        return deleteAsync(instanceClass, urlSuffix, parameters, headers, false);
    }

    /**
     * A null map becomes an empty one, so executeDelete always receives a map, while headers are
     * passed through even when null.
     */
    public final <T> Flowable deleteAsync(Class<T> instanceClass, String urlSuffix, Map<String, String> parameters, HashMap<String, String> headers, boolean isFromH5) {
        Flowable data = null;
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        data = mHttpApiService.executeDelete(urlSuffix, parameters, headers);

        return data.compose(schedulersTransformer()).compose(
                transformer(instanceClass, new RxBuilder.Builder<T>().setParseClass(instanceClass).setRequestJsons(parameters).setRequestUrl(urlSuffix).setRequestFromH5(isFromH5).setRequestMethod(RequestMethod.DELETE.toString())));
    }

    public final <T> Flowable putAsync(Class<T> instanceClass, String urlSuffix, HashMap<String, String> headers) {
        return putAsync(instanceClass, urlSuffix, headers, false);
    }

    /**
     * Same shape as the DELETE helper: headers decide between the two no-parameter service calls.
     */
    public final <T> Flowable putAsync(Class<T> instanceClass, String urlSuffix, HashMap<String, String> headers, boolean isFromH5) {
        Flowable data = null;
        if (headers == null) {
            data = mHttpApiService.executePutNoParams(urlSuffix);
        } else {
            data = mHttpApiService.executePutNoParams(urlSuffix, headers);
        }
        return data.compose(schedulersTransformer()).compose(
                transformer(instanceClass, new RxBuilder.Builder<T>().setParseClass(instanceClass).setRequestUrl(urlSuffix).setRequestFromH5(isFromH5).setRequestMethod(RequestMethod.PUT.toString())));
    }

    public final <T> Flowable putAsync(Class<T> instanceClass, String urlSuffix, Map<String, String> parameters, HashMap<String, String> headers) {
        return putAsync(instanceClass, urlSuffix, parameters, headers, false);
    }

    /**
     * As with DELETE, parameters are never null at the service call, but headers may be.
     */
    public final <T> Flowable putAsync(Class<T> instanceClass, String urlSuffix, Map<String, String> parameters, HashMap<String, String> headers, boolean isFromH5) {
        Flowable data = null;
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        data = mHttpApiService.executePut(urlSuffix, parameters, headers);
        return data.compose(schedulersTransformer()).compose(
                transformer(instanceClass, new RxBuilder.Builder<T>().setParseClass(instanceClass).setRequestJsons(parameters).setRequestUrl(urlSuffix).setRequestFromH5(isFromH5).setRequestMethod(RequestMethod.PUT.toString())));
    }

    public final <T> Flowable putAsync(Class<T> instanceClass, String urlSuffix, Object object) {
        return putAsync(instanceClass, urlSuffix, object, null, false);
    }

    public final <T> Flowable putAsync(Class<T> instanceClass, String urlSuffix, Object object, boolean isFromH5) {
        return putAsync(instanceClass, urlSuffix, object, null, isFromH5);
    }

    public final <T> Flowable putAsync(Class<T> instanceClass, String urlSuffix, Object object, HashMap<String, String> headers) {
        return putAsync(instanceClass, urlSuffix, object, headers, false);
    }

    public final <T> Flowable putAsync(Class<T> instanceClass, String urlSuffix, Object object, HashMap<String, String> headers, boolean isFromH5) {

        Flowable data = null;
        // The object is serialized to a JSON body the same way as the POST Object overload.
        RequestBody jsonBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(object));

        if (headers == null) {
            data = mHttpApiService.executePutJson(urlSuffix, jsonBody);
        } else {
            data = mHttpApiService.executePutJson(urlSuffix, jsonBody, headers);
        }
        return data.compose(schedulersTransformer()).compose(
                transformer(instanceClass, new RxBuilder.Builder<T>().setParseClass(instanceClass).setRequestJsons(object).setRequestUrl(urlSuffix).setRequestFromH5(isFromH5).setRequestMethod(RequestMethod.PUT.toString())));
    }

    /**
     * Delegates with isFromH5 false; the body is sent as given, without extra form fields or
     * headers.
     */
    public <T> Flowable upload(Class<T> instanceClass, String urlSuffix, RequestBody requestBody) {
        return upload(instanceClass, urlSuffix, requestBody, false);
    }

    /**
     * The recorded method is POST because the builder needs a name; the actual verb comes from
     * upLoadFile.
     */
    public <T> Flowable upload(Class<T> instanceClass, String urlSuffix, RequestBody requestBody, boolean isFromH5) {
        return mHttpApiService.upLoadFile(urlSuffix, requestBody)
                .compose(schedulersTransformer())
                .compose(transformer(instanceClass, new RxBuilder.Builder<T>().setParseClass(instanceClass).setRequestJsons(requestBody).setRequestUrl(urlSuffix).setRequestFromH5(isFromH5).setRequestMethod(RequestMethod.POST.toString())));
    }

    public <T> Flowable upload(Class<T> instanceClass, String urlSuffix, RequestBody requestBody, Map<String, String> parameters, HashMap<String, String> headers) {
        return upload(instanceClass, urlSuffix, requestBody, parameters, headers, false);
    }

    public <T> Flowable upload(Class<T> instanceClass, String urlSuffix, RequestBody requestBody, Map<String, String> parameters, HashMap<String, String> headers, boolean isFromH5) {
        return null;
    }

    /**
     * Adds each parameter as a form-data part to the caller's builder before building it; for
     * example {"uid":"7"} adds a part named uid with value 7. The builder is changed in place, so
     * reusing it repeats these parts. Null headers become an empty map, so the headers overload of
     * upLoadFile is always used.
     */
    public <T> Flowable upload(Class<T> instanceClass, String urlSuffix, MultipartBody.Builder builder, Map<String, String> parameters, HashMap<String, String> headers) {

        if (parameters == null)
            parameters = new HashMap<String, String>();
        if (headers == null)
            headers = new HashMap<String, String>();
        if (parameters.size() > 0) {
            for (String key : parameters.keySet()) {
                builder.addFormDataPart(key, parameters.get(key));
            }
        }
        MultipartBody requestBody = builder.build();
        return mHttpApiService.upLoadFile(urlSuffix, requestBody, headers)
                .compose(schedulersTransformer())
                .compose(transformer(instanceClass, new RxBuilder.Builder<T>().setParseClass(instanceClass).setRequestJsons(requestBody).setRequestUrl(urlSuffix).setRequestFromH5(false).setRequestMethod(RequestMethod.POST.toString())));
    }

    public <T> Flowable download(Class<T> instanceClass, String downloadUrl) {
        return download(instanceClass, downloadUrl, false);
    }

    /**
     * Goes through the same parse path as other requests, so the downloaded body is read as text
     * and handed to Gson or returned as a JsonResponse.
     */
    public <T> Flowable download(Class<T> instanceClass, String downloadUrl, boolean isFromH5) {
        return mHttpApiService.downloadFile(downloadUrl)
                .compose(schedulersTransformer())
                .compose(transformer(instanceClass, new RxBuilder.Builder<T>().setParseClass(instanceClass).setRequestUrl(downloadUrl).setRequestFromH5(isFromH5).setRequestMethod(RequestMethod.GET.toString())));
    }

    /**
     * Streams the response to targetDir/targetName and emits that file path on the main thread,
     * reporting percent progress through progressCallback if one is given.
     */
    public Flowable download(final String url, final String targetDir, final String targetName, final ProgressCallback progressCallback) {
        return mHttpApiService.downloadFile(url)
                .compose(new FlowableTransformer<Response<ResponseBody>, String>() {
                    @Override
                    public Publisher<String> apply(Flowable<Response<ResponseBody>> upstream) {
                        // No observeOn sits before this map, so the file writing runs on the IO
                        // thread chosen by subscribeOn below, and only the result hops to the main
                        // thread.
                        return upstream
                                .map(new Function<Response<ResponseBody>, String>() {
                                    @Override
                                    public String apply(Response<ResponseBody> responseBodyResponse) throws Exception {

                                        InputStream is = null;
                                        // Copies in 8 KB chunks; progress is computed once per
                                        // chunk read.
                                        byte[] buf = new byte[8 * 1024];
                                        int len = 0;
                                        FileOutputStream fos = null;

                                        // The folder is created and any existing target file
                                        // deleted before the body is checked, so a null body still
                                        // leaves the old file removed.
                                        File dirFile = new File(targetDir);
                                        FileUtils.createFolder(dirFile);
                                        File targetFile = new File(dirFile, targetName);
                                        FileUtils.delFileOrFolder(targetFile);

                                        try {

                                            ResponseBody body = responseBodyResponse.body();
                                            if (body == null) {
                                                return null;
                                            }
                                            is = body.byteStream();
                                            long total = body.contentLength();

                                            // Opening the stream truncates or creates the target;
                                            // it is only opened once a body is known to exist.
                                            fos = new FileOutputStream(targetFile);
                                            long sum = 0;
                                            while ((len = is.read(buf)) != -1) {
                                                fos.write(buf, 0, len);
                                                if (progressCallback != null) {
                                                    // Bytes are counted only when a callback exists,
                                                    // since the count is used for nothing else.
                                                    sum += len;
                                                    // Guards the division. A total of 0 or an unknown
                                                    // length (-1) means no progress is reported, though
                                                    // the file is still written.
                                                    if (total > 0) {
                                                        // For example, 4096 bytes read of a declared 16384
                                                        // gives 25.0. The clamp keeps the value at 100 when
                                                        // more bytes arrive than the declared length.
                                                        float progress = sum * 100.0F / total;
                                                        if (progress > 100.0F)
                                                            progress = 100.0F;
                                                        // Copies into final locals so the Runnable can
                                                        // capture them; each chunk posts its own Runnable to
                                                        // the main looper, so callbacks arrive in order but
                                                        // may trail the actual download.
                                                        final float finalProgress = progress;
                                                        long finalSum = sum;
                                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                progressCallback.onProgress(finalProgress);
                                                            }
                                                        });
                                                        Log.d("progress", "progress:" + finalProgress + " totalSize" + total + " currentSize" + finalSum + " len" + len);
                                                    }
                                                }

                                            }
                                            // Flushes before the path is emitted so the subscriber
                                            // can open a complete file.
                                            fos.flush();

                                            return targetFile.getPath();
                                        } finally {
                                            // Both streams are closed even when reading or writing
                                            // throws, in which case a partial file may remain at
                                            // the target path.
                                            FileUtils.closeQuietly(is);
                                            FileUtils.closeQuietly(fos);
                                        }

                                    }
                                });
                    }
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Runs subscription and disposal on IO and delivers results on the main thread; a new
     * transformer is made on each call.
     */
    FlowableTransformer schedulersTransformer() {
        return new FlowableTransformer() {
            @Override
            public Publisher apply(Flowable upstream) {
                return upstream.subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * map comes before onErrorResumeNext, so both network errors from upstream and exceptions
     * thrown by ParseToEntity are converted by HttpResponseFunc using the same builder.
     */
    public <T> FlowableTransformer<Response<ResponseBody>, T> transformer(final Class<T> instanceClass, final RxBuilder.Builder<T> rxBuilder) {
        return new FlowableTransformer() {
            @Override
            public Publisher apply(Flowable upstream) {
                return upstream.map(new ParseToEntity<>(instanceClass, rxBuilder)).onErrorResumeNext(new HttpResponseFunc(rxBuilder));
            }
        };
    }

    FlowableTransformer schedulersTransformernewThread() {
        return new FlowableTransformer() {
            @Override
            public Publisher apply(Flowable upstream) {
                return upstream
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * Keeps every stage, including delivery, on IO, so subscribers must switch threads themselves
     * before touching views.
     */
    public <T> Flowable<T> switchSchedulersIo(Flowable<T> upStream) {
        return upStream.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(Schedulers.io());
    }

    /**
     * Connect, read and write timeouts are each 30 seconds (30 * 1000 ms).
     */
    private OkHttpClient obtainOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // 设置连接超时
        builder.connectTimeout(30 * 1000, TimeUnit.MILLISECONDS);
        builder.readTimeout(30 * 1000, TimeUnit.MILLISECONDS);
        // 设置等待时间
        builder.writeTimeout(30 * 1000, TimeUnit.MILLISECONDS);
        // The application may supply one interceptor, added as an application-level interceptor;
        // with none, requests go out as built.
        Interceptor headerInterceptor = BaseApplication.getContext().getInterceptor();
        if (headerInterceptor != null) {
            builder.addInterceptor(headerInterceptor);
        }
        BaseApplication context = BaseApplication.getContext();
        // A 5 MB response cache (1024 * 1024 * 5 = 5,242,880 bytes) in the app's cache directory.
        Cache cache = new Cache(context.getCacheDir(), 1024 * 1024 * 5);
        builder.retryOnConnectionFailure(true);
        builder.cache(cache);
        // A non-empty certificate setting only switches pinning on; the certificate itself is read
        // from the CA.cer asset. If that asset cannot be opened or the factory cannot be built,
        // the default trust settings stay in place.
        if (!TextUtils.isEmpty(BaseApplication.getContext().getCertificate())) {
            SSLSocketFactory sslSocketFactory = null;
            try {
                sslSocketFactory = getCertificates(context.getAssets().open("CA.cer"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (sslSocketFactory != null)
                builder.sslSocketFactory(sslSocketFactory);
        }
        return builder.build();
    }

    /**
     * Loads each stream as an X.509 certificate into an empty keystore under aliases "0", "1" and
     * so on, then builds a TLS context that trusts only those certificates. Any failure is printed
     * and returns null, which obtainOkHttpClient reads as keeping the default.
     */
    private SSLSocketFactory getCertificates(InputStream... certificates) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) initializes an empty keystore; entries cannot be added before a keystore
            // is loaded.
            keyStore.load(null);
            int index = 0;
            for (InputStream certificate : certificates) {
                String certificateAlias = Integer.toString(index++);
                keyStore.setCertificateEntry(certificateAlias, certificateFactory.generateCertificate
                        (certificate));
                // Each stream is closed after it is parsed, so the caller must not reuse it.
                if (certificate != null) {
                    try {
                        certificate.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            trustManagerFactory.init(keyStore);
            // Null key managers mean no client certificate is presented; only server trust is
            // customized.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Turns a raw Retrofit response into an IParseResponse, filling the shared builder with
     * request headers, body text and status code along the way. Every failure is thrown so that
     * HttpResponseFunc handles it.
     */
    private static class ParseToEntity<T> implements Function<Response<ResponseBody>, IParseResponse<T>> {
        Class<T> instanceClass;
        RxBuilder.Builder<T> rxBuilder;

        public ParseToEntity(Class<T> instanceClass, RxBuilder.Builder<T> rxBuilder) {
            this.rxBuilder = rxBuilder;
            this.instanceClass = instanceClass;
        }

        @Override
        public IParseResponse<T> apply(Response<ResponseBody> responseBodyResponse) throws Exception {
            boolean isSucessCode = responseBodyResponse.isSuccessful();
            // Records the headers actually sent, including any added by the interceptor, since
            // they come from the final raw request.
            if (responseBodyResponse.raw() != null && responseBodyResponse.raw().request() != null)
                rxBuilder.setRequestHeaders(responseBodyResponse.raw().request().headers());
            if (isSucessCode) {
                ResponseBody resultBody = responseBodyResponse.body();
                // string() consumes the body, which can only be read once, so the text is kept in
                // data and reused below.
                String data = resultBody == null ? null : resultBody.string();
                rxBuilder.setResponseData(data).setCode(responseBodyResponse.code());

                // With no target class, the raw text is returned as is and no JSON check is made.
                if (instanceClass == null) {
                    rxBuilder.build().printLog();
                    return new JsonResponse(String.valueOf(responseBodyResponse.code()), data);
                }
                T result;
                try {
                    // A Gson failure is rethrown as RxJsonParseException carrying the raw text, so
                    // the error stage can report what was received.
                    result = new Gson().fromJson(data, instanceClass);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new ResultExceptionUtils.RxJsonParseException(data);
                }

                // Empty text or a null parse result are both treated as parse errors, so callers
                // never receive a null entity.
                if (TextUtils.isEmpty(data)) {
                    throw new ResultExceptionUtils.RxJsonParseException(data);
                } else {
                    if (result == null) {
                        throw new ResultExceptionUtils.RxJsonParseException(data);
                    }
                    rxBuilder.build().printLog();
                    // The application may reject a parsed result for this URL; a true return turns
                    // the success into a ResponseThrowable.
                    if (BaseApplication.getContext().interceptorNetworkError(rxBuilder.getRequestUrl(), result)) {
                        throw new ResultExceptionUtils.ResponseThrowable(new Throwable());
                    }
                    return new EntityResponse<T>(result, rxBuilder);
                }
            } else {
                // For a non-2xx status, the error body text and code are recorded and the
                // application is notified with the code and message before the error is thrown.
                rxBuilder.setResponseData(responseBodyResponse.errorBody().string()).setSuccessed(false).setCode(responseBodyResponse.code());
                BaseApplication.getContext().interceptorNetworkError(rxBuilder.getRequestUrl(), responseBodyResponse.code(), responseBodyResponse.message());
                throw new ResultExceptionUtils.ResponseThrowable(new Throwable());
            }
        }


    }

    /**
     * Converts any throwable into the error produced by ResultExceptionUtils.handleException with
     * the request's builder, so subscribers see that form and not the raw exception.
     */
    private static class HttpResponseFunc<T> implements Function<Throwable, Flowable<T>> {
        RxBuilder.Builder<T> rxBuilder;

        public HttpResponseFunc(RxBuilder.Builder<T> rxBuilder) {
            this.rxBuilder = rxBuilder;
        }

        @Override
        public Flowable<T> apply(Throwable throwable) throws Exception {
            return Flowable.error(ResultExceptionUtils.handleException(throwable, rxBuilder));
        }
    }

    /**
     * Posts the cancel to the application's mThreadHandler, so the call returns at once and the
     * cancel loop runs on that handler's thread.
     */
    public final void cancelRequestByTag(final Object tag) {
        BaseApplication.getContext()
                .mThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                cancelTag(tag);
            }
        });
    }

    /**
     * 最终取消请求的真正API
     *
     * @param tag
     */
    private void cancelTag(Object tag) {
        // Both checks only guard the cast below; with this class's constructor the factory is the
        // OkHttpClient from obtainOkHttpClient.
        if (mRetrofit == null) {
            return;
        }
        okhttp3.Call.Factory factory = mRetrofit.callFactory();
        if (!(factory instanceof OkHttpClient)) {
            return;
        }
        OkHttpClient client = (OkHttpClient) factory;
        // Queued calls are cancelled first, then running ones; a call matches when its request tag
        // equals the given tag.
        for (okhttp3.Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (okhttp3.Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * For the file download, onProgress is called on the main thread with a value from 0 to 100.
     */
    public interface ProgressCallback {
        void onProgress(float progress);
    }

}
