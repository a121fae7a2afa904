// The host app's part under Robolectric (what an app's process does for a library); not part of the SDK.
package com.cyvorio.pwendpointsdk.example

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import androidx.work.Configuration
import androidx.work.WorkManager
import com.cyvorio.pwendpointsdk.contract.PwSdkContextHolder
import com.cyvorio.pwendpointsdk.stubs.StubBackend
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowStatFs

/**
 * The host app's part, under Robolectric: what an app's process does for a library and Robolectric
 * leaves out. It starts the backend stand-in, gives the SDK its backend setting as manifest
 * meta-data, names the main process, gives the app a signing certificate, starts WorkManager once per process, registers the manifest
 * receivers with their full intent filters, grants storage permission (the user's part) and hands
 * the SDK the application context. Nothing of the SDK's own is supplied here.
 */
object HostApp {

    /**
     * 1 shl 18 is 262,144 blocks, given as the total, free and available count, so the cache
     * directory reads as entirely free.
     */
    private const val FREE_BLOCKS = 1 shl 18

    /**
     * Every key gets the same base URL, so whichever of them the SDK reads points at the local
     * backend.
     */
    private val BACKEND_URL_KEYS = listOf(
        "com.cyvorio.pwendpointsdk/.backend_url",
        "com.cyvorio.pwendpointsdk/.auth_url",
        "com.cyvorio.pwendpointsdk/.dev_backend_url",
        "com.cyvorio.pwendpointsdk/.dev_auth_url",
    )

    /** Starts the stand-in and sets the host up around [app]; the caller stops the returned server. */
    fun start(app: Application): StubBackend {
        // Started first, because its base URL is written into the meta-data below.
        val backend = StubBackend()
        val baseUrl = backend.start()

        // The merged manifest would carry these; the package manager hands out copies of this info.
        val packageInfo = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // The package info's ApplicationInfo and the app's own may be one object; distinct keeps
        // it from being handled twice, and setting both gives the same values whichever is read.
        listOf(packageInfo.applicationInfo!!, app.applicationInfo).distinct().forEach { info ->
            val metaData = info.metaData ?: Bundle().also { info.metaData = it }
            BACKEND_URL_KEYS.forEach { metaData.putString(it, baseUrl) }
            // Without a process name WorkManager takes this for a secondary process and runs nothing.
            info.processName = app.packageName
        }
        // An installed app is signed; the activation request carries its certificate's hash.
        packageInfo.signingInfo =
            SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("0123abcd"))) }

        // No start-up provider is merged, so the app starts WorkManager; its instance outlives a test.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(app, Configuration.Builder().build())
        }

        registerManifestReceivers(app)

        // Granted before the SDK gets its context, so the storage check that every scan runs first
        // passes.
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MANAGE_EXTERNAL_STORAGE,
        )

        // Robolectric reports no free space unless told; a device has some for extracting archives.
        ShadowStatFs.registerStats(app.cacheDir, FREE_BLOCKS, FREE_BLOCKS, FREE_BLOCKS)

        // HostApplication already calls init when it is attached; this repeats the call for the
        // application passed in, after the meta-data, WorkManager, receivers, permissions and free
        // space are in place.
        PwSdkContextHolder.init(app)
        return backend
    }

    /**
     * Robolectric registers manifest receivers with their actions only, so a broadcast with data
     * (`package:` for a removed app) misses them; they are registered again with the full filters.
     */
    private fun registerManifestReceivers(app: Application) {
        // orEmpty covers a package that declares no receivers, where the array is null.
        val receivers = app.packageManager
            .getPackageInfo(app.packageName, PackageManager.GET_RECEIVERS)
            .receivers.orEmpty()
        receivers.forEach { receiverInfo ->
            val component = ComponentName(app.packageName, receiverInfo.name)
            // The package manager's manifest view keeps each filter whole, including its data
            // parts.
            val filters = shadowOf(app.packageManager).getIntentFiltersForReceiver(component)
            // Matched by class name, since the registered instance is the one Robolectric created.
            shadowOf(app).registeredReceivers
                .filter { it.broadcastReceiver.javaClass.name == receiverInfo.name }
                .forEach { registered ->
                    app.unregisterReceiver(registered.broadcastReceiver)
                    // registerReceiver takes one filter, so each filter gets its own registration;
                    // RECEIVER_EXPORTED lets broadcasts from outside the app reach it.
                    filters.forEach { filter ->
                        app.registerReceiver(registered.broadcastReceiver, filter, Context.RECEIVER_EXPORTED)
                    }
                }
        }
    }
}

/**
 * The host app's Application, named in src/test/resources/robolectric.properties. It hands the SDK
 * the context as soon as it is attached: Robolectric builds the manifest receivers while it creates
 * the application (a device builds one only for a broadcast), and AppRemovedReceiver reaches the
 * SDK when it is built.
 */
class HostApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Called after super, so the base context is attached by the time the holder receives this
        // application.
        PwSdkContextHolder.init(this)
    }

    // Robolectric gives the base context its application only after attaching it.
    override fun getApplicationContext(): Context = this
}
