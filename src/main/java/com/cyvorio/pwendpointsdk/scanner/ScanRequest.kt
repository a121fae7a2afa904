/*
 * Pairs scan request data with a deferred that receives the scan's result.
 */
package com.cyvorio.pwendpointsdk.scanner

import com.cyvorio.pwendpointsdk.contract.ScanResult
import kotlinx.coroutines.CompletableDeferred

internal data class ScanRequest(val data: ScanRequestData, val result: CompletableDeferred<ScanResult>)
