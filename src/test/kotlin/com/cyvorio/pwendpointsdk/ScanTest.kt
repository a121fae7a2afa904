/*
 * Exercises each public scan entry point from start to finish: the base class writes the files,
 * zips and APKs, io runs the SDK call on Dispatchers.IO, and the tests read paths, packages and
 * virus names from ScanResult.Success. Tests about cancellation, the busy flag, release, test mode
 * and the realtime queue first start stalledDirectoryScan and wait on its latch, so a scan is
 * surely running. They then cancel and await it, leaving tearDown no running scan. The stream
 * tests subscribe with UNDISPATCHED coroutines before scanning, so no emission is missed.
 */
package com.cyvorio.pwendpointsdk

import com.cyvorio.pwendpointsdk.contract.DetectedThreat
import com.cyvorio.pwendpointsdk.contract.InnerSDK
import com.cyvorio.pwendpointsdk.contract.OtherScanIsInProgress
import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.contract.ScanProgress
import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.contract.ScanResultType
import com.cyvorio.pwendpointsdk.contract.ScannerConfiguration
import com.cyvorio.pwendpointsdk.contract.SignaturesVersion
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/**
 * The scan jobs of the SDK against the stand-in backend and the native engine: single files,
 * directories, file lists, apps, installed apps, the full scan, cancellation, the progress and
 * result streams, and the InnerSDK scans with a type.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ScanTest : ScanTestBase() {

    @Test
    fun scanFile_findsEicarAndPassesACleanFile() {
        val clean = io { sdk.scanFile(file("clean.txt", "nothing to see")) } as ScanResult.Success
        assertTrue(clean.isClear())

        val eicar = file("eicar.com", EICAR)
        val infected = io { sdk.scanFile(eicar) } as ScanResult.Success
        assertEquals(listOf(eicar.absolutePath), infected.detectedThreats.map { it.path })
        assertEquals(listOf("EICAR-Test-File"), names(infected))
    }

    @Test
    fun scanFile_asksTheServerAboutAnExtensionlessFile() {
        // The file has no extension and no local signature, so a detection can only come from the
        // server's answer.
        val unknown = file("unknown", "only the server knows this one")
        backend.addBadHash(md5(unknown.readText()), "Server-Only")

        val result = io { sdk.scanFile(unknown) } as ScanResult.Success

        assertEquals(listOf("Server-Only"), names(result))
        assertTrue(result.isScannedOnline)
    }

    @Test
    fun scanFiles_directory_findsLocalOnlineAndZippedThreatsAndRefusesAFile() {
        val dir = File(app.filesDir, "downloads")
        file("clean.txt", "nothing to see", dir)
        val eicar = file("eicar.com", EICAR, dir)
        // Nested one level down, so the result proves the directory scan recurses.
        val unknown = file("unknown", "server side threat", File(dir, "nested"))
        backend.addBadHash(md5(unknown.readText()), "Server-Only")
        val zip = zip(File(dir, "bad.zip"), "inner/eicar.com" to EICAR)
        val progress = CopyOnWriteArrayList<ScanProgress>()

        val result = io { sdk.scanFiles(dir) { progress += it } } as ScanResult.Success

        // The zip is reported under its own path, not its inner entry's. The four files give a
        // scanCount of 4, so the archive counts once.
        assertEquals(setOf(eicar.path, unknown.path, zip.path), result.detectedThreats.map { it.path }.toSet())
        assertEquals(4, result.scanCount)
        assertEquals(100, progress.last().percent)
        // scanFiles with a File accepts only directories; a plain file throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { io { sdk.scanFiles(eicar) {} } }
    }

    @Test
    fun scanFiles_list_scansEachFileGiven() {
        val eicar = file("eicar.com", EICAR)
        val files = listOf(file("a.txt", "a"), eicar, file("b.txt", "b"))

        // All three listed files are counted, but only eicar.com is reported.
        val result = io { sdk.scanFiles(files) {} } as ScanResult.Success

        assertEquals(3, result.scanCount)
        assertEquals(listOf(eicar.path), result.detectedThreats.map { it.path })
    }

    @Test
    fun scanApp_findsAThreatInsideTheApk() {
        // The APK's classes.dex holds EICAR, so the threat is a MaliciousApp named by its package.
        val bad = installApp("com.example.bad", apk("bad.apk", EICAR))

        val result = io { sdk.scanApp(bad) } as ScanResult.Success

        val threat = result.detectedThreats.single() as DetectedThreat.MaliciousApp
        assertEquals("com.example.bad", threat.packageName)
        assertEquals(listOf("EICAR-Test-File"), names(result))
    }

    @Test
    fun scanApps_scansTheGivenApps() {
        val bad = installApp("com.example.bad", apk("bad.apk", EICAR))
        val clean = installApp("com.example.clean", apk("clean.apk", "clean code"))

        val result = io { sdk.scanApps(listOf(bad, clean)) {} } as ScanResult.Success

        // Both apps are counted and only the bad one is reported; packages sorts the names so the
        // order is fixed.
        assertEquals(2, result.scanCount)
        assertEquals(listOf("com.example.bad"), packages(result))
    }

    @Test
    fun scanInstalledApps_scansSystemAppsOnlyWhenConfigured() {
        installApp("com.example.bad", apk("bad.apk", EICAR))
        // FLAG_SYSTEM marks this app as a system app. The default configuration leaves it out, and
        // shouldScanSystemApps brings it in.
        installApp("com.example.system", apk("system.apk", EICAR), system = true)

        val userOnly = io { sdk.scanInstalledApps {} } as ScanResult.Success
        assertEquals(listOf("com.example.bad"), packages(userOnly))

        sdk.configureSdk(ScannerConfiguration(shouldScanSystemApps = true))
        val withSystem = io { sdk.scanInstalledApps {} } as ScanResult.Success
        assertEquals(listOf("com.example.bad", "com.example.system"), packages(withSystem))
    }

    @Test
    fun scanAll_scansInstalledAppsAndStorage() {
        installApp("com.example.bad", apk("bad.apk", EICAR))
        val progress = CopyOnWriteArrayList<ScanProgress>()

        // The full scan must finish uncancelled, report the installed bad app, and end its
        // progress at 100.
        val result = io { sdk.scanAll { progress += it } } as ScanResult.Success

        assertFalse(result.isCancelled)
        assertEquals(listOf("com.example.bad"), packages(result))
        assertEquals(100, progress.last().percent)
    }

    @Test
    fun cancelAllScans_duringAScan_returnsACancelledResult() {
        val (scan, started) = stalledDirectoryScan()
        assertTrue(started.await(60, TimeUnit.SECONDS))

        // cancelAllScans returns a Deferred; awaiting it makes sure the cancel has been handled
        // before the scan result is read.
        io { sdk.cancelAllScans().await() }

        val result = io { scan.await() } as ScanResult.Success
        assertTrue(result.isCancelled)
        // At least one file was scanned before the callback stalled, and the cancel came before
        // all 200, so the count lies between 1 and 199.
        assertTrue("${result.scanCount}", result.scanCount in 1 until STALLED_FILES)
    }

    @Test
    fun isScanInProgress_isTrueOnlyWhileAScanRuns() {
        assertFalse(sdk.isScanInProgress())
        val (scan, started) = stalledDirectoryScan()
        assertTrue(started.await(60, TimeUnit.SECONDS))

        // True while the stalled scan holds its place, and false again only once the scan has been
        // cancelled and awaited.
        assertTrue(sdk.isScanInProgress())

        io { sdk.cancelAllScans().await() }
        io { scan.await() }
        assertFalse(sdk.isScanInProgress())
    }

    @Test
    fun releaseScanner_duringAScan_returnsOnceTheScanHasStopped() {
        val (_, started) = stalledDirectoryScan()
        assertTrue(started.await(60, TimeUnit.SECONDS))

        // The scan's Deferred is dropped; releaseScanner itself must wait until the scan stops, so
        // the busy flag is false straight after.
        io { sdk.releaseScanner() }

        assertFalse(sdk.isScanInProgress())
    }

    @Test
    fun enableTestMode_duringAScan_isRefusedAndKeepsTheSignatures() {
        val (scan, started) = stalledDirectoryScan()
        assertTrue(started.await(60, TimeUnit.SECONDS))

        // A running scan makes enableTestMode throw OtherScanIsInProgress. Afterwards test mode
        // stays off and the local version is still the one setUp downloaded.
        assertThrows(OtherScanIsInProgress::class.java) { io { sdk.enableTestMode(true) } }
        io { sdk.cancelAllScans().await() }
        io { scan.await() }

        assertFalse(sdk.isTestModeEnabled())
        assertEquals(SignaturesVersion(1, "1"), io { sdk.getSignaturesLocalVersion() })
    }

    @Test
    fun getScanProgress_followsAScanToTheEnd() {
        val dir = File(app.filesDir, "progress")
        repeat(3) { file("file$it.txt", "content $it", dir) }
        val seen = CopyOnWriteArrayList<ScanProgress>()
        // UNDISPATCHED starts collecting on the current thread before launch returns, so the
        // subscription exists before the scan begins.
        val collector = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
            sdk.getScanProgress().collect { seen += it }
        }

        io { sdk.scanFiles(dir) {} }

        // Emissions reach the collector on another thread, so this polls (up to 30 s) until the
        // third file's progress arrives before cancelling.
        waitUntil { seen.lastOrNull()?.scanCount == 3 }
        collector.cancel()
        assertEquals(ScanResultType.ON_DEMAND, seen.first().type)
        assertEquals(100, seen.last().percent)
    }

    @Test
    fun getScanResult_emitsTheResultOfAScan() {
        // Subscribes to the result stream before the scan, then expects the emitted result to
        // equal the one the call returned.
        val emitted = CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) {
            sdk.getScanResult().first()
        }

        val result = io { sdk.scanFiles(listOf(file("eicar.com", EICAR))) {} }

        assertEquals(result, io { emitted.await() })
    }

    @Test
    fun innerSdk_realtimeScanRunsOnItsOwnQueueWhileAnotherScanWaits() {
        val inner = sdk as InnerSDK
        val eicar = file("eicar.com", EICAR)
        val (scan, started) = stalledDirectoryScan()
        assertTrue(started.await(60, TimeUnit.SECONDS))

        // The REALTIME_SCAN type runs its scan while the stalled on-demand scan still runs, and
        // that scan stays in progress afterwards.
        val realtime = io { inner.scanFile(eicar, ScanMode.DEFAULT, ScanResultType.REALTIME_SCAN) } as ScanResult.Success

        assertEquals(listOf(eicar.path), realtime.detectedThreats.map { it.path })
        assertTrue(sdk.isScanInProgress())
        io { sdk.cancelAllScans().await() }
        io { scan.await() }
    }
}
