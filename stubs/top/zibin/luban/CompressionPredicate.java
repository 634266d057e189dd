/* Stand-in for Luban's CompressionPredicate (not served by Maven Central): says whether a path is to be compressed;
 * a path it refuses passes through unchanged. Written from PhotoCompont's use of it. */
package top.zibin.luban;

public interface CompressionPredicate {

    boolean apply(String path);
}
