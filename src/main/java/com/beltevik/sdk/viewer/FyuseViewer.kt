package com.beltevik.sdk.viewer

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.lifecycle.LifecycleOwner
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.viewer.internal.Registry
import com.beltevik.sdk.viewer.internal.ViewerContext
import com.beltevik.sdk.viewer.internal.load.engine.Engine
import com.beltevik.sdk.viewer.internal.load.model.FyuseData
import com.beltevik.sdk.viewer.internal.load.model.RemoteFyuseLoader
import com.beltevik.sdk.viewer.internal.manager.ConnectivityMonitorFactory
import com.beltevik.sdk.viewer.internal.manager.Lifecycle
import com.beltevik.sdk.viewer.internal.manager.RequestTreeNode
import com.beltevik.sdk.viewer.internal.module.ViewerModule
import com.beltevik.sdk.viewer.internal.request.RequestOptions
import com.beltevik.sdk.viewer.internal.request.target.Target
import com.beltevik.sdk.viewer.internal.load.engine.disk.NonNullHolder
import java.io.File
import java.util.WeakHashMap
import proguard.KeepPublic

/**
 * The viewer's front door: `FyuseViewer.with(context).load(model).into(view or target)`.
 * One instance per process; one RequestManager per activity (following its lifecycle) or for the
 * application.
 */
@KeepPublic
class FyuseViewer private constructor(context: Context) {

  private val registry = Registry()
  private val engine = Engine(registry)
  internal val viewerContext = ViewerContext(context.applicationContext, registry, RequestOptions(), engine)
  internal val connectivityMonitorFactory = ConnectivityMonitorFactory()
  private val managers = mutableListOf<RequestManager>()
  private val managersByOwner = WeakHashMap<Any, RequestManager>()

  init {
    // Remote fyuses, by their id.
    registry.append(String::class.java, FyuseData::class.java, RemoteFyuseLoader.Factory())
    // The optional modules (kept by name in the SDK's builds) register their loaders here.
    for (name in MODULES) {
      try {
        (Class.forName(name).getDeclaredConstructor().newInstance() as ViewerModule)
            .registerComponents(viewerContext, registry, engine)
      } catch (e: ClassNotFoundException) {
        DLog.debug(TAG, "Module not present: $name")
      }
    }
  }

  /**
   * The frame store a remote fyuse left in the app's cache (RemoteFyuseLoader writes
   * `fyuse/<id>_<resolution>.frm`), the largest if several resolutions are kept; null if none.
   */
  fun getCachedDataPath(id: String): String? =
      File(FyuseSDK.getContext().cacheDir, "fyuse")
          .listFiles { file -> file.name.startsWith("${id}_") && file.name.endsWith(".frm") }
          ?.maxByOrNull { it.length() }?.absolutePath

  /** Clears the target's request, whichever manager tracks it. */
  fun clear(target: com.beltevik.sdk.viewer.request.target.Target?) {
    if (target is Target<*>) {
      untrack(target)
    }
  }

  /** Lets go of the model in [holder] (a fyuse file about to be rewritten): its loads are cleared. */
  fun release(holder: NonNullHolder) {
    synchronized(managers) { managers.toList() }.forEach { it.release(holder.value) }
  }

  internal fun register(manager: RequestManager) {
    synchronized(managers) { managers.add(manager) }
  }

  internal fun unregister(manager: RequestManager) {
    synchronized(managers) {
      managers.remove(manager)
      managersByOwner.values.remove(manager)
    }
  }

  /** Untracks the target from the first manager that holds it. */
  internal fun untrack(target: Target<*>): Boolean {
    val all = synchronized(managers) { managers.toList() }
    return all.any { it.untrack(target) }
  }

  /**
   * Lets go of what the viewer keeps in memory. It keeps no decoded fyuse between loads (each
   * request reads its source and its view holds the frames), so there is nothing left to drop.
   */
  fun clearMemory() = Unit

  private fun managerFor(context: Context): RequestManager {
    val owner = findOwner(context)
    return synchronized(managers) {
      managersByOwner[owner ?: viewerContext]?.let { return it }
      val manager = RequestManager(this, Lifecycle(owner), RequestTreeNode())
      managersByOwner[owner ?: viewerContext] = manager
      manager
    }
  }

  private fun findOwner(context: Context): LifecycleOwner? {
    var current: Context? = context
    while (current != null) {
      if (current is Activity) {
        return current as? LifecycleOwner
      }
      current = (current as? ContextWrapper)?.baseContext
    }
    return null
  }

  companion object {
    private const val TAG = "FyuseViewer"
    private val MODULES = listOf("com.beltevik.sdk.viewer.ext.localfyuse.module.LocalFyuseModule")

    @Volatile
    private var instance: FyuseViewer? = null

    @JvmStatic
    fun get(context: Context): FyuseViewer {
      return instance ?: synchronized(this) {
        instance ?: FyuseViewer(context).also { instance = it }
      }
    }

    /** The RequestManager of the context's activity, or of the application for any other context. */
    @JvmStatic
    fun with(context: Context): RequestManager = get(context).managerFor(context)
  }
}
