/*
 * Turns scan responses flagged as malware into UniqueThreat records for the matching files in the
 * chunk, appends them to the caller's list and caches that list.
 */
package com.cyvorio.pwendpointsdk.scanner

import com.cyvorio.pwendpointsdk.db.model.UniqueThreat
import com.cyvorio.pwendpointsdk.network.pojo.scan.MalwareStatus
import com.cyvorio.pwendpointsdk.network.pojo.scan.ScanResponse
import com.cyvorio.pwendpointsdk.util.HashedFile
import com.cyvorio.pwendpointsdk.util.getAppName
import java.util.Date

internal suspend fun OnlineScanner.collectThreats(
    chunk: List<HashedFile>,
    responseList: List<ScanResponse>,
    infectedFiles: MutableList<UniqueThreat>
) {
    // Matching is by case-insensitive md5. A response whose md5 matches several chunk files yields
    // one threat per file. Responses that match nothing yield none, and repeated malware responses
    // yield repeated threats.
    val threats = responseList
        .filter { it.malwareStatus == MalwareStatus.MALWARE }
        .flatMap { response ->
            chunk.filter { it.md5.equals(response.md5, ignoreCase = true) }
                .map { scannedFile ->
                    UniqueThreat(
                        virusName = response.threatName,
                        entryName = scannedFile.entryName,
                        date = Date(),
                        path = scannedFile.filePath,
                        ignoreThreat = false,
                        isApplication = scannedFile.isApp,
                        appName = if (scannedFile.isApp) applicationContext.getAppName(scannedFile.entryName) else null
                    )
                }
        }
    // The threats found are added to infectedFiles, and the whole list is cached.
    infectedFiles.addAll(threats)
    cacheThreats(infectedFiles)
}
