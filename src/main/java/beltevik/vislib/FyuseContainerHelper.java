/*
 * A static facade over FyuseContainerUtils for container files. It can report a file's container
 * type, load a container into a FyuseDataBundle, split it into a directory, convert it to another
 * FyuseContainerType, or check whether it is tagged. Each method passes its arguments on unchanged
 * and returns the delegate's result.
 */
package beltevik.vislib;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.ext.util.NativeLoader;

@RestrictTo({RestrictTo.Scope.LIBRARY_GROUP_PREFIX})
public class FyuseContainerHelper {
    static {
        NativeLoader.load();
    }

    public static int getContainerType(String fpath) {
        return FyuseContainerUtils.getContainerType(fpath);
    }

    public static boolean extractToBundle(String pathToContainer, FyuseDataBundle bundle) {
        return FyuseContainerUtils.loadBundle(pathToContainer, bundle);
    }

    public static boolean decompose(String pathSrc, String dirDst) {
        return FyuseContainerUtils.decomposeToDir(pathSrc, dirDst);
    }

    public static boolean convertContainer(String pathSrc, String pathDst, FyuseContainerType dstFormat) {
        return FyuseContainerUtils.composeContainer(pathSrc, pathDst, dstFormat);
    }

    public static boolean isTagged(String pathSrc) {
        return FyuseContainerUtils.isTagged(pathSrc);
    }
}
