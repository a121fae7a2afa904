/*
 * Holds an online scan's threats alongside the set of paths found clean.
 */
package com.cyvorio.pwendpointsdk.repository

import com.cyvorio.pwendpointsdk.db.model.UniqueThreat

data class OnlineScanResult(
    val threats: List<UniqueThreat>,
    val cleanPaths: Set<String>
)
