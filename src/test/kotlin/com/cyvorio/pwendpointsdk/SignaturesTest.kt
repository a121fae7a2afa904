/*
 * Starts each test signed in but with no local database, then drives updates through
 * updateSignatures, requestUpdateSignatures and cancelUpdateSignatures. The backend's version
 * starts at 1 and rises by one with each addSignature, as the asserts show: one addition gives 2,
 * and 31 more give 33. A full zip download is told apart from an incremental update by counting
 * the WorkManager work infos tagged with each worker's class name. Versions are read through
 * getSignaturesLocalVersion and getInitialisationStatus, and the listener tests record every state
 * the SDK reports.
 */
package com.cyvorio.pwendpointsdk

import androidx.work.WorkManager
import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.contract.SignatureUpdateIsCancelledException
import com.cyvorio.pwendpointsdk.contract.SignatureUpdateListener
import com.cyvorio.pwendpointsdk.contract.SignaturesInitialisationState
import com.cyvorio.pwendpointsdk.contract.SignaturesUpdateException
import com.cyvorio.pwendpointsdk.contract.SignaturesVersion
import com.cyvorio.pwendpointsdk.contract.UnableToGetServerVersionException
import com.cyvorio.pwendpointsdk.signatures.SignaturesIncrementalUpdateWorker
import com.cyvorio.pwendpointsdk.signatures.VirusDatabaseZipDownloadWorker
import com.cyvorio.pwendpointsdk.stubs.StubBackend
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/**
 * The signature jobs of the SDK against the stand-in backend: versions, the first download, the
 * incremental update, the full reload past the threshold, the two-hour rule, cancellation, and the
 * state reported to the listener. WorkManager starts workers on the main looper, so the main
 * looper runs on its own thread here (as on a device) and the test thread waits for the SDK.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class SignaturesTest : ScanTestBase() {

    /**
     * Makes setUp sign in without downloading any signatures.
     */
    override val withSignatures = false

    @Test
    fun getSignaturesServerVersion_givesTheServersVersionOrAnErrorVersion() {
        // One added signature moves the server from version 1 to 2.
        backend.addSignature(md5("server version"), "Server-Version")

        assertEquals(SignaturesVersion(2, "2"), io { sdk.getSignaturesServerVersion() })

        backend.stop()
        // An unreachable server does not throw: the call returns a version with id 0 and the error
        // attached.
        val unreachable = io { sdk.getSignaturesServerVersion() }
        assertEquals(0L, unreachable.id)
        assertTrue(unreachable.error is UnableToGetServerVersionException)
    }

    @Test
    fun getSignaturesLocalVersion_isNoneBeforeAnyDownload() {
        assertEquals(SignaturesVersion.NONE, io { sdk.getSignaturesLocalVersion() })
        assertEquals(SignaturesInitialisationState.NotInitialized, sdk.getInitialisationStatus())
    }

    @Test
    fun updateSignatures_downloadsThenUpdatesThenReloadsTheZipPastTheThreshold() {
        // Counts are compared against a baseline, so work recorded earlier does not skew them.
        val downloads = works(VirusDatabaseZipDownloadWorker::class.java)

        io { sdk.updateSignatures() }
        assertEquals(SignaturesVersion(1, "1"), io { sdk.getSignaturesLocalVersion() })
        assertEquals(downloads + 1, works(VirusDatabaseZipDownloadWorker::class.java))

        // One new signature, a gap of 1, is applied without another zip download.
        backend.addSignature(md5("incremental"), "Incremental")
        io { sdk.updateSignatures() }
        assertEquals(SignaturesVersion(2, "2"), io { sdk.getSignaturesLocalVersion() })
        assertEquals(downloads + 1, works(VirusDatabaseZipDownloadWorker::class.java))

        // Moving from 2 to 33 is a gap of 31, which makes the update fetch the whole zip again.
        repeat(31) { backend.addSignature(md5("gap $it"), "Gap-$it") }
        io { sdk.updateSignatures() }
        assertEquals(SignaturesVersion(33, "33"), io { sdk.getSignaturesLocalVersion() })
        assertEquals(downloads + 2, works(VirusDatabaseZipDownloadWorker::class.java))
    }

    @Test
    fun updateSignatures_whoseZipReloadFails_keepsTheInstalledDatabase() {
        io { sdk.updateSignatures() }
        repeat(31) { backend.addSignature(md5("gap $it"), "Gap-$it") }
        // The 31-signature gap forces a zip reload, but the zip is no longer served. The update
        // must throw and leave version 1 installed.
        backend.databaseZipServed = false

        assertThrows(SignaturesUpdateException::class.java) { io { sdk.updateSignatures() } }
        assertEquals(SignaturesVersion(1, "1"), io { sdk.getSignaturesLocalVersion() })
    }

    @Test
    fun updateSignatures_keepsAnUpToDateDatabaseAndUpdatesIncrementallyAtTheThreshold() {
        io { sdk.updateSignatures() }
        val downloads = works(VirusDatabaseZipDownloadWorker::class.java)
        val increments = works(SignaturesIncrementalUpdateWorker::class.java)

        // Nothing new on the server means no incremental work is queued, and the state stays Ready
        // at version 1.
        io { sdk.updateSignatures() }
        assertEquals(increments, works(SignaturesIncrementalUpdateWorker::class.java))
        assertEquals(SignaturesInitialisationState.Ready(SignaturesVersion(1, "1")), sdk.getInitialisationStatus())

        // Going from 1 to 31 is a gap of 30, which is still applied incrementally, with no new zip
        // download.
        repeat(30) { backend.addSignature(md5("threshold $it"), "Threshold-$it") }
        io { sdk.updateSignatures() }
        assertEquals(SignaturesVersion(31, "31"), io { sdk.getSignaturesLocalVersion() })
        assertEquals(downloads, works(VirusDatabaseZipDownloadWorker::class.java))
        assertEquals(increments + 1, works(SignaturesIncrementalUpdateWorker::class.java))
    }

    @Test
    fun incrementalUpdate_addsAndDeletesSignaturesInTheEngine() {
        val eicar = file("eicar.com", EICAR)
        val added = file("added.bin", "a file the server learns about later")
        io { sdk.updateSignatures() }

        backend.addSignature(md5(added.readText()), "Added-Later")
        backend.removeSignature(StubBackend.EICAR_MD5)
        // One signature is added and EICAR's is removed. Offline scans then show the engine itself
        // changed, not just its version number.
        io { sdk.updateSignatures() }

        val addedResult = io { sdk.scanFile(added, ScanMode.OFFLINE) } as ScanResult.Success
        assertEquals(listOf("Added-Later"), addedResult.detectedThreats.flatMap { it.threats }.map { it.virusName })
        val eicarResult = io { sdk.scanFile(eicar, ScanMode.OFFLINE) } as ScanResult.Success
        assertTrue(eicarResult.isClear())
    }

    @Test
    fun requestUpdateSignatures_updatesOnceThenSkipsWithinTwoHours() {
        io { sdk.requestUpdateSignatures() }
        // The requested update finishes in the background, so this polls until the state becomes
        // Ready.
        waitUntil { sdk.getInitialisationStatus() is SignaturesInitialisationState.Ready }
        assertEquals(SignaturesVersion(1, "1"), io { sdk.getSignaturesLocalVersion() })

        backend.addSignature(md5("too soon"), "Too-Soon")
        // The server is at version 2 now, but a second request this soon leaves version 1 and the
        // Ready state unchanged.
        io { sdk.requestUpdateSignatures() }
        assertEquals(SignaturesInitialisationState.Ready(SignaturesVersion(1, "1")), sdk.getInitialisationStatus())
        assertEquals(SignaturesVersion(1, "1"), io { sdk.getSignaturesLocalVersion() })
    }

    @Test
    fun cancelUpdateSignatures_stopsTheFirstDownload() {
        val started = CountDownLatch(1)
        sdk.setSignaturesUpdateListener(object : SignatureUpdateListener {
            override fun onSignatureUpdateStateChange(state: SignaturesInitialisationState) {
                if (state is SignaturesInitialisationState.InProgress) started.countDown()
            }
        })
        // runCatching turns the update's failure into a value, so the cancellation can be checked
        // after awaiting.
        val update = CoroutineScope(Dispatchers.IO).async { runCatching { sdk.updateSignatures() } }
        assertTrue(started.await(30, TimeUnit.SECONDS))

        io { sdk.cancelUpdateSignatures() }

        val failure = io { update.await() }.exceptionOrNull()
        assertTrue("$failure", failure is SignatureUpdateIsCancelledException)
        val state = sdk.getInitialisationStatus()
        // The cancel must show up both as the thrown exception and as the Error state. The local
        // version stays NONE, so nothing from the partial download is installed.
        assertTrue("$state", (state as SignaturesInitialisationState.Error).error is SignatureUpdateIsCancelledException)
        assertEquals(SignaturesVersion.NONE, io { sdk.getSignaturesLocalVersion() })
    }

    @Test
    fun setSignaturesUpdateListener_seesProgressFractionsThenReadyThenError() {
        val states = CopyOnWriteArrayList<SignaturesInitialisationState>()
        sdk.setSignaturesUpdateListener(object : SignatureUpdateListener {
            override fun onSignatureUpdateStateChange(state: SignaturesInitialisationState) {
                states += state
            }
        })

        io { sdk.updateSignatures() }
        val ready = SignaturesInitialisationState.Ready(SignaturesVersion(1, "1"))
        // The first recorded state is NotInitialized and the last is Ready at version 1; every
        // InProgress fraction must lie within 0 to 1.
        assertEquals(SignaturesInitialisationState.NotInitialized, states.first())
        assertEquals(ready, states.last())
        assertEquals(ready, sdk.getInitialisationStatus())
        val fractions = states.filterIsInstance<SignaturesInitialisationState.InProgress>().map { it.progress }
        assertTrue("$fractions", fractions.isNotEmpty() && fractions.all { it in 0.0..1.0 })

        backend.stop()
        // With the server down, the failed update must leave an Error state that the listener saw
        // last and that getInitialisationStatus also returns.
        assertThrows(SignaturesUpdateException::class.java) { io { sdk.updateSignatures() } }
        val error = states.last() as SignaturesInitialisationState.Error
        assertNotNull(error.error)
        assertEquals(error, sdk.getInitialisationStatus())
    }

    /**
     * WorkManager tags each request with its worker's class name. get() blocks until the list of
     * work infos is ready, and every state counts, finished work included.
     */
    private fun works(worker: Class<*>): Int =
        WorkManager.getInstance(app).getWorkInfosByTag(worker.name).get().size
}
