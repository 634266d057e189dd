/* Stand-in for EasyPhotos' SelectCallback (not served by Maven Central): what EasyPhotos answers when the camera or
 * album screen ends. Written from PhotoCompont's use of it. */
package com.huantansheng.easyphotos.callback;

import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.util.ArrayList;

public interface SelectCallback {

    void onResult(ArrayList<Photo> photos, boolean isOriginal);

    void onCancel();
}
