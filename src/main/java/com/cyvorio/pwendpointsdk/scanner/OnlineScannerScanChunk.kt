/*
 * Converts a chunk of hashed files into scan requests and returns the online source's responses.
 */
package com.cyvorio.pwendpointsdk.scanner

import com.cyvorio.pwendpointsdk.network.pojo.scan.ScanRequest
import com.cyvorio.pwendpointsdk.network.pojo.scan.ScanResponse
import com.cyvorio.pwendpointsdk.util.HashedFile

internal suspend fun scanChunk(
    scanner: OnlineScanner,
    chunk: List<HashedFile>
): List<ScanResponse> {
    // Only each file's md5 and file type are sent. The requests follow the chunk's order.
    return scanner.onlineScanSource.scanFiles(
        chunk.map { ScanRequest(md5 = it.md5, fileType = it.fileType) }
    )
}
