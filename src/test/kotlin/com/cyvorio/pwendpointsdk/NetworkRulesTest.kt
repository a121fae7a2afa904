/*
 * Checks how the SDK's network layer reacts to errors by sending real Retrofit calls to a JDK
 * HttpServer on loopback. The server answers every request with the current value of status and
 * records the Authorization header it received. Each test builds a RetrofitProvider and, where
 * needed, layers AuthInterceptor and AvAuthenticator over the provider's base client using the
 * in-memory token store. It then makes one blocking GET through probe and inspects the thrown
 * exception, the recorded headers and the stored tokens. setUp must run first, because baseUrl
 * carries the port the server picked.
 */
package com.cyvorio.pwendpointsdk

import android.content.Context
import android.net.ConnectivityManager
import com.cyvorio.pwendpointsdk.contract.AuthServerException
import com.cyvorio.pwendpointsdk.contract.NoInternetConnectionException
import com.cyvorio.pwendpointsdk.network_core.AuthTokenStorage
import com.cyvorio.pwendpointsdk.network_core.NetworkOnlineObserver
import com.cyvorio.pwendpointsdk.network_core.RetrofitProvider
import com.cyvorio.pwendpointsdk.network_core.errorhandling.HttpErrorConverter
import com.cyvorio.pwendpointsdk.network_core.interceptors.AuthInterceptor
import com.cyvorio.pwendpointsdk.network_core.interceptors.AvAuthenticator
import com.cyvorio.pwendpointsdk.pangoauth.errorhandling.PangoAuthErrorConverter
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import retrofit2.http.GET

/**
 * The rules the account jobs rest on, against a server that answers every call with one status:
 * a 401 on an authorised call refreshes the token once and retries, then gives the error back; a
 * refresh without network keeps the tokens; the sign-in converter given to RetrofitProvider turns
 * server errors into AuthServerException.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {

    /**
     * One suspend GET, resolved against baseUrl; the body is thrown away, so only the status and
     * any thrown exception matter.
     */
    private interface Probe {
        @GET("probe")
        suspend fun probe(): ResponseBody
    }

    /**
     * Both fields start non-null, so isAuthenticated is true until clearTokens runs.
     * AuthInterceptor reads the access token from here on every request, which is how a refreshed
     * token reaches the retry.
     */
    private class MemoryTokenStorage : AuthTokenStorage {
        var access: String? = "old-access"
        var refresh: String? = "old-refresh"
        override fun storeAccessToken(token: String) { access = token }
        override fun storeRefreshToken(token: String) { refresh = token }
        override fun getAccessToken() = access
        override fun getRefreshToken() = refresh
        override fun isAuthenticated() = access != null && refresh != null
        override fun clearTokens() { access = null; refresh = null }
    }

    private lateinit var server: HttpServer
    private lateinit var baseUrl: String
    /**
     * Holds the Authorization header of each request in arrival order, or null when there was
     * none. It is written on the server's thread and read on the test thread.
     */
    private val authorizations = CopyOnWriteArrayList<String?>()
    /**
     * Set on the test thread and read on the server's thread. The default of 401 sends every
     * authorised call down the authenticator path.
     */
    @Volatile private var status = 401
    private val storage = MemoryTokenStorage()

    @Before
    fun setUp() {
        // Port 0 lets the OS pick a free port, and a backlog of 0 asks for the system default.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The root context matches every path, so the probe path needs no handler of its own.
        server.createContext("/") { exchange ->
            authorizations += exchange.requestHeaders.getFirst("Authorization")
            val body = "{}".toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The trailing slash is needed because Retrofit rejects base URLs that do not end in '/'.
        baseUrl = "http://127.0.0.1:${server.address.port}/"
    }

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun anUnauthorisedCall_refreshesOnceAndRetries_thenGivesTheErrorBack() {
        var refreshes = 0
        // The first request goes out with old-access and gets a 401; this callback then runs once.
        // The retry goes out with new-access and also gets a 401, and the test expects no second
        // refresh but an HttpException(401).
        val client = authorisedClient {
            refreshes++
            storage.storeAccessToken("new-access")
            "new-access"
        }

        val error = assertThrows(HttpException::class.java) { probe(provider(), client) }

        assertEquals(401, error.code())
        assertEquals(1, refreshes)
        assertEquals(listOf("Bearer old-access", "Bearer new-access"), authorizations)
    }

    @Test
    fun aRefreshWithoutNetwork_failsTheCallAndKeepsTheTokens() {
        // The refresh fails, and the test expects that exception to surface from the call without
        // the store being cleared.
        val client = authorisedClient { throw NoInternetConnectionException() }

        assertThrows(NoInternetConnectionException::class.java) { probe(provider(), client) }

        assertTrue(storage.isAuthenticated())
    }

    @Test
    fun otherSignInErrors_becomeAuthServerException() {
        // The client here has no authenticator, so the 500 goes straight to
        // PangoAuthErrorConverter, whose exception must carry httpCode 500.
        status = 500
        assertEquals(500, assertThrows(AuthServerException::class.java) { probe(provider(PangoAuthErrorConverter())) }.httpCode)
    }

    /**
     * Each call builds a fresh provider over Robolectric's ConnectivityManager. With no
     * converters, HTTP errors reach the caller as Retrofit's HttpException, as the first test
     * expects.
     */
    private fun provider(vararg converters: HttpErrorConverter): RetrofitProvider {
        val connectivity = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return RetrofitProvider(NetworkOnlineObserver(connectivity), "test", converters.toList())
    }

    /**
     * newBuilder keeps the base client's settings. The '!!' throws if the tokens were cleared
     * before a request is sent.
     */
    private fun authorisedClient(refresh: suspend () -> String?): OkHttpClient =
        provider().baseOkHttpClient.newBuilder()
            .addInterceptor(AuthInterceptor { storage.getAccessToken()!! })
            .authenticator(AvAuthenticator(storage, refresh))
            .build()

    /**
     * runBlocking makes the test thread wait, so the call's exception reaches assertThrows. The
     * default client carries no auth parts.
     */
    private fun probe(provider: RetrofitProvider, client: OkHttpClient = provider.baseOkHttpClient) {
        runBlocking { provider.baseService(baseUrl, client).create(Probe::class.java).probe() }
    }
}
