package com.cyvorio.pwendpointsdk.contract

/**
 * Thrown when signatures database can't be downloaded for the first time.
 *
 * @property message cause of thrown exception
 */
class SignaturesDatabaseDownloadException(
    message: String = "Can't download and setup initial signatures database",
) : SignaturesUpdateException(message)
