/*
 * Static bridge to native container routines that load a container file into a native bundle,
 * build one from a directory, split one into a directory, and query its tag or type.
 */
package beltevik.vislib;

class FyuseContainerUtils {
    static boolean loadBundle(String container, FyuseDataBundle bundle) {
        return loadData(container, FyuseDataBundle.getNativePtr(bundle));
    }

    static boolean composeContainer(String dirPath, String targetFileName, FyuseContainerType type) {
        // The enum crosses to native code as its swig integer, and a null bundle in loadBundle
        // crosses as pointer 0.
        return composeFromDir(dirPath, targetFileName, type.swigValue());
    }

    private static native boolean loadData(String fileName, long out);

    private static native boolean composeFromDir(String dirNmae, String targetFileName, int containerTypeVal);

    static final native boolean decomposeToDir(String fyuseFileName, String dirName);

    static final native boolean isTagged(String fyuseFileName);

    static final native int getContainerType(String fyuseFileName);
}
