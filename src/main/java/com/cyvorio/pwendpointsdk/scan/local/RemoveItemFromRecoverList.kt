/*
 * Deletes the quarantine records for a detected threat's path, calling the DAO once per threats
 * entry; empty threats deletes nothing.
 */
package com.cyvorio.pwendpointsdk.scan.local

import com.cyvorio.pwendpointsdk.contract.DetectedThreat

internal suspend fun LocalQuarantineSource.removeItemFromRecoverListBlock(detectedThreat: DetectedThreat) =
    detectedThreat.threats.forEach {
        quarantineDao.deleteQuarantinedFile(detectedThreat.path, it.virusName)
    }
