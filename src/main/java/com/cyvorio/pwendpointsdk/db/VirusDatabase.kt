/*
 * Declares the Room schema at version 2 over the virus and version tables, and builds the on-disk
 * database from it. Each call to build returns a new database object over the same file, so
 * SignaturesDatabaseProvider keeps one and closes it before building the next. An upgrade from
 * version 1 runs the index migration. An upgrade with no migration path wipes the stored data and
 * recreates the tables, and a warning is logged when that happens.
 */
package com.cyvorio.pwendpointsdk.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.cyvorio.pwendpointsdk.db.dao.DbVersionDao
import com.cyvorio.pwendpointsdk.db.dao.VirusDbDao
import com.cyvorio.pwendpointsdk.db.model.VirusDbVersion
import com.cyvorio.pwendpointsdk.db.model.VirusEntity
import com.cyvorio.pwendpointsdk.logger.AvLogger

@Database(
    entities = [VirusEntity::class, VirusDbVersion::class],
    version = 2,
    exportSchema = false,
)
@TypeConverters(VirusToStringConverter::class)
internal abstract class VirusDatabase : RoomDatabase(), SignaturesDatabase {

    abstract override fun virusDbDao(): VirusDbDao

    abstract override fun dbVersionDao(): DbVersionDao

    companion object {
        /**
         * Adds the composite index so that a version 1 file passes schema validation on open; its
         * name and columns must stay identical to the index that validation expects.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(connection: SQLiteConnection) {
                connection.execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_virus_sig_type ON virusTable(signature, type)",
                )
            }
        }

        const val VIRUS_DATABASE_NAME = "pw_virus_definitions_database"

        fun build(context: Context): VirusDatabase {
            return Room.databaseBuilder(
                context,
                VirusDatabase::class.java,
                VIRUS_DATABASE_NAME,
            ).setJournalMode(JournalMode.TRUNCATE)
                .addMigrations(MIGRATION_1_2)
                .fallbackToDestructiveMigration(true)
                .addCallback(object : Callback() {
                    // Runs only when the file is first created, not on later opens.
                    override fun onCreate(connection: SQLiteConnection) {
                        super.onCreate(connection)
                        AvLogger.logI("VirusDatabase", "signatures database $VIRUS_DATABASE_NAME is created")
                    }

                    override fun onDestructiveMigration(connection: SQLiteConnection) {
                        super.onDestructiveMigration(connection)
                        AvLogger.logW("VirusDatabase", "destructive migration of $VIRUS_DATABASE_NAME is triggered")
                    }
                }).build()
        }
    }
}
