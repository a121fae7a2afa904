/*
 * Supplies the file hooks of EntriesScanner: which File entries to scan and which to skip, how one
 * is checked offline or online, how its cache is cleared and what follows the scan. A file is
 * looked up in the threat repository as clean, then as cached, then as ignored, and only after
 * those checks is it scanned by the scan repository. The two prepare methods set the
 * targetDirectory and fileList fields that getEntries reads. finalizeScan passes the findings to
 * the quarantine repository.
 */
package com.cyvorio.pwendpointsdk.scanner

import com.cyvorio.pwendpointsdk.contract.DetectedThreat
import com.cyvorio.pwendpointsdk.contract.ScanEntry
import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.contract.ScanResultType
import com.cyvorio.pwendpointsdk.db.model.groupByPathToDetectedThreats
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.provider.ScanConfigurationProvider
import com.cyvorio.pwendpointsdk.repository.AuthTokenRepository
import com.cyvorio.pwendpointsdk.repository.QuarantineRepository
import com.cyvorio.pwendpointsdk.repository.ScanRepository
import com.cyvorio.pwendpointsdk.repository.ScanResultRepository
import com.cyvorio.pwendpointsdk.repository.ThreatRepository
import com.cyvorio.pwendpointsdk.scan.online.OnlineScanResult
import com.cyvorio.pwendpointsdk.signatures.SignaturesSynchronizer
import com.cyvorio.pwendpointsdk.util.AppDispatchers
import com.cyvorio.pwendpointsdk.util.OnlineAsyncScanHashProvider
import com.cyvorio.pwendpointsdk.util.ThreatValidator
import com.cyvorio.pwendpointsdk.util.getFilesInDirectory
import java.io.File

/**
 * Scans files: every file under a target directory, a given list of files, or a single file. The
 * entry list is empty until prepareTargetDirScan or prepareFilesForScan is called.
 */
internal class FileScanner(
    scanRepository: ScanRepository,
    private val quarantineRepository: QuarantineRepository,
    signaturesSynchronizer: SignaturesSynchronizer,
    configurationProvider: ScanConfigurationProvider,
    threatRepository: ThreatRepository,
    threatValidator: ThreatValidator,
    dispatchers: AppDispatchers,
    authTokenRepository: AuthTokenRepository,
    scanResultRepository: ScanResultRepository
) : EntriesScanner<File>(
    threatRepository,
    threatValidator,
    signaturesSynchronizer,
    dispatchers,
    configurationProvider,
    authTokenRepository,
    scanRepository,
    scanResultRepository
) {
    override val tag: String = requireNotNull(FileScanner::class.simpleName)

    override val logPluralName: String = "files"

    /**
     * Set by the prepare methods; a target directory wins over the file list.
     */
    private var targetDirectory: File? = null
    private var fileList: List<File> = emptyList()

    /**
     * getFilesInDirectory runs on every call and nothing is cached here. With no directory, the
     * list from prepareFilesForScan is returned, which is empty by default.
     */
    override fun getEntries(): List<File> {
        return targetDirectory?.getFilesInDirectory() ?: fileList
    }

    /**
     * Points the scanner at every file under the directory and prepares the scan, so the
     * progress holds the number of files before the scan starts.
     */
    suspend fun prepareTargetDirScan(directory: File, mode: ScanMode) {
        targetDirectory = directory
        fileList = emptyList()
        // The fields are set first so that the preparation, which fills in the file count, reads
        // the files of this directory.
        prepareEntriesScan(mode, ScanResultType.ON_DEMAND)
    }

    /**
     * Unlike prepareTargetDirScan, this does not prepare the scan. It clears the directory, which
     * would otherwise win over this list.
     */
    fun prepareFilesForScan(files: List<File>) {
        targetDirectory = null
        fileList = files
    }

    override fun allowEntryScanning(entry: File): Boolean {
        return !getScannerConfiguration().skipStrategy.shouldSkipFile(entry)
    }

    override suspend fun scanForThreats(
        entry: File,
        mode: ScanMode,
        hashProvider: OnlineAsyncScanHashProvider
    ): Set<DetectedThreat> {
        // The order of the checks matters: a clean mark returns nothing, and cached threats are
        // returned next. The ignore list is checked only when nothing is cached, and only then
        // does a new scan run, its rows grouped by path into the returned set.
        val fileName = entry.name
        val filePath = entry.absolutePath
        // Skip files already marked as clean
        if (threatRepository.isFileClean(fileName, filePath)) {
            AvLogger.logD(tag, "File $filePath skipped: isClean=true (scannedOnline=1, no threat record).")
            return emptySet()
        }
        if (threatRepository.hasCachedThreats(fileName, filePath)) {
            AvLogger.logV(tag, "Returning threats from cache for $filePath.")
            // Retrieve threats from cache (excluding ignored threats)
            return threatRepository.getNotIgnoredCachedThreats(fileName, filePath).toSet()
        }
        if (threatRepository.isOnIgnoreList(fileName, filePath)) {
            return emptySet()
        }
        AvLogger.logV(tag, "File $filePath scan started...")
        return scanRepository.scan(entry, fileName, false, mode, hashProvider)
            .groupByPathToDetectedThreats()
    }

    /**
     * This overload checks the whole scan through the OnlineScanner, whose file producer
     * stopProducer stops. The other two check one file or a given list through the scan
     * repository, and the list reports its progress as two counts.
     */
    override suspend fun performOnlineScan(
        mode: ScanMode,
        onlineScanner: OnlineScanner,
        onProgress: suspend (OnlineScanResult) -> Unit
    ): OnlineScanResult {
        AvLogger.logD(tag, "Scan files online started...")
        return onlineScanner.checkOnline(mode, false, onProgress)
    }

    override suspend fun performOnlineScan(
        entry: File,
        mode: ScanMode
    ): OnlineScanResult {
        AvLogger.logD(tag, "Scan file online started...")
        return scanRepository.checkFileOnline(entry, mode)
    }

    override suspend fun performOnlineScan(
        entries: List<File>,
        mode: ScanMode,
        onProgress: suspend (Int, Int) -> Unit
    ): OnlineScanResult {
        AvLogger.logD(tag, "Scan files online started...")
        return scanRepository.checkFilesOnline(entries, mode, onProgress)
    }

    override suspend fun stopProducer(onlineScanner: OnlineScanner) {
        onlineScanner.stopFileProducer()
    }

    /**
     * Each entry must be a FileEntry, keyed by absolute path as buildScanEntry makes them; any
     * other kind throws ClassCastException.
     */
    override suspend fun clearEntriesCache(entries: Set<ScanEntry>) {
        entries.forEach { entry ->
            val path = (entry as ScanEntry.FileEntry).path
            AvLogger.logD(tag, "Clear cache for entry: $path")
            threatRepository.clearEntryCache(path)
        }
    }

    override fun buildScanEntry(entry: File): ScanEntry {
        return ScanEntry.FileEntry(entry.absolutePath)
    }

    /**
     * With auto-quarantine on, every threat found is quarantined and each outcome is logged.
     */
    override suspend fun finalizeScan(detectedThreats: Set<DetectedThreat>) {
        // The flow is collected to the end, so every threat is handled before finalizeScan
        // returns. Failures are logged, not thrown, since each one comes as Failed. For two
        // threats where the second fails, the log shows Completed, Progress 1 of 2 with 0 failed,
        // Failed, then Progress 2 of 2 with 1 failed.
        if (!getScannerConfiguration().enableAutoQuarantine || detectedThreats.isEmpty()) return
        AvLogger.logD(tag, "Auto-quarantine of ${detectedThreats.size} threats")
        quarantineRepository.quarantineThreats(detectedThreats.toList()).collect { result ->
            AvLogger.logD(tag, "Auto-quarantine: $result")
        }
    }
}
