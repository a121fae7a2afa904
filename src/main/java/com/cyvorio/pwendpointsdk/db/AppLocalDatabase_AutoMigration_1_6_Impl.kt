/*
 * Takes a version 1 database straight to version 6 by rebuilding hashtable, unique_threat,
 * quarantine and scanHistory. Each table is recreated under a temporary `_new_` name with the new
 * schema, and old rows are copied across with renamed columns mapped. The old table is then
 * dropped, the new one renamed into place and its indexes rebuilt. After all four tables are done,
 * the 1-to-6 spec's post-migration hook runs.
 */
package com.cyvorio.pwendpointsdk.db

import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppLocalDatabase_AutoMigration_1_6_Impl : Migration(1, 6) {
    private val callback: AutoMigrationSpec

    init {
        // The spec instance is held only so its post-migration hook can be called at the end of
        // migrate.
        this.callback = AppLocalDatabase.AutoMigration1to6Specification()
    }

    override fun migrate(connection: SQLiteConnection) {
        // The new columns filetype, entryName, isApp and scannedOnline take their declared
        // defaults or null for copied rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_hashtable` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL DEFAULT 0, `hash` TEXT NOT NULL DEFAULT '', `filetype` TEXT, `entryName` TEXT NOT NULL DEFAULT '', `path` TEXT NOT NULL DEFAULT '', `isApp` TEXT NOT NULL DEFAULT '0', `scannedOnline` TEXT NOT NULL DEFAULT '0')")
        // Only Hash (as hash) and path are copied; id is not carried over, so AUTOINCREMENT
        // assigns fresh ids, and no other old hashtable values survive.
        connection.execSQL("INSERT INTO `_new_hashtable` (`hash`,`path`) SELECT `Hash`,`path` FROM `hashtable`")
        connection.execSQL("DROP TABLE `hashtable`")
        connection.execSQL("ALTER TABLE `_new_hashtable` RENAME TO `hashtable`")
        // Dropping the old table removed its indexes, so they are created again on the renamed
        // one.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_hashtable_path` ON `hashtable` (`path`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_unique_threat` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL DEFAULT 0, `virusName` TEXT NOT NULL DEFAULT '', `entryName` TEXT NOT NULL DEFAULT '', `date` INTEGER NOT NULL, `path` TEXT NOT NULL DEFAULT '', `ignoreThreat` TEXT NOT NULL DEFAULT '0', `isApplication` TEXT NOT NULL DEFAULT '0', `appName` TEXT)")
        // `_Id` keeps its value as id and fileName becomes entryName, so existing threat ids
        // survive.
        connection.execSQL("INSERT INTO `_new_unique_threat` (`id`,`virusName`,`entryName`,`date`,`path`,`ignoreThreat`,`isApplication`,`appName`) SELECT `_Id`,`virusName`,`fileName`,`date`,`path`,`ignoreThreat`,`isApplication`,`appName` FROM `unique_threat`")
        connection.execSQL("DROP TABLE `unique_threat`")
        connection.execSQL("ALTER TABLE `_new_unique_threat` RENAME TO `unique_threat`")
        // The unique index is built after the copy, so old rows repeating a (virusName, path) pair
        // would make this statement fail.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_unique_threat_virusName_path` ON `unique_threat` (`virusName`, `path`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_unique_threat_path` ON `unique_threat` (`path`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_quarantine` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL DEFAULT 0, `dateTime` INTEGER NOT NULL, `virusName` TEXT NOT NULL DEFAULT '', `filePath` TEXT NOT NULL DEFAULT '', `backupFile` TEXT NOT NULL DEFAULT '')")
        // q_Id is copied into id, so quarantine record ids are kept.
        connection.execSQL("INSERT INTO `_new_quarantine` (`id`,`dateTime`,`virusName`,`filePath`,`backupFile`) SELECT `q_Id`,`dateTime`,`virusName`,`filePath`,`backupFile` FROM `quarantine`")
        connection.execSQL("DROP TABLE `quarantine`")
        connection.execSQL("ALTER TABLE `_new_quarantine` RENAME TO `quarantine`")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_quarantine_virusName_filePath` ON `quarantine` (`virusName`, `filePath`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_scanHistory` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL DEFAULT 0, `virusName` TEXT NOT NULL DEFAULT '', `entryName` TEXT NOT NULL DEFAULT '', `scanTime` INTEGER NOT NULL, `path` TEXT NOT NULL DEFAULT '')")
        // date becomes scanTime and fileName becomes entryName; the 6-to-7 step later drops this
        // table.
        connection.execSQL("INSERT INTO `_new_scanHistory` (`id`,`virusName`,`entryName`,`scanTime`,`path`) SELECT `_Id`,`virusName`,`fileName`,`date`,`path` FROM `scanHistory`")
        connection.execSQL("DROP TABLE `scanHistory`")
        connection.execSQL("ALTER TABLE `_new_scanHistory` RENAME TO `scanHistory`")
        // Runs only after every table is in place; the hook deletes the legacy virus database
        // file.
        this.callback.onPostMigrate(connection)
    }
}
