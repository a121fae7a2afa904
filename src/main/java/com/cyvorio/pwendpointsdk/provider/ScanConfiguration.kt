/*
 * Exposes the current scanner configuration to code that only reads it.
 */
package com.cyvorio.pwendpointsdk.provider

import com.cyvorio.pwendpointsdk.contract.ScannerConfiguration

interface ScanConfiguration {

    fun getScannerConfiguration(): ScannerConfiguration
}
