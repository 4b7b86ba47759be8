package com.beltevik.sdk.camerax.internal.utils

import androidx.annotation.RestrictTo
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The camera's own callback thread: an [Executor] for camera device callbacks, ended by [release].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class ResourceHolder : Executor {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "CameraResourceHolder") }

    override fun execute(command: Runnable) {
        if (!executor.isShutdown) executor.execute(command)
    }

    fun release() {
        executor.shutdown()
    }
}
