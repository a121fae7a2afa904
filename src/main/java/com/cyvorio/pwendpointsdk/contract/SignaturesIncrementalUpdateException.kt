package com.cyvorio.pwendpointsdk.contract

/**
 * Thrown when incremental updates of signatures database
 * can't be applied
 */
class SignaturesIncrementalUpdateException(message: String) : SignaturesUpdateException(message)
