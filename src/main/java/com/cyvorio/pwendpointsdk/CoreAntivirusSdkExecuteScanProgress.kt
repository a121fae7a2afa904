package com.cyvorio.pwendpointsdk

import com.cyvorio.pwendpointsdk.contract.ScanProgress

/**
 * Wraps the onProgress callback so it can be invoked as a suspend function.
 */
class CoreAntivirusSdkExecuteScanProgress internal constructor(
    private val onProgress: (ScanProgress) -> Unit,
) {
    suspend operator fun invoke(progress: ScanProgress) = onProgress(progress)
}
