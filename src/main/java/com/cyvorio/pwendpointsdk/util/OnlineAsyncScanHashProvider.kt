/*
 * Feeds MD5 hashes from scan results into two buffered channels, one for apps and one for other
 * files, for online lookup. Callers start a producer to get a fresh channel, send hashes through
 * emitHashes or emitHash, then stop it so consumers iterating the channel finish after draining
 * it. Hashes already resolved online for the same path are dropped before sending.
 */
package com.cyvorio.pwendpointsdk.util

import androidx.annotation.VisibleForTesting

import com.cyvorio.pwendpointsdk.ScanFileResult
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.scan.local.LocalThreatSource

import java.io.File

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * This class is used to provide hashes of files and apps for online scanning.
 */
internal class OnlineAsyncScanHashProvider(
    private val localThreatSource: LocalThreatSource
) {

    /**
     * Reads the current channel on each access, so a consumer must fetch it after
     * startAppProducer, or it keeps the replaced one.
     */
    val appHashConsumer: ReceiveChannel<HashedFile> get() = _appHashProducer
    val fileHashConsumer: ReceiveChannel<HashedFile> get() = _fileHashProducer

    @VisibleForTesting
    var _appHashProducer = Channel<HashedFile>(CHANNEL_SIZE)

    @VisibleForTesting
    var _fileHashProducer = Channel<HashedFile>(CHANNEL_SIZE)

    /**
     * Results with a blank MD5 are skipped; filePath is the parent, while nestedEntryPath is the
     * result's own file.
     */
    suspend fun emitHashes(
        parentFile: File, entryName: String, isApp: Boolean, scannedFiles: List<ScanFileResult>
    ) = coroutineScope {
        scannedFiles.forEach { scanResult ->
            if (scanResult.md5.isNotBlank()) {
                val hashedFile = HashedFile(
                    md5 = scanResult.md5,
                    entryName = entryName,
                    filePath = parentFile.absolutePath,
                    isApp = isApp,
                    fileType = scanResult.fileType,
                    nestedEntryPath = scanResult.file.absolutePath
                )
                emitHash(isApp, hashedFile)
            }
        }
    }


    suspend fun emitHash(
        isApp: Boolean, hashedFile: HashedFile
    ) {
        val isMd5AlreadyResolvedOnline = localThreatSource.isAlreadyResolvedOnline(hashedFile.md5, hashedFile.filePath)
        if (isMd5AlreadyResolvedOnline) return
        // send suspends once 15000 hashes wait unread, so a stalled consumer pauses the caller.
        if (!isApp) _fileHashProducer.send(hashedFile)
        else _appHashProducer.send(hashedFile)
    }

    fun startAppProducer() {
        AvLogger.logD(TAG, "Start producing app hashes. ")
        _appHashProducer = Channel(CHANNEL_SIZE)
    }

    fun startFileProducer() {
        AvLogger.logD(TAG, "Start producing file hashes.")
        _fileHashProducer = Channel(CHANNEL_SIZE)
    }

    fun stopAppProducer() {
        AvLogger.logD(TAG, "Stop producing app hashes.")
        // Buffered hashes can still be received after closing; sending afterwards throws until the
        // producer is restarted.
        _appHashProducer.close()
    }

    fun stopFileProducer() {
        AvLogger.logD(TAG, "Stop producing file hashes.")
        _fileHashProducer.close()
    }

    companion object {
        private const val TAG = "HashProvider"
        private const val CHANNEL_SIZE = 15000
    }
}
