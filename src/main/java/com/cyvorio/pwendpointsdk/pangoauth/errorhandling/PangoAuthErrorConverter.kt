package com.cyvorio.pwendpointsdk.pangoauth.errorhandling

import com.cyvorio.pwendpointsdk.contract.AuthServerException
import com.cyvorio.pwendpointsdk.contract.InvalidCredentialsException
import com.cyvorio.pwendpointsdk.network_core.errorhandling.HttpErrorConverter

import retrofit2.HttpException

/**
 * Converts Retrofit HTTP exceptions to authentication-specific domain exceptions.
 *
 * This converter handles authentication-specific error responses and converts them
 * to domain exceptions:
 * - HTTP 401/403 → [InvalidCredentialsException] for authentication failures
 * - Other HTTP errors → [AuthServerException] with the HTTP status code
 *
 * @see HttpErrorConverter
 * @see InvalidCredentialsException
 * @see AuthServerException
 */
internal class PangoAuthErrorConverter : HttpErrorConverter {
    /**
     * Unlike DeviceAuthErrorConverter, every HTTP error is wrapped here, so callers see only
     * domain exceptions for server replies.
     */
    override fun convert(throwable: Throwable): Throwable = when {
        throwable !is HttpException -> throwable
        // Both 401 and 403 mean the credentials were rejected, so they are not reported as server
        // faults.
        throwable.code() == 401 || throwable.code() == 403 -> InvalidCredentialsException(cause = throwable)
        else -> AuthServerException(throwable.code(), cause = throwable)
    }
}
