package com.cyvorio.pwendpointsdk.repository

import com.cyvorio.pwendpointsdk.util.AppDispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Common part of the token repositories: refreshes run one at a time on the IO dispatcher.
 */
internal abstract class BaseAuthTokenRepository(
    private val appDispatchers: AppDispatchers,
) : AuthTokenRepository {

    /**
     * Refreshes run one at a time: a second caller waits for the first to finish and then runs its
     * own refresh rather than sharing the first one's result.
     */
    private val refreshMutex = Mutex()

    /**
     * Forgets the configuration and the stored tokens.
     */
    abstract fun reset()

    abstract fun isAuthenticated(): Boolean

    abstract fun isConfigured(): Boolean

    /**
     * Asks the server for a new access token, stores it and returns it.
     */
    protected abstract suspend fun performRefresh(): String

    override suspend fun refreshToken(): String? =
        refreshMutex.withLock {
            // performRefresh runs on the IO dispatcher whatever dispatcher the caller uses.
            withContext(appDispatchers.io()) { performRefresh() }
        }
}
