/*
 * Passes each threat's virus name, with the file's path, to addToIgnoredThreats; an empty threat
 * list makes no calls.
 */
package com.cyvorio.pwendpointsdk.scan.local

import com.cyvorio.pwendpointsdk.contract.DetectedThreat

internal suspend fun LocalThreatSource.addItemToIgnoreListBlock(detectedThreat: DetectedThreat) {
    detectedThreat.threats.forEach {
        uniqueThreatDao.addToIgnoredThreats(it.virusName,detectedThreat.path)
    }
}
