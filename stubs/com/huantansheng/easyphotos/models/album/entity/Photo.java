/* Stand-in for EasyPhotos' Photo (not served by Maven Central): a taken or picked picture, as the path of the file
 * that holds it, which is all PhotoCompont reads. */
package com.huantansheng.easyphotos.models.album.entity;

public class Photo {
    public String path;

    public Photo(String path) {
        this.path = path;
    }
}
