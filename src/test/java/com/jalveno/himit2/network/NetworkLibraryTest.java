/*
 * Drives the network library end to end against a MockWebServer on loopback. Each test queues the
 * server's answer and starts a call through RetrofitClient, FileUtil or AppVersionCheckPresenter.
 * It then waits on the main looper until a callback records the outcome, and checks both the
 * parsed result and the request the server recorded. A new server is started for every test, with
 * its host and port published as a system property, and it is shut down afterwards, so no queued
 * answer carries over. Random names, counts and bytes keep a hard-coded answer from passing.
 */
package com.jalveno.himit2.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.webviewlib.util.FileUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalveno.himit2.TVApplication;
import com.jalveno.himit2.network.jsondata.AppVersionCheck;
import com.jalveno.himit2.network.version.AppVersionCheckPresenter;
import com.jalveno.himit2.network.version.IAppVersionCheckView;
import com.zalmevik.health.zzywb.network.ResultExceptionUtils;
import com.zalmevik.health.zzywb.network.RetrofitClient;
import com.zalmevik.health.zzywb.network.RxCallBack;
import com.zalmevik.health.zzywb.network.RxUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import okhttp3.MultipartBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The network library's public calls against a loopback server: RetrofitClient's GET, POST, PUT,
 * DELETE, upload and download (also through FileUtil.download), the version check through
 * AppVersionCheckPresenter, and the failures they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkLibraryTest {

    /** The class the tests ask the answers to be parsed into. */
    static class Item {
        /**
         * Gson fills name and count by field name, so these must match the keys that answer writes
         * with the same class.
         */
        String name;
        int count;
    }

    /** Records what a call ends in. */
    static class Result<T> extends RxCallBack<T> {
        T data;
        ResultExceptionUtils.ResponseThrowable error;
        /**
         * Set by both callbacks and polled by run; one of data or error is filled when it turns
         * true.
         */
        boolean done;

        @Override
        public void onSuccessed(T d) {
            data = d;
            done = true;
        }

        @Override
        public void onFailed(ResultExceptionUtils.ResponseThrowable t) {
            error = t;
            done = true;
        }
    }

    /**
     * Captures the presenter's callback: success holds the parsed version on checkSuccess and fail
     * holds the message on checkFail, and checkVersion waits until either is non-null.
     */
    static class View implements IAppVersionCheckView {
        AppVersionCheck success;
        String fail;

        @Override
        public void checkSuccess(AppVersionCheck appVersionCheck) {
            success = appVersionCheck;
        }

        @Override
        public void checkFail(String msg) {
            fail = msg;
        }
    }

    /**
     * Reassigned in startServer before every test, so recorded requests and queued answers belong
     * to the current test only.
     */
    private MockWebServer server;
    private final Random random = new Random();

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.start();
        // The property is set before HttpConfig.changeBaseUrl(null) is called and is cleared in
        // stopServer, so the app's API host names this test's server only while the test runs.
        System.setProperty("himit2.api.host", server.getHostName() + ":" + server.getPort());
        HttpConfig.changeBaseUrl(null);
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("himit2.api.host");
        server.shutdown();
    }

    /**
     * Polls for up to 15 seconds. Each pass idles Robolectric's main looper so callbacks posted to
     * the main thread are delivered, then tests the condition, then sleeps 10 ms so the network
     * thread can progress. On timeout, fail throws and ends the loop.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("no answer in time");
            }
            Thread.sleep(10);
        }
    }

    /**
     * The raw Flowable goes straight to RxUtils.getDefaultSubscriber, which reports to the
     * Result's callbacks. T is unchecked, so a caller's Result<Item> is right only if the call was
     * made with Item.class.
     */
    private <T> Result<T> run(io.reactivex.Flowable flowable) throws InterruptedException {
        Result<T> result = new Result<>();
        flowable.subscribe(RxUtils.getDefaultSubscriber(result));
        await(() -> result.done);
        return result;
    }

    private Item item() {
        Item item = new Item();
        // For example, name "n4821" and count 317; because the values are random, the checks pass
        // only if these exact values come back.
        item.name = "n" + random.nextInt(100000);
        item.count = random.nextInt(1000);
        return item;
    }

    private void answer(Item item) {
        // MockWebServer serves queued answers in order, one per request, so each test queues one
        // answer per call it makes.
        server.enqueue(new MockResponse().setBody(new Gson().toJson(item)));
    }

    private static void assertParsed(Item sent, Result<Item> result) {
        // Checking error first makes a failed call show up as a non-null error rather than as a
        // NullPointerException on data.
        assertNull(result.error);
        assertEquals(sent.name, result.data.name);
        assertEquals(sent.count, result.data.count);
    }

    /** HttpInterceptor's headers, as the server received them. */
    private static void assertInterceptorHeaders(RecordedRequest request) {
        // The expected version and user agent are computed from the running application and
        // HttpConfig, so these checks follow the app rather than fixed strings.
        TVApplication app = (TVApplication) RuntimeEnvironment.getApplication();
        assertEquals("ANDROID", request.getHeader("platform"));
        assertEquals(app.getAppVersionName(), request.getHeader("version"));
        assertEquals(HttpConfig.getUserAgent(null), request.getHeader("User-Agent"));
        assertEquals("", request.getHeader("machineCode"));
    }

    private static JsonObject json(RecordedRequest request) {
        return JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
    }

    @Test
    public void getSendsTheQueryAndParsesTheAnswer() throws Exception {
        Item sent = item();
        answer(sent);
        Map<String, Object> query = new HashMap<>();
        query.put("id", sent.count);
        Result<Item> result = run(RetrofitClient.getInstance().getAsync(Item.class, server.url("/items").toString(), query));

        assertParsed(sent, result);
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        // The Integer from the Map<String, Object> reaches the URL as decimal text, for example
        // id=317, hence the comparison with String.valueOf.
        assertEquals(String.valueOf(sent.count), request.getRequestUrl().queryParameter("id"));
        assertInterceptorHeaders(request);
    }

    @Test
    public void postSendsTheMapAsJsonAndParsesTheAnswer() throws Exception {
        Item sent = item();
        answer(sent);
        HashMap<String, String> body = new HashMap<>();
        body.put("name", sent.name);
        Result<Item> result = run(RetrofitClient.getInstance().postAsync(Item.class, server.url("/items").toString(), body));

        assertParsed(sent, result);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        // Checked with startsWith because a charset parameter may follow the media type.
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        assertEquals(sent.name, json(request).get("name").getAsString());
        assertInterceptorHeaders(request);
    }

    @Test
    public void putSendsTheMapAsFormAndParsesTheAnswer() throws Exception {
        Item sent = item();
        answer(sent);
        // A single entry keeps the form body to exactly name=<value> with no & or ordering. The
        // random name has only letters and digits, so form encoding leaves it unchanged.
        Map<String, String> form = Collections.singletonMap("name", sent.name);
        Result<Item> result = run(RetrofitClient.getInstance().putAsync(Item.class, server.url("/items/1").toString(), form, new HashMap<>()));

        assertParsed(sent, result);
        RecordedRequest request = server.takeRequest();
        assertEquals("PUT", request.getMethod());
        assertEquals("name=" + sent.name, request.getBody().readUtf8());
        assertInterceptorHeaders(request);
    }

    @Test
    public void deleteSendsTheMapAsQueryAndParsesTheAnswer() throws Exception {
        Item sent = item();
        answer(sent);
        Map<String, String> query = Collections.singletonMap("name", sent.name);
        // For DELETE the map travels in the query string, which the assertion on the request URL
        // checks, not in a body.
        Result<Item> result = run(RetrofitClient.getInstance().deleteAsync(Item.class, server.url("/items").toString(), query, new HashMap<>()));

        assertParsed(sent, result);
        RecordedRequest request = server.takeRequest();
        assertEquals("DELETE", request.getMethod());
        assertEquals(sent.name, request.getRequestUrl().queryParameter("name"));
        assertInterceptorHeaders(request);
    }

    @Test
    public void uploadSendsTheFileAndFieldsAsMultipart() throws Exception {
        Item sent = item();
        answer(sent);
        byte[] bytes = new byte[3000];
        random.nextBytes(bytes);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Files.write(file.toPath(), bytes);
        MultipartBody.Builder builder = RxUtils.buildRequestBuilder(file.getPath(), "img");
        Map<String, String> fields = Collections.singletonMap("owner", sent.name);
        Result<Item> result = run(RetrofitClient.getInstance().upload(Item.class, server.url("/upload").toString(), builder, fields, null));

        assertParsed(sent, result);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        byte[] body = request.getBody().readByteArray();
        // ISO-8859-1 maps each byte 0 to 255 to exactly one char, so the random file bytes survive
        // as a substring of the decoded body; UTF-8 could replace invalid sequences and break the
        // match.
        String text = new String(body, "ISO-8859-1");
        assertTrue(text.contains("name=\"img\"; filename=\"photo.jpg\""));
        assertTrue(text.contains(new String(bytes, "ISO-8859-1")));
        assertTrue(text.contains("name=\"owner\"") && text.contains(sent.name));
        assertInterceptorHeaders(request);
    }

    @Test
    public void uploadSendsTheCallersHeaders() throws Exception {
        Item sent = item();
        answer(sent);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        HashMap<String, String> headers = new HashMap<>();
        headers.put("token", sent.name);
        // Fields are null here; the caller's header map must still arrive as request headers.
        Result<Item> result = run(RetrofitClient.getInstance().upload(Item.class, server.url("/upload").toString(),
                RxUtils.buildRequestBuilder(file.getPath(), "img"), null, headers));

        assertParsed(sent, result);
        assertEquals(sent.name, server.takeRequest().getHeader("token"));
    }

    @Test
    public void uploadSendsAFileOfATypeWithNoKnownMimeType() throws Exception {
        byte[] bytes = new byte[500];
        random.nextBytes(bytes);
        // An extension with no known MIME type; the part must still be sent under its file name.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.unknownext");
        Files.write(file.toPath(), bytes);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), bytes);
        Item sent = item();
        answer(sent);
        assertParsed(sent, run(RetrofitClient.getInstance().upload(Item.class, server.url("/upload").toString(),
                RxUtils.buildRequestBuilder(Arrays.asList(photo.getPath(), file.getPath()), "img"), null, null)));
        String text = server.takeRequest().getBody().readString(StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("name=\"img1\"; filename=\"notes.unknownext\""));
        assertTrue(text.contains(new String(bytes, "ISO-8859-1")));

        answer(sent);
        assertParsed(sent, run(RetrofitClient.getInstance().upload(Item.class, server.url("/upload").toString(),
                RxUtils.buildRequestBody(file.getPath(), "doc"))));
        text = server.takeRequest().getBody().readString(StandardCharsets.ISO_8859_1);
        // buildRequestBody is expected to write the disposition with no space after the semicolon,
        // unlike the builder form checked above.
        assertTrue(text.contains("name=\"doc\";filename=\"notes.unknownext\""));
        assertTrue(text.contains(new String(bytes, "ISO-8859-1")));
    }

    private byte[] serveBytes() {
        // 40000 to 49999 bytes, large enough that the download test expects at least one progress
        // value below 100 before the final 100.
        byte[] bytes = new byte[40000 + random.nextInt(10000)];
        random.nextBytes(bytes);
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes)));
        return bytes;
    }

    @Test
    public void downloadWritesTheServedBytesWithProgress() throws Exception {
        byte[] bytes = serveBytes();
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl" + random.nextInt(1000));
        List<Float> progress = new ArrayList<>();
        List<Object> paths = new ArrayList<>();
        RetrofitClient.getInstance().download(server.url("/file.bin").toString(), dir.getPath(), "file.bin", progress::add)
                .subscribe(paths::add);
        await(() -> !paths.isEmpty());

        File file = new File(dir, "file.bin");
        assertEquals(file.getPath(), paths.get(0));
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        // Requires at least two reports, with the first short of 100 and the last exactly 100
        // (zero delta).
        assertTrue(progress.size() > 1 && progress.get(0) < 100F);
        assertEquals(100F, progress.get(progress.size() - 1), 0F);
        assertInterceptorHeaders(server.takeRequest());
    }

    @Test
    public void fileUtilDownloadWritesTheServedBytesWithProgress() throws Exception {
        byte[] bytes = serveBytes();
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fu" + random.nextInt(1000));
        File file = new File(dir, "saved.bin");
        List<Float> progress = new ArrayList<>();
        FileUtil.download(server.url("/saved.bin").toString(), dir.getPath(), "saved.bin", progress::add);
        // Waits for progress to reach exactly 100 and then for the file to hold every served byte,
        // so the read below never sees a partial file.
        await(() -> !progress.isEmpty() && progress.get(progress.size() - 1) == 100F);
        await(() -> file.length() == bytes.length);

        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        assertEquals("/saved.bin", server.takeRequest().getPath());
    }

    private View checkVersion(MockResponse response, String token) throws Exception {
        server.enqueue(response);
        View view = new View();
        // The token and HttpConfig.getAppProduct() are expected back as the query parameters of
        // the request.
        new AppVersionCheckPresenter(view).checkVersion(token, HttpConfig.getAppProduct());
        // Either callback ends the wait; a check that never answers fails after 15 seconds in
        // await.
        await(() -> view.success != null || view.fail != null);
        return view;
    }

    @Test
    public void versionCheckAnswersTheViewWithTheServersVersion() throws Exception {
        String version = "2." + random.nextInt(100);
        String url = server.url("/app-" + version + ".apk").toString();
        String token = "t" + random.nextInt(100000);
        // The body shape the presenter accepts: resultCode 0 with data holding versionName,
        // downloadUrl, updateContent and forceUpdate.
        View view = checkVersion(new MockResponse().setBody("{\"resultCode\":0,\"message\":\"ok\",\"data\":{\"versionName\":\""
                + version + "\",\"downloadUrl\":\"" + url + "\",\"updateContent\":\"c" + version + "\",\"forceUpdate\":true}}"), token);

        assertNull(view.fail);
        assertEquals(version, view.success.getVersionName());
        assertEquals(url, view.success.getDownloadUrl());
        assertEquals("c" + version, view.success.getUpdateContent());
        assertTrue(view.success.isForceUpdate());
        RecordedRequest request = server.takeRequest();
        // The path is /app/checkVersion on the configured host, independent of the URLs the test
        // put into the answer.
        assertEquals("/app/checkVersion", request.getRequestUrl().encodedPath());
        assertEquals(token, request.getRequestUrl().queryParameter("token"));
        assertEquals(HttpConfig.getAppProduct(), request.getRequestUrl().queryParameter("appProduct"));
        assertInterceptorHeaders(request);
    }

    @Test
    public void answerOutside2xxFails() throws Exception {
        // A status from 500 to 504; for example, 503 must yield the fixed failure text with (503)
        // appended even though the body says resultCode 0, so the status decides before the body
        // is read.
        int code = 500 + random.nextInt(5);
        View view = checkVersion(new MockResponse().setResponseCode(code).setBody("{\"resultCode\":0}"), "t");
        assertNull(view.success);
        assertEquals("请求失败(" + code + ")", view.fail);

        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        Result<Item> result = run(RetrofitClient.getInstance().getAsync(Item.class, server.url("/items").toString()));
        assertNull(result.data);
        // For RetrofitClient calls the status is kept on the error's builder as well as in its
        // message.
        assertEquals(404, result.error.getBuilder().getCode());
        assertEquals("请求失败(404)", result.error.getMessage());
    }

    @Test
    public void bodyThatDoesNotParseFails() throws Exception {
        // Markup, an empty body and a resultCode that is not a number must all end in the same
        // parse-error message passed to checkFail.
        assertEquals("数据解析错误", checkVersion(new MockResponse().setBody("<html>down</html>"), "t").fail);
        assertEquals("数据解析错误", checkVersion(new MockResponse().setBody(""), "t").fail);
        assertEquals("数据解析错误", checkVersion(new MockResponse().setBody("{\"resultCode\":\"x\"}"), "t").fail);
    }

    @Test
    public void resultCodeOtherThanZeroFails() throws Exception {
        String message = "m" + random.nextInt(1000);
        // A non-zero resultCode that comes with a message passes that message straight to
        // checkFail.
        View view = checkVersion(new MockResponse().setBody("{\"resultCode\":7,\"message\":\"" + message + "\",\"data\":{}}"), "t");
        assertNull(view.success);
        assertEquals(message, view.fail);

        // The token-expiry code maps to its own text from ResultCode when the body carries no
        // message.
        String expired = ResultCode.getByErrorCode(ResultCode.CODE_TOKEN_EXPIRE);
        assertEquals(expired, checkVersion(new MockResponse().setBody("{\"resultCode\":" + ResultCode.CODE_TOKEN_EXPIRE + "}"), "t").fail);
        int other = 10 + random.nextInt(80);
        // With no message the failure reads "resultCode " plus the number; for example, 42 gives
        // "resultCode 42".
        assertEquals("resultCode " + other, checkVersion(new MockResponse().setBody("{\"resultCode\":" + other + "}"), "t").fail);
    }
}
