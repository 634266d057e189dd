package com.zalmevik.health.zzywb.network;

import java.util.Map;

import io.reactivex.Flowable;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Retrofit service behind RetrofitClient. Every method takes the full or relative address through
 * {@link Url} and hands back the raw response, which RetrofitClient parses itself.
 */
public interface BaseApiService {

    @GET
    Flowable<Response<ResponseBody>> executeGet(@Url String url);

    @GET
    Flowable<Response<ResponseBody>> executeGet(@Url String url, @QueryMap Map<String, Object> maps);

    @GET
    Flowable<Response<ResponseBody>> executeGet(@Url String url, @QueryMap Map<String, Object> maps, @HeaderMap Map<String, String> headers);

    /**
     * Form post: the map is sent as url-encoded form fields.
     */
    @FormUrlEncoded
    @POST
    Flowable<Response<ResponseBody>> executePost(@Url String url, @FieldMap Map<String, String> maps);

    @FormUrlEncoded
    @POST
    Flowable<Response<ResponseBody>> executePost(@Url String url, @FieldMap Map<String, String> maps, @HeaderMap Map<String, String> headers);

    @POST
    Flowable<Response<ResponseBody>> executePostNoParams(@Url String url);

    @POST
    Flowable<Response<ResponseBody>> executePostNoParams(@Url String url, @HeaderMap Map<String, String> headers);

    @POST
    Flowable<Response<ResponseBody>> executePostJson(@Url String url, @Body RequestBody body);

    @POST
    Flowable<Response<ResponseBody>> executePostJson(@Url String url, @Body RequestBody body, @HeaderMap Map<String, String> headers);

    /**
     * Blocking form post for RetrofitClient.post: the map is sent as url-encoded form fields.
     */
    @FormUrlEncoded
    @POST
    Call<ResponseBody> post(@Url String url, @FieldMap Map<String, String> maps);

    @PUT
    Flowable<Response<ResponseBody>> executePutNoParams(@Url String url);

    @PUT
    Flowable<Response<ResponseBody>> executePutNoParams(@Url String url, @HeaderMap Map<String, String> headers);

    @FormUrlEncoded
    @PUT
    Flowable<Response<ResponseBody>> executePut(@Url String url, @FieldMap Map<String, String> maps, @HeaderMap Map<String, String> headers);

    @PUT
    Flowable<Response<ResponseBody>> executePutJson(@Url String url, @Body RequestBody body);

    @PUT
    Flowable<Response<ResponseBody>> executePutJson(@Url String url, @Body RequestBody body, @HeaderMap Map<String, String> headers);

    @DELETE
    Flowable<Response<ResponseBody>> executeDeleteNoParams(@Url String url);

    @DELETE
    Flowable<Response<ResponseBody>> executeDeleteNoParams(@Url String url, @HeaderMap Map<String, String> headers);

    /**
     * DELETE carries no body, so the map goes into the query string.
     */
    @DELETE
    Flowable<Response<ResponseBody>> executeDelete(@Url String url, @QueryMap Map<String, String> maps, @HeaderMap Map<String, String> headers);

    /**
     * The body is sent as built by the caller (for a MultipartBody, with its multipart content
     * type and boundary).
     */
    @POST
    Flowable<Response<ResponseBody>> upLoadFile(@Url String url, @Body RequestBody body);

    @POST
    Flowable<Response<ResponseBody>> upLoadFile(@Url String url, @Body RequestBody body, @HeaderMap Map<String, String> headers);

    /**
     * Streamed, so the body is read from the network as RetrofitClient writes it to the file
     * instead of being buffered in memory first.
     */
    @Streaming
    @GET
    Flowable<Response<ResponseBody>> downloadFile(@Url String fileUrl);
}
