package com.cyvorio.pwendpointsdk

import com.cyvorio.pwendpointsdk.contract.PWEndpointSDK
import com.cyvorio.pwendpointsdk.contract.PangoAuthConfiguration
import com.cyvorio.pwendpointsdk.contract.SignaturesVersion
import com.cyvorio.pwendpointsdk.example.HostApp
import com.cyvorio.pwendpointsdk.stubs.StubBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: a host app sets up as [HostApp] does, builds the SDK, signs in with the stand-in's
 * user and reads the signatures version the server has.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var backend: StubBackend

    @Before
    fun setUp() {
        backend = HostApp.start(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun signedInSdkReadsTheServerSignaturesVersion() = runBlocking(Dispatchers.IO) {
        val sdk = PWEndpointSDK.build()
        sdk.initialiseSdk(PangoAuthConfiguration(StubBackend.API_KEY, "StartTest"))
        sdk.signIn(StubBackend.USERNAME, StubBackend.PASSWORD)
        backend.addSignature("0cc175b9c0f1b6a831c399e269772661", "Start.Test")

        assertEquals(SignaturesVersion(2, "2"), sdk.getSignaturesServerVersion())
    }
}
