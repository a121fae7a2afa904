/*
 * Streams confirmed threats for the given paths as a cold flow, querying the DAO one chunk at a
 * time.
 */
package com.cyvorio.pwendpointsdk.scan.local

import com.cyvorio.pwendpointsdk.contract.DetectedThreat
import com.cyvorio.pwendpointsdk.db.model.groupByPathToDetectedThreats
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun LocalThreatSource.getConfirmedThreatsChunkedBlock(
    paths: Set<String>, chunkSize: Int
): Flow<DetectedThreat> = flow {
    // chunkSize must be positive; for example, 250 paths at size 100 give queries of 100, 100 and
    // 50 paths.
    paths.chunked(chunkSize).forEach { pathChunk ->
        uniqueThreatDao.getConfirmedThreats(pathChunk).groupByPathToDetectedThreats().forEach { confirmedThreat ->
            emit(confirmedThreat)
        }
    }
}
