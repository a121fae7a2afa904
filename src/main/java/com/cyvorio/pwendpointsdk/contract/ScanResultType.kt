/*
 * Labels which kind of trigger started a scan.
 */
package com.cyvorio.pwendpointsdk.contract

enum class ScanResultType {
    ON_DEMAND,

    REALTIME_SCAN,
    BACKGROUND,
    SCHEDULED_PERIODIC,
    SCHEDULED_ONE_TIME,
    SCHEDULED_SMART_SCAN;
}
