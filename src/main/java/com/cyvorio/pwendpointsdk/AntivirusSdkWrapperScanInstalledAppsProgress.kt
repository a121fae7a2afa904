package com.cyvorio.pwendpointsdk

import com.cyvorio.pwendpointsdk.contract.ScanProgress

/** Forwards each scan progress update to the onProgress callback. */
class AntivirusSdkWrapperScanInstalledAppsProgress internal constructor(
    private val onProgress: (ScanProgress) -> Unit,
) {
    /**
     * Suspend only in signature; onProgress itself is a plain function, so nothing suspends here.
     */
    suspend operator fun invoke(progress: ScanProgress) = onProgress(progress)
}
