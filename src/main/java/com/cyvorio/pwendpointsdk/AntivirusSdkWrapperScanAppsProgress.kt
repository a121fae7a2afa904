/*
 * Holds a progress callback, and invoke passes each ScanProgress straight to it without
 * suspending.
 */
package com.cyvorio.pwendpointsdk

import com.cyvorio.pwendpointsdk.contract.ScanProgress

class AntivirusSdkWrapperScanAppsProgress internal constructor(
    private val onProgress: (ScanProgress) -> Unit,
) {
    suspend operator fun invoke(progress: ScanProgress) = onProgress(progress)
}
