/*
 * Holds one process-wide ScannerConfiguration that starts as the default instance;
 * setScannerConfiguration replaces it for all later readers.
 */
package com.cyvorio.pwendpointsdk.provider

import com.cyvorio.pwendpointsdk.contract.ScannerConfiguration

object ScanConfigurationProvider : ScanConfiguration {

    private var scannerConfiguration: ScannerConfiguration = ScannerConfiguration()

    fun setScannerConfiguration(config: ScannerConfiguration) {
        scannerConfiguration = config
    }

    override fun getScannerConfiguration(): ScannerConfiguration {
        return scannerConfiguration
    }
}
