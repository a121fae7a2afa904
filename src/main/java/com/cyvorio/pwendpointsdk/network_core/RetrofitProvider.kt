package com.cyvorio.pwendpointsdk.network_core

import com.cyvorio.pwendpointsdk.network_core.errorhandling.HttpErrorConverter
import com.cyvorio.pwendpointsdk.network_core.util.computeIfAbsentCompat
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds the Retrofit instances and the base HTTP client of the SDK.
 *
 * Every request first checks that the device is online, so an offline call fails with
 * NoInternetConnectionException before it reaches the network. The failures of calls made
 * through [baseService] pass through [errorConverters] in order, so callers see the
 * domain exceptions of the service instead of raw HTTP errors.
 *
 * @property networkObserver Tells whether the device is online
 * @property sdkVersion Version of the SDK, sent as the user agent
 * @property errorConverters Converters applied to every failure of a call
 */
class RetrofitProvider(
    private val networkObserver: NetworkOnlineObserver,
    private val sdkVersion: String,
    private val errorConverters: List<HttpErrorConverter> = emptyList(),
) {
    /**
     * The base client. Callers derive their own clients from it with newBuilder(), so they share
     * its connection pool.
     */
    val baseOkHttpClient: OkHttpClient by lazy {
        // The online check runs first in this interceptor, so an offline call fails before the
        // User-Agent is set or any connection is opened.
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                networkObserver.requireOnline()
                // header() replaces any User-Agent already set with "PWEndpointSDK/" followed by
                // sdkVersion.
                chain.proceed(
                    chain.request().newBuilder()
                        .header(USER_AGENT, "$USER_AGENT_PREFIX$sdkVersion")
                        .build()
                )
            }
            .build()
    }

    /**
     * OkHttpClient uses identity equality, so each distinct client instance gets its own Retrofit;
     * a new base URL adds an entry and the old ones stay.
     */
    private val services = ConcurrentHashMap<Pair<String, OkHttpClient>, Retrofit>()

    /**
     * Returns the Retrofit instance for [baseUrl] over [client], built once per pair.
     */
    fun baseService(baseUrl: String, client: OkHttpClient): Retrofit =
        services.computeIfAbsentCompat(baseUrl to client) {
            // Retrofit consults added call adapter factories before its built-in ones, so this
            // factory sees Call return types first.
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addCallAdapterFactory(ErrorConvertingCallAdapterFactory(errorConverters))
                .addConverterFactory(json.asConverterFactory(JSON_MEDIA_TYPE.toMediaType()))
                .build()
        }

    private companion object {
        const val USER_AGENT = "User-Agent"
        const val USER_AGENT_PREFIX = "PWEndpointSDK/"
        const val JSON_MEDIA_TYPE = "application/json"

        /**
         * ignoreUnknownKeys lets replies carry fields that the response classes do not declare.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}

/**
 * Wraps every call so that its failures, and the HTTP errors it receives, pass through the
 * converters. Without converters Retrofit's own adapter is used.
 */
private class ErrorConvertingCallAdapterFactory(
    private val converters: List<HttpErrorConverter>,
) : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Returns null to defer to the next factory when there are no converters or the return
        // type is not a Call; suspend service methods are adapted as Call, so they pass through
        // here.
        if (converters.isEmpty() || getRawType(returnType) != Call::class.java) return null
        val responseType = getParameterUpperBound(0, returnType as ParameterizedType)
        return object : CallAdapter<Any, Call<Any>> {
            override fun responseType(): Type = responseType
            override fun adapt(call: Call<Any>): Call<Any> = ErrorConvertingCall(call, converters)
        }
    }
}

private class ErrorConvertingCall<T>(
    private val delegate: Call<T>,
    private val converters: List<HttpErrorConverter>,
) : Call<T> {
    /**
     * Converters run in list order, each getting the previous result; with [A, B] the caller sees
     * B.convert(A.convert(t)).
     */
    private fun convert(throwable: Throwable): Throwable =
        converters.fold(throwable) { error, converter -> converter.convert(error) }

    override fun enqueue(callback: Callback<T>) {
        delegate.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                // An unsuccessful reply is what Retrofit would report as an HttpException.
                if (response.isSuccessful) {
                    callback.onResponse(this@ErrorConvertingCall, response)
                } else {
                    callback.onFailure(this@ErrorConvertingCall, convert(HttpException(response)))
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                callback.onFailure(this@ErrorConvertingCall, convert(t))
            }
        })
    }

    /**
     * execute returns the delegate's response as is; only enqueue, which suspend methods use,
     * converts failures.
     */
    override fun execute(): Response<T> = delegate.execute()
    /**
     * The clone stays wrapped, so a repeated call keeps the conversion.
     */
    override fun clone(): Call<T> = ErrorConvertingCall(delegate.clone(), converters)
    override fun isExecuted(): Boolean = delegate.isExecuted
    override fun cancel() = delegate.cancel()
    override fun isCanceled(): Boolean = delegate.isCanceled
    override fun request(): Request = delegate.request()
    override fun timeout(): Timeout = delegate.timeout()
}
