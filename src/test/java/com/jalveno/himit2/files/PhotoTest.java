/*
 * Robolectric tests of the picture jobs takePhoto and photoCompont. Each job answers nothing at
 * once and starts an activity for result. camera or gallery then plays the other app: it checks
 * the started intent and feeds back a picture and a result code. After that, the first reply from
 * Page.replies holds the answer. Pictures.photoBytes pulls the picture bytes out of a reply, and
 * saved lists what photoCompont wrote into saveFilePath.
 */
package com.jalveno.himit2.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.example.webviewlib.x5.X5WebViewActivity;
import com.google.gson.JsonObject;
import com.jalveno.himit2.support.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * The app's FileProvider authority: the camera's output URI must use it, and gallery builds
     * its content URI with it.
     */
    private static final String AUTHORITY = "com.jalveno.himit2.fileprovider";

    @Before
    public void forgetFileProviderRoots() throws Exception {
        Pictures.forgetFileProviderRoots();
    }

    /** Plays the camera app: writes the picture where the started intent asks, and answers OK. */
    private static void camera(X5WebViewActivity web, byte[] picture) throws Exception {
        // Checks that the started intent is an image capture whose EXTRA_OUTPUT is a FileProvider
        // URI. It writes the bytes through the content resolver and answers RESULT_OK with no
        // data, so the page has to take the picture from that URI.
        IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(AUTHORITY, output.getAuthority());
        try (OutputStream out = web.getContentResolver().openOutputStream(output)) {
            out.write(picture);
        }
        shadowOf(web).receiveResult(started.intent, Activity.RESULT_OK, null);
    }

    /** Plays the gallery app: offers the picture as content and answers with its address. */
    private static void gallery(X5WebViewActivity web, byte[] picture) throws Exception {
        IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        // The picture goes into a cache file and is offered back as a FileProvider URI in the
        // result intent's data.
        File file = new File(web.getCacheDir(), "gallery-" + System.nanoTime() + ".png");
        Files.write(file.toPath(), picture);
        Intent data = new Intent().setData(FileProvider.getUriForFile(web, AUTHORITY, file));
        shadowOf(web).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    private static File[] saved(X5WebViewActivity web) {
        File[] files = web.getExternalFilesDir("saveFilePath").listFiles();
        // listFiles gives null when the folder doesn't exist yet, which counts as nothing saved.
        return files == null ? new File[0] : files;
    }

    @Test
    public void takePhotoAnswersTheCameraPictureInBase64() throws Exception {
        X5WebViewActivity web = Page.open();
        Bitmap picture = Pictures.make(64, 48, System.nanoTime());
        byte[] png = Pictures.png(picture);
        assertTrue(Page.send(web, "takePhoto", "{}").isEmpty());

        camera(web, png);

        JsonObject reply = Page.replies().get(0);
        assertEquals("on_takePhoto", reply.get("methodName").getAsString());
        assertEquals("enter", Page.replyType(reply));
        assertEquals("200", Page.code(reply));
        byte[] received = Pictures.photoBytes(reply);
        // The camera bytes come back unchanged, so the PNG matches exactly and the picture
        // compares with 0.
        assertArrayEquals(png, received);
        Pictures.assertSamePicture(picture, received, 0);
    }

    @Test
    public void photoCompontAnswersThePickedPictureCompressedIntoSaveFilePath() throws Exception {
        X5WebViewActivity web = Page.open();
        Bitmap picture = Pictures.make(640, 480, System.nanoTime());
        byte[] png = Pictures.png(picture);
        // A 640 by 480 picture is chosen so that its PNG exceeds 100 KB, the size above which
        // photoCompont compresses.
        assertTrue("over the 100 KB left uncompressed", png.length > 100 * 1024);
        assertTrue(Page.send(web, "photoCompont", "{}").isEmpty());

        gallery(web, png);

        JsonObject reply = Page.replies().get(0);
        assertEquals("enter", Page.replyType(reply));
        byte[] received = Pictures.photoBytes(reply);
        File[] saved = saved(web);
        assertEquals(1, saved.length);
        // The reply must carry exactly the bytes of the one saved file, which must be smaller than
        // the original PNG, and the picture is compared with 8.
        assertArrayEquals(Files.readAllBytes(saved[0].toPath()), received);
        assertTrue(received.length < png.length);
        Pictures.assertSamePicture(picture, received, 8);
    }

    @Test
    public void aPictureUnder100KbIsAnsweredUncompressed() throws Exception {
        X5WebViewActivity web = Page.open();
        Bitmap picture = Pictures.make(60, 40, System.nanoTime());
        byte[] png = Pictures.png(picture);
        Page.send(web, "photoCompont", "{}");

        gallery(web, png);

        byte[] received = Pictures.photoBytes(Page.replies().get(0));
        // At 60 by 40 the PNG stays under 100 KB, so it comes back byte for byte and nothing is
        // written to saveFilePath.
        assertArrayEquals(png, received);
        Pictures.assertSamePicture(picture, received, 0);
        assertEquals(0, saved(web).length);
    }

    @Test
    public void cancelledCameraOrGalleryAnswersCancel() {
        X5WebViewActivity web = Page.open();
        for (String type : new String[]{"takePhoto", "photoCompont"}) {
            Page.send(web, type, "{}");
            IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
            // Each job is answered RESULT_CANCELED with no data. Its reply is named on_ plus the
            // job, such as on_takePhoto, with type cancel.
            shadowOf(web).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            JsonObject reply = Page.replies().get(0);
            assertEquals("on_" + type, reply.get("methodName").getAsString());
            assertEquals("cancel", Page.replyType(reply));
        }
    }
}
