package com.cyvorio.pwendpointsdk.contract

/**
 * Thrown when device failed to get a server version of antivirus signatures database.
 *
 * @property cause the cause
 */
class UnableToGetServerVersionException(cause: Throwable? = null) :
    SignaturesUpdateException(
        "Unable to get a server version of signatures database",
        cause
    )
