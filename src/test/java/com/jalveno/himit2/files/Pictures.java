package com.jalveno.himit2.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.jalveno.himit2.support.Page;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.Map;
import java.util.Random;

/** Pictures the tests hand to the app, and the checks that what came back is that picture. */
final class Pictures {
    private Pictures() {
    }

    /**
     * FileProvider keeps each authority's roots in a static map, made from the folders of the test that asked first;
     * each Robolectric test has folders of its own.
     */
    static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Blocks of random colour with a little noise: a PNG that does not shrink much, and survives JPEG. */
    static Bitmap make(int width, int height, long seed) {
        Random random = new Random(seed);
        int[] blocks = new int[(width / 32 + 1) * (height / 32 + 1)];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = random.nextInt(0xffffff);
        }
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int colour = blocks[(i / width / 32) * (width / 32 + 1) + i % width / 32];
            int noise = random.nextInt(9) - 4;
            pixels[i] = 0xff000000 | (clamp((colour >> 16 & 0xff) + noise) << 16)
                    | (clamp((colour >> 8 & 0xff) - noise) << 8) | clamp((colour & 0xff) + noise);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The bytes of the reply's base64Photo, after its "data:...;base64," head. */
    static byte[] photoBytes(JsonObject reply) {
        String photo = Page.detail(reply).get("base64Photo").getAsString();
        assertTrue(photo, photo.startsWith("data:image/png;base64,"));
        return Base64.getDecoder().decode(photo.substring(photo.indexOf(',') + 1));
    }

    /** Asserts the bytes decode to the given picture: same size, each channel within tolerance on average. */
    static void assertSamePicture(Bitmap expected, byte[] bytes, double tolerance) {
        Bitmap actual = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        int[] a = pixels(expected);
        int[] b = pixels(actual);
        long difference = 0;
        for (int i = 0; i < a.length; i++) {
            for (int shift = 0; shift < 24; shift += 8) {
                difference += Math.abs((a[i] >> shift & 0xff) - (b[i] >> shift & 0xff));
            }
        }
        double mean = difference / (3.0 * expected.getWidth() * expected.getHeight());
        assertTrue("mean channel difference " + mean, mean <= tolerance);
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }
}
