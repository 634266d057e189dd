/* Stand-in for EasyPhotos' ImageEngine (not served by Maven Central): the image loader handed to createAlbum. The
 * stand-in's album is the system picker, which draws its own pictures, so nothing calls into the engine and it has
 * no members. */
package com.huantansheng.easyphotos.engine;

public interface ImageEngine {
}
