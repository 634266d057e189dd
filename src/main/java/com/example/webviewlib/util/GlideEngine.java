package com.example.webviewlib.util;

import com.huantansheng.easyphotos.engine.ImageEngine;

/**
 * The image engine PhotoCompont hands to EasyPhotos.createAlbum. The album is the system picker, which draws its own
 * pictures, so the engine is asked for nothing beyond its one instance.
 */
public class GlideEngine implements ImageEngine {
    private static GlideEngine instance;

    private GlideEngine() {
    }

    public static synchronized GlideEngine getInstance() {
        if (instance == null) {
            instance = new GlideEngine();
        }
        return instance;
    }
}
