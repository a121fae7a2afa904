package com.cyvorio.pwendpointsdk.repository

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import retrofit2.HttpException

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
) = coroutineScope {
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
        return@coroutineScope
    }
}
