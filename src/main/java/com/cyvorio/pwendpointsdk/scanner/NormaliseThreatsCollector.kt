package com.cyvorio.pwendpointsdk.scanner

import com.cyvorio.pwendpointsdk.contract.DetectedThreat
import kotlinx.coroutines.flow.FlowCollector

/**
 * Refills the detections of a scan with the threats the local database confirms.
 */
internal class NormaliseThreatsCollector(
    private val target: MutableSet<DetectedThreat>
) : FlowCollector<DetectedThreat> {

    override suspend fun emit(value: DetectedThreat) {
        // The target is a set, so a threat emitted twice is kept once.
        target.add(value)
    }
}
