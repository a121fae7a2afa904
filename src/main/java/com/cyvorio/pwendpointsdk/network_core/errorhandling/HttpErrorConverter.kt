package com.cyvorio.pwendpointsdk.network_core.errorhandling

/**
 * Turns a failure of a Retrofit call into the exception its caller should see. A converter
 * returns the throwable unchanged when it has nothing to say about it.
 */
interface HttpErrorConverter {
    /**
     * The returned throwable is passed on to the next converter in the list.
     */
    fun convert(throwable: Throwable): Throwable
}
