/*
 * Builds the SDK's object graph on demand and caches each shared piece in one map keyed by the
 * class that was requested. Each cached getter hands getOrCreate a creator lambda, and that lambda
 * calls other getters, so one call to provideSdk pulls in databases, HTTP clients, token
 * repositories, signature handling and scanners in dependency order. All of this creation runs
 * inside a single lock. Some getters skip the cache and return a new object on every call. Most of
 * the graph starts from the context that requireContext reads on first use, and release drops
 * every entry so the next call rebuilds from scratch.
 */
package com.cyvorio.pwendpointsdk.di

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.StatFs

import androidx.work.WorkManager

import com.cyvorio.pwendpointsdk.AntivirusSdkWrapper
import com.cyvorio.pwendpointsdk.CoreAntivirusSdk
import com.cyvorio.pwendpointsdk.Signature
import com.cyvorio.pwendpointsdk.SignatureLib
import com.cyvorio.pwendpointsdk.contract.PangoAuthConfiguration
import com.cyvorio.pwendpointsdk.contract.PwSdkContextHolder
import com.cyvorio.pwendpointsdk.db.AppLocalDatabase
import com.cyvorio.pwendpointsdk.db.SignaturesDatabaseProvider
import com.cyvorio.pwendpointsdk.db.dao.LocalCacheDao
import com.cyvorio.pwendpointsdk.db.dao.QuarantineDao
import com.cyvorio.pwendpointsdk.db.dao.ScanResultDao
import com.cyvorio.pwendpointsdk.db.dao.UniqueThreatDao
import com.cyvorio.pwendpointsdk.network.provider.NetworkServiceProvider
import com.cyvorio.pwendpointsdk.network_core.Environment
import com.cyvorio.pwendpointsdk.network_core.Header
import com.cyvorio.pwendpointsdk.network_core.NetworkOnlineObserver
import com.cyvorio.pwendpointsdk.network_core.buildWithLogging
import com.cyvorio.pwendpointsdk.network_core.RetrofitProvider
import com.cyvorio.pwendpointsdk.network_core.interceptors.AuthInterceptor
import com.cyvorio.pwendpointsdk.network_core.interceptors.AvAuthenticator
import com.cyvorio.pwendpointsdk.pangoauth.AuthService
import com.cyvorio.pwendpointsdk.pangoauth.PangoAuthService
import com.cyvorio.pwendpointsdk.pangoauth.errorhandling.DeviceAuthErrorConverter
import com.cyvorio.pwendpointsdk.pangoauth.errorhandling.PangoAuthErrorConverter
import com.cyvorio.pwendpointsdk.permission.AntivirusLifecycleBasedPermissionManager
import com.cyvorio.pwendpointsdk.provider.DeviceHashSource
import com.cyvorio.pwendpointsdk.provider.DeviceInfoSource
import com.cyvorio.pwendpointsdk.provider.ScanConfigurationProvider
import com.cyvorio.pwendpointsdk.repository.AuthTokenRepository
import com.cyvorio.pwendpointsdk.repository.CompanyLicenseAuthTokenRepository
import com.cyvorio.pwendpointsdk.repository.DeviceActivator
import com.cyvorio.pwendpointsdk.repository.PangoAuthTokenRepository
import com.cyvorio.pwendpointsdk.repository.QuarantineRepository
import com.cyvorio.pwendpointsdk.repository.ScanRepository
import com.cyvorio.pwendpointsdk.repository.ScanResultRepository
import com.cyvorio.pwendpointsdk.repository.SwitchAuthTokenRepository
import com.cyvorio.pwendpointsdk.repository.ThreatRepository
import com.cyvorio.pwendpointsdk.scan.ScanRequestManager
import com.cyvorio.pwendpointsdk.scan.local.LocalQuarantineSource
import com.cyvorio.pwendpointsdk.scan.local.LocalScanSource
import com.cyvorio.pwendpointsdk.scan.local.LocalThreatSource
import com.cyvorio.pwendpointsdk.scan.online.OnlineScanSource
import com.cyvorio.pwendpointsdk.scanner.AppScanner
import com.cyvorio.pwendpointsdk.scanner.FileFactory
import com.cyvorio.pwendpointsdk.scanner.FileScanner
import com.cyvorio.pwendpointsdk.scanner.OnlineScanner
import com.cyvorio.pwendpointsdk.scanner.ScanAllOngoingScanner
import com.cyvorio.pwendpointsdk.scanner.ScannerSharedPreferences
import com.cyvorio.pwendpointsdk.security.ConfigurationPrefs
import com.cyvorio.pwendpointsdk.security.EncryptedAuthTokenStorage
import com.cyvorio.pwendpointsdk.signatures.SignaturesRepository
import com.cyvorio.pwendpointsdk.signatures.SignaturesSource
import com.cyvorio.pwendpointsdk.signatures.SignaturesSynchronizer
import com.cyvorio.pwendpointsdk.signatures.SignaturesUpdateSynchronizer
import com.cyvorio.pwendpointsdk.signatures.SignaturesWorkManagerScheduler
import com.cyvorio.pwendpointsdk.signatures.SignaturesWorkScheduler
import com.cyvorio.pwendpointsdk.util.AndroidAppDispatchers
import com.cyvorio.pwendpointsdk.util.AndroidTime
import com.cyvorio.pwendpointsdk.util.AppDispatchers
import com.cyvorio.pwendpointsdk.util.getSdkVersion
import com.cyvorio.pwendpointsdk.util.DiskSpaceMonitor
import com.cyvorio.pwendpointsdk.util.OnlineAsyncScanHashProvider
import com.cyvorio.pwendpointsdk.util.ThreatValidator
import com.cyvorio.pwendpointsdk.util.Time

import kotlin.reflect.KClass

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A thread-safe Service Locator to manage singleton dependencies.
 *
 * This registry holds instances in an internal map, ensuring they are created exactly once
 * until the registry is released.
 */
internal object ServiceLocator {
    /**
     * Single monitor guarding the map; JVM monitors are reentrant, so a creator that calls other
     * getters on the same thread takes it again without blocking.
     */
    private val lock = Any()
    /**
     * Keys are the KClass passed to getOrCreate, not the runtime class of the value, so one object
     * can sit under several keys and each key holds at most one instance.
     */
    private val dependencies = mutableMapOf<KClass<*>, Any>()

    /**
     * Clears the container, effectively resetting all singletons.
     */
    fun release() {
        // Entries are only dropped here, never closed or cancelled; callers that kept old
        // references go on using the old objects while later calls build fresh ones.
        synchronized(lock) { dependencies.clear() }
    }

    /**
     * The core getter for dependency resolution.
     * This thread-safe method ensures that the creator lambda is executed only once per type
     * until release is called.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> getOrCreate(key: KClass<T>, creator: () -> T): T =
        synchronized(lock) {
            // Kotlin's getOrPut reads the key, runs creator only on a miss and puts the result
            // afterwards, so nested getters can add their own entries while this creator runs. The
            // cast is unchecked and relies on each key always being paired with a creator of that
            // type.
            dependencies.getOrPut(key) { creator() } as T
        }

    /**
     * Holding a Context in a static object triggers lint's StaticFieldLeak warning; the first
     * value from PwSdkContextHolder is cached until release.
     */
    @Suppress("StaticFieldLeak")
    fun requireContext(): Context = getOrCreate(Context::class) { PwSdkContextHolder.get() }

    /**
     * Entry point of the graph: resolving this one value creates, on first call, nearly every
     * other cached dependency under the lock.
     */
    fun provideSdk(): CoreAntivirusSdk =
        getOrCreate(CoreAntivirusSdk::class) {
            // ScanConfigurationProvider is passed as the object itself, and the permission manager
            // is built inline, which still happens once because the enclosing creator runs once
            // per cache lifetime.
            CoreAntivirusSdk(
                applicationContext = requireContext(),
                scanRepository = getScanRepository(),
                threatRepository = getThreatRepository(),
                quarantineRepository = getQuarantineRepository(),
                allScanner = getAllScanner(),
                appScanner = getAppScanner(),
                fileScanner = getFileScanner(),
                scanConfigurationProvider = ScanConfigurationProvider,
                signaturesSynchronizer = getSignaturesSynchronizer(),
                signaturesRepository = getSignaturesRepository(),
                deviceActivator = getDeviceActivator(),
                permissionManager = AntivirusLifecycleBasedPermissionManager(),
                configurationPrefs = getConfigurationPrefs(),
                pangoAuthRepository = getPangoAuthTokenRepository(),
                switchAuthTokenRepository = getSwitchAuthTokenRepository(),
                scanRequestManager = getScanRequestManager(),
                scanResultRepository = getScanResultRepository()
            )
        }

    /**
     * Wraps the same cached CoreAntivirusSdk instance that provideSdk returns, together with the
     * shared default coroutine scope, not a separate SDK.
     */
    fun provideSdkCompat(): AntivirusSdkWrapper =
        getOrCreate(AntivirusSdkWrapper::class) {
            AntivirusSdkWrapper(
                provideSdk(),
                getCoroutineScope()
            )
        }

    /**
     * Cached under the AppDispatchers interface key, so every component receives the same
     * AndroidAppDispatchers instance.
     */
    private fun getAppDispatchers(): AppDispatchers =
        getOrCreate(AppDispatchers::class) {
            AndroidAppDispatchers()
        }

    /**
     * Shared by the scanners, signature repository and every RetrofitProvider, including the
     * uncached one built in buildPangoAuthService.
     */
    private fun getNetworkObserver(): NetworkOnlineObserver =
        getOrCreate(NetworkOnlineObserver::class) {
            // The non-null cast throws if the system service lookup returns null.
            val connectivityManager =
                requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            NetworkOnlineObserver(connectivityManager)
        }

    /**
     * Not cached: each call builds a new provider over the shared LocalThreatSource.
     */
    fun getHashProvider(): OnlineAsyncScanHashProvider =
        OnlineAsyncScanHashProvider(getLocalThreatSource())

    private fun getWorkManager(): WorkManager =
        getOrCreate(WorkManager::class) {
            // WorkManager.getInstance returns the process-wide instance, so caching it here only
            // saves the lookup.
            WorkManager.getInstance(requireContext())
        }

    private fun getPackageManager(): PackageManager =
        getOrCreate(PackageManager::class) {
            requireContext().packageManager
        }

    /**
     * Built from the application context so the database does not hold on to whatever narrower
     * context the holder returned.
     */
    private fun getAppLocalDatabase(): AppLocalDatabase =
        getOrCreate(AppLocalDatabase::class) {
            AppLocalDatabase.build(context = requireContext().applicationContext)
        }

    fun getPreferences(): ScannerSharedPreferences =
        getOrCreate(ScannerSharedPreferences::class) {
            ScannerSharedPreferences(requireContext())
        }

    /**
     * The DAO getters all read from the single cached AppLocalDatabase, so every DAO comes from
     * the same database instance.
     */
    private fun getLocalDbDao(): LocalCacheDao =
        getOrCreate(LocalCacheDao::class) {
            getAppLocalDatabase().localCacheDao()
        }

    private fun getThreatDao(): UniqueThreatDao =
        getOrCreate(UniqueThreatDao::class) {
            getAppLocalDatabase().uniqueThreatDao()
        }

    private fun getScanRequestManager(): ScanRequestManager =
        getOrCreate(ScanRequestManager::class) {
            // The first scope is the shared default one; the second is a fresh scope on the
            // realtime dispatcher, created once here because this getter is cached.
            ScanRequestManager(getCoroutineScope(), getRealtimeScope())
        }

    private fun getQuarantineDao(): QuarantineDao =
        getOrCreate(QuarantineDao::class) {
            getAppLocalDatabase().quarantineDao()
        }

    private fun getScanResultDao(): ScanResultDao =
        getOrCreate(ScanResultDao::class) {
            getAppLocalDatabase().scanResultDao()
        }

    /**
     * Building this source also builds Signature, which in turn builds ThreatRepository and
     * LocalThreatSource.
     */
    private fun getLocalScanSource(): LocalScanSource =
        getOrCreate(LocalScanSource::class) {
            LocalScanSource(
                getLocalDbDao(),
                getSignature(),
                getAppDispatchers()
            )
        }

    /**
     * Public and cached, so the hash provider, online scanner, threat repository and scan-result
     * repository all share one instance.
     */
    fun getLocalThreatSource(): LocalThreatSource =
        getOrCreate(LocalThreatSource::class) {
            LocalThreatSource(
                getLocalDbDao(),
                getThreatDao(),
                getQuarantineDao(),
                getThreatValidator(),
                getAppDispatchers()
            )
        }

    private fun getLocalQuarantineSource(): LocalQuarantineSource =
        getOrCreate(LocalQuarantineSource::class) {
            LocalQuarantineSource(
                getQuarantineDao(),
                getThreatDao(),
                getAppDispatchers()
            )
        }

    /**
     * Three HTTP clients meet here: the retrofit provider's own base client, the authorised
     * client, and an unauthorised copy of the base client.
     */
    private fun getNetworkServiceProvider(): NetworkServiceProvider =
        getOrCreate(NetworkServiceProvider::class) {
            // newBuilder shares the base client's settings, but the new OkHttp Dispatcher gives
            // this copy its own request queue and concurrency limits instead of the base client's.
            NetworkServiceProvider(
                getRetrofitService(),
                getAuthorisedOkHttpClient(),
                getRetrofitService().baseOkHttpClient
                    .newBuilder()
                    .dispatcher(
                        Dispatcher()
                    ).buildWithLogging(),
                getConfigurationPrefs()
            )
        }

    /**
     * This is the only RetrofitProvider cached here and uses the device-auth error converter; the
     * Pango auth service builds its own provider.
     */
    fun getRetrofitService(): RetrofitProvider =
        getOrCreate(RetrofitProvider::class) {
            RetrofitProvider(
                getNetworkObserver(),
                sdkVersion = requireContext().getSdkVersion(),
                errorConverters = listOf(DeviceAuthErrorConverter())
            )
        }

    /**
     * Keyed by OkHttpClient::class, so only this authorised client is cached under that key; the
     * plain client in NetworkServiceProvider is never stored.
     */
    private fun getAuthorisedOkHttpClient(): OkHttpClient =
        getOrCreate(OkHttpClient::class) {
            // The token repository is resolved only inside the lambdas, at request time. Resolving
            // it eagerly would recurse: token repository, company-license repository, device
            // activator, network provider, and back to this getter before its entry exists. The
            // interceptor asks for the current token on each request, and OkHttp calls the
            // authenticator after a 401 response.
            getRetrofitService().baseOkHttpClient
                .newBuilder()
                .addInterceptor(AuthInterceptor(tokenProvider = {
                    getAuthTokenRepository().getToken()
                }))
                .authenticator(
                    AvAuthenticator(
                        getEncryptedAuthTokenStorage()
                    ) {
                        // Invoked by the authenticator to obtain a fresh token after a 401
                        getAuthTokenRepository().refreshToken()
                    }
                ).buildWithLogging()
        }

    /**
     * Not cached: every caller, including the debug helpers, gets a new storage object over the
     * same context.
     */
    private fun getEncryptedAuthTokenStorage(): EncryptedAuthTokenStorage =
        EncryptedAuthTokenStorage(requireContext())

    private fun getDeviceInfoSource(): DeviceInfoSource =
        getOrCreate(DeviceInfoSource::class) {
            DeviceInfoSource(
                DeviceHashSource(requireContext()),
                requireContext(),
                requireContext().packageManager
            )
        }

    /**
     * Stores the same SwitchAuthTokenRepository instance under the AuthTokenRepository key, so
     * both getters return one object.
     */
    fun getAuthTokenRepository(): AuthTokenRepository =
        getOrCreate(AuthTokenRepository::class) {
            getSwitchAuthTokenRepository()
        }

    /**
     * Wraps the cached company-license and Pango repositories, the same Pango instance that
     * provideSdk passes on separately.
     */
    private fun getSwitchAuthTokenRepository(): SwitchAuthTokenRepository =
        getOrCreate(SwitchAuthTokenRepository::class) {
            SwitchAuthTokenRepository(
                getCompanyLicenseAuthTokenRepository(),
                getPangoAuthTokenRepository(),
                getAppDispatchers()
            )
        }

    /**
     * Building this chain pulls in DeviceActivator and, through it, NetworkServiceProvider and the
     * authorised HTTP client.
     */
    fun getCompanyLicenseAuthTokenRepository(): CompanyLicenseAuthTokenRepository =
        getOrCreate(CompanyLicenseAuthTokenRepository::class) {
            CompanyLicenseAuthTokenRepository(
                getEncryptedAuthTokenStorage(),
                getDeviceActivator(),
                getAppDispatchers()
            )
        }

    private fun getPangoAuthTokenRepository(): PangoAuthTokenRepository =
        getOrCreate(PangoAuthTokenRepository::class) {
            PangoAuthTokenRepository(
                getEncryptedAuthTokenStorage(),
                getAppDispatchers()
                ) }

    /**
     * Not cached: each call builds a new PangoAuthService with its own RetrofitProvider using the
     * Pango error converter. The environment is chosen when this is called, DEV if test mode is on
     * and PROD otherwise, so turning test mode on affects only services built after the change.
     */
    fun buildPangoAuthService(configuration: PangoAuthConfiguration): AuthService {
        return PangoAuthService(
            configuration = configuration,
            retrofitProvider = RetrofitProvider(
                getNetworkObserver(),
                requireContext().getSdkVersion(),
                errorConverters = listOf(PangoAuthErrorConverter())
            )
        ).getPangoAuthService(if (getConfigurationPrefs().isTestModeEnabled()) Environment.DEV else Environment.PROD)
    }

    /**
     * Creating the activator forces creation of the network service provider, and with it both the
     * unauthorised and the authorised HTTP clients.
     */
    private fun getDeviceActivator(): DeviceActivator =
        getOrCreate(DeviceActivator::class) {
            DeviceActivator(
                getAppDispatchers(),
                getDeviceInfoSource(),
                getNetworkServiceProvider(),
                getEncryptedAuthTokenStorage()
            )
        }

    /**
     * Cached, so the signature work scheduler, the scanners and the SDK all share one scan
     * repository.
     */
    private fun getScanRepository(): ScanRepository =
        getOrCreate(ScanRepository::class) {
            ScanRepository(
                requireContext(),
                ScanConfigurationProvider,
                getLocalScanSource(),
                getLocalThreatSource(),
                getDiskSpaceMonitor(),
                getAppDispatchers(),
                getNetworkObserver()
            )
        }

    /**
     * Not cached: each call builds a new scanner; the hash provider defaults to a new one from
     * getHashProvider unless the caller supplies one.
     */
    fun getOnlineScanner(hashProvider: OnlineAsyncScanHashProvider = getHashProvider()): OnlineScanner =
        OnlineScanner(
            requireContext(),
            hashProvider,
            getNetworkObserver(),
            getOnlineScanSource(),
            getLocalThreatSource(),
            getAppDispatchers()
        )

    /**
     * Reuses the cached NetworkServiceProvider, so online scans share its HTTP clients.
     */
    private fun getOnlineScanSource(): OnlineScanSource =
        getOrCreate(OnlineScanSource::class) {
            OnlineScanSource(
                getNetworkServiceProvider()
            )
        }

    /**
     * Test mode read from these prefs picks the environment in buildPangoAuthService.
     */
    fun getConfigurationPrefs(): ConfigurationPrefs =
        getOrCreate(ConfigurationPrefs::class) {
            ConfigurationPrefs(
                requireContext(),
                getEncryptedAuthTokenStorage(),
            )
        }

    /**
     * ThreatRepository is also a dependency of Signature, so building Signature first creates this
     * repository as well.
     */
    fun getThreatRepository(): ThreatRepository =
        getOrCreate(ThreatRepository::class) {
            ThreatRepository(getLocalThreatSource())
        }

    fun getScanResultRepository(): ScanResultRepository =
        getOrCreate(ScanResultRepository::class) {
            ScanResultRepository(
                getScanResultDao(),
                getThreatDao(),
                getAppDispatchers(),
                ScanConfigurationProvider,
                getLocalThreatSource()
            )
        }

    /**
     * Uses the cached Signature, so quarantine and local scanning share one signature instance.
     */
    private fun getQuarantineRepository(): QuarantineRepository =
        getOrCreate(QuarantineRepository::class) {
            QuarantineRepository(
                getLocalQuarantineSource(),
                getSignature(),
                getAppDispatchers(),
            )
        }

    private fun getSignaturesSource(): SignaturesSource =
        getOrCreate(SignaturesSource::class) {
            SignaturesSource(
                requireContext(),
                getNetworkServiceProvider(),
                getAppDispatchers()
            )
        }

    fun getSignaturesDatabaseProvider(): SignaturesDatabaseProvider =
        getOrCreate(SignaturesDatabaseProvider::class) {
            SignaturesDatabaseProvider(requireContext())
        }

    /**
     * Building this reaches the work scheduler, which needs ScanRepository, which needs Signature,
     * all created inside this one creator call.
     */
    fun getSignaturesRepository(): SignaturesRepository =
        getOrCreate(SignaturesRepository::class) {
            SignaturesRepository(
                requireContext(),
                getSignaturesDatabaseProvider(),
                getSignaturesSource(),
                getPreferences(),
                getNetworkObserver(),
                getSignaturesWorkScheduler(),
                getNetworkServiceProvider(),
                getAuthTokenRepository(),
                getSignature()
            )
        }

    /**
     * Cached under the SignaturesSynchronizer interface key with the concrete
     * SignaturesUpdateSynchronizer as its value.
     */
    private fun getSignaturesSynchronizer(): SignaturesSynchronizer =
        getOrCreate(SignaturesSynchronizer::class) {
            SignaturesUpdateSynchronizer(
                getPreferences(),
                getSignaturesRepository(),
                getTime(),
                getAppDispatchers()
            )
        }

    /**
     * Cached under the SignaturesWorkScheduler interface key; the WorkManager-backed
     * implementation is the value.
     */
    private fun getSignaturesWorkScheduler(): SignaturesWorkScheduler =
        getOrCreate(SignaturesWorkScheduler::class) {
            SignaturesWorkManagerScheduler(
                getWorkManager(),
                getScanRepository(),
                getTime()
            )
        }

    /**
     * One AndroidTime shared by the synchronizer and the work scheduler.
     */
    private fun getTime(): Time =
        getOrCreate(Time::class) {
            AndroidTime()
        }

    private fun getDiskSpaceMonitor(): DiskSpaceMonitor =
        getOrCreate(DiskSpaceMonitor::class) {
            // StatFs reads the statistics of the volume that holds the app's cache directory when
            // it is constructed.
            DiskSpaceMonitor(StatFs(requireContext().cacheDir.path))
        }

    /**
     * Signature is shared by local scanning, quarantine and the signature repository.
     */
    fun getSignature(): Signature =
        getOrCreate(Signature::class) {
            // The DAO is passed as a lambda, so the signatures database is opened through its
            // provider only when Signature asks for it, not while this object is created.
            Signature(
                requireContext(),
                { getSignaturesDatabaseProvider().get().dbVersionDao() },
                SignatureLib(requireContext()),
                getThreatRepository(),
                getAppDispatchers()
            )
        }

    /**
     * The app scanner receives this package's own name along with the shared scan, threat and auth
     * dependencies.
     */
    private fun getAppScanner(): AppScanner =
        getOrCreate(AppScanner::class) {
            AppScanner(
                getPackageManager(),
                requireContext().packageName,
                getScanRepository(),
                getSignaturesSynchronizer(),
                getThreatRepository(),
                getThreatValidator(),
                getAppDispatchers(),
                ScanConfigurationProvider,
                getAuthTokenRepository(),
                getScanResultRepository()
            )
        }

    /**
     * Shares the same repositories, synchronizer and validator as AppScanner, so both scanners
     * record results in the same place.
     */
    private fun getFileScanner(): FileScanner =
        getOrCreate(FileScanner::class) {
            FileScanner(
                getScanRepository(),
                getQuarantineRepository(),
                getSignaturesSynchronizer(),
                ScanConfigurationProvider,
                getThreatRepository(),
                getThreatValidator(),
                getAppDispatchers(),
                getAuthTokenRepository(),
                getScanResultRepository()
            )
        }

    /**
     * Combines the two cached scanners above, so a full scan uses the same instances as app-only
     * and file-only scans.
     */
    private fun getAllScanner(): ScanAllOngoingScanner =
        getOrCreate(ScanAllOngoingScanner::class) {
            ScanAllOngoingScanner(
                getAppScanner(),
                getFileScanner(),
                FileFactory(),
                getAppDispatchers(),
                getScanRepository(),
                getScanResultRepository(),
            )
        }

    private fun getCoroutineScope(): CoroutineScope =
        getOrCreate(CoroutineScope::class) {
            // The SupervisorJob keeps one failed child from cancelling its siblings; work runs on
            // Dispatchers.Default.
            CoroutineScope(SupervisorJob() + Dispatchers.Default)
        }

    /**
     * Not cached: each call makes a new scope with its own SupervisorJob on the realtime
     * dispatcher, which only getScanRequestManager uses, and only once per cache lifetime.
     */
    private fun getRealtimeScope(): CoroutineScope =
        CoroutineScope(SupervisorJob() + getAppDispatchers().realtime())

    /**
     * Shared by LocalThreatSource and both scanners.
     */
    private fun getThreatValidator(): ThreatValidator =
        getOrCreate(ThreatValidator::class) {
            ThreatValidator(requireContext())
        }

    /**
     * Acts through a new storage object built over the same context, not through any instance the
     * repositories already hold.
     */
    fun debugCorruptAuthToken() {
        getEncryptedAuthTokenStorage().corruptAccessToken()
    }

    /**
     * Like debugCorruptAuthToken, this acts through a new storage object and targets the refresh
     * token instead of the access token.
     */
    fun debugCorruptRefreshToken(){
        getEncryptedAuthTokenStorage().corruptRefreshToken()
    }

    /**
     * As a member extension it is visible only where ServiceLocator is in scope. Inside the body,
     * the member header(String, String) takes precedence, so the call forwards to OkHttp instead
     * of recursing.
     */
    fun Request.Builder.header(
        header: Header,
        value: String
    ): Request.Builder =
        this.header(header.key, value)
}
