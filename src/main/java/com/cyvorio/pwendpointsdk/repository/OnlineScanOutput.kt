/*
 * Pairs a set of detected threats with a set of path strings; both are sets, so duplicates are
 * dropped.
 */
package com.cyvorio.pwendpointsdk.repository

import com.cyvorio.pwendpointsdk.contract.DetectedThreat

internal data class OnlineScanOutput(
    val threats: Set<DetectedThreat>,
    val cleanPaths: Set<String>,
)
