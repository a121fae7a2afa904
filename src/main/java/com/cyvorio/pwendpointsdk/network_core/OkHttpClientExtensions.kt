package com.cyvorio.pwendpointsdk.network_core

import com.cyvorio.pwendpointsdk.logger.AvLogger
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Builds the client with a logging interceptor that writes each request line and reply status to
 * the SDK log (no headers or bodies, so no token is logged).
 */
fun OkHttpClient.Builder.buildWithLogging(): OkHttpClient =
    addInterceptor(
        HttpLoggingInterceptor { message -> AvLogger.logD(TAG_NETWORK, message) }
            .apply { level = HttpLoggingInterceptor.Level.BASIC }
    ).build()

/**
 * Lines go through AvLogger.logD, so they are dropped whenever the log level is above DEBUG.
 */
private const val TAG_NETWORK = "network"
