package com.cyvorio.pwendpointsdk.repository

import android.content.Context
import com.cyvorio.avsdk.util.isFileProtected
import com.cyvorio.pwendpointsdk.ScanFileResult
import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.contract.ScanProgress
import com.cyvorio.pwendpointsdk.contract.ScanResultType
import com.cyvorio.pwendpointsdk.db.model.UniqueThreat
import com.cyvorio.pwendpointsdk.di.ServiceLocator
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.network_core.NetworkOnlineObserver
import com.cyvorio.pwendpointsdk.provider.ScanConfiguration
import com.cyvorio.pwendpointsdk.scan.local.LocalScanSource
import com.cyvorio.pwendpointsdk.scan.local.LocalThreatSource
import com.cyvorio.pwendpointsdk.scan.online.OnlineScanResult
import com.cyvorio.pwendpointsdk.scanner.OnlineScanner
import com.cyvorio.pwendpointsdk.util.AppDispatchers
import com.cyvorio.pwendpointsdk.util.DiskSpaceMonitor
import com.cyvorio.pwendpointsdk.util.FileExtensionRepository
import com.cyvorio.pwendpointsdk.util.getNormalisedExtension
import com.cyvorio.pwendpointsdk.util.isSystemZipFile
import com.cyvorio.pwendpointsdk.util.isValidZip
import com.cyvorio.pwendpointsdk.util.isZipFile
import com.cyvorio.pwendpointsdk.util.isZipGreaterThanSizeLimit
import com.cyvorio.pwendpointsdk.util.OnlineAsyncScanHashProvider
import com.cyvorio.pwendpointsdk.util.randomName
import com.cyvorio.pwendpointsdk.util.unzip
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Scans one file or APK through the signature engine, opening archives as [ScanConfiguration]
 * allows, checks apps and files online, and carries the progress of the running scan.
 */
internal class ScanRepository(
    internal val applicationContext: Context,
    private val scanConfiguration: ScanConfiguration,
    private val localScanSource: LocalScanSource,
    internal val localThreatSource: LocalThreatSource,
    private val diskSpaceMonitor: DiskSpaceMonitor,
    private val appDispatchers: AppDispatchers,
    private val networkOnlineObserver: NetworkOnlineObserver,
) {
    /**
     * The last progress is replayed, so a collector that starts during a scan sees where it is.
     */
    private val _scanProgress = MutableSharedFlow<ScanProgress>(
        replay = 1,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val scanProgress: Flow<ScanProgress> = _scanProgress

    /**
     * Built on first use: the online check of apps and files shares the scanner's batches.
     */
    internal val onlineScanner: OnlineScanner by lazy { ServiceLocator.getOnlineScanner() }

    suspend fun onProgress(progress: ScanProgress) {
        _scanProgress.emit(progress)
    }

    suspend fun onScanStarted(type: ScanResultType) {
        _scanProgress.emit(ScanProgress.ZERO.copy(type = type))
    }

    suspend fun deleteLocalDb() {
        localScanSource.deleteScannedFilesCache()
    }

    /**
     * Scans the file itself and, when it is an APK within scanApkSizeLimit or a zip that
     * enableZipScanning and zipScanSizeLimit let through, the entries of the archive too. The
     * hashes of an app or an opened archive go to the online check unless the mode is OFFLINE.
     */
    suspend fun scan(
        file: File,
        entryName: String,
        isApp: Boolean,
        mode: ScanMode,
        hashProvider: OnlineAsyncScanHashProvider,
    ): List<UniqueThreat> = withContext(appDispatchers.scanning()) {
        val configuration = scanConfiguration.getScannerConfiguration()
        val scannedFiles = listOfNotNull(
            localScanSource.scanFile(file, file.absolutePath, entryName, isApp, hashProvider)
        ).toMutableList()
        val extension = file.getNormalisedExtension()
        val isApk = isApp || extension == FileExtensionRepository.APK || extension == FileExtensionRepository.XAPK
        val archiveSizeLimit = when {
            isApk -> configuration.scanApkSizeLimit
            configuration.enableZipScanning && file.isZipFile() && !file.isSystemZipFile() -> configuration.zipScanSizeLimit
            else -> null
        }
        val openArchive = archiveSizeLimit != null && file.isValidZip() && !file.isZipGreaterThanSizeLimit(archiveSizeLimit)
        if (openArchive) {
            scannedFiles += scanArchive(file, entryName, isApp, hashProvider)
        }
        if ((isApk || openArchive) && mode != ScanMode.OFFLINE) {
            hashProvider.emitHashes(file, entryName, isApp, scannedFiles)
        }
        scannedFiles.flatMap { it.threats }
    }

    /**
     * Extracts the archive into a temporary folder, retrying a protected one with zip4j, and
     * scans what came out under the archive's path. The folder is deleted afterwards.
     */
    private suspend fun scanArchive(
        file: File,
        entryName: String,
        isApp: Boolean,
        hashProvider: OnlineAsyncScanHashProvider,
    ): List<ScanFileResult> {
        val destination = File(FileExtensionRepository.getTemporaryDirPath(applicationContext, randomName()))
        return try {
            val entryFileDetail = try {
                file.unzip(destination, diskSpaceMonitor)
            } catch (ze: ZipException) {
                if (!ze.isFileProtected()) throw ze
                file.unzip(destination, diskSpaceMonitor, containProtectedFiles = true)
            }
            if (!entryFileDetail.isFileCreated) {
                AvLogger.logW(TAG, "Archive ${file.name} was not fully extracted")
            }
            localScanSource.scanDirectory(destination, file.absolutePath, entryName, isApp, hashProvider)
                .orEmpty()
                .filterNotNull()
        } catch (ze: ZipException) {
            AvLogger.logE(TAG, "Unable to open archive ${file.name}", ze)
            emptyList()
        } finally {
            FileExtensionRepository.deleteDirectoryTree(destination)
        }
    }

    suspend fun checkAppOnline(packageName: String, mode: ScanMode): OnlineScanResult {
        if (inOfflineMode(mode)) return skipOnlineCheck()
        return checkOnlineFiles(localThreatSource.getAppForOnlineScan(packageName), { _, _ -> }, mode)
    }

    suspend fun checkAppsOnline(
        packageNames: List<String>,
        mode: ScanMode,
        onProgress: suspend (Int, Int) -> Unit,
    ): OnlineScanResult {
        if (inOfflineMode(mode)) return skipOnlineCheck(onProgress = onProgress)
        return checkOnlineFiles(localThreatSource.getAppsForOnlineScan(packageNames), onProgress, mode)
    }

    suspend fun checkFileOnline(file: File, mode: ScanMode): OnlineScanResult {
        if (inOfflineMode(mode)) return skipOnlineCheck()
        return checkOnlineFiles(localThreatSource.getFileForOnlineScan(file.name, file.absolutePath), { _, _ -> }, mode)
    }

    suspend fun checkFilesOnline(
        files: List<File>,
        mode: ScanMode,
        onProgress: suspend (Int, Int) -> Unit,
    ): OnlineScanResult {
        if (inOfflineMode(mode)) return skipOnlineCheck(onProgress = onProgress)
        return checkOnlineFiles(localThreatSource.getFilesForOnlineScan(files), onProgress, mode)
    }

    /** The online check is skipped in OFFLINE mode and while the network is offline. */
    private fun inOfflineMode(mode: ScanMode) = mode == ScanMode.OFFLINE || !networkOnlineObserver.isOnline()

    /**
     * Reports completion even though nothing was sent.
     */
    internal suspend fun skipOnlineCheck(
        type: OnlineScanResult.OnlineScanResultType = OnlineScanResult.OnlineScanResultType.SKIPPED_OFFLINE,
        onProgress: suspend (Int, Int) -> Unit = { _, _ -> },
    ): OnlineScanResult {
        onProgress(1, 1)
        return OnlineScanResult.buildEmpty(type)
    }

    companion object {
        internal const val TAG = "ScanRepository"
    }
}

/**
 * Splits the list into chunks and processes them concurrently.
 *
 * Each chunk is sent to [doWork] in parallel and, on success, passed to [onSuccess].
 * If [doWork] or [onSuccess] throws, the chunk is retried once. Errors of the retry are
 * reported per chunk via [onFailure] and never abort other chunks:
 * - [HttpException] is passed as is
 * - [IllegalArgumentException] is passed as is
 * Otherwise the generic [Exception] is passed.
 *
 * Progress is reported via [onProgress] after each chunk **finishes** (success or failure).
 * Cancellation always aborts the scan: [onAbort] is called and the [CancellationException] is then rethrown.
 * Any unexpected exception also aborts the scan via [onAbort] (and is not rethrown).
 *
 * @param chunkSize Max items per batch; defaults to 100. Must be > 0.
 * @param doWork Suspend function invoked for each chunk to perform the actual work.
 * @param onSuccess Called with the chunk and the result of [doWork] when a chunk completes.
 * @param onFailure Called with the chunk and the throwable when a chunk fails after its retry.
 * @param onAbort Called with the cancellation or unexpected throwable when the overall scan is aborted.
 * @param onProgress Called with (completed, total) after each chunk finishes.
 */
suspend fun <T, R> List<T>.sendInChunks(
    chunkSize: Int = 100,
    doWork: suspend (List<T>) -> List<R>,
    onSuccess: suspend (List<T>, List<R>) -> Unit,
    onFailure: suspend (List<T>, Throwable) -> Unit,
    onAbort: suspend (Throwable) -> Unit,
    onProgress: suspend (Int, Int) -> Unit
) = supervisorScope {
    // A supervisor scope, so a chunk that fails past its own handling reaches the catch below
    // instead of failing the scope and the caller.
    // split list into smaller lists
    val chunks = chunked(chunkSize)
    // The chunk count sets the progress total; for example, 250 items with a chunk size of 100
    // give 3 chunks of 100, 100 and 50, and an empty list gives 0 chunks, so no work or progress
    // calls happen.
    val totalChunks = chunks.size
    // The counter is atomic because the chunks finish concurrently and each one bumps it once in
    // its finally block.
    val completed = AtomicInteger(0)

    try {
        // process each chunk concurrently using async
        chunked(chunkSize).map { chunk ->
            async {
                try {
                    try {
                        val result = doWork(chunk)
                        onSuccess(chunk, result)
                    } catch (ce: CancellationException) {
                        // CancellationException is an IllegalStateException, so it must be caught
                        // before Exception and rethrown, or cancellation would be treated as a
                        // failure and retried.
                        throw ce
                    } catch (e: Exception) {
                        // The retry runs doWork again on the same chunk, so doWork must tolerate
                        // repeated calls, and an exception thrown by onSuccess also triggers a
                        // retry.
                        try {
                            // retry once
                            val retryResult = doWork(chunk)
                            onSuccess(chunk, retryResult)
                        } catch (ce: CancellationException) {
                            throw ce
                        } catch (ne: HttpException) {
                            // Only the retry's error reaches onFailure; the first attempt's error
                            // is dropped.
                            onFailure(chunk, ne)
                        } catch (iae: IllegalArgumentException) {
                            onFailure(chunk, iae)
                        } catch (e: Exception) {
                            onFailure(chunk, e)
                        }
                    }
                } finally {
                    // report progress whether the chunk succeeded or failed
                    onProgress(completed.incrementAndGet(), totalChunks)
                }
            }
            // wait until all chunks complete or one fails
        }.awaitAll()
    } catch (e: CancellationException) {
        onAbort(e)
        // The exception is rethrown after onAbort so that cancellation still reaches the caller's
        // scope.
        throw e
    } catch (e: Exception) {
        // each chunk handles its own failures, so awaitAll only throws on unexpected failures
        onAbort(e)
        // swallow the exception and don't rethrow
        return@supervisorScope
    }
}
