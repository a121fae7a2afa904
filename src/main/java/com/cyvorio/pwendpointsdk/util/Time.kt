package com.cyvorio.pwendpointsdk.util

import java.util.Date

/**
 * Simple interface for resolving "now".
 */
interface Time {
    /**
     * Read as a property so tests can supply a fixed date.
     */
    val currentDate: Date
}
