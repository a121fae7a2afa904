/*
 * Runs coroutines on a fixed pool with one thread per available processor, named ScanningThread-1,
 * -2 and so on.
 */
package com.cyvorio.pwendpointsdk.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

internal class ScanningDispatcher : CoroutineDispatcher() {
    private val execService: ExecutorService
    private val threadCounter = AtomicInteger(0)
    private val threadFactory = ThreadFactory { runnable ->
        Thread(runnable, "ScanningThread-${threadCounter.incrementAndGet()}").apply {
            // Non-daemon threads keep the JVM process alive until shutdown is called.
            isDaemon = false
            priority = Thread.NORM_PRIORITY
        }
    }
    /**
     * Read once at construction, so the pool size stays fixed.
     */
    val threadPoolSize = Runtime.getRuntime().availableProcessors()

    init {
        execService = Executors.newFixedThreadPool(
            threadPoolSize,
            threadFactory
        )
    }

    private val dispatcher = execService.asCoroutineDispatcher()

    /**
     * Stops new tasks from being accepted but lets queued ones finish; the pool cannot be
     * restarted afterwards.
     */
    fun shutdown() {
        execService.shutdown()
    }

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        dispatcher.dispatch(context, block)
    }
}
