package com.cyvorio.pwendpointsdk.util

import android.os.Looper
import com.cyvorio.pwendpointsdk.contract.ScanOnMainThreadException

/**
 * Validates that long-running work does not execute on the main thread.
 *
 * ### Contract
 * [assertScanIsOnWorkerThread] should be invoked at the start of scan execution so
 * accidental main-thread execution fails fast.
 *
 * ### Ordering / threading
 * Safe to call from any thread.
 */
internal object ThreadAsserter {
    @Throws(ScanOnMainThreadException::class)
    fun assertScanIsOnWorkerThread() {
        // Compares the calling thread with the main looper's thread, so a worker thread that runs
        // its own looper still passes.
        val isOnMainThread = Looper.getMainLooper().isCurrentThread

        if (isOnMainThread) {
            // Thrown before any scan work starts, so a main-thread call fails fast instead of
            // blocking the UI.
            throw ScanOnMainThreadException()
        }
    }
}
