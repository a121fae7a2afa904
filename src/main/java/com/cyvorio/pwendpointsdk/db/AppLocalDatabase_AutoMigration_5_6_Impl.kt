/*
 * Takes a version 5 database to version 6 with the same temporary-table rebuild of hashtable,
 * unique_threat and scanHistory, leaving quarantine untouched. Column names already match, so
 * every column, ids included, is copied as is. The 5-to-6 spec's hook runs last and deletes the
 * legacy virus database file.
 */
package com.cyvorio.pwendpointsdk.db

import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppLocalDatabase_AutoMigration_5_6_Impl : Migration(5, 6) {
    private val callback: AutoMigrationSpec

    init {
        this.callback = AppLocalDatabase.AutoMigration5to6Specification()
    }

    override fun migrate(connection: SQLiteConnection) {
        // Produces the same schema as the 1-to-6 path, so both upgrade paths arrive at one version
        // 6 layout.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_hashtable` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL DEFAULT 0, `hash` TEXT NOT NULL DEFAULT '', `filetype` TEXT, `entryName` TEXT NOT NULL DEFAULT '', `path` TEXT NOT NULL DEFAULT '', `isApp` TEXT NOT NULL DEFAULT '0', `scannedOnline` TEXT NOT NULL DEFAULT '0')")
        // Unlike the 1-to-6 step, ids and all hashtable columns are copied, so existing rows keep
        // their ids and flags.
        connection.execSQL("INSERT INTO `_new_hashtable` (`id`,`hash`,`filetype`,`entryName`,`path`,`isApp`,`scannedOnline`) SELECT `id`,`hash`,`filetype`,`entryName`,`path`,`isApp`,`scannedOnline` FROM `hashtable`")
        connection.execSQL("DROP TABLE `hashtable`")
        connection.execSQL("ALTER TABLE `_new_hashtable` RENAME TO `hashtable`")
        // Recreated because dropping the old table removed its index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_hashtable_path` ON `hashtable` (`path`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_unique_threat` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL DEFAULT 0, `virusName` TEXT NOT NULL DEFAULT '', `entryName` TEXT NOT NULL DEFAULT '', `date` INTEGER NOT NULL, `path` TEXT NOT NULL DEFAULT '', `ignoreThreat` TEXT NOT NULL DEFAULT '0', `isApplication` TEXT NOT NULL DEFAULT '0', `appName` TEXT)")
        connection.execSQL("INSERT INTO `_new_unique_threat` (`id`,`virusName`,`entryName`,`date`,`path`,`ignoreThreat`,`isApplication`,`appName`) SELECT `id`,`virusName`,`entryName`,`date`,`path`,`ignoreThreat`,`isApplication`,`appName` FROM `unique_threat`")
        connection.execSQL("DROP TABLE `unique_threat`")
        connection.execSQL("ALTER TABLE `_new_unique_threat` RENAME TO `unique_threat`")
        // Built after the copy, so rows repeating a (virusName, path) pair would make this
        // statement fail.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_unique_threat_virusName_path` ON `unique_threat` (`virusName`, `path`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_unique_threat_path` ON `unique_threat` (`path`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_scanHistory` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL DEFAULT 0, `virusName` TEXT NOT NULL DEFAULT '', `entryName` TEXT NOT NULL DEFAULT '', `scanTime` INTEGER NOT NULL, `path` TEXT NOT NULL DEFAULT '')")
        connection.execSQL("INSERT INTO `_new_scanHistory` (`id`,`virusName`,`entryName`,`scanTime`,`path`) SELECT `id`,`virusName`,`entryName`,`scanTime`,`path` FROM `scanHistory`")
        connection.execSQL("DROP TABLE `scanHistory`")
        connection.execSQL("ALTER TABLE `_new_scanHistory` RENAME TO `scanHistory`")
        // Called only after all three tables are rebuilt.
        this.callback.onPostMigrate(connection)
    }
}
