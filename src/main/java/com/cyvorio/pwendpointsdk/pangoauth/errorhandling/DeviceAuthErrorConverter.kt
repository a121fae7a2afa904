package com.cyvorio.pwendpointsdk.pangoauth.errorhandling

import com.cyvorio.pwendpointsdk.contract.UnauthorisedException
import com.cyvorio.pwendpointsdk.network_core.errorhandling.HttpErrorConverter

import retrofit2.HttpException

/**
 * Converts Retrofit HTTP exceptions to unauthorised domain exceptions.
 *
 * This converter specifically handles authentication failures by converting
 * HTTP 403 (Forbidden) and 401 (Unauthorized) responses to [UnauthorisedException].
 * Other HTTP errors are passed through unchanged.
 */
internal class DeviceAuthErrorConverter : HttpErrorConverter {
    /**
     * Only 401 and 403 are mapped, so callers can treat any UnauthorisedException as a rejected
     * credential; other HTTP and non-HTTP failures keep their original type.
     */
    override fun convert(throwable: Throwable): Throwable = when {
        throwable !is HttpException -> throwable
        // The original HttpException stays as the cause so the response code and body remain
        // inspectable.
        throwable.code() == 403 || throwable.code() == 401 -> UnauthorisedException(cause = throwable)
        else -> throwable
    }
}
