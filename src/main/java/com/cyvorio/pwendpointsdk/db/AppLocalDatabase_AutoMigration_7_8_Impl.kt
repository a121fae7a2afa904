/*
 * Adds the isScannedOnline flag to scan_result, with existing rows defaulting to '0'.
 */
package com.cyvorio.pwendpointsdk.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppLocalDatabase_AutoMigration_7_8_Impl : Migration(7, 8) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `scan_result` ADD COLUMN `isScannedOnline` TEXT NOT NULL DEFAULT '0'")
    }
}
