/*
 * Drives the public PWEndpointSDK against the StubBackend that HostApp.start launches for each
 * test, and reads the account state three ways: getPangoAuthUserStatus, the first item of
 * getEventStream, and whether authorised calls such as getSignaturesServerVersion or
 * updateSignatures succeed. Every suspend call goes through io, which blocks the test thread on
 * Dispatchers.IO until the call is done, so each assertion sees the finished result. setUp must
 * start the backend before building the SDK, and tearDown releases the scanner before stopping
 * that backend. Failures that may come wrapped are checked by walking the whole cause chain with
 * causesOf.
 */
package com.cyvorio.pwendpointsdk

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import com.cyvorio.pwendpointsdk.contract.DeviceActivationFailedException
import com.cyvorio.pwendpointsdk.contract.InvalidCredentialsException
import com.cyvorio.pwendpointsdk.contract.NoInternetConnectionException
import com.cyvorio.pwendpointsdk.contract.PWEndpointSDK
import com.cyvorio.pwendpointsdk.contract.PWEndpointSdkEvent
import com.cyvorio.pwendpointsdk.contract.PangoAuthConfiguration
import com.cyvorio.pwendpointsdk.contract.PangoAuthUserStatus
import com.cyvorio.pwendpointsdk.contract.UnauthorisedException
import com.cyvorio.pwendpointsdk.contract.UserNotSignedInException
import com.cyvorio.pwendpointsdk.debug.SdkDebugUtils
import com.cyvorio.pwendpointsdk.example.HostApp
import com.cyvorio.pwendpointsdk.security.EncryptedAuthTokenStorage
import com.cyvorio.pwendpointsdk.stubs.StubBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import retrofit2.HttpException

/**
 * The account jobs against the stand-in backend: Pango sign in and out, the user status and its
 * events, resetAuth, the company licence that the licence stand-in refuses, test mode choosing the
 * DEV or PROD backend, and the token refresh that SdkDebugUtils provokes.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class AccountTest {

    private lateinit var app: Application
    private lateinit var backend: StubBackend
    private lateinit var sdk: PWEndpointSDK
    /**
     * JUnit makes a new test object for each test method, so each test gets its own configuration.
     */
    private val pango = PangoAuthConfiguration(StubBackend.API_KEY, "account-test")

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // The returned StubBackend is the one the SDK talks to in this test; later assertions
        // compare against its version.
        backend = HostApp.start(app)
        sdk = PWEndpointSDK.build()
    }

    @After
    fun tearDown() {
        // runCatching keeps a failing releaseScanner from skipping backend.stop, so the backend is
        // stopped even when a test never got the scanner going.
        io { runCatching { sdk.releaseScanner() } }
        backend.stop()
    }

    @Test
    fun initialiseSdk_withPangoConfiguration_configuresSignedOut() {
        // Before initialiseSdk has run, the status is NOT_CONFIGURED.
        assertEquals(PangoAuthUserStatus.NOT_CONFIGURED, sdk.getPangoAuthUserStatus())

        io { sdk.initialiseSdk(pango) }

        assertEquals(PangoAuthUserStatus.SIGNED_OUT, sdk.getPangoAuthUserStatus())
        // After initialiseSdk, the first event the stream gives is INITIALIZED.
        assertEquals(PWEndpointSdkEvent.INITIALIZED, io { sdk.getEventStream().first() })
    }

    @Test
    fun signIn_withTheRightPassword_signsInAndOpensAuthorisedCalls() {
        io { sdk.initialiseSdk(pango) }

        io { sdk.signIn(StubBackend.USERNAME, StubBackend.PASSWORD) }

        assertEquals(PangoAuthUserStatus.SIGNED_IN, sdk.getPangoAuthUserStatus())
        // Together with the INITIALIZED check above, this shows first() gives the latest event:
        // here SIGNED_IN, not INITIALIZED.
        assertEquals(PWEndpointSdkEvent.SIGNED_IN, io { sdk.getEventStream().first() })
        val version = io { sdk.getSignaturesServerVersion() }
        // A null error together with an id equal to backend.version shows the authorised call
        // reached this backend with the new token.
        assertNull(version.error)
        assertEquals(backend.version, version.id)
    }

    @Test
    fun tokenStorage_overABrokenStoredKeyset_replacesItAndKeepsTheTokensStoredAfter() {
        // Overwrites the stored keyset in the SDK's preferences with an unusable value before any
        // storage object exists.
        app.getSharedPreferences("av_auth_prefs", Context.MODE_PRIVATE).edit().putString("av_keyset", "").commit()

        EncryptedAuthTokenStorage(app).apply {
            storeAccessToken("access")
            storeRefreshToken("refresh")
        }

        // A second, fresh storage object reads the token, so the value has to come back from what
        // the first one persisted.
        assertEquals("access", EncryptedAuthTokenStorage(app).getAccessToken())
    }

    @Test
    fun signIn_withAWrongPassword_throwsInvalidCredentials() {
        io { sdk.initialiseSdk(pango) }

        assertThrows(InvalidCredentialsException::class.java) {
            io { sdk.signIn(StubBackend.USERNAME, "wrong") }
        }
        // A refused sign-in leaves the status at SIGNED_OUT.
        assertEquals(PangoAuthUserStatus.SIGNED_OUT, sdk.getPangoAuthUserStatus())
    }

    @Test
    fun signIn_offline_throwsNoInternetConnection() {
        io { sdk.initialiseSdk(pango) }
        // Clears the Robolectric active network after initialiseSdk, so only signIn runs without a
        // connection.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

        assertThrows(NoInternetConnectionException::class.java) {
            io { sdk.signIn(StubBackend.USERNAME, StubBackend.PASSWORD) }
        }
    }

    @Test
    fun signOut_signsOutAndAsksToSignInAgain() {
        io {
            sdk.initialiseSdk(pango)
            sdk.signIn(StubBackend.USERNAME, StubBackend.PASSWORD)
            sdk.signOut()
        }

        assertEquals(PangoAuthUserStatus.SIGNED_OUT, sdk.getPangoAuthUserStatus())
        // The stream now gives SIGNED_OUT, the latest event, rather than an earlier one.
        assertEquals(PWEndpointSdkEvent.SIGNED_OUT, io { sdk.getEventStream().first() })
        // updateSignatures needs a signed-in user, so the failure must carry
        // UserNotSignedInException somewhere in its cause chain.
        assertFailsWithCause<UserNotSignedInException> { sdk.updateSignatures() }
    }

    @Test
    fun resetAuth_forgetsTheConfigurationAndTheTokens() {
        io {
            sdk.initialiseSdk(pango)
            sdk.signIn(StubBackend.USERNAME, StubBackend.PASSWORD)
        }

        // resetAuth is called directly, outside io.
        sdk.resetAuth()

        assertEquals(PangoAuthUserStatus.NOT_CONFIGURED, sdk.getPangoAuthUserStatus())
        io { sdk.initialiseSdk(pango) }
        // Initialising again gives SIGNED_OUT rather than SIGNED_IN, which shows the tokens went
        // along with the configuration.
        assertEquals(PangoAuthUserStatus.SIGNED_OUT, sdk.getPangoAuthUserStatus())
    }

    @Test
    fun initialiseSdk_withACompanyLicence_refusedByTheLicenceServer_failsTheNextCallThatNeedsIt() {
        // initialiseSdk itself succeeds with the licence string; the refusal only shows on the
        // next call that needs it.
        io { sdk.initialiseSdk("company-licence") }

        val causes = causesOf { sdk.updateSignatures() }

        assertTrue("$causes", causes.any { it is DeviceActivationFailedException })
        // Either the SDK's UnauthorisedException or a raw retrofit HttpException with HTTP code
        // 403 counts as the refusal.
        assertTrue("$causes", causes.any { it is UnauthorisedException || (it as? HttpException)?.code() == 403 })
        // After the refusal, no tokens are left stored.
        assertFalse(EncryptedAuthTokenStorage(app).isAuthenticated())
    }

    @Test
    fun enableTestMode_choosesTheDevBackend_andBackToProd() {
        val devBackend = StubBackend()
        // A second StubBackend with its own URL serves as the DEV side, while the backend from
        // setUp serves as PROD.
        val devUrl = devBackend.start()
        try {
            // Gives the DEV backend a signature that the PROD backend lacks.
            devBackend.addSignature("0123456789abcdef0123456789abcdef", "Dev-Only")
            // The DEV URLs go into the application meta-data before initialiseSdk and
            // enableTestMode run, so either call can read them.
            setMetaData("com.cyvorio.pwendpointsdk/.dev_backend_url", devUrl)
            setMetaData("com.cyvorio.pwendpointsdk/.dev_auth_url", devUrl)
            io { sdk.initialiseSdk(pango) }

            io { sdk.enableTestMode(true) }
            assertTrue(sdk.isTestModeEnabled())
            io { sdk.signIn(StubBackend.USERNAME, StubBackend.PASSWORD) }
            // The version now comes from devBackend, so authorised calls went to the DEV URL.
            assertEquals(devBackend.version, io { sdk.getSignaturesServerVersion() }.id)

            io { sdk.enableTestMode(false) }
            assertFalse(sdk.isTestModeEnabled())
            // Switching the mode back signs the user out, so the next line has to sign in again,
            // this time against PROD.
            assertEquals(PangoAuthUserStatus.SIGNED_OUT, sdk.getPangoAuthUserStatus())
            io { sdk.signIn(StubBackend.USERNAME, StubBackend.PASSWORD) }
            assertEquals(backend.version, io { sdk.getSignaturesServerVersion() }.id)
        } finally {
            // Runs in finally, so the extra backend stops even when an assertion above fails.
            devBackend.stop()
        }
    }

    @Test
    fun expireAuthToken_theNextAuthorisedCallRefreshesTheTokenAndGoesOn() {
        io {
            sdk.initialiseSdk(pango)
            sdk.signIn(StubBackend.USERNAME, StubBackend.PASSWORD)
        }

        SdkDebugUtils.expireAuthToken()
        val version = io { sdk.getSignaturesServerVersion() }

        assertNull(version.error)
        assertEquals(backend.version, version.id)
        // The refresh happens inside the call: it succeeds and the user stays SIGNED_IN.
        assertEquals(PangoAuthUserStatus.SIGNED_IN, sdk.getPangoAuthUserStatus())
    }

    @Test
    fun corruptRefreshToken_withTheAccessTokenExpired_asksToSignInAgain() {
        io {
            sdk.initialiseSdk(pango)
            sdk.signIn(StubBackend.USERNAME, StubBackend.PASSWORD)
        }
        SdkDebugUtils.corruptRefreshToken()
        // While the access token is still valid, the corrupt refresh token goes unnoticed and the
        // call succeeds.
        assertNull(io { sdk.getSignaturesServerVersion() }.error)

        SdkDebugUtils.expireAuthToken()

        // Once the access token has expired, the refresh can't work: the call returns an error,
        // and the user is signed out.
        assertTrue(io { sdk.getSignaturesServerVersion() }.error != null)
        assertEquals(PangoAuthUserStatus.SIGNED_OUT, sdk.getPangoAuthUserStatus())
        assertFailsWithCause<UserNotSignedInException> { sdk.updateSignatures() }
    }

    /** The SDK may wrap the error of a job in its own exception; the cause must be among them. */
    private inline fun <reified E : Throwable> assertFailsWithCause(noinline call: suspend CoroutineScope.() -> Unit) {
        val causes = causesOf(call)
        // E is reified, so the check tests each cause's runtime type; on failure the message lists
        // the whole chain.
        assertTrue("$causes", causes.any { it is E })
    }

    /**
     * Takes the call's exception, if any, and follows cause links until null. A wrapper whose
     * cause is UserNotSignedInException gives [wrapper, UserNotSignedInException]; a call that
     * succeeds gives an empty list, so any check on it fails.
     */
    private fun causesOf(call: suspend CoroutineScope.() -> Unit): List<Throwable> =
        generateSequence(runCatching { io(call) }.exceptionOrNull()) { it.cause }.toList()

    private fun setMetaData(key: String, value: String) {
        // Edits the package info Robolectric holds for this app, so later reads of the application
        // meta-data see the new key.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        info.metaData.putString(key, value)
    }

    /**
     * Blocks the calling thread on Dispatchers.IO until block returns, and passes on its value or
     * its exception.
     */
    private fun <T> io(block: suspend CoroutineScope.() -> T): T = runBlocking(Dispatchers.IO, block)
}
