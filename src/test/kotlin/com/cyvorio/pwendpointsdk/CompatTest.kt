/*
 * Exercises PWEndpointSDKCompat, where each SDK job is a plain blocking call, against the
 * StubBackend that HostApp.start launches. Every SDK call runs on one single-thread executor
 * through onWorker, which waits up to 120 s for the result. setUp initialises, signs in and
 * fetches signatures on that worker, so each test starts signed in with signatures ready. The
 * cancel test uses a second executor for a long directory scan, waits on a latch until the scan
 * reports progress, and then cancels it from the worker.
 */
package com.cyvorio.pwendpointsdk

import android.app.Application
import com.cyvorio.pwendpointsdk.contract.PWEndpointSDKCompat
import com.cyvorio.pwendpointsdk.contract.PWEndpointSdkEvent
import com.cyvorio.pwendpointsdk.contract.PangoAuthConfiguration
import com.cyvorio.pwendpointsdk.contract.PangoAuthUserStatus
import com.cyvorio.pwendpointsdk.contract.QuarantineResult
import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.contract.SignaturesInitialisationState
import com.cyvorio.pwendpointsdk.example.HostApp
import com.cyvorio.pwendpointsdk.stubs.StubBackend
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode

/**
 * The blocking wrapper through PWEndpointSDKCompat.build(), called from a worker thread as a Java
 * app would: each call gives what the core gives, quarantineThreats stays cold until collected,
 * and the Future of cancelAllScans completes once the scans have stopped.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class CompatTest {

    private lateinit var app: Application
    private lateinit var backend: StubBackend
    private lateinit var sdk: PWEndpointSDKCompat
    /**
     * One thread means every SDK call made through onWorker runs in turn, never two at once.
     */
    private val worker = Executors.newSingleThreadExecutor()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        backend = HostApp.start(app)
        sdk = PWEndpointSDKCompat.build()
        onWorker {
            sdk.initialiseSdk(PangoAuthConfiguration(StubBackend.API_KEY, "compat-test"))
            sdk.signIn(StubBackend.USERNAME, StubBackend.PASSWORD)
            sdk.updateSignatures()
        }
    }

    @After
    fun tearDown() {
        // The worker is shut down only after releaseScanner has run on it, and the backend is
        // stopped last.
        onWorker { runCatching { sdk.releaseScanner() } }
        worker.shutdown()
        backend.stop()
    }

    @Test
    fun blockingCalls_giveWhatTheCoreGives() = onWorker {
        // Writes the EICAR test string into the app's files directory; the offline scan is
        // expected to detect it.
        val eicar = File(app.filesDir, "eicar.com").apply { writeText(EICAR) }

        // getEventStream still returns a flow here, so runBlocking collects its first event on the
        // worker thread.
        assertEquals(PWEndpointSdkEvent.SIGNED_IN, runBlocking { sdk.getEventStream().first() })
        assertEquals(PangoAuthUserStatus.SIGNED_IN, sdk.getPangoAuthUserStatus())
        val local = sdk.getSignaturesLocalVersion()
        // After the updateSignatures call in setUp, the local version equals the server's, and
        // Ready carries that same value.
        assertEquals(sdk.getSignaturesServerVersion(), local)
        assertEquals(SignaturesInitialisationState.Ready(local), sdk.getInitialisationStatus())

        // The cast fails the test on any result other than Success, and single() requires exactly
        // one detected threat.
        val threat = (sdk.scanFile(eicar, ScanMode.OFFLINE) as ScanResult.Success).detectedThreats.single()
        assertEquals(listOf(threat), sdk.getAllDetectedThreats())
        assertEquals(QuarantineResult.Completed(threat), sdk.quarantineSingleThreat(threat))
        assertEquals(listOf(eicar.path), sdk.quarantineList().map { it.path })
        assertTrue(sdk.recoverAndIgnoreFileFromQuarantine(eicar.path))
        // Recovering from quarantine puts the file back with its content unchanged, and the next
        // line checks it lands on the ignore list.
        assertEquals(EICAR, eicar.readText())
        assertEquals(listOf(eicar.path), sdk.ignoreList().map { it.path })

        // A second scan of the now-ignored file still returns Success; the empty lambda is the
        // progress callback.
        val result = sdk.scanFiles(listOf(eicar), ScanMode.OFFLINE) {} as ScanResult.Success
        assertEquals(result.id, sdk.getScanResultById(result.id)?.id)
        assertFalse(sdk.isScanInProgress())

        sdk.enableLogToFile(true)
        sdk.signOut()
        // While logging to a file is on, the sign-out message appears in that file.
        assertTrue(sdk.getLogFile().readText().contains("User signed out successfully"))
        sdk.enableLogToFile(false)
        assertEquals(PangoAuthUserStatus.SIGNED_OUT, sdk.getPangoAuthUserStatus())
    }

    @Test
    fun quarantineThreats_quarantinesNothingUntilTheFlowIsCollected() = onWorker {
        val eicar = File(app.filesDir, "eicar.com").apply { writeText(EICAR) }
        val threat = (sdk.scanFile(eicar, ScanMode.OFFLINE) as ScanResult.Success).detectedThreats.single()

        val flow = sdk.quarantineThreats(listOf(threat))

        // Merely getting the flow has moved nothing: the file is still in place and the quarantine
        // list is empty.
        assertTrue(eicar.exists())
        assertTrue(sdk.quarantineList().isEmpty())

        // Collecting the flow is what runs the quarantine.
        val results = runBlocking { flow.toList() }

        assertTrue(QuarantineResult.Completed(threat) in results)
        assertFalse(eicar.exists())
        assertEquals(listOf(eicar.path), sdk.quarantineList().map { it.path })
    }

    @Test
    fun cancelAllScans_givesAFutureThatCompletesOnceTheScansHaveStopped() {
        val directory = File(app.filesDir, "many").apply { mkdirs() }
        // 400 small files, so the scan has enough work to be cancelled partway through.
        repeat(400) { File(directory, "clean-$it.txt").writeText("clean file $it") }
        val started = CountDownLatch(1)
        val scanner = Executors.newSingleThreadExecutor()
        val scan = scanner.submit(Callable {
            sdk.scanFiles(directory, ScanMode.OFFLINE) {
                // Opens the latch on the first progress callback; each callback then sleeps 20 ms,
                // which keeps the scan running long enough to cancel.
                started.countDown()
                Thread.sleep(20)
            }
        })
        // Waits until the scan has really begun, so the cancel below reaches a running scan.
        assertTrue(started.await(60, TimeUnit.SECONDS))

        // get blocks until the returned Future completes, up to 60 s.
        onWorker { sdk.cancelAllScans().get(60, TimeUnit.SECONDS) }

        assertFalse(sdk.isScanInProgress())
        val result = scan.get(60, TimeUnit.SECONDS) as ScanResult.Success
        // A cancelled scan still returns Success, with isCancelled set.
        assertTrue(result.isCancelled)
        scanner.shutdown()
    }

    /** Runs [block] on a worker thread and waits for it; scans refuse the main thread. */
    private fun <T> onWorker(block: () -> T): T = worker.submit(Callable { block() }).get(120, TimeUnit.SECONDS)

    private companion object {
        // The EICAR test string; the backslash and the dollar signs are escaped for Kotlin.
        const val EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!\$H+H*"
    }
}
