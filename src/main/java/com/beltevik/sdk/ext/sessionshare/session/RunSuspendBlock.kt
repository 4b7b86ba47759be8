/*
 * Each call to run executes the stored suspend block anew and returns its result.
 */
package com.beltevik.sdk.ext.sessionshare.session

internal class RunSuspendBlock<T>(private val block: suspend () -> T) {
    suspend fun run(): T {
        return block()
    }
}
