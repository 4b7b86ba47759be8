/*
 * Submits a single task to AppExecutors.getDiskIO(). The task reflectively calls a static,
 * no-argument load() on three named classes, in the listed order. Each class is handled
 * separately, so a missing or failing one does not stop the rest.
 */
package com.beltevik.sdk.common.internal.coroutines;

import app.concurrent.AppExecutors;

import com.beltevik.sdk.common.DLog;

import java.lang.reflect.InvocationTargetException;

public class NativeLibraryLoader {

    public static void loadAll() {
        AppExecutors.getDiskIO().execute(new Runnable() {
            @Override
            public void run() {
                loadNativeClass("com.beltevik.sdk.common.ext.util.NativeLoader");
                loadNativeClass("com.beltevik.sdk.viewer.ext.localfyuse.util.NativeLoader");
                loadNativeClass("com.beltevik.sdk.viewer.util.NativeLoader");
            }
        });
    }

    /**
     * InvocationTargetException means load() was found but threw, and its cause is logged. Any
     * other Throwable, such as ClassNotFoundException or NoSuchMethodException, logs the
     * not-in-classpath message. Nothing propagates.
     */
    private static void loadNativeClass(String clazz) {
        try {
            Class<?> nativeClass = Class.forName(clazz);
            nativeClass.getDeclaredMethod("load").invoke(null);
        } catch (InvocationTargetException e) {
            DLog.error(NativeLibraryLoader.class.getSimpleName(), clazz + " failed to load: " + e.getCause());
        } catch (Throwable e) {
            DLog.error(NativeLibraryLoader.class.getSimpleName(), clazz + " not in the classpath. This is most likely not an issue.");
        }
    }
}
