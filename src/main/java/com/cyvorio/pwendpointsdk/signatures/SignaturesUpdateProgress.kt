/*
 * Two kinds of signatures-update report: a numeric progress value or paused.
 */
package com.cyvorio.pwendpointsdk.signatures

internal sealed class SignaturesUpdateProgress {
    data class Progress(val value: Double) : SignaturesUpdateProgress()
    data object Paused : SignaturesUpdateProgress()
}
