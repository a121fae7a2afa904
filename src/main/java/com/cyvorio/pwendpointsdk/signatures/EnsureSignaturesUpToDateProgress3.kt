package com.cyvorio.pwendpointsdk.signatures

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits a single completed progress value of 1.0.
 */
internal suspend fun FlowCollector<SignaturesUpdateProgress>.ensureSignaturesUpToDateProgress3() {
    emit(SignaturesUpdateProgress.Progress(1.0))
}
