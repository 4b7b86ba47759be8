package com.beltevik.sdk.viewer

import android.os.Handler
import app.concurrent.MainHandler
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.viewer.internal.manager.ConnectivityMonitor
import com.beltevik.sdk.viewer.internal.manager.ConnectivityMonitorFactory
import com.beltevik.sdk.viewer.internal.manager.Lifecycle
import com.beltevik.sdk.viewer.internal.manager.LifecycleListener
import com.beltevik.sdk.viewer.internal.manager.RequestTreeNode
import com.beltevik.sdk.viewer.internal.manager.RequestTracker
import com.beltevik.sdk.viewer.internal.manager.TargetTracker
import com.beltevik.sdk.viewer.internal.requests.FyuseRequest
import com.beltevik.sdk.viewer.internal.requests.Request
import com.beltevik.sdk.viewer.internal.request.target.Target
import com.beltevik.sdk.viewer.internal.util.Hex
import proguard.KeepLib
import proguard.KeepPublic

/**
 * A class for managing and dispatching requests.
 */
@KeepPublic
class RequestManager @KeepLib internal constructor(
    private val viewer: FyuseViewer,
    private val lifecycle: Lifecycle,
    private val treeNode: RequestTreeNode,
    private val requestTracker: RequestTracker,
    factory: ConnectivityMonitorFactory
) : LifecycleListener {
    private val targetTracker = TargetTracker()

    /**
     * Kept as a field so onDestroy can cancel it if the posted registration has not run yet.
     */
    private val lifecycleRegistration = Runnable { lifecycle.addListener(this@RequestManager) }
    private val handler: Handler = MainHandler()
    private val connectivityMonitor: ConnectivityMonitor = factory.build(
        viewer.viewerContext.baseContext, RequestManagerConnectivityListener(
            requestTracker
        )
    )

    internal constructor(viewer: FyuseViewer, lifecycle: Lifecycle, treeNode: RequestTreeNode) : this(
        viewer, lifecycle, treeNode, RequestTracker(), viewer.connectivityMonitorFactory
    )

    init {
        // Either register as a lifecycle listener right away or post the registration to the handler.
        if (Hex.isOnBackgroundThread()) {
            // Off the main thread, self-registration is deferred to the main handler. The
            // connectivity monitor below is always registered immediately.
            handler.post(lifecycleRegistration)
        } else {
            lifecycle.addListener(this)
        }
        lifecycle.addListener(connectivityMonitor)
        viewer.register(this)
    }

    /**
     * This method has no effect.
     */
    @Deprecated("")
    fun autoLoad(autoload: Boolean): RequestManager {
        return this
    }

    /**
     * Absolve all the previous requests bound to the [target], if any.
     *
     * @param target the [Target] to which the fyuse was to be inflated.
     */
    fun clear(target: com.beltevik.sdk.viewer.request.target.Target?) {
        // A null target is ignored.
        if (target == null) {
            return
        }
        // Only the internal Target type can be untracked. Other implementations are logged and
        // left untouched.
        if (target is com.beltevik.sdk.viewer.internal.request.target.Target<*>) {
            if (Hex.isOnMainThread()) {
                removeTarget(target)
            } else {
                // Off the main thread, the call re-posts itself to the main handler, so removal
                // happens after clear returns.
                handler.post { clear(target) }
            }
        } else {
            DLog.error(TAG, "The provided target is not an instance of the right target class")
        }
    }

    /**
     * Returns true if get requests are currently paused for this [RequestManager].
     */
    val isPaused: Boolean
        get() {
            Hex.assertMainThread()
            return requestTracker.isPaused
        }

    /**
     * Returns a Builder to submit a data ID to be loaded into the associated viewer.
     * param model the ID of the fyuse to be loaded
     * @return the [RequestBuilder] object associated with the [model]
     */
    fun load(model: Any?): RequestBuilder {
        return RequestBuilder(viewer.viewerContext, this).load(model)
    }

    /** Clears the targets whose request loads [model]. */
    internal fun release(model: Any) =
        targetTracker.getAll().filter { (it.request as? FyuseRequest)?.model == model }.forEach { clear(it) }

    /**
     * Untracks the target, or hands it to the viewer if it could not be untracked here.
     */
    private fun removeTarget(target: com.beltevik.sdk.viewer.internal.request.target.Target<*>) {
        // A target whose request the tracker refused to remove is handed to the viewer instead.
        if (!untrack(target)) {
            viewer.untrack(target)
        }
    }

    /**
     * Should be invoked when Activity's or Fragment's onDestroy method is called.
     */
    override fun onDestroy() {
        // Tracked targets are cleared before both trackers are reset, so each request is still
        // known when it is untracked.
        targetTracker.onDestroy()
        for (target in targetTracker.getAll()) {
            clear(target)
        }
        targetTracker.clear()
        requestTracker.clearRequests()
        lifecycle.removeListener(this)
        lifecycle.removeListener(connectivityMonitor)
        // Removes a still-pending registration so it cannot re-add this destroyed manager as a
        // listener.
        handler.removeCallbacks(lifecycleRegistration)
        viewer.unregister(this)
    }

    fun onLowMemory() {
        DLog.warn(TAG, "onLowMemory is not handled")
    }

    /**
     * Should be invoked when Activity's or Fragment's onStart method is called.
     */
    override fun onStart() {
        // Requests resume before targets are told about the start. onStop reverses this order.
        resumeRequests()
        targetTracker.onStart()
    }

    /**
     * Should be invoked when Activity's or Fragment's onStop method is called.
     */
    override fun onStop() {
        pauseRequests()
        targetTracker.onStop()
    }

    /**
     * See [Fragment.onTrimMemory].
     *
     * @param level The memory level requested by the system.
     */
    fun onTrimMemory(level: Int) {
        viewer.viewerContext.onTrimMemory(level)
    }

    /**
     * Pauses the requests which are currently in progress.
     */
    fun pauseRequests() {
        Hex.assertMainThread()
        requestTracker.pauseRequests()
    }

    /**
     * Restarts requests which haven't yet been completed.
     */
    fun resumeRequests() {
        Hex.assertMainThread()
        requestTracker.resumeRequests()
    }

    fun startLoading() {
    }

    /**
     * Registers the target and its request together. untrack removes both.
     */
    fun track(target: Target<*>, request: Request) {
        targetTracker.track(target)
        requestTracker.runRequest(request)
    }

    /**
     * Returns false if the target's request could not be removed from the request tracker.
     */
    fun untrack(target: Target<*>): Boolean {
        // A target with no request counts as already untracked and returns true.
        val request = target.request
        // A target without a request has nothing to untrack.
        if (request != null) {
            // Target state is changed only after the request tracker accepts the removal.
            // Otherwise the target keeps its request.
            if (requestTracker.clearAndRemove(request)) {
                targetTracker.untrack(target)
                targetTracker.untrackWrapping(target.wrappedObject)
                target.request = null
            } else {
                return false
            }
        }
        return true
    }

    private class RequestManagerConnectivityListener(private val requestTracker: RequestTracker) :
        ConnectivityMonitor.ConnectivityListener {
        override fun onConnectivityChanged(isConnected: Boolean) {
        }
    }

    companion object {
        private const val TAG = "RequestManager"
    }
}
