/*
 * Describes quarantine outcomes: failure or completion for one threat, plus counts of processed,
 * total and failed threats.
 */
package com.cyvorio.pwendpointsdk.contract

sealed class QuarantineResult {

    data class Progress(
        val processed: Int,
        val total: Int,
        val failed: Int
    ) : QuarantineResult()

    data class Failed(
        val threat: DetectedThreat,
        val reason: Throwable
    ) : QuarantineResult()

    data class Completed(
        val threat: DetectedThreat
    ) : QuarantineResult()
}
