package com.cyvorio.pwendpointsdk

import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.contract.ScanResultType
import com.cyvorio.pwendpointsdk.scanner.ScanTarget

class CoreAntivirusSdkInitialiseSdk3 internal constructor(private val receiver: CoreAntivirusSdk) {
    /**
     * Delegates to the receiver's executeScan with the same arguments; a null result passes
     * through unchanged.
     */
    suspend operator fun invoke(target: ScanTarget, mode: ScanMode, resultType: ScanResultType): ScanResult? = with(receiver) { executeScan(target, mode, resultType) }
}
