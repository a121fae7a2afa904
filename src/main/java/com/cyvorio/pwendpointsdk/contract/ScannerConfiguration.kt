package com.cyvorio.pwendpointsdk.contract

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlinx.serialization.Serializable

/**
 * Sizes are in bytes: 1024 * 1024 * 2 = 2,097,152 for APKs and 1024 * 1024 * 50 = 52,428,800 for
 * zips. Only shouldScanSystemApps is var, so it can change after construction.
 */
@Serializable
data class ScannerConfiguration(
    var shouldScanSystemApps : Boolean = false,
    val skipStrategy: SkipStrategy = SkipStrategy.NONE,
    val enableAutoQuarantine: Boolean = false,

    //Default set to 2 MB
    val scanApkSizeLimit: Long = 1024 * 1024 * 2,

    //Log level of SDK.
    val logLevel: LogLevel = LogLevel.DEBUG,

    val enableZipScanning: Boolean = true,

    //Default max zip scan limit - 50 MB
    val zipScanSizeLimit: Long = 1024 * 1024 * 50,

    //Default retention = 7 days
    val scanResultRetentionPeriod: Duration = 7.days
)
