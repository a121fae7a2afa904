package com.cyvorio.pwendpointsdk.example

import com.cyvorio.pwendpointsdk.contract.PWEndpointSDK
import com.cyvorio.pwendpointsdk.contract.PangoAuthConfiguration
import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.stubs.StubBackend
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/**
 * The example host app, run under Robolectric by
 * `mvn -B test -Dtest=ExampleApp -Dscan.dir=/path/to/a/directory`.
 *
 * It does what an app does with the SDK: [HostApp] sets the process up (the stand-in server, the
 * backend setting, WorkManager, the storage permission, PwSdkContextHolder), then the app builds the
 * SDK, initialises it with a PangoAuthConfiguration, signs in, updates the signatures, scans the
 * directory named by `scan.dir` from a worker thread and prints the result and each threat found.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST) // the main looper runs on its own thread, as in an app
class ExampleApp {

    @Test
    fun scanDirectory() {
        // Read before the backend starts, so a missing scan.dir fails the test with this message
        // and leaves no server running.
        val directory = File(
            requireNotNull(System.getProperty("scan.dir")) { "Name the directory to scan: -Dscan.dir=/path" }
        )
        // Started outside the try, so the finally only runs once there is a server to stop.
        val backend = HostApp.start(RuntimeEnvironment.getApplication())
        try {
            // Scans refuse the main thread, which is the test thread here: the app's work runs on IO.
            val result = runBlocking(Dispatchers.IO) {
                // Initialisation comes first, sign-in precedes the update, and updateSignatures is
                // awaited, so the scan runs against the signatures it just fetched.
                val sdk = PWEndpointSDK.build()
                sdk.initialiseSdk(PangoAuthConfiguration(StubBackend.API_KEY, "Example"))
                println("SDK ${sdk.getVersion()} initialised")
                sdk.signIn(StubBackend.USERNAME, StubBackend.PASSWORD)
                println("Signed in: ${sdk.getPangoAuthUserStatus()}")
                sdk.updateSignatures()
                println("Signatures: ${sdk.getSignaturesLocalVersion().versionName}")
                println("Scanning ${directory.absolutePath}")
                // The empty lambda drops progress reports; the call suspends until the queued
                // scan's result is ready.
                sdk.scanFiles(directory) {}
            }
            when (result) {
                is ScanResult.Success -> {
                    println(
                        "Scanned ${result.scanCount} files in ${result.scanningTime}, " +
                            "${result.detectedThreats.size} threats (id ${result.id})"
                    )
                    // With no threats found, nothing is printed after the summary line.
                    result.detectedThreats.forEach { threat ->
                        println("  ${threat.path}: ${threat.threats.joinToString { it.virusName }}")
                    }
                }
                is ScanResult.Error -> println("Scan failed: ${result.error}")
            }
        } finally {
            // Runs even when a step above throws, so a failed run leaves no backend listening.
            backend.stop()
        }
    }
}
