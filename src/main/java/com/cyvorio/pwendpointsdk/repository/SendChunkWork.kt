package com.cyvorio.pwendpointsdk.repository

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the work for a single chunk on the IO dispatcher
private suspend fun <T, R> sendChunkWork(
    doWork: suspend T.() -> R,
    chunk: List<T>,
    onSuccess: suspend (T, R) -> Unit,
    onFailure: suspend (T, Exception) -> Unit,
    completed: AtomicInteger,
    onProgress: (Int, Int, Double) -> Unit,
    totalChunks: Int
) {
    // Switches to Dispatchers.IO so blocking calls in doWork run off the caller's thread; this
    // suspends until the whole chunk finishes.
    withContext(Dispatchers.IO) {
        // The shared completed counter and totalChunks are passed through unchanged so progress
        // can be counted across all chunks.
        processChunk(doWork, chunk, onSuccess, onFailure, completed, onProgress, totalChunks)
    }
}

// Runs doWork on each item of the chunk, hands each outcome to onSuccess or onFailure, then
// counts the chunk as completed and reports progress with the completed fraction.
private suspend fun <T, R> processChunk(
    doWork: suspend T.() -> R,
    chunk: List<T>,
    onSuccess: suspend (T, R) -> Unit,
    onFailure: suspend (T, Exception) -> Unit,
    completed: AtomicInteger,
    onProgress: (Int, Int, Double) -> Unit,
    totalChunks: Int
) {
    chunk.forEach { item ->
        try {
            onSuccess(item, item.doWork())
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            onFailure(item, e)
        }
    }
    val done = completed.incrementAndGet()
    onProgress(done, totalChunks, done.toDouble() / totalChunks)
}
