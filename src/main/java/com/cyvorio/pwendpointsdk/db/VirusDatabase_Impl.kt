/*
 * Implements the Room database behind VirusDatabase. It supplies the delegate Room calls while
 * opening the file, the change tracker over both tables, and the DAO instances. On a fresh file
 * the delegate creates both tables, the signature/type index and the master row that holds the
 * schema hash. On each open it starts invalidation tracking, and after a migration it checks that
 * every table's columns, keys and indices match the expected layout. Each DAO is created on first
 * access and then reused for the life of this database instance.
 */
package com.cyvorio.pwendpointsdk.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.cyvorio.pwendpointsdk.db.dao.DbVersionDao
import com.cyvorio.pwendpointsdk.db.dao.DbVersionDao_Impl
import com.cyvorio.pwendpointsdk.db.dao.VirusDbDao
import com.cyvorio.pwendpointsdk.db.dao.VirusDbDao_Impl
import kotlin.reflect.KClass

internal class VirusDatabase_Impl : VirusDatabase() {
  /**
   * `lazy` defaults to synchronized initialization, so concurrent first callers still share one
   * DAO.
   */
  private val _virusDbDao: Lazy<VirusDbDao> = lazy {
    VirusDbDao_Impl(this)
  }

  private val _dbVersionDao: Lazy<DbVersionDao> = lazy {
    DbVersionDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version must equal the @Database version. The first hash is the same value written to
    // room_master_table below, and Room compares the two on open to detect a schema that changed
    // without a version bump.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "5227d215001a15151786f02de031c687", "41ead27c7e077d7b597905eaa297a4eb") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // id is the only NOT NULL column and the primary key; the other columns accept null, which
        // matches the flags checked during validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `virusTable` (`id` TEXT NOT NULL, `name` TEXT, `signature` TEXT, `type` TEXT, `star` TEXT, PRIMARY KEY(`id`))")
        // Same index as MIGRATION_1_2 creates, so fresh and upgraded files end up with the same
        // schema.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_virus_sig_type` ON `virusTable` (`signature`, `type`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `virusdatabase_version` (`id` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Records the schema hash in the file so that a later open can detect a schema mismatch.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5227d215001a15151786f02de031c687')")
      }

      // Drops only the two entity tables. A destructive migration then rebuilds them through
      // createAllTables, losing every stored row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `virusTable`")
        connection.execSQL("DROP TABLE IF EXISTS `virusdatabase_version`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes full-text-search sync triggers before migrations run; no FTS entity is declared in
      // this schema.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table and compares it with what read() finds in the
      // file. The first mismatch returns failure with both descriptions, which Room turns into an
      // error instead of opening the database.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsVirusTable: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, declared type, NOT NULL flag and primary-key position: 1 for the
        // only key column, 0 for the others.
        _columnsVirusTable.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVirusTable.put("name", TableInfo.Column("name", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVirusTable.put("signature", TableInfo.Column("signature", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVirusTable.put("type", TableInfo.Column("type", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVirusTable.put("star", TableInfo.Column("star", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVirusTable: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVirusTable: MutableSet<TableInfo.Index> = mutableSetOf()
        // A non-unique index with both columns ascending; a migrated file that lacks it fails
        // validation here.
        _indicesVirusTable.add(TableInfo.Index("idx_virus_sig_type", false,
            listOf("signature", "type"), listOf("ASC", "ASC")))
        val _infoVirusTable: TableInfo = TableInfo("virusTable", _columnsVirusTable,
            _foreignKeysVirusTable, _indicesVirusTable)
        val _existingVirusTable: TableInfo = read(connection, "virusTable")
        if (!_infoVirusTable.equals(_existingVirusTable)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |virusTable(com.cyvorio.pwendpointsdk.db.model.VirusEntity).
              | Expected:
              |""".trimMargin() + _infoVirusTable + """
              |
              | Found:
              |""".trimMargin() + _existingVirusTable)
        }
        val _columnsVirusdatabaseVersion: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVirusdatabaseVersion.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVirusdatabaseVersion.put("value", TableInfo.Column("value", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVirusdatabaseVersion: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVirusdatabaseVersion: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVirusdatabaseVersion: TableInfo = TableInfo("virusdatabase_version",
            _columnsVirusdatabaseVersion, _foreignKeysVirusdatabaseVersion,
            _indicesVirusdatabaseVersion)
        // The version table has no indices or foreign keys, so only its two columns decide a
        // match.
        val _existingVirusdatabaseVersion: TableInfo = read(connection, "virusdatabase_version")
        if (!_infoVirusdatabaseVersion.equals(_existingVirusdatabaseVersion)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |virusdatabase_version(com.cyvorio.pwendpointsdk.db.model.VirusDbVersion).
              | Expected:
              |""".trimMargin() + _infoVirusdatabaseVersion + """
              |
              | Found:
              |""".trimMargin() + _existingVirusdatabaseVersion)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Tracks both tables, with no shadow or view mappings, so observers are notified when either
   * table changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "virusTable",
        "virusdatabase_version")
  }

  public override fun clearAllTables() {
    // Deletes every row from both tables and keeps their schema.
    super.performClear(false, "virusTable", "virusdatabase_version")
  }

  /**
   * Maps each DAO to the converters it needs, so Room can check at build time that they were
   * supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(VirusDbDao::class, VirusDbDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DbVersionDao::class, DbVersionDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto-migrations are declared; upgrades rely on the manual migration and the destructive
   * fallback set in build.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily built DAO on every call for this database instance.
   */
  public override fun virusDbDao(): VirusDbDao = _virusDbDao.value

  public override fun dbVersionDao(): DbVersionDao = _dbVersionDao.value
}
