/*
 * Supplies the coroutine dispatchers and scope the SDK runs its work on. The general ones map
 * straight to kotlinx Dispatchers. Two are its own: a scanning dispatcher made once per instance
 * and shared, and a single-thread realtime dispatcher whose thread runs at urgent display
 * priority.
 */
package com.cyvorio.pwendpointsdk.util

import android.os.Process
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher

internal class AndroidAppDispatchers : AppDispatchers {

    override fun main(): CoroutineDispatcher {
        return Dispatchers.Main
    }

    override fun io(): CoroutineDispatcher {
        return Dispatchers.IO
    }

    override fun default(): CoroutineDispatcher {
        return Dispatchers.Default
    }

    override fun unconfined(): CoroutineDispatcher {
        return Dispatchers.Unconfined
    }

    override fun appCoroutineScope(): CoroutineScope {
        // Each call builds a new scope with its own SupervisorJob, so a failing child does not
        // cancel its siblings; callers that need one shared scope must keep the returned instance.
        return CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }

    private val scanningDispatcher = ScanningDispatcher()

    override fun scanning(): ScanningDispatcher {
        return scanningDispatcher
    }

    /**
     * Single thread, made once and shared, so work sent to this dispatcher runs one task at a
     * time, in order.
     */
    private val realtimeDispatcher by lazy {
        val executor = Executors.newSingleThreadExecutor(
            namedThreadFactory("realtime-scan", Process.THREAD_PRIORITY_URGENT_DISPLAY)
        )
        executor.asCoroutineDispatcher()
    }

    override fun realtime(): CoroutineDispatcher {
        return realtimeDispatcher
    }

    /**
     * The priority is set inside the wrapped Runnable because Process.setThreadPriority acts on
     * the calling thread, so it takes effect on the new thread before the task runs.
     */
    fun namedThreadFactory(name: String, priority: Int): ThreadFactory {
        return ThreadFactory { r ->
            Thread({
                Process.setThreadPriority(priority)
                r.run()
            }, name)
        }
    }
}
