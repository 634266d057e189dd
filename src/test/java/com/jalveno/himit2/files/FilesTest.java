/*
 * Robolectric tests of the page's file jobs: openDocument shows a URL in PdfViewActivity,
 * openSaveFile opens a saved file through the app's FileProvider, saveFile downloads into the
 * saveFilePath folder, and saveBase64ToFile stores a picture in MediaStore. The download runs on
 * threads of its own, so those tests start a loopback MockWebServer with serve and poll for
 * replies with awaitReplies. The gallery tests register the Gallery provider under the MediaStore
 * authority to capture what is inserted. File names carry System.nanoTime so that tests don't pick
 * up one another's files.
 */
package com.jalveno.himit2.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.example.webviewlib.x5.PdfViewActivity;
import com.example.webviewlib.x5.X5WebViewActivity;
import com.google.gson.JsonObject;
import com.jalveno.himit2.support.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import okio.Okio;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UiThreadWebView.class)
public class FilesTest {
    /**
     * saveBase64ToFile must request exactly these permissions in this order when storage is
     * denied; the test compares the arrays in order.
     */
    private static final String[] GALLERY_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /** The phone's gallery (MediaStore): keeps each inserted entry's values and the bytes written into it. */
    public static class Gallery extends ContentProvider {
        /**
         * entries and files stay index-aligned: the Nth insert keeps its values and its file at
         * index N-1.
         */
        final List<ContentValues> entries = new ArrayList<>();
        final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the values and reserves a cache file named gallery-N, where N is the count
            // so far, then returns a URI ending in N. Ids are therefore 1-based: the first insert
            // gives id 1 and gallery-1.
            entries.add(values);
            files.add(new File(getContext().getCacheDir(), "gallery-" + entries.size()));
            return ContentUris.withAppendedId(uri, entries.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Turns the id back into a list index by subtracting one, so id 1 opens files[0]. The
            // mode string is parsed, so a write mode creates the reserved file.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * The remaining provider methods do nothing: query and getType give null, and delete and
         * update report zero rows.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void forgetFileProviderRoots() throws Exception {
        Pictures.forgetFileProviderRoots();
    }

    private static File saveFilePath(X5WebViewActivity web) {
        // The app-specific external folder named saveFilePath, where saveFile writes and where
        // openSaveFile looks.
        return web.getExternalFilesDir("saveFilePath");
    }

    /** Replies until one satisfies the page's wait, or ten seconds pass: the download runs on threads of its own. */
    private static List<JsonObject> awaitReplies(List<JsonObject> replies, Predicate<JsonObject> last)
            throws InterruptedException {
        // Starts from the replies that send returned synchronously, then appends new ones every 20
        // ms, at most 500 times, about ten seconds. It stops once the newest reply passes last. On
        // timeout it returns what it has and the caller's asserts fail. A predicate of reply ->
        // true stops at the first reply.
        for (int i = 0; i < 500 && (replies.isEmpty() || !last.test(replies.get(replies.size() - 1))); i++) {
            Thread.sleep(20);
            replies.addAll(Page.replies());
        }
        return replies;
    }

    /** A loopback server answering every request (the file name is looked up first, then fetched) alike. */
    private static MockWebServer serve(MockResponse response) throws Exception {
        MockWebServer server = new MockWebServer();
        // The same response is queued twice, a clone first, so that the name lookup and the fetch
        // each take one. Port 0 lets the system pick a free port on the loopback address.
        server.enqueue(response.clone());
        server.enqueue(response);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    @Test
    public void openDocumentShowsTheUrl() {
        X5WebViewActivity web = Page.open();
        String url = "file:///android_asset/manual-" + System.nanoTime() + ".pdf";

        // openDocument gives no reply; it starts PdfViewActivity with the URL instead.
        assertTrue(Page.send(web, "openDocument", "{\"url\":\"" + url + "\"}").isEmpty());

        Intent started = shadowOf(web).getNextStartedActivity();
        assertEquals(PdfViewActivity.class.getName(), started.getComponent().getClassName());
        // The viewer is built from the started intent, and its loaded URL is read from the Android
        // WebView that sits inside the X5 WebView.
        PdfViewActivity viewer = Robolectric.buildActivity(PdfViewActivity.class, started).setup().get();
        com.tencent.smtt.sdk.WebView view = viewer.findViewById(com.example.webviewlib.R.id.webView);
        assertEquals(url, shadowOf((android.webkit.WebView) view.getView()).getLastLoadedUrl());
    }

    @Test
    public void openSaveFileOpensTheFileThroughTheFileProvider() throws Exception {
        X5WebViewActivity web = Page.open();
        String name = "report-" + System.nanoTime() + ".pdf";
        byte[] content = ("%PDF " + name).getBytes("UTF-8");
        saveFilePath(web).mkdirs();
        Files.write(new File(saveFilePath(web), name).toPath(), content);

        // The file was written straight into saveFilePath, and the job gets only its name.
        assertTrue(Page.send(web, "openSaveFile", "{\"data\":\"" + name + "\"}").isEmpty());

        Intent view = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The view URI must come from the app's FileProvider and carry a read grant. Reading it
        // back through the content resolver must give the written bytes.
        assertEquals("com.jalveno.himit2.fileprovider", view.getData().getAuthority());
        assertTrue("the viewer may read it", (view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = web.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(content, Okio.buffer(Okio.source(in)).readByteArray());
        }
    }

    @Test
    public void openSaveFileAnswers401ForAMissingFileOrOneOutsideSaveFilePath() throws Exception {
        X5WebViewActivity web = Page.open();
        // outside lies in the parent of saveFilePath, so "../" plus its name points at an existing
        // file one level up.
        File outside = new File(saveFilePath(web).getParentFile(), "outside-" + System.nanoTime() + ".txt");
        Files.write(outside.toPath(), new byte[]{1});

        // A missing name and a path that leaves saveFilePath both answer 401 with the same
        // errorMsg, and no activity is started.
        for (String name : new String[]{"missing-" + System.nanoTime() + ".pdf", "../" + outside.getName()}) {
            JsonObject reply = Page.reply(web, "openSaveFile", "{\"data\":\"" + name + "\"}");
            assertEquals("401", Page.code(reply));
            assertEquals("未发现文件", reply.getAsJsonObject("nativeJsonData").get("errorMsg").getAsString());
        }
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void saveFileDownloadsIntoSaveFilePathAnsweringProgress() throws Exception {
        // 96 KiB of random bytes give the download several progress steps; awaitReplies stops at
        // the reply whose progress is "100".
        byte[] body = new byte[96 * 1024];
        new Random(System.nanoTime()).nextBytes(body);
        try (MockWebServer server = serve(new MockResponse().setBody(new Buffer().write(body)))) {
            String name = "manual-" + System.nanoTime() + ".bin";
            X5WebViewActivity web = Page.open();

            List<JsonObject> replies = awaitReplies(
                    Page.send(web, "saveFile", "{\"data\":\"http://127.0.0.1:" + server.getPort() + "/files/" + name + "\"}"),
                    reply -> "100".equals(Page.detail(reply).get("progress").getAsString()));

            // More than one reply is required, each with code 200, and progress must rise
            // strictly: 30, 60, 100 passes, while a repeated 60 fails. The last value must be 100.
            assertTrue("progress as it goes: " + replies, replies.size() > 1);
            int previous = 0;
            for (JsonObject reply : replies) {
                assertEquals("200", Page.code(reply));
                int progress = Integer.parseInt(Page.detail(reply).get("progress").getAsString());
                assertTrue(replies.toString(), progress > previous);
                previous = progress;
            }
            assertEquals(100, previous);
            File file = new File(saveFilePath(web), name);
            // The file may still be shorter than the body after the final reply, so the test waits
            // up to 100 rounds of 20 ms for it to reach full length before comparing bytes.
            for (int i = 0; i < 100 && file.length() < body.length; i++) {
                Thread.sleep(20);
            }
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void saveFileAnswers401WhenTheDownloadFails() throws Exception {
        // Both queued answers are 404. A single 401 reply is expected, and no file may remain
        // under the name.
        try (MockWebServer server = serve(new MockResponse().setResponseCode(404))) {
            String name = "gone-" + System.nanoTime() + ".pdf";
            X5WebViewActivity web = Page.open();

            List<JsonObject> replies = awaitReplies(
                    Page.send(web, "saveFile", "{\"data\":\"http://127.0.0.1:" + server.getPort() + "/files/" + name + "\"}"), reply -> true);

            assertEquals(1, replies.size());
            assertEquals("401", Page.code(replies.get(0)));
            assertFalse(new File(saveFilePath(web), name).exists());
        }
    }

    @Test
    public void saveFileAnswers401ForAnAddressWithNoScheme() throws Exception {
        X5WebViewActivity web = Page.open();
        // An address with no scheme is refused with a single 401 reply; no server is involved.
        List<JsonObject> replies = awaitReplies(Page.send(web, "saveFile", "{\"data\":\"files/report.pdf\"}"), reply -> true);

        assertEquals(1, replies.size());
        assertEquals("401", Page.code(replies.get(0)));
    }

    @Test
    public void saveBase64ToFileSavesThePictureIntoTheGallery() throws Exception {
        // Registers Gallery under the MediaStore authority so that the job's insert and write land
        // in its lists, and grants all three gallery permissions.
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(GALLERY_PERMISSIONS);
        X5WebViewActivity web = Page.open();
        Bitmap picture = Pictures.make(96, 64, System.nanoTime());
        // The page sends a PNG as a data URL, yet the gallery entry must say image/jpeg. The
        // stored bytes are compared with the picture using 8, as for the other re-encoded
        // pictures.
        String base64 = "data:image/png;base64," + Base64.getEncoder().encodeToString(Pictures.png(picture));

        JsonObject reply = Page.reply(web, "saveBase64ToFile", "{\"data\":\"" + base64 + "\"}");

        assertEquals("200", Page.code(reply));
        assertEquals("enter", Page.replyType(reply));
        assertEquals(1, gallery.entries.size());
        assertEquals("image/jpeg", gallery.entries.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
        Pictures.assertSamePicture(picture, Files.readAllBytes(gallery.files.get(0).toPath()), 8);
    }

    @Test
    public void saveBase64ToFileWithoutPermissionAsksForIt() {
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // Only write storage is denied. The job answers nothing, inserts nothing, and requests the
        // whole GALLERY_PERMISSIONS array in order.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        X5WebViewActivity web = Page.open();
        String base64 = "data:image/png;base64," + Base64.getEncoder().encodeToString(Pictures.png(Pictures.make(8, 8, 1)));

        assertTrue(Page.send(web, "saveBase64ToFile", "{\"data\":\"" + base64 + "\"}").isEmpty());

        assertEquals(0, gallery.entries.size());
        assertArrayEquals(GALLERY_PERMISSIONS, shadowOf(web).getLastRequestedPermission().requestedPermissions);
    }
}
