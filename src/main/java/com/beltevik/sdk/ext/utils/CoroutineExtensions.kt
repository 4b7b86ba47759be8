/*
 * Launches or blocks on coroutines with an exception handler added to their context, by default
 * the shared CoroutineErrorHandlers handler. Both functions pass everything else straight through
 * to the kotlinx launch and runBlocking.
 */
package com.beltevik.sdk.ext.utils

import com.beltevik.sdk.common.internal.coroutines.CoroutineErrorHandlers

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

fun CoroutineScope.safeLaunch(
    context: CoroutineContext = EmptyCoroutineContext,
    exceptionHandler: CoroutineExceptionHandler = CoroutineErrorHandlers.exceptionHandler,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit
): Job = launch(context + exceptionHandler, start, block)

fun <T> safeRunBlocking(
    context: CoroutineContext = EmptyCoroutineContext,
    exceptionHandler: CoroutineExceptionHandler = CoroutineErrorHandlers.exceptionHandler,
    block: suspend CoroutineScope.() -> T
): T = runBlocking(context + exceptionHandler, block)
