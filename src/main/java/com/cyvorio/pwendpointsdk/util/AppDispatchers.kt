/*
 * Declares the dispatchers and scope the SDK's coroutines run on, so callers depend on this
 * interface rather than on Dispatchers directly.
 */
package com.cyvorio.pwendpointsdk.util

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

internal interface AppDispatchers {
    fun main(): CoroutineDispatcher
    fun io(): CoroutineDispatcher
    fun default(): CoroutineDispatcher
    fun unconfined(): CoroutineDispatcher
    fun appCoroutineScope(): CoroutineScope
    fun scanning(): ScanningDispatcher
    fun realtime(): CoroutineDispatcher
}
