/*
 * Handles package-removal broadcasts by logging the package name and asking the threat repository
 * to purge cached threats that were already deleted. The work runs on an IO coroutine scope owned
 * by the receiver, and its SupervisorJob stops one failed launch from cancelling the others.
 */
package com.cyvorio.pwendpointsdk.fileobserve

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.cyvorio.pwendpointsdk.di.ServiceLocator
import com.cyvorio.pwendpointsdk.logger.AvLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class AppRemovedReceiver : BroadcastReceiver() {

    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    internal val threatRepository = ServiceLocator.getThreatRepository()

    override fun onReceive(context: Context, intent: Intent) {
        // Either action triggers the same cleanup, so one uninstall can run it twice.
        when (intent.action) {
            Intent.ACTION_PACKAGE_REMOVED,
            Intent.ACTION_PACKAGE_FULLY_REMOVED -> {
                coroutineScope.launch {
                    val uri: Uri? = intent.data
                    // The package name is the scheme-specific part of the data URI; with no URI
                    // the cleanup is skipped.
                    val packageName = uri?.schemeSpecificPart

                    packageName?.let {
                        AvLogger.logD(TAG, "App removed: $it")
                        threatRepository.removeAlreadyDeletedThreatsFromCache()
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "AppRemovedReceiver"
    }
}
