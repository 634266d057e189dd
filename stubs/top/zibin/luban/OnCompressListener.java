/* Stand-in for Luban's OnCompressListener (not served by Maven Central): told when compression starts, then given
 * the resulting file or the error. Written from PhotoCompont's use of it. */
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {

    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
