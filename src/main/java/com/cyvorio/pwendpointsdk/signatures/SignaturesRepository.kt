/*
 * Keeps the on-device virus signature database current, either by a full download of a zipped
 * database or by applying paged incremental changes from the server. ensureSignaturesUpToDate
 * compares server and local version ids and picks a path: a full download when no database exists
 * or the gap exceeds SIGNATURES_ZIP_RELOAD_VERSION_THRESHOLD, nothing when the ids match, and
 * otherwise an incremental update run through SignaturesWorkScheduler. The scheduled work in turn
 * calls downloadAndInstallSignaturesDatabase or performIncrementalUpdate. Updates change rows
 * through the DAOs, the stored update date in ScannerSharedPreferences, and the native engine
 * reached through Signature.
 */
package com.cyvorio.pwendpointsdk.signatures

import android.content.Context
import com.cyvorio.pwendpointsdk.Signature
import com.cyvorio.pwendpointsdk.contract.SignaturesVersion
import com.cyvorio.pwendpointsdk.db.SignaturesDatabase
import com.cyvorio.pwendpointsdk.db.SignaturesDatabaseProvider
import com.cyvorio.pwendpointsdk.db.model.VirusDbVersion
import com.cyvorio.pwendpointsdk.db.model.VirusEntity
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.network.pojo.vsignature.VirusSignature
import com.cyvorio.pwendpointsdk.network.provider.NetworkServiceProvider
import com.cyvorio.pwendpointsdk.network_core.NetworkOnlineObserver
import com.cyvorio.pwendpointsdk.repository.AuthTokenRepository
import com.cyvorio.pwendpointsdk.scanner.ScannerSharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion

/**
 * Members of SignaturesDatabase that this class does not override are forwarded to
 * signaturesDbProvider.
 */
internal class SignaturesRepository(
    private val applicationContext: Context,
    internal val signaturesDbProvider: SignaturesDatabaseProvider,
    private val signaturesSource: SignaturesSource,
    private val preferences: ScannerSharedPreferences,
    private val networkOnlineObserver: NetworkOnlineObserver,
    private val signaturesWorkScheduler: SignaturesWorkScheduler,
    private val networkServiceProvider: NetworkServiceProvider,
    private val authTokenRepository: AuthTokenRepository,
    internal val signature: Signature,
) : SignaturesDatabase by signaturesDbProvider {

    suspend fun signaturesDatabaseExists(): Boolean = signature.signaturesDatabaseExists()

    suspend fun getServerVersion(): SignaturesVersion {
        val result = signaturesSource.getServerVersion()
        AvLogger.logV(TAG, "Server DB version: $result")
        return result
    }

    /**
     * Returns SignaturesVersion.NONE when no database file exists, so callers can compare versions
     * without checking for the file first.
     */
    suspend fun getLocalVersion(): SignaturesVersion {
        if (!signaturesDatabaseExists()) {
            return SignaturesVersion.NONE
        }

        // If the file exists but has no version row, this throws instead of returning NONE. A null
        // versionName also fails below through requireNotNull.
        val version = dbVersionDao().getVersion() ?: throw IllegalArgumentException("Database not found")
        val result = SignaturesVersion(version.id.toLong(), requireNotNull(version.versionName))

        AvLogger.logV(TAG, "Local DB version: $result")

        return result
    }

    /**
     * Any scheduled work is awaited first, so versions are read only after a running download or
     * update has finished. Activation is then ensured before any server request.
     */
    suspend fun ensureSignaturesUpToDate(): Flow<SignaturesUpdateProgress> {
        signaturesWorkScheduler.awaitWorkCompletion()
        authTokenRepository.ensureActivated()

        if (!signaturesDatabaseExists()) {
            AvLogger.logW(TAG, "no signatures database present, downloading...")

            return scheduleAndObserveDatabaseDownload()
        }

        val server = getServerVersion()
        val local = getLocalVersion()

        // Only a large forward gap forces a full download. For example, local 100 and server 131
        // give 31 > 30, so the zip is fetched, while server 130 gives exactly 30 and takes the
        // incremental path.
        if (server.id - local.id > SIGNATURES_ZIP_RELOAD_VERSION_THRESHOLD) {
            return scheduleAndObserveDatabaseDownload()
        }

        if (server.id == local.id) {
            AvLogger.logD(TAG, "signatures database is up to date")

            val version = VirusDbVersion(server.id.toString(), server.versionName)
            saveSignaturesUpdateDate(version)

            // There is no download progress to observe, so the single value is the finished 1.0.
            return flow { ensureSignaturesUpToDateProgress2() }
        }

        AvLogger.logI(TAG, "new signatures database version is available, updating...")
        // The incremental update is awaited here, so the returned flow only reports the finished
        // 1.0 after it has completed.
        signaturesWorkScheduler.scheduleAndAwaitIncrementalUpdate(local, server)
        return flow { ensureSignaturesUpToDateProgress3() }
    }

    /**
     * The network check runs before the download is scheduled, so an offline device fails here
     * instead of queueing work.
     */
    private suspend fun scheduleAndObserveDatabaseDownload(): Flow<SignaturesUpdateProgress> {
        AvLogger.logD(TAG, "Starting database update...")
        networkOnlineObserver.requireOnline()
        return signaturesWorkScheduler.scheduleAndObserveDatabaseDownload()
    }

    /**
     * The returned flow is cold, so nothing is downloaded until it is collected. Each collection
     * starts a new download into the same database file.
     */
    fun downloadAndInstallSignaturesDatabase(): Flow<Double> {
        val databaseFile = signature.signaturesDatabaseFile
        // onCompletion receives null only on normal completion: the new file is then loaded into
        // the database connection and the native engine. On an error or cancellation the
        // partially written temp file is deleted, and the database installed before stays.
        return signaturesSource.downloadSignaturesDatabaseZip(databaseFile).onCompletion {
            // Runs even if the collecting coroutine was cancelled
            withContext(NonCancellable) {
                downloadAndInstallDatabaseBlock(it, databaseFile)
            }
        }
    }

    fun requestInitialise() {
        signature.requestInitialise()
    }

    suspend fun awaitInitialised() {
        signature.awaitInitialised()
    }

    suspend fun release() {
        signature.deInitializeScanner()
    }

    fun cancelAllScheduledWork() {
        signaturesWorkScheduler.cancelAllWork()
    }

    /**
     * coroutineScope supplies the isActive checks used by the paging loop, tying them to the
     * caller's cancellation.
     */
    suspend fun performIncrementalUpdate() = coroutineScope {
        val local = getLocalVersion()
        val server = getServerVersion()

        // Matching ids skip the network loop but still record a fresh update date, as
        // ensureSignaturesUpToDate does.
        if (local.id == server.id) {
            AvLogger.logI(TAG, "Signatures are already up to date, skip incremental update")
            saveSignaturesUpdateDate(VirusDbVersion(server.id.toString(), server.versionName))
            return@coroutineScope
        }

        AvLogger.logD(TAG, "Starting incremental update from version $local to $server")

        val api = networkServiceProvider.getSignaturesIncrementService()
        // A null cursor requests the first page. Each response's nextCursor selects the next page,
        // and a null nextCursor ends the loop.
        var cursor: String? = null
        var totalProcessed = 0

        // Cancellation is checked only between pages, so a page already requested is still applied
        // before the loop stops.
        while (isActive) {
            val response = api.getVirusSignature(fromVersion = local.id, toVersion = server.id, cursor = cursor)

            val data = response.data
            if (data.isNotEmpty()) {
                processIncrementalSignatures(data)
                totalProcessed += data.size
            }

            cursor = response.pagination.nextCursor
            AvLogger.logD(TAG, "Batch processed size=${data.size}, nextCursor=$cursor, total=$totalProcessed")

            if (cursor == null) {
                break
            }
        }

        // When cancelled after some pages, those rows stay in the database, but the new version
        // and date are not saved.
        if (!isActive) {
            // NOTE: Exit if update was cancelled
            return@coroutineScope
        }

        // Once all pages are applied, the new version and the date are saved even if cancellation
        // arrives now. This keeps the applied data and the recorded version consistent.
        withContext(NonCancellable) {
            performIncrementalUpdateBlock(totalProcessed, server)
        }
    }

    /**
     * The preferences are cleared before the database is deleted. The result of deleteDatabase is
     * only logged, so a failed delete does not stop the method.
     */
    fun deleteSignatures() {
        preferences.clear()
        val isDeleted = applicationContext.deleteDatabase("pw_virus_definitions_database")
        AvLogger.logD(TAG, "Signature DB deleted: $isDeleted")
    }

    /**
     * Within one batch, deletions run before insertions, so an id both deleted and inserted in the
     * same batch ends up present.
     */
    private suspend fun processIncrementalSignatures(signatures: List<VirusSignature>) {
        AvLogger.logD(TAG, "Processing ${signatures.size} signatures")

        // NOTE: delete signatures with status 6
        signatures.filter { it.entryStatus == VirusSignature.DELETE_VIRUS_SIGNATURE }
            .forEach { signature ->
                val isDeleted = virusDbDao().deleteBySingleSignatureId(signature.id)
                AvLogger.logV(TAG, "Delete signature from db success: $isDeleted")
            }

        // NOTE: insert signatures excluding status 6
        val entitiesToInsert =
            signatures.filter { it.entryStatus != VirusSignature.DELETE_VIRUS_SIGNATURE }.map {
                // Numeric id and type are stored as strings in VirusEntity.
                VirusEntity(
                    id = it.id.toString(),
                    name = it.name,
                    signature = it.signature,
                    type = it.type.toString(),
                    star = it.star,
                )
            }

        // A batch made only of deletions returns here without calling insertAll.
        if (entitiesToInsert.isEmpty()) {
            return
        }

        virusDbDao().insertAll(entitiesToInsert)
    }

    /**
     * Only the current date is saved. version and the locale-formatted date are used just for the
     * log line.
     */
    internal fun saveSignaturesUpdateDate(version: VirusDbVersion) {
        val date = Date()
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        preferences.saveSignaturesUpdateDate(date)

        val dLog = dateFormat.format(date)
        AvLogger.logI(TAG, "updated signatures database, date: $dLog, version: $version")
    }

    /**
     * Emits a single finished progress value of 1.0. A collector receives it only when it collects
     * the flow.
     */
    private suspend fun FlowCollector<SignaturesUpdateProgress>.ensureSignaturesUpToDateProgress2() {
        emit(SignaturesUpdateProgress.Progress(1.0))
    }

    private suspend fun FlowCollector<SignaturesUpdateProgress>.ensureSignaturesUpToDateProgress3() {
        emit(SignaturesUpdateProgress.Progress(1.0))
    }

    companion object {
        private const val TAG = "SignaturesRepository"

        /**
         * If difference between installed database version and available database version is greater than
         * this value, download .zip file with the whole database instead of applying incremental update.
         */
        const val SIGNATURES_ZIP_RELOAD_VERSION_THRESHOLD = 30
    }
}
