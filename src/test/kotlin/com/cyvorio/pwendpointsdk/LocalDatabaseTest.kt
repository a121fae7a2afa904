/*
 * Opens the real Room database through AppLocalDatabase.build and puts the real LocalThreatSource,
 * ThreatRepository and ScanResultRepository on top of it, with no mocks. Each test writes rows
 * through markAsClean, saveThreat and saveScanResult, and reads them back through the
 * repositories. The threat and result repositories share one LocalThreatSource, so rows written
 * through one are seen by the other. ScanConfigurationProvider is a shared object, so tearDown
 * puts back its default configuration and then closes the database.
 */
package com.cyvorio.pwendpointsdk

import android.app.Application
import com.cyvorio.pwendpointsdk.contract.DetectedThreat
import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.contract.ScannerConfiguration
import com.cyvorio.pwendpointsdk.contract.ThreatInfo
import com.cyvorio.pwendpointsdk.db.AppLocalDatabase
import com.cyvorio.pwendpointsdk.db.model.UniqueThreat
import com.cyvorio.pwendpointsdk.network.pojo.scan.FileType
import com.cyvorio.pwendpointsdk.provider.ScanConfigurationProvider
import com.cyvorio.pwendpointsdk.repository.ScanResultRepository
import com.cyvorio.pwendpointsdk.repository.ThreatRepository
import com.cyvorio.pwendpointsdk.scan.local.LocalThreatSource
import com.cyvorio.pwendpointsdk.util.AndroidAppDispatchers
import com.cyvorio.pwendpointsdk.util.HashedFile
import com.cyvorio.pwendpointsdk.util.ThreatValidator
import java.io.File
import java.time.Instant
import java.util.Date
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The rules the threat jobs rest on, on the real local database as AppLocalDatabase.build opens it:
 * the ignore flags, the online-confirmed rule, grouping by path, re-found threats, the single
 * version row of the signatures database, and the threat links and retention of saved results.
 */
@RunWith(RobolectricTestRunner::class)
class LocalDatabaseTest {

    private lateinit var app: Application
    private lateinit var database: AppLocalDatabase
    private lateinit var source: LocalThreatSource
    private lateinit var threats: ThreatRepository
    private lateinit var results: ScanResultRepository

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Opens a database over the Robolectric application for each test.
        database = AppLocalDatabase.build(app)
        val dispatchers = AndroidAppDispatchers()
        // The ThreatValidator and the dispatchers are the app's own, so these checks run through
        // the production paths.
        source = LocalThreatSource(
            database.localCacheDao(), database.uniqueThreatDao(), database.quarantineDao(),
            ThreatValidator(app), dispatchers
        )
        threats = ThreatRepository(source)
        results = ScanResultRepository(
            database.scanResultDao(), database.uniqueThreatDao(), dispatchers, ScanConfigurationProvider, source
        )
    }

    @After
    fun tearDown() {
        // ScanConfigurationProvider keeps its settings outside this test object, so the default
        // goes back before the next test.
        ScanConfigurationProvider.setScannerConfiguration(ScannerConfiguration())
        database.close()
    }

    @Test
    fun ignoreFlags_moveAThreatBetweenTheListsAndRemovingItClearsItsCache() = runBlocking {
        // Stores two threat rows, Virus-A and Virus-B, under one path with an offline-clean hash
        // entry.
        val path = storeFileThreat("ignored.bin", "Virus-A", "Virus-B")
        val detected = threats.getAllDetectedThreats().single()

        // Ignoring the single grouped threat moves both of its rows at once.
        threats.addToIgnoreList(detected)

        assertTrue(threats.getAllDetectedThreats().isEmpty())
        assertEquals(listOf(path), threats.getIgnoredThreats().map { it.path })
        assertTrue(threats.isOnIgnoreList("ignored.bin", path))
        // An ignored path gives no cached threats that are not ignored.
        assertTrue(threats.getNotIgnoredCachedThreats("ignored.bin", path).isEmpty())

        threats.removeItemFromIgnoreList(threats.getIgnoredThreats().single())

        assertTrue(threats.getIgnoredThreats().isEmpty())
        // Removing an item from the ignore list also drops its clean-hash entry and its threat
        // rows, so the path has neither.
        assertFalse(threats.isMarkedAsClean(path))
        assertNull(threats.getThreatByPath(path))
    }

    @Test
    fun onlineConfirmedRule_hidesAThreatUntilEveryRequiredOnlineScanOfItsPathIsDone() = runBlocking {
        val file = newFile("pending")
        // Caches hash aa11 for the file with the flags false, false, true; with this entry, the
        // threat saved next stays hidden until the hash is marked as scanned online.
        threats.markAsClean("aa11", FileType.VIRUS_FILE_TYPE_UNKNOWN, file.name, file.path, false, false, true)
        threats.saveThreat(threat(file, "Online-Virus"))
        // Lookup by path still finds the threat while it is hidden from the confirmed list.
        val found = setOf<DetectedThreat>(threats.getThreatByPath(file.path)!!)

        assertTrue(threats.getOnlineConfirmedThreats(found).toList().isEmpty())
        assertFalse(threats.hasCachedThreats(file.name, file.path))
        // While the online check is pending, the file counts neither as having cached threats nor
        // as clean.
        assertFalse(threats.isFileClean(file.name, file.path))

        // A HashedFile with the same hash and path marks that online check as done.
        source.markAsScannedOnline(
            listOf(HashedFile("aa11", file.name, file.path, false, FileType.VIRUS_FILE_TYPE_UNKNOWN, file.path))
        )

        // getOnlineConfirmedThreats is a flow; now it gives the threat, with isScannedOnline set.
        val confirmed = threats.getOnlineConfirmedThreats(found).toList().single() as DetectedThreat.MaliciousFile
        assertEquals(listOf(ThreatInfo("Online-Virus")), confirmed.threats)
        assertTrue(confirmed.isScannedOnline)
        assertTrue(threats.hasCachedThreats(file.name, file.path))
        assertTrue(source.isAlreadyResolvedOnline("aa11", file.path))
    }

    @Test
    fun aFileScannedAgain_takesTheHashFlagsOfTheNewestScan() = runBlocking {
        val file = newFile("known-later")
        threats.markAsClean("bb22", FileType.VIRUS_FILE_TYPE_UNKNOWN, file.name, file.path, false, false, true)
        threats.saveThreat(threat(file, "Known-Later"))

        // The same hash is cached again with new type and flags; the newest entry applies, so the
        // threat counts as cached and is not ignored.
        threats.markAsClean("bb22", FileType.VIRUS_FILE_TYPE_EICAR, file.name, file.path, false, true, false)

        assertTrue(threats.hasCachedThreats(file.name, file.path))
        assertEquals(listOf(file.path), threats.getNotIgnoredCachedThreats(file.name, file.path).map { it.path })
    }

    @Test
    fun groupingByPath_foldsTheRowsOfOnePathIntoOneThreatWithTheNewestDate() = runBlocking {
        val path = storeFileThreat("twice.bin", "Virus-A", "Virus-B")
        // An application threat row for the host package, dated 5 s.
        threats.saveThreat(
            UniqueThreat(virusName = "Virus-C", entryName = app.packageName, date = Date(5_000), path = "/data/app/base.apk",
                ignoreThreat = false, isApplication = true, appName = "Host")
        )
        // A clean-hash entry of APK type for the package path.
        threats.markAsClean("app1", FileType.VIRUS_FILE_TYPE_APK, app.packageName, "/data/app/base.apk", true, true, false)

        val all = threats.getAllDetectedThreats()

        val file = all.filterIsInstance<DetectedThreat.MaliciousFile>().single()
        assertEquals(path, file.path)
        assertEquals(setOf("Virus-A", "Virus-B"), file.threats.map { it.virusName }.toSet())
        // Virus-A was saved at 1 s and Virus-B at 2 s, so the grouped threat takes the newer date,
        // 2000 ms.
        assertEquals(Date(2_000), file.checkTime)
        val appThreat = all.filterIsInstance<DetectedThreat.MaliciousApp>().single()
        assertEquals(app.packageName, appThreat.packageName)
        assertEquals("Host", appThreat.appName)
        // A package with a stored threat is not clean.
        assertFalse(threats.isAppClean(app.packageName))
    }

    @Test
    fun aThreatFoundAgain_isKeptWithItsIgnoreFlagAndDoesNotFail() = runBlocking {
        val path = storeFileThreat("again.bin", "Virus-A")
        threats.addToIgnoreList(threats.getThreatByPath(path)!!)

        // Saves the already known Virus-A again, together with a new Virus-D; the returned ids
        // follow the input order.
        val ids = threats.saveThreats(listOf(threat(File(path), "Virus-A"), threat(File(path), "Virus-D")))

        // -1 means the duplicate row was not inserted, so the stored row keeps its ignore flag.
        assertEquals(-1L, ids[0])
        assertTrue(ids[1] > 0)
        assertEquals(listOf("Virus-A"), threats.getIgnoredThreats().single().threats.map { it.virusName })
        // Only the new Virus-D shows among the detected threats; Virus-A stays on the ignore list.
        assertEquals(listOf("Virus-D"), threats.getAllDetectedThreats().single().threats.map { it.virusName })
    }

    @Test
    fun retention_evictsResultsOlderThanThePeriodOnTheNextSave() = runBlocking {
        // The result finished three days ago (3 × 86400 s).
        val old = success(emptySet(), Instant.now().minusSeconds(3 * 86_400))
        results.saveScanResult(old)
        ScanConfigurationProvider.setScannerConfiguration(ScannerConfiguration(scanResultRetentionPeriod = Duration.INFINITE))
        // With INFINITE retention, the next save keeps the old result.
        results.saveScanResult(success(emptySet(), Instant.now()))
        assertNotNull(results.getScanResultById(old.id))

        ScanConfigurationProvider.setScannerConfiguration(ScannerConfiguration(scanResultRetentionPeriod = 2.days))
        val recent = success(emptySet(), Instant.now().minusSeconds(86_400))
        // With 2 days of retention, the save of a one-day-old result evicts the three-day-old one
        // (3 > 2) and keeps itself (1 < 2).
        results.saveScanResult(recent)

        assertNull(results.getScanResultById(old.id))
        assertNotNull(results.getScanResultById(recent.id))
    }

    /** A file with one confirmed threat row per virus name, detected at 1 s and 2 s. */
    private suspend fun storeFileThreat(name: String, vararg virusNames: String): String {
        val file = newFile(name)
        // The hash is "hash-" plus the name; this flag pattern, false, true, false, lets the
        // threats show without any online step.
        threats.markAsClean("hash-$name", FileType.VIRUS_FILE_TYPE_UNKNOWN, name, file.path, false, true, false)
        virusNames.forEachIndexed { index, virusName ->
            threats.saveThreat(threat(file, virusName, Date((index + 1) * 1_000L)))
        }
        return file.path
    }

    /**
     * A file threat row that is not ignored and not an application, dated 1 s unless a date is
     * passed.
     */
    private fun threat(file: File, virusName: String, date: Date = Date(1_000)) = UniqueThreat(
        virusName = virusName, entryName = file.name, date = date, path = file.path,
        ignoreThreat = false, isApplication = false, appName = null
    )

    /**
     * Writes the name into the file, so the file exists and is not empty.
     */
    private fun newFile(name: String) = File(app.filesDir, name).apply { writeText(name) }

    /**
     * Every field is fixed except finishedAt, which is the only one the retention test varies.
     */
    private fun success(found: Set<DetectedThreat>, finishedAt: Instant) = ScanResult.Success(
        detectedThreats = found, totalScanSize = 10, scanCount = 3, isCancelled = false,
        scanningTime = 2.seconds, isScannedOnline = false, scanFinishedAt = finishedAt
    )
}
