/*
 * Builds PWEndpointSDK against the StubBackend that HostApp.start launches, and checks the
 * SDK-wide settings and life cycle that are not tied to an account. Each test runs its calls
 * through io, which blocks on Dispatchers.IO until they finish. The log tests read back the file
 * from getLogFile, using getScanResultById only for the line it logs with its id. tearDown turns
 * off file logging, puts back the default ScannerConfiguration and releases the scanner, because
 * the tests change these. The notification test calls the util helpers directly and reads the
 * posted result through Robolectric's NotificationManager shadow.
 */
package com.cyvorio.pwendpointsdk

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.graphics.drawable.GradientDrawable
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.cyvorio.pwendpointsdk.contract.LogLevel
import com.cyvorio.pwendpointsdk.contract.PWEndpointSDK
import com.cyvorio.pwendpointsdk.contract.PWEndpointSdkEvent
import com.cyvorio.pwendpointsdk.contract.PangoAuthConfiguration
import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.contract.ScannerConfiguration
import com.cyvorio.pwendpointsdk.example.HostApp
import com.cyvorio.pwendpointsdk.stubs.StubBackend
import com.cyvorio.pwendpointsdk.util.NotificationConstants
import com.cyvorio.pwendpointsdk.util.buildAvNotification
import com.cyvorio.pwendpointsdk.util.createChannel
import com.cyvorio.pwendpointsdk.util.displayAvNotification
import com.cyvorio.pwendpointsdk.util.getSmallAppIcon
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/**
 * The SDK's front through PWEndpointSDK.build(): the event stream, configureSdk, getVersion, the
 * log file and releaseScanner; and the notification helpers.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class FrontTest {

    private lateinit var app: Application
    private lateinit var backend: StubBackend
    private lateinit var sdk: PWEndpointSDK

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        backend = HostApp.start(app)
        sdk = PWEndpointSDK.build()
    }

    @After
    fun tearDown() {
        // Each reset has its own runCatching, so one that fails does not skip the others or
        // backend.stop.
        io {
            runCatching { sdk.enableLogToFile(false) }
            runCatching { sdk.configureSdk(ScannerConfiguration()) }
            runCatching { sdk.releaseScanner() }
        }
        backend.stop()
    }

    @Test
    fun getVersion_isTheVersionTheBuildWritesIntoTheManifest() {
        // The expected value is the version written into the manifest for this build.
        assertEquals("1.0.0", sdk.getVersion())
    }

    @Test
    fun getEventStream_givesInitializedOnceInitialiseSdkHasRun() = io {
        // UNDISPATCHED runs the async body at once up to its first suspension, so this collector
        // is already waiting before initialiseSdk runs.
        val subscribedBefore = async(start = CoroutineStart.UNDISPATCHED) { sdk.getEventStream().first() }

        sdk.initialiseSdk(CONFIGURATION)

        // A collector that was already waiting receives INITIALIZED.
        assertEquals(PWEndpointSdkEvent.INITIALIZED, subscribedBefore.await())
        // A collector that subscribes later gets it as well.
        assertEquals(PWEndpointSdkEvent.INITIALIZED, sdk.getEventStream().first())
    }

    @Test
    fun configureSdk_appliesTheLogLevel() = io {
        sdk.initialiseSdk(CONFIGURATION)
        sdk.enableLogToFile(true)
        // Sets ERROR level before the call, so the call's own log line, which is below ERROR, is
        // left out of the file.
        sdk.configureSdk(ScannerConfiguration(logLevel = LogLevel.ERROR))
        sdk.getScanResultById("at-error")

        assertFalse(logLines().any { it.endsWith("getScanResultById, id = at-error") })

        // Going back to DEBUG makes the same kind of line appear, which shows the level is applied
        // each time configureSdk runs.
        sdk.configureSdk(ScannerConfiguration(logLevel = LogLevel.DEBUG))
        sdk.getScanResultById("after-debug")

        assertTrue(logLines().any { it.endsWith("getScanResultById, id = after-debug") })
    }

    @Test
    fun enableLogToFile_keepsTheFileUnderItsLimitAndTurningItOffRemovesTheFile() = io {
        sdk.initialiseSdk(CONFIGURATION)
        // Caps the log file at 2048 bytes.
        sdk.enableLogToFile(true, fileSizeLimit = 2048)

        // Each line ends in text such as "getScanResultById, id = id-0", at least 28 characters,
        // so 100 calls write at least 2800 bytes, more than the cap.
        repeat(100) { sdk.getScanResultById("id-$it") }
        val file = sdk.getLogFile()!!

        // The file stays within 1 to 2048 bytes: the newest line (id-99) is kept and the oldest
        // (id-0) is dropped; endsWith keeps id-10 and the like from counting as id-0.
        assertTrue(file.length() in 1..2048)
        assertTrue(logLines().any { it.endsWith("getScanResultById, id = id-99") })
        assertFalse(logLines().any { it.endsWith("id = id-0") })

        sdk.enableLogToFile(false)

        // Turning file logging off deletes the file itself.
        assertFalse(file.exists())
    }

    @Test
    fun releaseScanner_leavesTheNextBuildANewSdkThatScansAgain() = io {
        signedInWithSignatures()
        val eicar = File(app.filesDir, "eicar.com").apply { writeText(EICAR) }

        // Releases the scanner first; the next build then has to give a different instance, which
        // the test signs in again and scans with.
        sdk.releaseScanner()
        val released = sdk
        sdk = PWEndpointSDK.build()
        signedInWithSignatures()
        val result = sdk.scanFile(eicar, ScanMode.OFFLINE) as ScanResult.Success

        assertNotSame(released, sdk)
        assertEquals(listOf(eicar.path), result.detectedThreats.map { it.path })
    }

    @Test
    fun notificationHelpers_postTheThreatNotificationOnTheChannelInPlaceOfTheOngoingOne() {
        val manager = NotificationManagerCompat.from(app)
        manager.createChannel()
        val ongoing = app.buildAvNotification()
        // Posts the ongoing notification under NOTIFICATION_ID first.
        manager.notify(NotificationConstants.NOTIFICATION_ID, ongoing)

        // The threat notification goes out under the same id, so it replaces the ongoing one and
        // the count stays at 1.
        app.displayAvNotification(manager)

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(NotificationConstants.NOTIFICATION_ID)
        assertEquals(1, manager.activeNotifications.size)
        assertEquals(NotificationConstants.CHANNEL_ID, manager.getNotificationChannel(posted.channelId)?.id)
        // The flag check is on the first, ongoing notification and not on the posted one.
        assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(app.getString(R.string.notification_title), NotificationCompat.getContentTitle(ongoing))
        assertEquals(app.getString(R.string.virus_found), NotificationCompat.getContentTitle(posted))
        assertEquals(app.getString(R.string.please_scan), NotificationCompat.getContentText(posted))
        assertEquals(R.drawable.ic_threat, posted.smallIcon.resId)
        assertEquals(NotificationConstants.CHANNEL_NAME, manager.getNotificationChannel(NotificationConstants.CHANNEL_ID)?.name)

        // Gives the app a 48 by 48 drawable icon; getSmallAppIcon turns it into a bitmap icon.
        shadowOf(app.packageManager).setApplicationIcon(app.packageName, GradientDrawable().apply { setSize(48, 48) })
        assertEquals(IconCompat.TYPE_BITMAP, app.getSmallAppIcon().type)
    }

    private suspend fun signedInWithSignatures() {
        sdk.initialiseSdk(CONFIGURATION)
        sdk.signIn(StubBackend.USERNAME, StubBackend.PASSWORD)
        sdk.updateSignatures()
    }

    /**
     * Gives an empty list while the log file doesn't exist yet.
     */
    private suspend fun logLines(): List<String> =
        sdk.getLogFile()!!.takeIf { it.exists() }?.readLines().orEmpty()

    /** Runs SDK calls off the main thread and waits for them, as an app's worker thread would. */
    private fun <T> io(block: suspend CoroutineScope.() -> T): T = runBlocking(Dispatchers.IO, block)

    /**
     * Each test begins from a fresh SDK object, but these values are shared by every test.
     */
    private companion object {
        val CONFIGURATION = PangoAuthConfiguration(StubBackend.API_KEY, "front-test")
        const val EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!\$H+H*"
    }
}
