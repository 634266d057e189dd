/* Stand-in for Luban (not served by Maven Central): compresses a picture with android.graphics. launch() decodes the
 * file with an inSampleSize that brings its longer side to at most MAX_SIDE pixels and writes it as a JPEG of quality
 * QUALITY into the target folder. A file of at most ignoreBy kilobytes, or one the filter refuses, passes through
 * unchanged (a missing file is not small: it fails to decode). The listener hears onStart, then onSuccess(file) or
 * onError. The work runs on the calling thread, so the listener is called there. Written from PhotoCompont's calls. */
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Luban {
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 60;

    private String path;
    private int ignoreByKb;
    private String targetDir;
    private CompressionPredicate predicate;
    private OnCompressListener listener;

    private Luban() {
    }

    /** The context is not needed: the target folder is always given. */
    public static Luban with(Context context) {
        return new Luban();
    }

    public Luban load(String path) {
        this.path = path;
        return this;
    }

    public Luban ignoreBy(int kb) {
        this.ignoreByKb = kb;
        return this;
    }

    public Luban setTargetDir(String targetDir) {
        this.targetDir = targetDir;
        return this;
    }

    public Luban filter(CompressionPredicate predicate) {
        this.predicate = predicate;
        return this;
    }

    public Luban setCompressListener(OnCompressListener listener) {
        this.listener = listener;
        return this;
    }

    public void launch() {
        listener.onStart();
        File source = new File(path);
        if ((predicate != null && !predicate.apply(path)) || (source.isFile() && source.length() <= ignoreByKb * 1024L)) {
            listener.onSuccess(source);
            return;
        }
        File target;
        try {
            target = compress(source);
        } catch (IOException e) {
            listener.onError(e);
            return;
        }
        listener.onSuccess(target);
    }

    private File compress(File source) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), options);
        int longerSide = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (longerSide / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
        if (bitmap == null) {
            throw new IOException("could not decode " + source);
        }
        File folder = new File(targetDir);
        folder.mkdirs();
        File target = new File(folder, System.currentTimeMillis() + ".jpg");
        OutputStream out = new FileOutputStream(target);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        } finally {
            out.close();
            bitmap.recycle();
        }
        return target;
    }
}
