package com.cyvorio.pwendpointsdk.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.cyvorio.pwendpointsdk.contract.DetectedThreat
import com.cyvorio.pwendpointsdk.contract.ThreatInfo
import java.util.Date

/**
 * @property id Unique identifier for each threat instance.
 * @property virusName Name of the virus or malware.
 * @property entryName Name of the file or app name as it appears in the system.
 ** Used as definitive name for files and fallback for apps when actual name is not found.
 * @property date Date the threat was detected.
 * @property path Absolute path of the file or directory where the threat was found.
 * @property ignoreThreat Flag indicating whether the threat should be ignored after being detected.
 * @property isApplication Flag indicating whether the threat is an application.
 ** true: threat is an application, false: threat is a file.
 * @property appName Name of the application as it appears in the system.
 ** Used only if the threat is an application.
 */
@Entity(tableName = "unique_threat",
    indices = [
        androidx.room.Index(value = ["virusName", "path"], unique = true),
        androidx.room.Index(value = ["path"])
    ]
)
/**
 * The unique index allows one row per virusName and path pair; one path can still hold several
 * virus names, and each is its own row.
 */
data class UniqueThreat(
    @ColumnInfo(name = "id", defaultValue = "0")
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    @ColumnInfo(name = "virusName", defaultValue = "") var virusName: String,
    @ColumnInfo(name = "entryName", defaultValue = "") var entryName: String,
    @ColumnInfo(name = "date", defaultValue = "") var date: Date,
    @ColumnInfo(name = "path", defaultValue = "") var path: String,
    @ColumnInfo(name = "ignoreThreat", defaultValue = "0") var ignoreThreat: Boolean,
    @ColumnInfo(name = "isApplication", defaultValue = "0") var isApplication: Boolean,
    @ColumnInfo(name = "appName") var appName: String?,
) {
    /**
     * The package name is stored in entryName; appName falls back to it when the app name is null.
     */
    fun toAppThreat(threats: List<ThreatInfo> = listOf(ThreatInfo(virusName))): DetectedThreat.MaliciousApp {
        val app = appName ?: entryName
        return DetectedThreat.MaliciousApp(
            appName = app,
            packageName = entryName,
            path = path,
            checkTime = date,
            threats = threats,
        )
    }

    fun toFileThreat(threats: List<ThreatInfo> = listOf(ThreatInfo(virusName))): DetectedThreat.MaliciousFile {
        return DetectedThreat.MaliciousFile(
            fileName = entryName,
            path = path,
            checkTime = date,
            threats = threats,
        )
    }
}

/**
 * One DetectedThreat per distinct path; every result gets the same isScannedOnline value.
 */
fun List<UniqueThreat>.groupByPathToDetectedThreats(
    isScannedOnline: Boolean = false
): Set<DetectedThreat> {
    return this.groupBy {
        it.path
    }.values.map { threats ->
        threats.toDetectedThreat(isScannedOnline)
    }.toSet()
}

/**
 * Groups by path; the online flag comes from the first confirmed threat in each group, so a mixed
 * group takes only that entry's value.
 */
fun List<ConfirmedThreat>.groupByPathToDetectedThreats(): Set<DetectedThreat> {
    return this.groupBy {
        it.threat.path
    }.values.map { threats ->
        threats.map { it.threat }.toDetectedThreat(threats.first().isScannedOnline)
    }.toSet()
}

/**
 * Every group reaching this comes from groupBy, so it is never empty; the first entry supplies
 * name, kind and path for the whole group.
 */
private fun List<UniqueThreat>.toDetectedThreat(isScannedOnline: Boolean): DetectedThreat {
    require(this.isNotEmpty())
    val firstThreat = this.first()
    // Uses the newest detection date in the group, e.g. dates of day 3 and day 7 give day 7. The
    // fallback applies only if the list is empty, which require rules out.
    val latestDate = this.maxOfOrNull { it.date } ?: firstThreat.date
    // Repeated virus names are kept once, in first-seen order.
    val threats = this.map { ThreatInfo(it.virusName) }.distinctBy { it.virusName }
    return if (firstThreat.isApplication) {
        firstThreat.toAppThreat(threats).copy(
            checkTime = latestDate,
            isScannedOnline = isScannedOnline,
        )
    } else {
        firstThreat.toFileThreat(threats).copy(
            checkTime = latestDate,
            isScannedOnline = isScannedOnline,
        )
    }
}
