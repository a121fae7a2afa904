/*
 * Moves a version 6 database to 7. It drops scanHistory and creates scan_result plus the
 * scan_result_threat link table, which ties scan results to unique_threat rows. It then calls the
 * 6-to-7 spec's hook.
 */
package com.cyvorio.pwendpointsdk.db

import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppLocalDatabase_AutoMigration_6_7_Impl : Migration(6, 7) {
    private val callback: AutoMigrationSpec = AppLocalDatabase.Migration6to7Specification()

    override fun migrate(connection: SQLiteConnection) {
        // Old history rows are not converted; they are discarded along with the table.
        connection.execSQL("DROP TABLE `scanHistory`")
        // id is TEXT, so scan result keys are strings supplied on insert rather than
        // autoincremented numbers.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `scan_result` (`id` TEXT NOT NULL, `scanningTimeMillis` INTEGER NOT NULL, `totalScanSize` INTEGER NOT NULL, `scanCount` INTEGER NOT NULL, `isCancelled` TEXT NOT NULL, `scanFinishedAt` INTEGER NOT NULL, `threatsCount` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_scan_result_scanFinishedAt` ON `scan_result` (`scanFinishedAt`)")
        // With foreign key enforcement on, deleting a scan_result or unique_threat row also
        // removes its link rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `scan_result_threat` (`scanResultId` TEXT NOT NULL, `threatId` INTEGER NOT NULL, PRIMARY KEY(`scanResultId`, `threatId`), FOREIGN KEY(`scanResultId`) REFERENCES `scan_result`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`threatId`) REFERENCES `unique_threat`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_scan_result_threat_scanResultId` ON `scan_result_threat` (`scanResultId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_scan_result_threat_threatId` ON `scan_result_threat` (`threatId`)")
        this.callback.onPostMigrate(connection)
    }
}
