/* Stand-in for EasyPhotos (not served by Maven Central): a small working replacement that hands on to the platform.
 * createCamera(...).setFileProviderAuthority(authority).start(callback) starts MediaStore.ACTION_IMAGE_CAPTURE with
 * a file under getExternalFilesDir(Environment.DIRECTORY_PICTURES), shared through the app's FileProvider of that
 * authority; createAlbum(...).start(callback) starts the system picker (ACTION_GET_CONTENT, image/*) and copies the
 * picked content into a file in the cache folder. The file's path reaches SelectCallback.onResult as a Photo; a
 * screen that ends without a picture calls onCancel. The result comes back through the activity's
 * ActivityResultRegistry, so the caller's activity needs no code for it. Written from PhotoCompont's calls. */
package com.huantansheng.easyphotos;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.engine.ImageEngine;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class EasyPhotos {
    private static final String TAG = "EasyPhotos";
    private static final AtomicInteger NEXT_KEY = new AtomicInteger();

    /** The flag PhotoCompont passes is accepted and not used: the camera app decides how it takes the picture. */
    public static Builder createCamera(ComponentActivity activity, boolean flag) {
        return new Builder(activity, true);
    }

    /**
     * The flags and engine PhotoCompont passes are accepted and not used: the system picker shows the pictures and
     * offers one choice.
     */
    public static Builder createAlbum(ComponentActivity activity, boolean flag1, boolean flag2, ImageEngine imageEngine) {
        return new Builder(activity, false);
    }

    public static class Builder {
        private final ComponentActivity activity;
        private final boolean camera;
        private String fileProviderAuthority;

        Builder(ComponentActivity activity, boolean camera) {
            this.activity = activity;
            this.camera = camera;
        }

        public Builder setFileProviderAuthority(String fileProviderAuthority) {
            this.fileProviderAuthority = fileProviderAuthority;
            return this;
        }

        public void start(SelectCallback callback) {
            if (camera) {
                startCamera(callback);
            } else {
                startAlbum(callback);
            }
        }

        private void startCamera(final SelectCallback callback) {
            File folder = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            folder.mkdirs();
            final File file = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
            Uri uri = FileProvider.getUriForFile(activity, fileProviderAuthority, file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            launch(intent, new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        answer(callback, file);
                    } else {
                        file.delete();
                        callback.onCancel();
                    }
                }
            });
        }

        private void startAlbum(final SelectCallback callback) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            launch(intent, new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent data = result.getData();
                    if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
                        callback.onCancel();
                        return;
                    }
                    try {
                        answer(callback, copyToFile(data.getData()));
                    } catch (IOException e) {
                        Log.e(TAG, "could not copy the picked picture", e);
                        callback.onCancel();
                    }
                }
            });
        }

        private File copyToFile(Uri uri) throws IOException {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(activity.getContentResolver().getType(uri));
            File folder = new File(activity.getCacheDir(), "easyphotos");
            folder.mkdirs();
            File file = new File(folder, "IMG_" + System.currentTimeMillis() + "." + (extension == null ? "jpg" : extension));
            InputStream in = activity.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }
            return file;
        }

        private void answer(SelectCallback callback, File file) {
            ArrayList<Photo> photos = new ArrayList<>();
            photos.add(new Photo(file.getAbsolutePath()));
            callback.onResult(photos, false);
        }

        /** Registers a one-time launcher on the activity's registry, starts the screen and drops the launcher after. */
        private void launch(Intent intent, final ActivityResultCallback<ActivityResult> callback) {
            final ActivityResultLauncher<Intent>[] launcher = new ActivityResultLauncher[1];
            launcher[0] = activity.getActivityResultRegistry().register("easyphotos_" + NEXT_KEY.getAndIncrement(),
                    new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            launcher[0].unregister();
                            callback.onActivityResult(result);
                        }
                    });
            launcher[0].launch(intent);
        }
    }
}
