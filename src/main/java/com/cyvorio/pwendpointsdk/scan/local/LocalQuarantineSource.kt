/*
 * Stores and reads quarantine records, running each public method's work inside
 * withContext(appDispatchers.io()) so callers can suspend from any thread. Quarantine rows come
 * from quarantineDao and threat names from threatDao, and the two are joined on the file path to
 * build MaliciousFile results. The class keeps no state beyond its three injected dependencies.
 */
package com.cyvorio.pwendpointsdk.scan.local

import com.cyvorio.pwendpointsdk.contract.DetectedThreat
import com.cyvorio.pwendpointsdk.contract.ThreatInfo
import com.cyvorio.pwendpointsdk.db.dao.QuarantineDao
import com.cyvorio.pwendpointsdk.db.dao.UniqueThreatDao
import com.cyvorio.pwendpointsdk.db.model.Quarantine
import com.cyvorio.pwendpointsdk.util.AppDispatchers
import java.io.File
import kotlinx.coroutines.withContext

internal class LocalQuarantineSource(
    internal val quarantineDao: QuarantineDao,
    private val threatDao: UniqueThreatDao,
    private val appDispatchers: AppDispatchers
) {

    suspend fun insertIntoQuarantine(quarantine: Quarantine): Long {
        return withContext(appDispatchers.io()) {
            quarantineDao.insert(quarantine)
        }
    }

    suspend fun insertIntoQuarantine(quarantine: List<Quarantine>): List<Long> {
        return withContext(appDispatchers.io()) {
            quarantineDao.insert(quarantine)
        }
    }

    suspend fun removeItemFromRecoverList(detectedThreat: DetectedThreat) {
        withContext(appDispatchers.io()) {
            removeItemFromRecoverListBlock(detectedThreat)
        }
    }

    suspend fun getQuarantineEncPath(originalPath: String): String {
        return withContext(appDispatchers.io()) {
            quarantineDao.getBackupFilePath(originalPath)
        }
    }

    suspend fun getQuarantineList(): List<DetectedThreat.MaliciousFile> {
        return withContext(appDispatchers.io()) {
            // Rows are grouped by file path, so each path appears once however many rows it has.
            // Groups are never empty, so first() cannot throw, and checkTime comes from the
            // earliest row in query order.
            quarantineDao.getQuarantineData()
                .groupBy { it.filePath }
                .map { (path, records) ->
                    val first = records.first()
                    // This runs one threat query per distinct path. If a path has no confirmed
                    // threats, threats is empty and all() on the empty list makes isScannedOnline
                    // true.
                    val uniqueThreats = threatDao.getConfirmedThreatsByPath(path)
                    DetectedThreat.MaliciousFile(
                        fileName = File(path).name,
                        path = path,
                        checkTime = first.dateTime,
                        threats = uniqueThreats.map { ThreatInfo(it.threat.virusName) },
                        isScannedOnline = uniqueThreats.all { it.isScannedOnline }
                    )
                }
        }
    }

    suspend fun getQuarantinedByPath(path: String): DetectedThreat.MaliciousFile? {
        return withContext(appDispatchers.io()) {
            val quarantined = quarantineDao.getQuarantinedByPath(path)
            // An empty result means the path is not quarantined. return@withContext leaves only
            // the lambda, so the method returns null.
            if (quarantined.isEmpty()) return@withContext null
            val first = quarantined.first()
            // Unlike getQuarantineList, this uses getThreatsByPath rather than the confirmed-only
            // query, and isScannedOnline is not passed to the constructor here.
            val uniqueThreats = threatDao.getThreatsByPath(path)
            DetectedThreat.MaliciousFile(
                fileName = File(path).name,
                path = path,
                checkTime = first.dateTime,
                threats = uniqueThreats.map { ThreatInfo(it.virusName) }
            )
        }
    }

    /**
     * Passes through whatever Int deleteAll returns, without interpreting it.
     */
    suspend fun deleteQuarantine(): Int {
        return withContext(appDispatchers.io()) {
            quarantineDao.deleteAll()
        }
    }

}
