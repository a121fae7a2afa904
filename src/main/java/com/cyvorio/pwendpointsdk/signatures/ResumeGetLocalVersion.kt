/*
 * Delegates to getLocalVersion as a private suspending extension of SignaturesRepository.
 */
package com.cyvorio.pwendpointsdk.signatures

private suspend fun SignaturesRepository.resumeGetLocalVersion() = getLocalVersion()
