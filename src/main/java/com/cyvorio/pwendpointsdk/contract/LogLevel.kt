package com.cyvorio.pwendpointsdk.contract

/**
 * Minimum level of the SDK's log lines; [priority] orders them and NONE silences the log.
 */
enum class LogLevel(val priority: Int) {
    /**
     * Priorities 2 to 6 equal the android.util.Log constants.
     */
    VERBOSE(2),
    DEBUG(3),
    INFO(4),
    WARN(5),
    ERROR(6),
    /**
     * Int.MAX_VALUE ranks above every other level's priority.
     */
    NONE(Int.MAX_VALUE)
}
