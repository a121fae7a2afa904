package com.cyvorio.pwendpointsdk

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.cyvorio.pwendpointsdk.contract.DetectedThreat
import com.cyvorio.pwendpointsdk.contract.PWEndpointSDK
import com.cyvorio.pwendpointsdk.contract.PangoAuthConfiguration
import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.contract.ScannerConfiguration
import com.cyvorio.pwendpointsdk.example.HostApp
import com.cyvorio.pwendpointsdk.stubs.StubBackend
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host set-up and the items the scan tests make: files, zips, APKs of installed apps, and a
 * directory scan held up by its progress callback. The SDK is signed in with the signatures of the
 * stand-in downloaded, unless [withSignatures] is false; scans run off the main thread.
 */
abstract class ScanTestBase {

    protected lateinit var app: Application
    protected lateinit var backend: StubBackend
    protected lateinit var sdk: PWEndpointSDK

    /** Whether the set-up downloads the signatures; the signature tests start without them. */
    protected open val withSignatures = true

    /**
     * The SDK is configured before it is initialised, and signed in before updateSignatures,
     * because the signature routes of the backend answer 401 without the access token the sign-in
     * gives.
     */
    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        backend = HostApp.start(app)
        sdk = PWEndpointSDK.build()
        sdk.configureSdk(ScannerConfiguration())
        // SDK calls that reach the backend are made off the main thread, through io.
        io {
            sdk.initialiseSdk(PangoAuthConfiguration(StubBackend.API_KEY, "scan-test"))
            sdk.signIn(StubBackend.USERNAME, StubBackend.PASSWORD)
            if (withSignatures) sdk.updateSignatures()
        }
    }

    @After
    fun tearDown() {
        // Each step has its own io and runCatching, so a step that throws, such as cancelling when
        // no scan runs, does not skip the later steps or backend.stop.
        io { runCatching { sdk.cancelAllScans().await() } }
        io { runCatching { sdk.dropCache() } }
        io { runCatching { sdk.releaseScanner() } }
        // The backend stops last, after the SDK calls that may still reach it.
        backend.stop()
    }

    /**
     * Starts a directory scan whose progress callback never returns, so the scan stops once the
     * progress buffer is full; the latch opens at the first progress.
     */
    protected fun stalledDirectoryScan(): Pair<Deferred<ScanResult>, CountDownLatch> {
        val dir = File(app.filesDir, "stalled")
        repeat(STALLED_FILES) { file("file$it.txt", "content $it", dir) }
        val started = CountDownLatch(1)
        // The scan runs in its own scope so this returns while the scan is stalled; the caller
        // awaits or cancels it.
        val scan = CoroutineScope(Dispatchers.IO).async {
            sdk.scanFiles(dir) {
                started.countDown()
                // Suspends until the scan's coroutine is cancelled, for example by cancelAllScans
                // in tearDown.
                awaitCancellation()
            }
        }
        return scan to started
    }

    protected fun waitUntil(condition: () -> Boolean) {
        // Polls every 20 ms and throws IllegalStateException "timed out" after 30 seconds.
        val deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30)
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Overwrites target and writes the entries in the order given.
     */
    protected fun zip(target: File, vararg entries: Pair<String, String>): File = target.apply {
        parentFile?.mkdirs()
        ZipOutputStream(outputStream()).use { out ->
            entries.forEach { (name, content) ->
                out.putNextEntry(ZipEntry(name))
                out.write(content.toByteArray())
                out.closeEntry()
            }
        }
    }

    /** An APK whose code is [dex]. */
    protected fun apk(name: String, dex: String): File =
        zip(File(app.filesDir, "apks/$name"), "AndroidManifest.xml" to "manifest of $name", "classes.dex" to dex)

    /** Installs a package whose APK is [apk], as the package manager would after an install. */
    protected fun installApp(packageName: String, apk: File, system: Boolean = false): ApplicationInfo {
        val info = ApplicationInfo().apply {
            this.packageName = packageName
            sourceDir = apk.absolutePath
            publicSourceDir = apk.absolutePath
            flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = info
        })
        // Returns the info as the package manager gives it back, which is what the SDK reads, not
        // the object built above.
        return app.packageManager.getApplicationInfo(packageName, 0)
    }

    /**
     * Throws ClassCastException if any threat is not a MaliciousApp; the result is sorted so the
     * order of the scan does not matter.
     */
    protected fun packages(result: ScanResult.Success): List<String> =
        result.detectedThreats.map { (it as DetectedThreat.MaliciousApp).packageName }.sorted()

    /** Runs an SDK call off the main thread and waits for it, as an app's worker thread would. */
    protected fun <T> io(block: suspend CoroutineScope.() -> T): T = runBlocking(Dispatchers.IO, block)

    protected fun file(name: String, content: String, dir: File = app.filesDir): File =
        File(dir, name).apply { parentFile?.mkdirs(); writeText(content) }

    protected fun names(result: ScanResult.Success): List<String> =
        result.detectedThreats.flatMap { it.threats }.map { it.virusName }.sorted()

    /**
     * Lowercase hex, two digits per byte: 32 characters, the form the backend keeps its hashes in.
     */
    protected fun md5(content: String): String =
        MessageDigest.getInstance("MD5").digest(content.toByteArray()).joinToString("") { "%02x".format(it) }

    protected companion object {
        /** The standard EICAR anti-virus test file. */
        const val EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!\$H+H*"
        const val STALLED_FILES = 200
    }
}
