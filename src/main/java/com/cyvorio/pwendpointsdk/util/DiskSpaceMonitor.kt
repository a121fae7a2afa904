/*
 * Tracks disk space promised to pending writes, so concurrent extractions do not together claim
 * more than the file system has free. All reservations sit in one atomic counter, changed only
 * through compare-and-set retry loops.
 */
package com.cyvorio.pwendpointsdk.util

import android.os.StatFs
import java.util.concurrent.atomic.AtomicLong

internal class DiskSpaceMonitor(private val fileSystem: StatFs) {
    private val reservedDiskSpace = AtomicLong(0L)

    fun reserveDiskSpace(size: Long): Boolean {
        var spaceAllocated = false
        while (true) {
            val reservedSize = reservedDiskSpace.get()
            var updatedReserved = reservedSize
            val diskSpaceAvailableForFile = fileSystem.availableBytes - reservedSize
            // Example: 1000 bytes free and 600 reserved leaves 400, so a 400-byte request fails
            // because the check is strict. On failure the unchanged value is still compared and
            // set, which only ends the loop.
            if (size < diskSpaceAvailableForFile) {
                spaceAllocated = true
                updatedReserved+=size
            }
            if (reservedDiskSpace.compareAndSet(reservedSize, updatedReserved)) {
                break
            }
        }
        return spaceAllocated
    }

    fun releaseDiskSpace(size: Long) {
        while (true) {
            val reservedSize = reservedDiskSpace.get()
            // Clamped at zero, so releasing more than was reserved cannot drive the counter
            // negative.
            val updatedReserved = (reservedSize - size).coerceAtLeast(0)
            if (reservedDiskSpace.compareAndSet(reservedSize, updatedReserved)) {
                break
            }
        }
    }

    companion object {
        const val MEMORY_CHECK_INTERVAL = 500L
    }
}
