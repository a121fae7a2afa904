/*
 * Each test starts from the signed-in SDK with signatures loaded. It reshapes that SDK through
 * configureSdk or the backend's hash list and then scans through io, which runs calls off the main
 * thread. Results are cast to ScanResult.Success and read through detectedThreats, names and
 * isClear, comparing the paths of files written under filesDir. The backend is set up fresh per
 * test, so a hash added with addBadHash affects only online checks made after it, which the mode
 * and cache tests rely on.
 */
package com.cyvorio.pwendpointsdk

import android.Manifest
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import com.cyvorio.pwendpointsdk.contract.DetectedThreat
import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.contract.ScannerConfiguration
import com.cyvorio.pwendpointsdk.contract.ScanOnMainThreadException
import com.cyvorio.pwendpointsdk.contract.SkipStrategy
import com.cyvorio.pwendpointsdk.contract.StoragePermissionIsNotGrantedException
import com.cyvorio.pwendpointsdk.repository.sendInChunks
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/**
 * The rules the scans follow: the skip strategy, the three modes when the server answers and when
 * it fails, the online check's chunks, the archive limits, the cache of files found clean, the
 * merging of online and offline detections, and auto-quarantine.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ScanRulesTest : ScanTestBase() {

    @Test
    fun scans_refuseTheMainThreadAndAMissingStoragePermission() {
        // In INSTRUMENTATION_TEST mode the main looper runs on its own thread. The posted block
        // therefore captures the exception itself, since a throw there would never reach the test
        // thread.
        val eicar = file("eicar.com", EICAR)
        var onMain: Throwable? = null
        val done = CountDownLatch(1)
        Handler(Looper.getMainLooper()).post {
            onMain = runCatching { runBlocking { sdk.scanFile(eicar) } }.exceptionOrNull()
            done.countDown()
        }
        assertTrue(done.await(30, TimeUnit.SECONDS))
        assertTrue(onMain is ScanOnMainThreadException)

        // The permission is revoked for the application, so the next scan, now off the main
        // thread, must fail on the permission check instead.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        assertThrows(StoragePermissionIsNotGrantedException::class.java) { io { sdk.scanFile(eicar) } }
    }

    @Test
    fun skipStrategy_leavesOutTheFilesAndAppsItNames() {
        // Skips eicar.skip by its extension and the app by its package name, although both hold
        // EICAR content.
        sdk.configureSdk(ScannerConfiguration(skipStrategy = object : SkipStrategy {
            override fun shouldSkipFile(file: File) = file.extension == "skip"
            override fun shouldSkipApp(appInfo: ApplicationInfo) = appInfo.packageName == "com.example.skipped"
        }))
        val dir = File(app.filesDir, "skip")
        file("eicar.skip", EICAR, dir)
        val eicar = file("eicar.com", EICAR, dir)
        val skipped = installApp("com.example.skipped", apk("skipped.apk", EICAR))

        val files = io { sdk.scanFiles(dir) {} } as ScanResult.Success
        val apps = io { sdk.scanApps(listOf(skipped)) {} } as ScanResult.Success

        // Of the two files in dir only eicar.com is counted. The skipped app leaves a size of 0
        // and no threats.
        assertEquals(1, files.totalScanSize)
        assertEquals(listOf(eicar.path), files.detectedThreats.map { it.path })
        assertEquals(0, apps.totalScanSize)
        assertTrue(apps.isClear())
    }

    @Test
    fun offlineMode_skipsTheServerThatDefaultModeAsks() {
        val content = "known to the server"
        // Only the server knows this hash. OFFLINE never asks it, so that file stays clear with
        // isScannedOnline false, while DEFAULT reports the server's name alone.
        backend.addBadHash(md5(content), "Server-Only")

        val offline = io { sdk.scanFile(file("offline", content), ScanMode.OFFLINE) } as ScanResult.Success
        val online = io { sdk.scanFile(file("online", content), ScanMode.DEFAULT) } as ScanResult.Success

        assertTrue(offline.isClear())
        assertFalse(offline.isScannedOnline)
        assertEquals(listOf("Server-Only"), names(online))
    }

    @Test
    fun serverFailure_keepsLocalResultsInDefaultModeAndFailsMaxMode() {
        val dir = File(app.filesDir, "server-down")
        val eicar = file("eicar.com", EICAR, dir)
        file("unknown", "a hash only the server could judge", dir)
        // With the server down, DEFAULT still returns the local EICAR hit and marks the result as
        // not scanned online. MAX returns ScanResult.Error rather than throwing, and the "$max"
        // message shows what came back instead.
        backend.stop()

        val default = io { sdk.scanFiles(dir, ScanMode.DEFAULT) {} } as ScanResult.Success
        val max = io { sdk.scanFiles(dir, ScanMode.MAX) {} }

        assertEquals(listOf(eicar.path), default.detectedThreats.map { it.path })
        assertFalse(default.isScannedOnline)
        assertTrue("$max", max is ScanResult.Error)
    }

    @Test
    fun onlineChunks_aCallbackThatThrowsAbortsWithoutFailingTheCaller() {
        var aborted: Throwable? = null

        // Three items are sent in chunks of one, and the progress callback throws on the first
        // chunk. The test expects that exception to go to onAbort and io to return normally.
        io {
            listOf(1, 2, 3).sendInChunks(
                chunkSize = 1,
                doWork = { it },
                onSuccess = { _, _ -> },
                onFailure = { _, _ -> },
                onAbort = { aborted = it },
                onProgress = { _, _ -> throw IllegalStateException("progress") },
            )
        }

        assertEquals("progress", aborted?.message)
    }

    @Test
    fun archiveLimits_decideWhichArchivesAreOpened() {
        // Builds an archive under filesDir whose only threat is the EICAR entry inside it, so a
        // clear result means the archive was not opened.
        val zipped = { name: String -> zip(File(app.filesDir, name), "eicar.com" to EICAR) }

        // Each configuration closes one way into the archive: zip scanning off, a zip size limit
        // of 10, or an APK size limit of 10. Each scan then comes back clear.
        sdk.configureSdk(ScannerConfiguration(enableZipScanning = false))
        assertTrue(scanClear(zipped("disabled.zip")))
        sdk.configureSdk(ScannerConfiguration(zipScanSizeLimit = 10))
        assertTrue(scanClear(zipped("too-big.zip")))
        sdk.configureSdk(ScannerConfiguration(scanApkSizeLimit = 10))
        assertTrue(scanClear(apk("too-big.apk", EICAR)))

        // A fresh ScannerConfiguration() brings back the defaults, under which both archives are
        // opened and flagged.
        sdk.configureSdk(ScannerConfiguration())
        assertFalse(scanClear(zipped("opened.zip")))
        assertFalse(scanClear(apk("opened.apk", EICAR)))
        val locale = Locale.getDefault()
        // Under the Turkish locale, a locale-sensitive lowercase turns "I" into a dotless i, so
        // ".ZIP" would no longer match "zip". The upper-case archive must still be opened.
        Locale.setDefault(Locale.forLanguageTag("tr-TR"))
        try {
            assertFalse(scanClear(zipped("OPENED.ZIP")))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun cleanFile_isNotScannedAgainUntilItsCacheGoes() {
        val content = "clean today, known bad tomorrow"
        val first = file("first", content)
        // The first scan finds the file clean while the server does not yet know its hash.
        assertTrue(scanClear(first))

        backend.addBadHash(md5(content), "Late-Verdict")

        // The same file stays clear after the server learns the hash, while a second path with
        // identical content is flagged. The clean-cache entry therefore belongs to the file, not
        // just to its content.
        assertTrue(scanClear(first))
        assertFalse(scanClear(file("second", content)))
    }

    @Test
    fun onlineAndOfflineDetections_mergeIntoOneThreatPerPath() {
        // The archive holds one entry known locally (EICAR) and one known only to the server.
        backend.addBadHash(md5("inner secret"), "Server-Only")
        val entries = arrayOf("eicar.com" to EICAR, "secret" to "inner secret")
        val mixed = zip(File(app.filesDir, "mixed.zip"), *entries)

        val online = io { sdk.scanFile(mixed) } as ScanResult.Success
        val offline = io { sdk.scanFile(zip(File(app.filesDir, "copy.zip"), *entries), ScanMode.OFFLINE) } as ScanResult.Success

        // The two detections inside mixed.zip come back as a single MaliciousFile for the
        // archive's path, carrying both names and marked as scanned online. The offline scan of a
        // copy sees only the local name.
        val threat = online.detectedThreats.single() as DetectedThreat.MaliciousFile
        assertEquals(mixed.path, threat.path)
        assertEquals(listOf("EICAR-Test-File", "Server-Only"), names(online))
        assertTrue(threat.isScannedOnline)
        assertEquals(listOf("EICAR-Test-File"), names(offline))
    }

    @Test
    fun autoQuarantine_quarantinesWhatAScanFinds() {
        // With auto-quarantine on, the detected file must leave its place and be listed by its
        // original path.
        sdk.configureSdk(ScannerConfiguration(enableAutoQuarantine = true))
        val eicar = file("eicar.com", EICAR)

        val result = io { sdk.scanFiles(listOf(eicar)) {} } as ScanResult.Success

        assertEquals(listOf(eicar.path), result.detectedThreats.map { it.path })
        assertFalse(eicar.exists())
        assertEquals(listOf(eicar.path), io { sdk.quarantineList() }.map { it.path })
    }

    /**
     * The cast throws ClassCastException if the scan returns ScanResult.Error.
     */
    private fun scanClear(target: File): Boolean = (io { sdk.scanFile(target) } as ScanResult.Success).isClear()
}
