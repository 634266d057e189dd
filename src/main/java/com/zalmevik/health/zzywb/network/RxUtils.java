/*
 * Connects RxJava request streams to RxCallBack handlers, builds OkHttp multipart bodies for
 * uploading local files, makes small status JSON objects, and runs work off the main thread. The
 * subscriber factories turn stream events into callback calls. Every file helper takes the file
 * name from after the last '/', the extension from after the last '.', and the MIME type from
 * MimeTypeMap. schedulersTransformer moves upstream work to the io scheduler and delivers results
 * on the Android main thread, and asyncRun builds on it.
 */
package com.zalmevik.health.zzywb.network;

import android.webkit.MimeTypeMap;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.io.File;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描    述：
 */
public class RxUtils {

    /**
     * Unwraps the entity from each EntityResponse before passing it on, so callbacks receive T and
     * not the wrapper.
     */
    public static <T> BaseSubscriber<EntityResponse<T>> getDefaultSubscriber(RxCallBack<T> rxCallBack){
        return new BaseSubscriber<EntityResponse<T>>() {
            @Override
            public void onSuccessed(EntityResponse<T> tEntityResponse) {
                // onSuccessed runs before handResult, so any state that onSuccessed sets is
                // already in place when handResult runs with isSuccess true.
                rxCallBack.onSuccessed(tEntityResponse.getEntity());
                rxCallBack.handResult(tEntityResponse.getEntity(),tEntityResponse.getBuilder(),true);

            }

            @Override
            public void onError(ResultExceptionUtils.ResponseThrowable responseThrowable) {
                // The failure path has no data, so handResult gets null with the builder carried
                // by the throwable and isSuccess false.
                rxCallBack.onFailed(responseThrowable);
                rxCallBack.handResult(null,responseThrowable.getBuilder(),false);

            }
        };
    }
    /**
     * Raw subscriber for JsonResponse streams; unlike the default subscriber, it never calls
     * handResult.
     */
    public static DisposableSubscriber getJsonResponseSubscriber(RxCallBack<JsonResponse> rxCallBack){
        return new DisposableSubscriber() {
            @Override
            public void onNext(Object o) {
                // Each item is cast without a check, so an item that is not a JsonResponse throws
                // ClassCastException here.
                JsonResponse response=(JsonResponse)o;
                rxCallBack.onSuccessed(response);
            }

            @Override
            public void onError(Throwable e) {
                // Callbacks always receive a ResponseThrowable: one that is already of that type
                // is passed as is, and any other Throwable is wrapped through its constructor.
                if (e instanceof ResultExceptionUtils.ResponseThrowable) {
                    ResultExceptionUtils.ResponseThrowable throwable=(ResultExceptionUtils.ResponseThrowable)e;
                    rxCallBack.onFailed(throwable);
                } else {
                    rxCallBack.onFailed(new ResultExceptionUtils.ResponseThrowable(e));
                }
            }

            @Override
            public void onComplete() {

            }
        };
    }

    /**
     * Puts the first argument under "status" and the second under "data". On a JSONException the
     * object is returned with whatever keys were already set.
     */
    public static JSONObject toResponseSuccessed(String tokenSessionId, String nimCmd) {
        JSONObject respont =new JSONObject();
        try {
            respont.put("status",tokenSessionId);
            respont.put("data",nimCmd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return respont;
    }
    /**
     * Same shape as toResponseSuccessed, but the second argument goes under "error" instead of
     * "data".
     */
    public static JSONObject toResponseFailed(String token, String error) {
        JSONObject respont =new JSONObject();
        try {
            respont.put("status",token);
            respont.put("error",error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return respont;
    }


    /**
     * 构建文件请求body
     *
     * @param filePath
     * @return
     */
    public static  RequestBody buildRequestBody(String filePath,String ossType){
        try {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // With no '/' in the path, lastIndexOf gives -1 and +1 gives 0, so the whole path is
            // used; "/sdcard/a/photo.jpg" gives "photo.jpg", and the next line gives "jpg".
            String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
            String fileType = filePath.substring(filePath.lastIndexOf('.') + 1);
            // MimeTypeMap returns null for an extension it does not know; such a file is sent as
            // application/octet-stream.
            String  contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType);
            // Writes the Content-Disposition header by hand, with ossType as the form field name.
            // Any exception, such as a null path, makes the method return null instead of
            // throwing.
            builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + ossType + "\";filename=\"" + fileName + "\""),
                    RequestBody.create(MediaType.parse(contentType == null ? "application/octet-stream" : contentType), new File(filePath)));
            return builder.build();

        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     *
     * @param buildBody
     * @param filePath
     */
    public static void buildRequestBody(Map<String, RequestBody> buildBody, String filePath, String ossType){
        // Adds one part to the caller's map, keyed for a map-based multipart call, and returns
        // nothing.
        try {
            String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
            String fileType = filePath.substring(filePath.lastIndexOf('.') + 1);
            String  contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType);
            RequestBody requestBody=RequestBody.create(MediaType.parse(contentType == null ? "application/octet-stream" : contentType), new File(filePath));
            // The key carries a closing quote and the filename. Wrapped as name="key", it yields
            // name="<ossType>"; filename="photo.jpg". On an exception the map is left unchanged.
            buildBody.put(ossType+"\"; filename=\""+fileName,requestBody);
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * 构建文件builder
     *
     * @param filePath
     * @return
     */
    public static  MultipartBody.Builder buildRequestBuilder(String filePath,String ossType){
        // Returns the builder without calling build(), so callers can add more parts first; on an
        // exception it returns null.
        try {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            handlerFileRequest(builder, filePath, ossType);
            return builder;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 构建文件builder
     *
     * @param filePaths
     * @return
     */
    public static  MultipartBody.Builder buildRequestBuilder(List<String> filePaths, String ossType){
        try {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            int index=0;
            for (String filePath : filePaths) {
                // The first file gets ossType as its field name and each later one gets ossType
                // plus its position: "img" with three paths gives "img", "img1", "img2". An empty
                // list gives a builder with no parts, and OkHttp's build() throws on that.
                handlerFileRequest(builder, filePath, index == 0 ? ossType : ossType + index);
                index++;
            }
            return builder;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 构建文件请求builder
     *
     * @param builder
     * @param filePath
     * @param ossType
     */
    private static void handlerFileRequest(MultipartBody.Builder builder,String filePath,String ossType){
        // Throws on failure instead of catching; both buildRequestBuilder overloads catch the
        // exception and return null.
        String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
        String fileType = filePath.substring(filePath.lastIndexOf('.') + 1);
        String  contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType);

        // addFormDataPart lets OkHttp write the Content-Disposition header from the field name and
        // file name.
        builder.addFormDataPart(ossType, fileName,
                RequestBody.create(MediaType.parse(contentType == null ? "application/octet-stream" : contentType), new File(filePath)));
    }




    /* 例子
      observable(M) ——（call thread） —— 》 RxUtils.schedulersTransformer() —— 》RxUtils.getDefaultSubscriber() （异步返回结果处理）

      RxUtils.asyncRun(Runnable run,Runnable endRun)  全局异步方法
      */
    public static ObservableTransformer schedulersTransformer() {
        return new ObservableTransformer() {
            @Override
            public ObservableSource apply(Observable upstream) {
                // subscribeOn and unsubscribeOn put subscription work and disposal on io threads;
                // observeOn delivers every downstream event on the Android main thread.
                return upstream
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * 公共Runnable
     */
    public static void asyncRun(final Runnable runnableAsync, final Runnable runnableSync) {
        // runnableAsync runs inside subscribe, which runs on an io thread. After it returns, the
        // one emitted item reaches the consumer on the main thread, where runnableSync runs.
        // Either runnable may be null and is then skipped.
        Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter e) throws Exception {
                if (runnableAsync != null) {
                    runnableAsync.run();
                }
                e.onNext("successed");
            }
        })
                .compose(schedulersTransformer())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (runnableSync != null) {
                            runnableSync.run();
                        }
                    }
                });
    }

    /**
     * Runs the work on an io thread with no main-thread step afterward.
     */
    public static void asyncRun(final Runnable runnableAsync)  {
        asyncRun(runnableAsync,null);
    }
}
