/*
 * Lazily builds one shared network stack and a three-thread executor for the SDK. getInstance()
 * first tries to load an OkHttp-based stack by reflection and falls back to the built-in HTTP
 * stack when loading fails. It then wraps the chosen stack through createWith(), which calls
 * create() and then postCreate() on the created object. Tests can build managers from any stack
 * and replace the singleton with setInstance().
 */
package com.beltevik.sdk.common.network;

import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.internal.network.http.HttpNetworkStack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the shared network stack and executor.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class NetworkManager {
    public static final int CONNECT_TIMEOUT_MS = 30 * 1000;
    public static final int READ_TIMEOUT_MS = 30 * 1000;
    /**
     * Five minutes, which is ten times the thirty-second connect and read timeouts above.
     */
    public static final int UPLOAD_TIMEOUT_MS = 5 * 60 * 1000;

    private static final String TAG = "Network";
    /**
     * Volatile so that the double-checked locking in getInstance() publishes a fully built manager
     * to other threads.
     */
    private static volatile NetworkManager instance = null;

    /**
     * Fixed pool of three threads, shared by every caller of getExecutor() on this manager.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);

    private NetworkStack stack;

    /**
     * Accesses the static singleton instance.
     */
    public static NetworkManager getInstance() {
        if (instance == null) {
            synchronized (NetworkManager.class) {
                // Second check inside the lock stops two racing threads from each building a stack
                // and overwriting the instance.
                if (instance == null) {
                    NetworkStack stack = createDefaultStack();
                    if (stack == null) {
                        // OkHttp stack not available, use the built-in one
                        stack = new HttpNetworkStack();
                    }

                    instance = createWith(stack);
                    DLog.debug(TAG, "Use " + stack.getClass().getSimpleName());
                }
            }
        }
        return instance;
    }

    @VisibleForTesting
    public static NetworkManager createWith(NetworkStack stack) {
        NetworkManager result = new NetworkManager();
        // postCreate() runs on the object that create() returns. The stack field keeps that
        // created object.
        result.stack = stack.create();
        result.stack
                .postCreate();
        return result;
    }

    @VisibleForTesting
    public static void setInstance(NetworkManager instance) {
        // Replaces the singleton without locking; getInstance() returns this value as long as it
        // is not null.
        NetworkManager.instance = instance;
    }

    private static NetworkStack createDefaultStack() {
        try {
            // Any of the three caught reflection failures yields null, which getInstance() treats
            // as the signal to use HttpNetworkStack.
            return (NetworkStack) Class.forName("com.beltevik.sdk.common.network.impl.okhttp.OkHttpStack").newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            return null;
        }
    }

    /**
     * Accesses the network stack.
     *
     * @return the network stack
     */
    public NetworkStack<Response, NetworkStack.ByteSink, Handle> getStack() {
        //noinspection unchecked
        return (NetworkStack<Response, NetworkStack.ByteSink, Handle>) stack;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
