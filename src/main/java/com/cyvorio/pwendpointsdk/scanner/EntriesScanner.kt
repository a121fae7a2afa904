/*
 * Scans a prepared list of entries of type T for threats, one entry at a time, and turns the
 * outcome into a ScanResult.Success for both finished and cancelled scans. prepareEntriesScan must
 * run first: it activates, waits for signatures, resets state and loads the filtered entries.
 * After that, scanEntry handles each entry under a semaphore permit and reports progress through
 * onScanProgress. The counters, detection sets and progress reference are shared between
 * concurrent scanEntry calls, so they use atomic or concurrent types. resetScanState returns all
 * of them to their starting values after a cancelled result, and again before each preparation.
 */
package com.cyvorio.pwendpointsdk.scanner

import androidx.annotation.CallSuper
import androidx.annotation.WorkerThread
import com.cyvorio.pwendpointsdk.contract.DetectedThreat
import com.cyvorio.pwendpointsdk.contract.ScanEntry
import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.contract.ScanProgress
import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.contract.ScanResultType
import com.cyvorio.pwendpointsdk.db.model.groupByPathToDetectedThreats
import com.cyvorio.pwendpointsdk.di.ServiceLocator
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.provider.ScanConfiguration
import com.cyvorio.pwendpointsdk.provider.ScanConfigurationProvider
import com.cyvorio.pwendpointsdk.repository.AuthTokenRepository
import com.cyvorio.pwendpointsdk.repository.ScanRepository
import com.cyvorio.pwendpointsdk.repository.ScanResultRepository
import com.cyvorio.pwendpointsdk.repository.ThreatRepository
import com.cyvorio.pwendpointsdk.scan.online.OnlineScanResult
import com.cyvorio.pwendpointsdk.signatures.SignaturesSynchronizer
import com.cyvorio.pwendpointsdk.util.AppDispatchers
import com.cyvorio.pwendpointsdk.util.OnlineAsyncScanHashProvider
import com.cyvorio.pwendpointsdk.util.ThreatValidator
import java.time.Instant
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Subclasses supply the entries and the per-entry threat scan, plus entry conversion, the online
 * scan variants, cache clearing and finalisation; configuration members are delegated to
 * configurationProvider.
 */
internal abstract class EntriesScanner<T>(
    protected val threatRepository: ThreatRepository,
    internal val threatValidator: ThreatValidator,
    internal val signaturesSynchronizer: SignaturesSynchronizer,
    private val dispatchers: AppDispatchers,
    configurationProvider: ScanConfigurationProvider,
    internal val authTokenRepository: AuthTokenRepository,
    scanRepository: ScanRepository,
    internal val scanResultRepository: ScanResultRepository,
) : AbstractOngoingScanner(
    appDispatchers = dispatchers,
    scanRepository = scanRepository,
    scanResultRepository = scanResultRepository,
), ScanConfiguration by configurationProvider {
    /**
     * Counts entries that yielded at least one threat, not the number of threats; scanEntry
     * increments it only for a non-empty result.
     */
    internal var infectedEntryCount = AtomicInteger(0)
    /**
     * Incremented once per finished entry inside progressMutex; it is the scanCount of results and
     * the numerator of the progress percent.
     */
    internal var scannedEntryCount = AtomicInteger(0)
    /**
     * Holds only entries that passed allowEntryScanning at preparation, so totalScanSize excludes
     * filtered ones.
     */
    internal var entries = emptyList<T>()
    /**
     * Entries whose local scan finished; the cancel path sends exactly these to the online check.
     */
    internal val locallyScannedEntries =
        Collections.synchronizedList(mutableListOf<T>())
    /**
     * A var because resetScanState swaps in a new set, while normaliseOnlineOfflineThreats clears
     * and refills the current one in place.
     */
    internal var detectedThreats = Collections.newSetFromMap(ConcurrentHashMap<DetectedThreat, Boolean>())
    internal val scanningEntries = Collections.newSetFromMap(ConcurrentHashMap<ScanEntry, Boolean>())
    /**
     * Zero is treated as "not started", and a cancelled result then reports Duration.ZERO.
     */
    internal var scanStartTimeMillis: Long = 0
    /**
     * Set true only after an online scan returns SUCCESS and its detections are merged.
     */
    internal var isScannedOnline = false
    /**
     * A null mode makes onScanCancelledResult skip the online check of cancelled work.
     */
    internal var currentScanMode: ScanMode? = null

    /**
     * The last reported progress; onScanProgress falls back to its scannedEntry when called
     * without one.
     */
    internal val _scanProgress = AtomicReference(ScanProgress.ZERO)
    private val progressMutex = Mutex()

    /**
     * Makes prepareEntriesScan a no-op until resetScanState clears it.
     */
    private var isEntriesScanPrepared = false

    val totalScanSize get() = entries.size

    val scanProgress: ScanProgress get() = _scanProgress.get()

    abstract override val tag: String
    protected abstract fun getEntries(): List<T>

    /**
     * Disallowed entries return an empty set without reaching scanForThreats; overrides must call
     * super so this filter stays in front.
     */
    @CallSuper
    internal open suspend fun scan(
        entry: T,
        mode: ScanMode,
        hashProvider: OnlineAsyncScanHashProvider,
    ): Set<DetectedThreat> = if (allowEntryScanning(entry)) scanForThreats(entry, mode, hashProvider) else emptySet()

    /**
     * coroutineScope waits for every child coroutine started by the single-entry block before the
     * result is returned.
     */
    open suspend fun scanSingle(
        entry: T,
        mode: ScanMode,
    ): ScanResult = coroutineScope { scanSingleAction(mode, entry) }

    private suspend fun CoroutineScope.scanSingleAction(mode: ScanMode, entry: T): ScanResult.Success =
        with(ScanSingleBlock(this@EntriesScanner, mode, entry)) { scanSingle() }

    protected abstract suspend fun scanForThreats(
        entry: T,
        mode: ScanMode,
        hashProvider: OnlineAsyncScanHashProvider,
    ): Set<DetectedThreat>

    abstract val logPluralName: String

    protected abstract fun buildScanEntry(entry: T): ScanEntry

    internal abstract fun allowEntryScanning(entry: T): Boolean

    /**
     * Steps run in a fixed order: activation and signature readiness are awaited first, then state
     * is reset before entries are loaded. The order matters because resetScanState empties entries
     * and clears the prepared flag.
     */
    suspend fun prepareEntriesScan(
        mode: ScanMode,
        type: ScanResultType,
    ) {
        if (isEntriesScanPrepared) return
        authTokenRepository.ensureActivated()
        signaturesSynchronizer.awaitSignaturesReady(mode)
        resetScanState()
        threatRepository.removeAlreadyDeletedThreatsFromCache()
        // For example, 10 entries with 3 disallowed give totalScanSize 7, and progress percentages
        // use 7.
        entries = getEntries().filter { allowEntryScanning(it) }
        isEntriesScanPrepared = true
        // Starting from zero but with the size and type filled in gives the first progress report
        // a correct denominator.
        _scanProgress.set(ScanProgress.ZERO.copy(totalScanSize = totalScanSize, type = type))
        AvLogger.logD(
            tag,
            "$logPluralName scan prepared, $logPluralName size = $totalScanSize, total = ${totalEntries()}",
        )
    }

    /**
     * coroutineScope keeps this call suspended until every child coroutine of the scan has
     * finished.
     */
    @WorkerThread
    override suspend fun scanEntries(
        mode: ScanMode,
        type: ScanResultType,
        onProgress: suspend (ScanProgress) -> Unit,
    ): ScanResult.Success = coroutineScope { scanEntriesAction(mode, type, onProgress) }

    /**
     * Both the online scanner and its default hash provider come from ServiceLocator.
     */
    internal fun startProducer(
        hashProvider: OnlineAsyncScanHashProvider = ServiceLocator.getHashProvider(),
    ): OnlineScanner = ServiceLocator.getOnlineScanner(hashProvider)

    internal abstract suspend fun stopProducer(onlineScanner: OnlineScanner)

    internal abstract suspend fun clearEntriesCache(entries: Set<ScanEntry>)

    /**
     * Order of work: measure duration, run the online check, log, clear caches of in-flight
     * entries, build the result, then reset. The result is built before resetScanState because the
     * reset zeroes the counters and replaces detectedThreats.
     */
    override suspend fun onScanCancelledResult(): ScanResult.Success {
        val scannedEntry = scannedEntryCount.get()
        // For example, a start at 1000 ms and a current time of 4500 ms give a duration of 3.5
        // seconds.
        val scanDuration: Duration = if (scanStartTimeMillis > 0) {
            (System.currentTimeMillis() - scanStartTimeMillis).toDuration(DurationUnit.MILLISECONDS)
        } else {
            Duration.ZERO
        }

        currentScanMode?.let { scanMode ->
            withContext(NonCancellable) {
                onScanCancelledAction(scanMode)
            }
        }

        val log = """Total $logPluralName scan count :$scannedEntry. 
            |Threats Found :${detectedThreats.size}. 
            |Duration: $scanDuration""".trimMargin()
        AvLogger.logI(tag, "Scan cancelled: $log")

        // Cleanup runs even though the calling coroutine was cancelled
        withContext(NonCancellable) {
            onScanCancelledCleanupAction()
        }

        val success =
            ScanResult.Success(
                detectedThreats = detectedThreats.toSet(),
                totalScanSize = totalScanSize,
                scanCount = scannedEntry,
                isCancelled = true,
                scanningTime = scanDuration,
                isScannedOnline = isScannedOnline,
                scanFinishedAt = Instant.now(),
            )
        resetScanState()
        return success
    }

    /**
     * Scans one entry while holding an online scan token, adds what it finds to the detections
     * and reports progress. An entry stays in scanningEntries only while it is scanned, so a
     * cancelled scan knows whose cache to clear.
     */
    internal suspend fun scanEntry(
        onlineScanTokens: Semaphore,
        entry: T,
        type: ScanResultType,
        onProgress: suspend (ScanProgress) -> Unit,
        mode: ScanMode,
        onlineScanner: OnlineScanner,
    ) {
        // The same ScanEntry object is added and later removed, so the set removal matches the
        // earlier insertion.
        val scanEntry = buildScanEntry(entry)
        scanningEntries.add(scanEntry)
        // The permit covers only the scan itself; bookkeeping and progress reporting run after it
        // is released.
        val threats = onlineScanTokens.withPermit {
            scan(entry, mode, onlineScanner.hashProvider)
        }
        // Threats and the infected count are updated before progress is reported, so that report
        // already includes this entry.
        detectedThreats.addAll(threats)
        if (threats.isNotEmpty()) {
            infectedEntryCount.incrementAndGet()
        }
        locallyScannedEntries.add(entry)
        scanningEntries.remove(scanEntry)
        // Counting and reporting under one lock keeps the reported counts in order.
        progressMutex.withLock {
            onScanProgress(scanEntry, scannedEntryCount.incrementAndGet(), type, onProgress)
        }
    }

    /**
     * The online consumer stops with the cancelled scan, so the entries already scanned locally
     * are checked online here.
     */
    private suspend fun onScanCancelledAction(scanMode: ScanMode) {
        try {
            scanEntriesOnline(locallyScannedEntries.toList(), scanMode) {}
        } catch (e: Exception) {
            // A failed check keeps the local detections; the cancelled result is still returned.
            AvLogger.logE(tag, "Online check of a cancelled scan failed", e)
        }
    }

    /**
     * Entries cut off mid-scan have no complete cache, so it is cleared and they are scanned again
     * next time.
     */
    private suspend fun onScanCancelledCleanupAction() {
        clearEntriesCache(scanningEntries.toSet())
    }

    fun resetScanState() {
        scannedEntryCount.set(0)
        infectedEntryCount.set(0)
        detectedThreats = Collections.newSetFromMap(ConcurrentHashMap())
        scanningEntries.clear()
        locallyScannedEntries.clear()
        isEntriesScanPrepared = false
        entries = emptyList()
        _scanProgress.set(ScanProgress.ZERO)
        scanStartTimeMillis = 0
        isScannedOnline = false
        currentScanMode = null
    }

    /**
     * Builds a ScanProgress from the current counters, stores it in _scanProgress, then passes it
     * to the callback. Percent truncates toward zero: 3 scanned of 8 gives 37.5, reported as 37. A
     * total of zero reports 0 instead of dividing.
     */
    protected suspend fun onScanProgress(
        scannedEntry: ScanEntry?,
        currentScanCount: Int,
        type: ScanResultType,
        onProgress: suspend (ScanProgress) -> Unit,
    ) {
        // Takes a copy of scanningEntries under this object's monitor, so the reported progress
        // keeps the entries of this moment.
        val scanningEntriesSnapshot = synchronized(this) { scanningEntries.toSet() }
        // A null argument repeats the previously reported entry instead of clearing it.
        val scannedEntry = scannedEntry ?: _scanProgress.get().scannedEntry
        val progress =
            ScanProgress(
                scannedEntry = scannedEntry,
                scanningEntries = scanningEntriesSnapshot,
                scanCount = currentScanCount,
                infectedEntryCount = infectedEntryCount.get(),
                totalScanSize = totalScanSize,
                percent = if (totalEntries() > 0) (currentScanCount / totalEntries().toFloat() * 100).toInt() else 0,
                type = type,
            )
        _scanProgress.set(progress)
        AvLogger.logI(tag, "onScanProgress = $progress")
        onProgress.invoke(progress)
    }

    /**
     * Resets isScannedOnline first, so any non-SUCCESS outcome leaves it false and leaves
     * detectedThreats untouched. Progress callbacks re-report the current scanned count without
     * incrementing it, always as ON_DEMAND. require throws IllegalArgumentException if the online
     * scan reports a total of zero.
     */
    internal suspend fun scanEntriesOnline(
        entries: List<T>,
        mode: ScanMode,
        onProgress: suspend (ScanProgress) -> Unit,
    ) {
        isScannedOnline = false
        val onlineScanResult =
            performOnlineScan(entries, mode) { _, total ->
                require(total > 0)
                onScanProgress(_scanProgress.get().scannedEntry, scannedEntryCount.get(), ScanResultType.ON_DEMAND, onProgress)
            }
        AvLogger.logD(tag, "Scan online finished for: $entries, threats found: ${onlineScanResult.detections}")
        if (onlineScanResult.onlineScanResultType != OnlineScanResult.OnlineScanResultType.SUCCESS) return

        normaliseOnlineOfflineThreats(detectedThreats, onlineScanResult)
        isScannedOnline = true
    }

    /**
     * Merges online detections, grouped by path, into the set, takes a snapshot, empties the set,
     * then refills it through the collector. After this call the set holds only what the collector
     * adds from the online-confirmed threats flow.
     */
    internal suspend fun normaliseOnlineOfflineThreats(
        threats: MutableSet<DetectedThreat>,
        onlineScanResult: OnlineScanResult,
    ) {
        threats.addAll(onlineScanResult.detections.groupByPathToDetectedThreats(true))
        val detectedThreats = threats.toSet()
        threats.clear()
        threatRepository
            .getOnlineConfirmedThreats(detectedThreats)
            .collect(NormaliseThreatsCollector(threats))
    }

    /**
     * Online scan driven by an OnlineScanner, reporting each intermediate OnlineScanResult.
     */
    internal abstract suspend fun performOnlineScan(
        mode: ScanMode,
        onlineScanner: OnlineScanner,
        onProgress: suspend (OnlineScanResult) -> Unit,
    ): OnlineScanResult

    /**
     * Online scan of a given list; the progress callback receives a count and a total.
     */
    internal abstract suspend fun performOnlineScan(
        entries: List<T>,
        mode: ScanMode,
        onProgress: suspend (res: Int, total: Int) -> Unit,
    ): OnlineScanResult

    /**
     * Online scan of a single entry.
     */
    internal abstract suspend fun performOnlineScan(
        entry: T,
        mode: ScanMode,
    ): OnlineScanResult

    /**
     * Only threats that pass isValid with threatValidator are returned and handed to finalizeScan.
     * The log line counts entries.size, while scanCount uses the number of entries actually
     * scanned.
     */
    internal suspend fun successfulScanResult(duration: Duration): ScanResult.Success {
        val detections = detectedThreats.filter { it.isValid(threatValidator) }.toSet()
        val totalFileScanStr = """
            |Total $logPluralName scan count:${entries.size}. 
            |Threats Found :${detections.size}.
            |Duration: $duration""".trimMargin()
        AvLogger.logI(tag, "Scan finished: $totalFileScanStr")
        val success =
            ScanResult.Success(
                detectedThreats = detections,
                totalScanSize = totalScanSize,
                scanCount = scannedEntryCount.get(),
                isCancelled = false,
                scanningTime = duration,
                isScannedOnline = isScannedOnline,
                scanFinishedAt = Instant.now(),
            )
        finalizeScan(detections)
        return success
    }

    private fun totalEntries(): Int = totalScanSize

    internal abstract suspend fun finalizeScan(detectedThreats: Set<DetectedThreat>)

    companion object {
        internal const val PERFORMANCE_CANCELLATION_BALANCED_SIZE = 4
    }
}
