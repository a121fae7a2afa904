package com.cyvorio.pwendpointsdk.contract

/**
 * Thrown when signatures database can't be initialised for the first time.
 *
 * @property message cause of thrown exception
 */
class SignaturesDatabaseInitialisationException(
    message: String = "Can't initialise signatures database",
) : SignaturesUpdateException(message)
