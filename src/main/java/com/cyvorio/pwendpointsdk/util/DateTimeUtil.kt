package com.cyvorio.pwendpointsdk.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object DateTimeUtil {
    /**
     * Pattern uses 12-hour "hh" with no AM/PM marker, in the device's default locale.
     */
    private var sdf = SimpleDateFormat("dd MMM yyyy hh:mm:ss", Locale.getDefault())

    // Synchronized, as SimpleDateFormat is not safe for concurrent use.
    @Synchronized
    fun getLogCurrentTime(): String {
        return sdf.format(Date())
    }
}
