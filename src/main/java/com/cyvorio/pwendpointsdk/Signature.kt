/*
 * Wraps a native signature-scanning library: it starts the library and its virus-definition
 * database in the background, holds scan calls until that start has finished, scans single files
 * and whole directory trees, and records the results. requestInitialise launches the start on a
 * supervisor scope and completes a shared deferred. awaitInitialised, checkCryptQuarantine,
 * scanFile and scanDirectory all wait on that deferred. scanFile runs the native check under a
 * cancellation token, stores the MD5 verdict, may emit the hash for online checking, and saves an
 * infection as a UniqueThreat. deInitializeScanner cancels pending work and, once the start has
 * completed, tears down the native library and then shuts the scanning dispatcher down.
 */
package com.cyvorio.pwendpointsdk

import android.content.Context
import androidx.annotation.WorkerThread
import com.cyvorio.pwendpointsdk.contract.SignaturesDatabaseInitialisationException
import com.cyvorio.pwendpointsdk.db.dao.DbVersionDao
import com.cyvorio.pwendpointsdk.db.model.UniqueThreat
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.network.pojo.scan.FileType
import com.cyvorio.pwendpointsdk.repository.ThreatRepository
import com.cyvorio.pwendpointsdk.util.AppDispatchers
import com.cyvorio.pwendpointsdk.util.getAppName
import com.cyvorio.pwendpointsdk.util.HashedFile
import com.cyvorio.pwendpointsdk.util.OnlineAsyncScanHashProvider
import java.io.File
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.apache.commons.io.FilenameUtils

internal class Signature(
    private val applicationContext: Context,
    private val dbVersionDao: () -> DbVersionDao,
    private val signatureHandler: SignatureLib,
    private val threatRepository: ThreatRepository,
    private val appDispatchers: AppDispatchers
) {

    /**
     * Volatile because requestInitialise replaces it while scans on other threads read it through
     * awaitInitialised; if it completes exceptionally, every waiter rethrows that exception.
     */
    @Volatile
    private var initialisedDeferred: CompletableDeferred<Unit> = CompletableDeferred()
    /**
     * The SupervisorJob means a failed child does not cancel the scope, and deInitializeScanner
     * cancels only the children, so a later requestInitialise can still launch here.
     */
    private val scope = CoroutineScope(appDispatchers.io() + SupervisorJob())
    /**
     * Holds only the latest launch; deInitializeScanner also cancels every other child of the
     * scope.
     */
    private var initJob: Job? = null

    /**
     * Check if signatures database file exist
     */
    suspend fun signaturesDatabaseExists(): Boolean {
        // The file alone is not enough: a stored version row is also required, so a file without
        // one counts as missing.
        if (!signaturesDatabaseFile.exists()) return false
        val databaseVersion = dbVersionDao().getVersion()
        return databaseVersion != null
    }


    /**
     * Get signatures database file
     */
    val signaturesDatabaseFile: File
        get() = applicationContext.getDatabasePath("pw_virus_definitions_database")

    /**
     * A deferred that is still pending is reused, so two overlapping calls share it and the first
     * to finish settles it; the later complete call has no effect.
     */
    fun requestInitialise(): Job {
        // An outcome from before, such as one that deInitializeScanner has torn down, no longer
        // holds, so awaitInitialised waits for this start.
        if (initialisedDeferred.isCompleted) initialisedDeferred = CompletableDeferred()
        val job = scope.launch {
            try {
                AvLogger.logV(TAG, "Initializing Scanner library...")

                // The library is loaded even when no database exists; the deferred then still
                // completes successfully, just without a database.
                signatureHandler.initializeLibrary()

                // The isActive check skips loading the database when this launch was cancelled
                // after the library loaded.
                if (signaturesDatabaseExists() && isActive) {
                    initialiseDatabase()
                }

                AvLogger.logI(TAG, "Initializing of signature library finished")
                initialisedDeferred.complete(Unit)
            } catch (e: Exception) {
                // Any exception lands here, including cancellation thrown from a suspend call, so
                // waiting scans fail with e instead of hanging.
                initialisedDeferred.completeExceptionally(e)
                AvLogger.logE(TAG, "Unable to initialise signature lib", e)
            }
        }
        initJob = job
        return job
    }

    /**
     * Initialise database for signatures
     */
    @WorkerThread
    suspend fun initialiseDatabase() {
        // The same check runs again here, so a direct caller also gets
        // SignaturesDatabaseInitialisationException when the database is missing.
        if (!signaturesDatabaseExists()) {
            throw SignaturesDatabaseInitialisationException()
        }

        val databasePath = signaturesDatabaseFile.path
        AvLogger.logD(TAG, "Initializing scanner database")

        // A native failure is logged and replaced by a fresh
        // SignaturesDatabaseInitialisationException, so the original cause appears only in the
        // log.
        withContext(appDispatchers.io()) {
            try {
                signatureHandler.initialiseDatabase(databasePath)
            } catch (e: Exception) {
                AvLogger.logE(TAG, "Exception while initializing database", e)
                throw SignaturesDatabaseInitialisationException()
            }
        }
    }

    /**
     * Check crypt quarantine
     */
    suspend fun checkCryptQuarantine(inputPath: String, cryptPath: String): Boolean {
        awaitInitialised()
        // Runs on the scanning dispatcher, the same one that deInitializeScanner shuts down.
        return withContext(appDispatchers.scanning()) {
            signatureHandler.checkCryptQuarantine(inputPath, cryptPath)
        }
    }

    /**
     * Scan file
     */
    suspend fun scanFile(
        file: File,
        originalPath: String,
        entryName: String,
        isApp: Boolean,
        hashProvider: OnlineAsyncScanHashProvider
    ): ScanFileResult = coroutineScope {
        // Suspends until the start finishes; if the start failed, this rethrows that failure.
        awaitInitialised()

        // Taken before the native scan, so a stored threat is dated when scanning began, not when
        // it ended.
        val scanTime = Date()
        AvLogger.logV(TAG, "Scanning: $originalPath, file: $file")

        // Cooperative cancellation point before entering the native scan below.
        ensureActive()

        AvLogger.logV(TAG, "checkForVirus enter: ${file.name}, thread=${Thread.currentThread().name}")
        // The scan token forwards cancellation of this coroutine to the native scan.
        val detectionResult = withScanToken { scanToken ->
            signatureHandler.checkForVirus(
                file = file,
                originalPath = originalPath,
                token = scanToken
            )
        }

        AvLogger.logV(TAG, "checkForVirus done: ${file.name}, result=${detectionResult::class.simpleName}")
        // The MD5 verdict is stored for every result, infected or not, before any threat is saved.
        saveMd5Hash(
            file,
            md5Hash = detectionResult.md5,
            detectedFileType = detectionResult.filetype,
            entryName,
            originalPath,
            isApp = isApp,
            hashProvider = hashProvider,
            isOnlineScanRequired = detectionResult.isOnlineScanRequired
        )

        // Only an Infected result produces a threat, so the returned set holds at most one entry.
        val threat = if (detectionResult is Detection.Infected) {
            saveThreat(isApp, entryName, scanTime, originalPath, detectionResult.virusName)
        } else {
            null
        }

        return@coroutineScope ScanFileResult(
            file,
            if (threat != null) setOf(threat) else emptySet(),
            detectionResult.filetype,
            detectionResult.md5
        )
    }

    private suspend fun saveMd5Hash(
        file: File,
        md5Hash: String,
        detectedFileType: FileType,
        entryName: String,
        originalPath: String,
        isApp: Boolean,
        hashProvider: OnlineAsyncScanHashProvider,
        isOnlineScanRequired: Boolean
    ) {
        // The native scan may report no MD5; nothing is cached or emitted then.
        if (md5Hash.isBlank()) {
            AvLogger.logE(TAG, "No MD5 reported by native scan for ${file.name} - skipping cache/hash emit.")
            return
        }

        val extension = FilenameUtils.getExtension(file.name)
        // Worked example: "Base.APK" gives extension "APK", which is lowercased to "apk" and
        // becomes the APK type; "bundle.xapk" also maps to APK; "lib.so" keeps the native
        // detectedFileType.
        val fileType = when (extension.lowercase(Locale.ROOT)) {
            "apk" -> FileType.VIRUS_FILE_TYPE_APK
            "dex" -> FileType.VIRUS_FILE_TYPE_DEX
            "xapk" -> FileType.VIRUS_FILE_TYPE_APK
            else -> detectedFileType
        }

        // if file have extension then we don't need to check it for online detection
        if (extension.isEmpty()) {
            // Only extensionless files whose native verdict asks for an online check are emitted;
            // filePath is the outer original path, while nestedEntryPath is this scanned file's
            // own path.
            if (isOnlineScanRequired) {
                val hashedFile = HashedFile(
                    md5 = md5Hash,
                    entryName = entryName,
                    filePath = originalPath,
                    isApp = isApp,
                    fileType = detectedFileType,
                    nestedEntryPath = file.absolutePath
                )
                hashProvider.emitHash(isApp, hashedFile)
            }
        }
        // Worked example: online required with type APK gives isClean false; online required with
        // type EICAR gives true; online not required always gives true.
        val isClean = !isOnlineScanRequired || detectedFileType == FileType.VIRUS_FILE_TYPE_EICAR
        threatRepository.markAsClean(
            md5Hash, fileType, entryName, originalPath, isApp, isClean, isOnlineScanRequired
        )
    }

    private suspend fun saveThreat(
        isApp: Boolean,
        entryName: String,
        scanTime: Date,
        originalPath: String,
        virusName: String
    ): UniqueThreat {
        // The app name is looked up from entryName only for apps, and is null for plain files.
        val appName = if (isApp) applicationContext.getAppName(entryName) else null
        val uniqueThreat = UniqueThreat(
            virusName = virusName,
            entryName = entryName,
            date = scanTime,
            path = originalPath,
            ignoreThreat = false,
            isApplication = isApp,
            appName = appName
        )
        threatRepository.saveThreat(uniqueThreat)
        return uniqueThreat
    }

    /**
     * Scan directory files
     */
    suspend fun scanDirectory(
        directory: File,
        originalPath: String,
        filename: String,
        isApp: Boolean,
        hashProvider: OnlineAsyncScanHashProvider
    ): List<ScanFileResult> = coroutineScope {

        awaitInitialised()

        // A path that is not a directory returns an empty list; it is not scanned as a file.
        if (!directory.isDirectory) return@coroutineScope emptyList()

        // listFiles returns null when the directory cannot be listed; requireNotNull then throws,
        // and that failure ends this coroutineScope.
        val filesInDir = requireNotNull(directory.listFiles())
        AvLogger.logV(TAG, "files count in ${directory.name} of $filename: ${filesInDir.size}")
        val scanDeferredResults = arrayListOf<Deferred<List<ScanFileResult>>>()

        for (file in filesInDir) {
            ensureActive()
            // Every entry runs in its own child async and subdirectories recurse, so the whole
            // tree is scanned concurrently; nested calls pass awaitInitialised at once because it
            // has already completed.
            val result = async {
                if (file.isDirectory) {
                    scanDirectory(file, originalPath, filename, isApp, hashProvider)
                } else {
                    listOf(scanFile(file, originalPath, filename, isApp, hashProvider))
                }
            }
            scanDeferredResults.add(result)
        }
        // awaitAll fails on the first child failure, and the coroutineScope then cancels the
        // siblings; results follow listFiles order, with nested lists flattened in place.
        return@coroutineScope scanDeferredResults.awaitAll().flatten()
    }

    suspend fun deInitializeScanner() {
        initJob?.cancel()
        // Also cancels earlier init launches and any other children that initJob does not track.
        scope.coroutineContext[Job]?.children?.forEach { it.cancel() }
        // isCompleted is true after success or failure, so teardown also runs after a failed
        // start; it is skipped only while the start is still pending or was never requested.
        if (initialisedDeferred.isCompleted) {
            AvLogger.logD(TAG, "De-initializing scanner")
            withContext(appDispatchers.io()) {
                signatureHandler.deInitializeScanner()
            }
            appDispatchers.scanning().shutdown()
        }
    }

    /**
     * Returns at once once the deferred has completed; otherwise it suspends, and it rethrows the
     * stored exception after a failed start.
     */
    suspend fun awaitInitialised() = initialisedDeferred.await()

    /**
     * Hand out a cancellation token for one native scan and release it once
     * the call returns. Cancellation of the calling coroutine is forwarded
     * to the token.
     */
    private suspend fun <T> withScanToken(block: (SignatureLib.ScanToken) -> T): T {
        // Each scan gets a new token, which the finally block closes whether the block returns,
        // throws or is cancelled.
        val token = signatureHandler.newToken()
        try {
            // invokeOnCancellation is registered before block runs synchronously on the calling
            // thread, so cancelling the caller mid-scan calls token.cancel and lets the native
            // scan stop.
            return suspendCancellableCoroutine { continuation ->
                continuation.invokeOnCancellation { token.cancel() }
                try {
                    continuation.resume(block(token))
                } catch (e: Throwable) {
                    continuation.resumeWithException(e)
                }
            }
        } finally {
            token.close()
        }
    }

    companion object {
        private val TAG = Signature::class.java.simpleName
    }
}
