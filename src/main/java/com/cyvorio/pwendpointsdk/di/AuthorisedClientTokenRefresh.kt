/*
 * Asks the auth token repository for a refreshed token, possibly null.
 */
package com.cyvorio.pwendpointsdk.di

internal suspend fun refreshAuthorisedToken(): String? {
    return ServiceLocator.getAuthTokenRepository().refreshToken()
}
