/*
 * Defines the Room database that holds cached file hashes, unique threats, quarantine records and
 * scan results, and builds it from a Context. Upgrades reach version 9 in two ways. Room-generated
 * auto-migrations, declared in the annotation, cover versions 1 through 8; their spec classes
 * supply column renames, a dropped table and post-migration hooks. The hand-written MIGRATION_8_9
 * covers the last step. The 1-to-6 and 5-to-6 specs both delete the separate legacy virus database
 * file once their migration finishes, and callers reach the tables through the DAO getters on the
 * built instance.
 */
package com.cyvorio.pwendpointsdk.db

import android.content.Context
import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.DeleteTable
import androidx.room.RenameColumn
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.execSQL
import com.cyvorio.pwendpointsdk.contract.PwSdkContextHolder
import com.cyvorio.pwendpointsdk.db.dao.LocalCacheDao
import com.cyvorio.pwendpointsdk.db.dao.QuarantineDao
import com.cyvorio.pwendpointsdk.db.dao.ScanResultDao
import com.cyvorio.pwendpointsdk.db.dao.UniqueThreatDao
import com.cyvorio.pwendpointsdk.db.model.HashTable
import com.cyvorio.pwendpointsdk.db.model.Quarantine
import com.cyvorio.pwendpointsdk.db.model.ScanResultEntity
import com.cyvorio.pwendpointsdk.db.model.ScanResultThreatCrossRef
import com.cyvorio.pwendpointsdk.db.model.UniqueThreat

/**
 * Two auto-migrations end at version 6, so a version 1 file goes straight to 6 while a version 5
 * file takes the 5-to-6 step. Version 9 is reached only through MIGRATION_8_9, which build adds,
 * because no auto-migration ends there.
 */
@Database(
    entities = [HashTable::class, UniqueThreat::class, Quarantine::class,
        ScanResultEntity::class, ScanResultThreatCrossRef::class],
    version = 9,
    exportSchema = true,
    autoMigrations = [
        AutoMigration(from = 1, to = 6, spec = AppLocalDatabase.AutoMigration1to6Specification::class),
        AutoMigration(from = 5, to = 6, spec = AppLocalDatabase.AutoMigration5to6Specification::class),
        AutoMigration(from = 6, to = 7, spec = AppLocalDatabase.Migration6to7Specification::class),
        AutoMigration(from = 7, to = 8),
    ]
)
/**
 * Converters apply to every entity and DAO of this database; the migration schemas store flag
 * columns such as isApp as TEXT with '0' or '1' defaults.
 */
@TypeConverters(BooleanConverter::class, DateConverter::class, InstantConverter::class)
abstract class AppLocalDatabase : RoomDatabase() {

    /**
     * Room generates the bodies of these getters; each hands back a DAO for this database
     * instance.
     */
    abstract fun localCacheDao(): LocalCacheDao
    abstract fun uniqueThreatDao(): UniqueThreatDao
    abstract fun quarantineDao(): QuarantineDao
    abstract fun scanResultDao(): ScanResultDao

    /**
     * These entries let the 1-to-6 auto-migration copy values from old column names into renamed
     * ones instead of dropping them, for example unique_threat `_Id` into `id` and `fileName` into
     * `entryName`.
     */
    @RenameColumn.Entries(
        RenameColumn(tableName = "hashtable", fromColumnName = "Hash", toColumnName = "hash"),
        RenameColumn(tableName = "unique_threat", fromColumnName = "_Id", toColumnName = "id"),
        RenameColumn(tableName = "unique_threat", fromColumnName = "fileName", toColumnName = "entryName"),
        RenameColumn(tableName = "quarantine", fromColumnName = "q_Id", toColumnName = "id"),
        RenameColumn(tableName = "scanHistory", fromColumnName = "_Id", toColumnName = "id"),
        RenameColumn(tableName = "scanHistory", fromColumnName = "fileName", toColumnName = "entryName"),
        RenameColumn(tableName = "scanHistory", fromColumnName = "date", toColumnName = "scanTime")
    )
    /**
     * Attached to the 1-to-6 auto-migration; after Room rebuilds the tables, it removes the legacy
     * virus database file.
     */
    class AutoMigration1to6Specification : AutoMigrationSpec {
        override fun onPostMigrate(db: SupportSQLiteDatabase) {
            super.onPostMigrate(db)

            val context = PwSdkContextHolder.get()
            // Context.deleteDatabase returns false rather than throwing when the file is already
            // gone, so the hook does not fail on devices that never had it.
            context.deleteDatabase(LEGACY_VIRUS_DATABASE_NAME)
        }
    }

    /**
     * Performs the same cleanup for devices upgrading from version 5; it needs no renames because
     * the version 5 columns already carry the new names.
     */
    class AutoMigration5to6Specification : AutoMigrationSpec {
        override fun onPostMigrate(db: SupportSQLiteDatabase) {
            super.onPostMigrate(db)

            val context = PwSdkContextHolder.get()
            context.deleteDatabase(LEGACY_VIRUS_DATABASE_NAME)
        }
    }

    /**
     * Tells Room that scanHistory is removed on purpose in the 6-to-7 step, so the generated
     * migration drops it.
     */
    @DeleteTable(tableName = "scanHistory")
    class Migration6to7Specification : AutoMigrationSpec

    companion object {
        /**
         * File name of the old standalone database that both the 1-to-6 and 5-to-6 specs delete.
         */
        const val LEGACY_VIRUS_DATABASE_NAME: String = "virusdatabase"
        /**
         * Name of the file Room opens in build; a different name would open a separate, empty
         * database next to the existing file.
         */
        const val DATABASE_NAME: String = "AppLocalDatabase"

        /** Maximum number of bound parameters per SQL query. */
        const val QUERY_PARAM_SIZE = 900

        /**
         * Hand-written step from 8 to 9. Both deletes must run before the unique index is created,
         * or CREATE UNIQUE INDEX fails on duplicate (hash, path) rows. Because the offline cleanup
         * runs first, an online row survives even when an offline twin has a higher id. Example:
         * rows id 1 (h, p, scannedOnline '0'), id 2 (h, p, '1') and id 3 (h, p, '1'). The first
         * delete removes id 1, and the second keeps only id 3.
         */
        internal val MIGRATION_8_9: Migration = object : Migration(8, 9) {
            override fun migrate(connection: SQLiteConnection) {
                // Adds the isOnlineScanRequired column.
                connection.execSQL(
                    "ALTER TABLE hashtable ADD COLUMN isOnlineScanRequired TEXT NOT NULL DEFAULT '1'"
                )
                // Adds the isScannedOnline column.
                connection.execSQL(
                    "ALTER TABLE scan_result_threat ADD COLUMN isScannedOnline TEXT NOT NULL DEFAULT '0'"
                )
                // Clean offline rows that have a corresponding online row
                connection.execSQL(
                    "DELETE FROM hashtable WHERE scannedOnline = '0' AND (hash, path) IN (SELECT hash, path FROM hashtable WHERE scannedOnline = '1')"
                )

                // Remove duplicate rows, keeping the highest id per (hash, path) pair
                connection.execSQL(
                    "DELETE FROM hashtable WHERE id NOT IN (SELECT MAX(id) FROM hashtable GROUP BY hash, path)"
                )

                // Add unique index on (hash, path)
                connection.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_hashtable_hash_path " +
                            "ON hashtable(hash, path)"
                )
            }
        }

        /**
         * Room applies the annotation's auto-migrations by itself, but MIGRATION_8_9 has to be
         * registered here. No destructive fallback is set, so opening a file whose version has no
         * migration path throws instead of wiping data.
         */
        fun build(context: Context): AppLocalDatabase {
            val builder = Room
                .databaseBuilder(
                    context,
                    AppLocalDatabase::class.java,
                    DATABASE_NAME)
            return builder
                .addMigrations(MIGRATION_8_9)
                .build()
        }

    }
}
