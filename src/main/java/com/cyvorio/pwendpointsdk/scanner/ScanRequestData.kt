/*
 * Holds the target entry, scan mode and result type for one scan request.
 */
package com.cyvorio.pwendpointsdk.scanner

import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.contract.ScanResultType

internal data class ScanRequestData(
    val entry: ScanTarget,
    val mode: ScanMode,
    val type: ScanResultType
)
