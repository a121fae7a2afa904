package com.cyvorio.pwendpointsdk.contract

import android.os.Parcelable
import com.cyvorio.pwendpointsdk.util.ThreatValidator
import kotlinx.parcelize.Parcelize
import java.io.File
import java.util.Date

/**
 * Represents a threat found on the device.
 *
 * `DetectedThreat` is a sealed hierarchy of threats found during scanning.
 * Each subclass provides specific metadata about the detected file or app.
 *
 * **Key roles:**
 * - Provides a consistent representation for all detected threats
 * - Implements [ThreatDetails]
 * - Supports validation via [ThreatValidator]
 * - Parcelable
 *
 * Use the sealed subclasses to distinguish between malicious files and apps:
 * - [MaliciousFile]: a malicious file
 * - [MaliciousApp]: a malicious installed app
 */
sealed class DetectedThreat : ThreatDetails, Parcelable {
    /**
     * Checks if this detected threat is still valid (e.g., the file or app still exists).
     */
    internal abstract fun isValid(threatValidator: ThreatValidator): Boolean


    /**
     * Represents a threat detected in a file on the device.
     *
     * @property fileName Name of the malicious file
     * @property path Path to the file
     * @property checkTime Time the threat was detected
     * @property threats List of detected threat info
     * @property isScannedOnline Indicates whether the file was scanned online
     */
    @Parcelize
    data class MaliciousFile(
        val fileName: String,
        override val path: String,
        override val checkTime: Date,
        override val threats: List<ThreatInfo>,
        val isScannedOnline: Boolean = false
    ) : DetectedThreat() {

        override val title: String
            get() = fileName

        /**
         * Equality uses only the path, so two reports of the same file with different times or
         * threat lists compare equal and collapse to one entry in a set or map key.
         */
        override fun equals(other: Any?): Boolean =
            other is MaliciousFile && path == other.path

        /**
         * Must hash the same field equals compares; hashing other properties would break sets and
         * maps of threats.
         */
        override fun hashCode(): Int = path.hashCode()

        override fun isValid(threatValidator: ThreatValidator): Boolean {
            // The threat stays valid only while a file exists at the recorded path.
            return threatValidator.doesFileExist(File(path))
        }
    }

    /**
     * Represents a malicious app installed on the device.
     *
     * @property appName human-readable name of the app
     * @property packageName package identifier of the app
     * @property path Path to the app
     * @property checkTime Time the threat was detected
     * @property threats List of detected threat info
     * @property isScannedOnline Indicates whether the app was scanned online
     */
    @Parcelize
    data class MaliciousApp(
        val appName: String,
        val packageName: String,
        override val path: String,
        override val checkTime: Date,
        override val threats: List<ThreatInfo>,
        val isScannedOnline: Boolean = false
    ) : DetectedThreat() {

        override val title: String
            get() = appName

        /**
         * Equality uses only the package name, so rescans of the same app replace each other even
         * if the path, name or threats differ.
         */
        override fun equals(other: Any?): Boolean =
            other is MaliciousApp && packageName == other.packageName

        /**
         * Kept in step with equals: only the package name is hashed.
         */
        override fun hashCode(): Int = packageName.hashCode()

        override fun isValid(threatValidator: ThreatValidator): Boolean {
            // Checks by package name, not path, so an update that moves the app keeps it valid.
            return threatValidator.isAppInstalled(packageName)
        }
    }
}
