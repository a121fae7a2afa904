/*
 * These tests exercise each threat action against real detections. A test writes EICAR files into
 * the app's files directory and scans them with `found` so the SDK records them as detected
 * threats. It then runs one action and checks where each file ends up: on disk, in the
 * detected-threat list, in the quarantine list or in the ignore list. Most actions are called
 * twice, once with the `DetectedThreat` object and once with its path string. The tests expect the
 * path form to give false when no threat matches that path. Within a test the order of calls
 * matters: a threat is found before it is quarantined, and quarantined before it is recovered or
 * deleted from quarantine.
 */
package com.cyvorio.pwendpointsdk

import android.content.Intent
import android.net.Uri
import com.cyvorio.pwendpointsdk.contract.DetectedThreat
import com.cyvorio.pwendpointsdk.contract.OtherScanIsInProgress
import com.cyvorio.pwendpointsdk.contract.QuarantineResult
import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.contract.ThreatInfo
import com.cyvorio.pwendpointsdk.di.ServiceLocator
import java.io.File
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/**
 * What a user does with a threat a real scan found (EICAR files), through PWEndpointSDK.build():
 * quarantine, recovery, deletion, the ignore list, each by threat and by path, plus dropCache,
 * the saved result of a scan and the package-removed receiver.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ThreatActionsTest : ScanTestBase() {

    @Test
    fun quarantineSingleThreat_turnsTheFileIntoABackupByThreatAndByPath() {
        val first = found("first.com")
        val second = found("second.com")

        // The object form gives a `QuarantineResult` whose `Completed` case carries the same
        // threat it was passed, while the path form below gives only a Boolean.
        assertEquals(QuarantineResult.Completed(first), io { sdk.quarantineSingleThreat(first) })
        assertTrue(io { sdk.quarantineSingleThreat(second.path) })
        // `none.com` was never written or scanned, so no recorded threat has that path and the
        // call gives false instead of throwing.
        assertFalse(io { sdk.quarantineSingleThreat(File(app.filesDir, "none.com").path) })

        assertFalse(File(first.path).exists() || File(second.path).exists())
        assertEquals(setOf(first.path, second.path), io { sdk.quarantineList() }.map { it.path }.toSet())
        // Once quarantined, a threat leaves the detected list, so the same path is never in both
        // lists at once.
        assertTrue(io { sdk.getAllDetectedThreats() }.isEmpty())
        val listed = io { sdk.quarantineList() }.first { it.path == first.path }
        // The quarantine record keeps the threat names from the scan, which is why `EICAR_NAME`
        // must equal the name the engine reports.
        assertEquals(listOf(ThreatInfo(EICAR_NAME)), listed.threats)
    }

    @Test
    fun quarantineThreats_reportsEachItemAndGoesOnPastAFailedOne() {
        val good = found("good.com")
        // This threat is built by hand and its file is never written, so quarantining it has
        // nothing to move and must fail.
        val missing = DetectedThreat.MaliciousFile("gone.com", File(app.filesDir, "gone.com").path, Date(), listOf(ThreatInfo("X")))

        // The failing item comes first to show that a failure does not end the flow for the items
        // after it.
        val results = io { sdk.quarantineThreats(listOf(missing, good)).toList() }

        assertEquals(missing, (results[0] as QuarantineResult.Failed).threat)
        assertEquals(QuarantineResult.Progress(1, 2, 1), results[1])
        assertEquals(QuarantineResult.Completed(good), results[2])
        // The flow emits one result and then one `Progress` per item: (1, 2, 1) after the failure
        // and (2, 2, 1) after the success, so the third number does not change when the good item
        // succeeds.
        assertEquals(QuarantineResult.Progress(2, 2, 1), results[3])
        assertEquals(listOf(good.path), io { sdk.quarantineList() }.map { it.path })
    }

    @Test
    fun recoverFileFromQuarantine_givesTheFileBackWithItsContentByThreatAndByPath() {
        val first = found("recover1.com")
        val second = found("recover2.com")
        // `toList` suspends until the flow completes, so both files are in quarantine before the
        // recovery calls below.
        io { sdk.quarantineThreats(listOf(first, second)).toList() }

        // The object form takes the entry from `quarantineList`, not the `DetectedThreat` the scan
        // returned.
        io { sdk.recoverFileFromQuarantine(sdk.quarantineList().first { it.path == first.path }) }
        assertTrue(io { sdk.recoverFileFromQuarantine(second.path) })
        // The first recovery removed the record, so a second recovery of the same path finds
        // nothing and gives false.
        assertFalse(io { sdk.recoverFileFromQuarantine(second.path) })

        assertEquals(EICAR, File(first.path).readText())
        assertEquals(EICAR, File(second.path).readText())
        assertTrue(io { sdk.quarantineList() }.isEmpty())
        // Recovered files go back onto the detected list, because recovery restores the file
        // without clearing the detection.
        assertEquals(setOf(first.path, second.path), io { sdk.getAllDetectedThreats() }.map { it.path }.toSet())
    }

    @Test
    fun recoverAndIgnoreFileFromQuarantine_recoversThenIgnoresByThreatAndByPath() {
        val first = found("ignore1.com")
        val second = found("ignore2.com")
        io { sdk.quarantineThreats(listOf(first, second)).toList() }

        io { sdk.recoverAndIgnoreFileFromQuarantine(sdk.quarantineList().first { it.path == first.path }) }
        assertTrue(io { sdk.recoverAndIgnoreFileFromQuarantine(second.path) })

        assertEquals(EICAR, File(first.path).readText())
        // Recover-and-ignore moves both threats to the ignore list instead of back to the detected
        // list, as the next two checks confirm.
        assertEquals(setOf(first.path, second.path), io { sdk.ignoredThreatsList() }.map { it.path }.toSet())
        assertTrue(io { sdk.getAllDetectedThreats() }.isEmpty())
        assertTrue(io { sdk.quarantineList() }.isEmpty())
    }

    @Test
    fun removeThreatFromRecoverList_dropsTheRecordOnly() {
        val threat = found("record.com")
        io { sdk.quarantineSingleThreat(threat) }

        // The record is removed while its backup is left alone, so from then on the SDK has no way
        // to restore the file, as the path recovery below shows.
        io { sdk.removeThreatFromRecoverList(sdk.quarantineList().single()) }

        assertTrue(io { sdk.quarantineList() }.isEmpty())
        assertFalse(io { sdk.recoverFileFromQuarantine(threat.path) })
        assertFalse(File(threat.path).exists())
    }

    @Test
    fun deleteFromQuarantine_deletesBackupAndRecordByThreatAndByPath() {
        val first = found("delete1.com")
        val second = found("delete2.com")
        io { sdk.quarantineThreats(listOf(first, second)).toList() }

        io { sdk.deleteFromQuarantine(sdk.quarantineList().first { it.path == first.path }) }
        assertTrue(io { sdk.deleteFromQuarantine(second.path) })
        assertFalse(io { sdk.deleteFromQuarantine(second.path) })

        assertTrue(io { sdk.quarantineList() }.isEmpty())
        // `orEmpty` also accepts a quarantine folder that does not exist, since `listFiles` gives
        // null in that case.
        assertTrue(File(app.filesDir, "quarantine").listFiles().orEmpty().isEmpty())
        assertFalse(File(first.path).exists() || File(second.path).exists())
    }

    @Test
    fun deleteFromFileSystem_deletesTheFileAndItsThreatByThreatAndByPath() {
        val first = found("fs1.com")
        val second = found("fs2.com")

        assertTrue(io { sdk.deleteFromFileSystem(first) })
        assertTrue(io { sdk.deleteFromFileSystem(second.path) })
        // The first call already deleted the file and its threat, so the path now matches nothing.
        assertFalse(io { sdk.deleteFromFileSystem(second.path) })

        assertFalse(File(first.path).exists() || File(second.path).exists())
        assertTrue(io { sdk.getAllDetectedThreats() }.isEmpty())

        val kept = found("fs3.com")
        // The scanned file is replaced by a folder at the same path that still holds a file.
        // Deleting a non-empty folder fails, so the SDK reports false and keeps the threat on the
        // detected list.
        File(kept.path).delete()
        file("inside", "a file that keeps the folder", File(kept.path))
        assertFalse(io { sdk.deleteFromFileSystem(kept) })
        assertEquals(listOf(kept.path), io { sdk.getAllDetectedThreats() }.map { it.path })
    }

    @Test
    fun ignoreList_addsAndRemovesByThreatAndByPathAndAnUnknownPathIsFalse() {
        val first = found("list1.com")
        val second = found("list2.com")
        val unknown = File(app.filesDir, "unknown.com").path

        io { sdk.addThreatToIgnoreList(first) }
        assertTrue(io { sdk.addThreatToIgnoreList(second.path) })
        // An unknown path cannot be ignored, because only a recorded threat can be added to the
        // ignore list.
        assertFalse(io { sdk.addThreatToIgnoreList(unknown) })
        assertEquals(setOf(first.path, second.path), io { sdk.ignoredThreatsList() }.map { it.path }.toSet())
        // Ignored threats drop off the detected list.
        assertTrue(io { sdk.getAllDetectedThreats() }.isEmpty())

        io { sdk.removeThreatFromIgnoreList(sdk.ignoredThreatsList().first { it.path == first.path }) }
        assertTrue(io { sdk.removeThreatFromIgnoreList(second.path) })
        assertFalse(io { sdk.removeThreatFromIgnoreList(unknown) })
        assertTrue(io { sdk.ignoredThreatsList() }.isEmpty())
        // After both are taken off the ignore list, a fresh scan reports them again, which shows
        // that the ignore list alone was hiding them.
        assertEquals(setOf(first.path, second.path), rescan("list1.com", "list2.com"))
    }

    @Test
    fun addThreatToIgnoreList_recoversAQuarantinedThreatFirst() {
        val threat = found("both.com")
        io { sdk.quarantineSingleThreat(threat) }

        // Ignoring a quarantined threat first restores its file, as the content check below
        // confirms.
        assertTrue(io { sdk.addThreatToIgnoreList(threat.path) })

        assertEquals(EICAR, File(threat.path).readText())
        assertTrue(io { sdk.quarantineList() }.isEmpty())
        assertEquals(listOf(threat.path), io { sdk.ignoredThreatsList() }.map { it.path })
    }

    @Test
    fun getScanResultById_givesTheThreatsOfThatScan() {
        val directory = File(app.filesDir, "result").apply { mkdirs() }
        File(directory, "eicar.com").writeText(EICAR)
        File(directory, "clean.txt").writeText("clean")

        val result = io { sdk.scanFiles(directory, ScanMode.OFFLINE) {} } as ScanResult.Success
        // `!!` turns a missing stored result into a test failure, since a scan that just succeeded
        // is expected to be retrievable by its id.
        val stored = io { sdk.getScanResultById(result.id) }!!

        // Only the EICAR file is stored as a threat; `clean.txt` was scanned but was not detected.
        assertEquals(listOf(File(directory, "eicar.com").path), stored.detectedThreats.map { it.path })
        assertEquals(result.scanCount, stored.scanCount)
        // An id that no scan produced gives null instead of an error.
        assertNull(io { sdk.getScanResultById("unknown") })
    }

    @Test
    fun dropCache_isRefusedWhileAScanRunsAndThenClearsThreatsAndQuarantine() {
        val quarantined = found("drop1.com")
        io { sdk.quarantineSingleThreat(quarantined) }
        found("drop2.com")
        val directory = File(app.filesDir, "many").apply { mkdirs() }
        // The 300 extra files keep the scan busy long enough for `dropCache` to be tried while it
        // is still running.
        repeat(300) { File(directory, "file$it.txt").writeText("file $it") }

        // The scan runs on the IO dispatcher so that this thread can poll for it and try
        // `dropCache` at the same time.
        val scan = CoroutineScope(Dispatchers.IO).async { sdk.scanFiles(directory, ScanMode.OFFLINE) {} }
        waitUntil { sdk.isScanInProgress() }
        assertThrows(OtherScanIsInProgress::class.java) { io { sdk.dropCache() } }
        // The running scan must finish before `dropCache` is allowed.
        io { scan.await() }

        io { sdk.dropCache() }
        assertTrue(io { sdk.getAllDetectedThreats() }.isEmpty())
        assertTrue(io { sdk.quarantineList() }.isEmpty())
        // `dropCache` clears the detected threats, the quarantine records and the backup files in
        // the `quarantine` folder.
        assertTrue(File(app.filesDir, "quarantine").listFiles().orEmpty().isEmpty())
    }

    @Test
    fun appRemovedReceiver_dropsTheCachedThreatsOfARemovedApp() {
        // An APK whose content is the EICAR string is installed under a package name, so the app
        // scan finds it as a threat.
        val apk = file("base.apk", EICAR)
        val info = installApp("com.example.bad", apk)
        val result = io { sdk.scanApp(info, ScanMode.OFFLINE) } as ScanResult.Success
        assertEquals(listOf(info.packageName), result.detectedThreats.map { (it as DetectedThreat.MaliciousApp).packageName })
        // The repository stores the app's threat under the APK path, which is the key used to look
        // it up again.
        assertNotNull(io { ServiceLocator.getThreatRepository().getThreatByPath(apk.path) })

        // The package is deleted from the package manager before the broadcast is sent, so the
        // receiver sees it as gone.
        shadowOf(app.packageManager).deletePackage(info.packageName)
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:${info.packageName}")))

        // The receiver's work is asynchronous, so the test polls until the threat disappears
        // instead of checking once.
        waitUntil { io { ServiceLocator.getThreatRepository().getThreatByPath(apk.path) } == null }
    }

    /** Writes an EICAR file and scans it; the threat the scan reports. */
    private fun found(name: String): DetectedThreat {
        val file = File(app.filesDir, name).apply { writeText(EICAR) }
        val result = io { sdk.scanFile(file, ScanMode.OFFLINE) } as ScanResult.Success
        // `single()` fails the test if the scan reports zero threats or more than one.
        return result.detectedThreats.single()
    }

    /** Scans the named files again; the paths found. */
    private fun rescan(vararg names: String): Set<String> {
        val files = names.map { File(app.filesDir, it) }
        val result = io { sdk.scanFiles(files, ScanMode.OFFLINE) {} } as ScanResult.Success
        return result.detectedThreats.map { it.path }.toSet()
    }

    private companion object {
        /**
         * This must match the threat name the scan engine reports for EICAR, because test 53
         * compares the stored name with it.
         */
        const val EICAR_NAME = "EICAR-Test-File"
    }
}
