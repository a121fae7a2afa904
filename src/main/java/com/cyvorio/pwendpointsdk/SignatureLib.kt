/*
 * Wraps a native signature-scanning engine behind JNI. The engine can initialise its database,
 * scan files and encrypt files into quarantine. checkForVirus first copies any file whose path is
 * too long to a short temporary path. It then calls scanFile with a callback that collects every
 * result the engine emits. The first emission with a threat name becomes Detection.Infected;
 * otherwise Detection.Clean is built from the last emission. ScanToken owns a native cancellation
 * handle that cancel, reset, close and running scans all share, guarded by one lock and a count of
 * active scans. The required order of calls is initializeLibrary, then initialiseDatabase, then
 * scanning or quarantine.
 */
package com.cyvorio.pwendpointsdk

import android.content.Context
import com.cyvorio.pwendpointsdk.contract.SignaturesDatabaseInitialisationException
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.network.pojo.scan.FileType
import com.cyvorio.pwendpointsdk.util.id
import java.io.Closeable
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * JNI bridge library for Signature Scanner.
 *
 * ## Token lifecycle
 *
 * [ScanToken] implements [Closeable]. Always dispose via `use { }` or an
 * explicit `close()` in a `finally` block.
 */
class SignatureLib(val context: Context) {

    /**
     * A cancellable scan handle. See [SignatureLib] class docs for lifecycle rules.
     *
     * The native handle is released on [close] only after all in-flight scans
     * against the token have returned.
     */
    inner class ScanToken : Closeable {
        /**
         * One lock guards handle, activeScans and closing together, so no thread sees them out of
         * step.
         */
        private val lock = ReentrantLock()
        /**
         * 0 means released. The handle is created in the constructor, so the native library must
         * already be loaded before newToken is called.
         */
        private var handle: Long = createCancellationToken()
        /**
         * Number of scans currently holding the handle between enter and leave.
         */
        private var activeScans = 0
        /**
         * Once set by close, enter hands out 0 instead of the handle, and the last leave frees the
         * handle.
         */
        private var closing = false

        /** True if the token has not been closed. Does not reflect cancellation state. */
        val isValid: Boolean
            get() = lock.withLock { handle != 0L }

        /**
         * Requests cancellation of scans through the native token.
         * No-op if the token is already closed.
         */
        fun cancel() = lock.withLock {
            if (handle != 0L) { cancelScan(handle) }
        }

        /**
         * Resets the native cancellation state so subsequent scans can run.
         * No-op if the token is already closed or a scan is in-flight.
         */
        fun reset() = lock.withLock {
            // Skipped while any scan holds the handle, so a pending cancellation stays in effect
            // for those scans.
            if (handle != 0L && activeScans == 0) { resetCancellationToken(handle) }
        }

        override fun close() = lock.withLock {
            closing = true
            // If scans are running, the release is deferred to the last leave. A second close is
            // harmless because freeLocked checks for 0.
            if (activeScans == 0) freeLocked()
        }

        /**
         * Runs a native scan under the token.
         * Pins the handle for the duration of [block] so a concurrent [close] cannot
         * free it mid-scan.
         */
        internal fun <T> runScan(block: (Long) -> T): T {
            // When the token is closing or closed, h is 0, the same handle checkForVirus passes
            // when no token is given.
            val h = enter()
            try {
                return block(h)
            } finally {
                // Runs even if block throws, so activeScans always drops and a deferred release
                // can still happen.
                leave()
            }
        }

        private fun enter(): Long = lock.withLock {
            if (handle != 0L && !closing) {
                activeScans += 1
                handle
            } else 0L
        }

        private fun leave() = lock.withLock {
            if (activeScans > 0) activeScans -= 1
            // The last scan to leave after close performs the deferred release.
            if (closing && activeScans == 0) freeLocked()
        }

        /**
         * Callers must hold lock. Zeroing the handle makes this idempotent and turns isValid
         * false.
         */
        private fun freeLocked() {
            if (handle != 0L) {
                releaseCancellationToken(handle)
                handle = 0L
            }
        }
    }

    fun newToken(): ScanToken = ScanToken()

    fun initializeLibrary() {
        // Must run before any external function, including the createCancellationToken call made
        // by newToken.
        System.loadLibrary("CyvoRioAntivirusSdk_Signature")
        AvLogger.logV(TAG, "Native library loaded: CyvoRioAntivirusSdk_Signature")
    }

    fun initialiseDatabase(databasePath: String) {
        AvLogger.logV(TAG, "DB Path -- $databasePath, thread id: ${Thread.currentThread().id()}")
        // A scratch directory for the native engine, built from the app's package name.
        val dbPathTemp = "data/data/${context.packageName}/temp"
        val isInitialised = InitScanner(databasePath, dbPathTemp)

        // A false result from the native init is turned into an exception rather than returned.
        if (!isInitialised) {
            throw SignaturesDatabaseInitialisationException()
        }
        AvLogger.logI(TAG, "Scanner engine is initialised")
    }

    private fun assertScannerInitialised() {
        check(isScannerInitialised()) { "Scanner is NOT initialised — initialiseDatabase() must be executed upfront" }
    }

    fun deInitializeScanner(): Boolean {
        AvLogger.logD(TAG, "Deinitializing Scanner")
        // Returns the native result as is; no Kotlin-side state is reset.
        return DeInitScanner()
    }

    fun checkForVirus(
        file: File,
        originalPath: String,
        token: ScanToken? = null,
    ): Detection {
        AvLogger.logV(TAG, "Checking ${file.absolutePath}, thread id: ${Thread.currentThread().id()}")

        val filePath = file.absolutePath
        val filePathBytes = filePath.toByteArray()
        // Measured in UTF-8 bytes, not characters. For example, 400 three-byte characters make
        // 1200 bytes and take the copy route. Exactly 1024 bytes also counts as too long.
        val isLongPath = filePathBytes.size >= NATIVE_MAX_PATH

        var tempFile: File? = null
        try {
            val scanPath = if (isLongPath) {
                AvLogger.logW(TAG, "Path too long for native scanner, creating temp copy: ${file.name}")
                tempFile = copyToShortTempPath(file)
                if (tempFile == null) {
                    AvLogger.logW(TAG, "Failed to create temp copy for long path file: $filePath")
                    // A failed copy is reported as Clean with an unknown file type, not as an
                    // error.
                    return Detection.Clean(FileType.VIRUS_FILE_TYPE_UNKNOWN)
                }
                tempFile.absolutePath
            } else {
                filePath
            }

            // Checked after the copy, so an uninitialised scanner throws IllegalStateException
            // while the finally block still deletes the copy.
            assertScannerInitialised()

            // The signature scanner can emit multiple callbacks per call (one per inner file of
            // an archive). We collect them all, classify with the high-level Infected/Clean model,
            // and pick the detecting emission via firstOrNull().
            val emissions = mutableListOf<NativeScanResult>()
            // emissions is read right after scanFile returns, so only callbacks made before that
            // return are counted.
            val callback = object : NativeScanCallback() {
                override fun onResult(result: NativeScanResult) {
                    emissions.add(result)
                    AvLogger.logV(TAG, "Scan callback: filePath=$filePath | ${result}")
                }
            }

            AvLogger.logV(TAG, "native scanFile enter: $scanPath, thread=${Thread.currentThread().name}")
            val status = if (token != null) {
                token.runScan { h -> scanFile(scanPath, callback, h) }
            } else {
                scanFile(scanPath, callback, 0L)
            }

            AvLogger.logV(TAG, "Scan completed | path=$scanPath, status=$status, emissions=${emissions.size}")

            // An emission counts as infected only by a non-empty threat name; status and
            // isWhiteSignature are not consulted.
            val detection = emissions.firstOrNull(NativeScanResult::isInfected)
            return if (detection != null) {
                if (emissions.size > 1) {
                    AvLogger.logW(
                        TAG,
                        "Multiple scan emissions ($originalPath): ${emissions.size} inner files scanned, " +
                            "infected one: ${detection.filePath}"
                    )
                }
                AvLogger.logW(
                    TAG,
                    """
                Virus found:
                VirusName: ${detection.threatName}
                Signature: ${detection.signature}
                Scanner: ${detection.scannerName}
                FileType: ${detection.fileType}
                FilePath: $originalPath
                TempPath: $scanPath
                InnerFilePath: ${detection.filePath}
                MD5: ${detection.md5}
                SHA256: ${detection.sha256}
                OnlineScanRequired: ${detection.isOnlineScanRequired}
                WhiteSignature: ${detection.isWhiteSignature}
                """.trimIndent()
                )
                Detection.Infected(
                    virusName = detection.threatName,
                    filetype = detection.fileType,
                    isOnlineScanRequired = detection.isOnlineScanRequired,
                    md5 = detection.md5,
                )
            } else {
                // With no emissions this gives an unknown type, false and an empty md5. For an
                // archive, these fields come from the last inner file emitted.
                Detection.Clean(
                    filetype = emissions.lastOrNull()?.fileType ?: FileType.VIRUS_FILE_TYPE_UNKNOWN,
                    isOnlineScanRequired = emissions.lastOrNull()?.isOnlineScanRequired == true,
                    md5 = emissions.lastOrNull()?.md5 ?: "",
                )
            }
        } finally {
            // Runs on normal return, early return or exception, so the cache copy never outlives
            // the scan.
            tempFile?.delete()
        }
    }

    private fun copyToShortTempPath(file: File): File? {
        var tempFile: File? = null
        return try {
            // The copy lives under cacheDir so its path stays short.
            val tempDir = File(context.cacheDir, "temp")
            tempDir.mkdirs()
            // The suffix keeps at most the last 32 characters of the name. createTempFile places a
            // generated part between the prefix and that suffix.
            tempFile = File.createTempFile(
                "scan_",
                "_${file.name.takeLast(32)}",
                tempDir
            )
            // overwrite is needed because createTempFile has already created the empty target
            // file.
            file.copyTo(tempFile, overwrite = true)
            tempFile
        } catch (e: Exception) {
            AvLogger.logE(TAG, "Failed to create temp copy for long-path file: ${file.name}", e)
            // A copy that failed partway is not left behind in the cache.
            tempFile?.delete()
            null
        }
    }

    fun checkCryptQuarantine(inputPath: String, cryptPath: String): Boolean{
        assertScannerInitialised()
        // shouldDeleteFile is left at its default of true.
        return CryptQuarantine(inputPath, cryptPath)
    }

    /**
     * Native code calls the ten-argument onResult. It maps the raw file type code through
     * FileType.fromCode and forwards a NativeScanResult to the abstract overload.
     */
    private abstract class NativeScanCallback {
        @Suppress("UNUSED")
        fun onResult(
            status: Int,
            fileType: Int,
            md5: String,
            sha256: String,
            signature: String,
            scannerName: String,
            threatName: String,
            filePath: String,
            isOnlineScanRequired: Boolean,
            isWhiteSignature: Boolean
        ) {
            onResult(
                NativeScanResult(
                    status = status,
                    fileType = FileType.fromCode(fileType),
                    md5 = md5,
                    sha256 = sha256,
                    signature = signature,
                    scannerName = scannerName,
                    threatName = threatName,
                    filePath = filePath,
                    isOnlineScanRequired = isOnlineScanRequired,
                    isWhiteSignature = isWhiteSignature
                )
            )
        }
        abstract fun onResult(result: NativeScanResult)
    }

    /**
     * JNI binds these by name and signature, so renaming or changing parameters breaks the native
     * link.
     */
    private external fun InitScanner(strDBPath: String, dbPathTemp: String): Boolean
    private external fun isScannerInitialised(): Boolean
    private external fun DeInitScanner(): Boolean
    private external fun createCancellationToken(): Long
    private external fun cancelScan(tokenHandle: Long)
    private external fun resetCancellationToken(tokenHandle: Long)
    private external fun releaseCancellationToken(tokenHandle: Long)
    @Suppress("ParamsComparedByRef")
    private external fun scanFile(
        filePath: String,
        callback: NativeScanCallback,
        tokenHandle: Long
    ): Int
    private external fun CryptQuarantine(inputPath: String, cryptPath: String, shouldDeleteFile: Boolean = true): Boolean

    private data class NativeScanResult(
        val status: Int,
        val fileType: FileType,
        val md5: String,
        val sha256: String,
        val signature: String,
        val scannerName: String,
        val threatName: String,
        val filePath: String,
        val isOnlineScanRequired: Boolean,
        val isWhiteSignature: Boolean,
    ) {
        /**
         * The single rule every caller uses to decide whether an emission is a detection.
         */
        val isInfected: Boolean get() = threatName.isNotEmpty()
    }

    companion object {
        const val TAG = "SignatureLib"
        /**
         * Byte limit for paths handed to scanFile; longer paths are scanned through a temporary
         * copy.
         */
        private const val NATIVE_MAX_PATH = 1024
    }
}
