/*
 * Gives the current wall-clock time as a new Date on each read.
 */
package com.cyvorio.pwendpointsdk.util

import java.util.Date

class AndroidTime: Time {
    override val currentDate: Date
        get() = Date()
}
