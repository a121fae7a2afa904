package com.cyvorio.pwendpointsdk

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.joinAll

/**
 * Holds five cancellation jobs that were already started and waits for them together.
 */
class CoreAntivirusSdkCancelAllScans internal constructor(
    private val cancelAll: Deferred<Unit>,
    private val cancelApps: Deferred<Unit>,
    private val cancelFile: Deferred<Unit>,
    private val cancelAppRealtime: Deferred<Unit>,
    private val cancelFileRealtime: Deferred<Unit>,
) {
    /**
     * Suspends until all five finish; joinAll waits without rethrowing a job's failure or
     * cancellation.
     */
    suspend operator fun invoke() = joinAll(
        cancelAll, cancelApps, cancelFile, cancelAppRealtime, cancelFileRealtime,
    )
}
