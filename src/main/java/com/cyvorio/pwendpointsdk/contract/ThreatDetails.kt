package com.cyvorio.pwendpointsdk.contract

import java.util.Date

/** Threat details interface */
interface ThreatDetails {
    /** Application title */
    val title: String
    /** Path of the scanned file */
    val path: String
    /** Scan check time */
    val checkTime: Date
    /** List of detected threats */
    val threats: List<ThreatInfo>
}
