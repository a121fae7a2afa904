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
import com.cyvorio.pwendpointsdk.db.dao.LocalCacheDao
import com.cyvorio.pwendpointsdk.db.dao.LocalCacheDao_Impl
import com.cyvorio.pwendpointsdk.db.dao.QuarantineDao
import com.cyvorio.pwendpointsdk.db.dao.QuarantineDao_Impl
import com.cyvorio.pwendpointsdk.db.dao.ScanResultDao
import com.cyvorio.pwendpointsdk.db.dao.ScanResultDao_Impl
import com.cyvorio.pwendpointsdk.db.dao.UniqueThreatDao
import com.cyvorio.pwendpointsdk.db.dao.UniqueThreatDao_Impl
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL"])
public class AppLocalDatabase_Impl : AppLocalDatabase() {
  private val _localCacheDao: Lazy<LocalCacheDao> = lazy {
      LocalCacheDao_Impl(this)
    }

  private val _uniqueThreatDao: Lazy<UniqueThreatDao> = lazy {
      UniqueThreatDao_Impl(this)
    }

  private val _quarantineDao: Lazy<QuarantineDao> = lazy {
      QuarantineDao_Impl(this)
    }

  private val _scanResultDao: Lazy<ScanResultDao> = lazy {
      ScanResultDao_Impl(this)
    }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(9,
        "f78151c6fb5120d8913a7ac48cb6d443", "36c0556233e3d4d6301c1a20d1ee8d37") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `hashtable` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL DEFAULT 0, `hash` TEXT NOT NULL DEFAULT '', `filetype` TEXT, `entryName` TEXT NOT NULL DEFAULT '', `path` TEXT NOT NULL DEFAULT '', `isApp` TEXT NOT NULL DEFAULT '0', `scannedOnline` TEXT NOT NULL DEFAULT '0', `isOnlineScanRequired` TEXT NOT NULL DEFAULT '1')")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_hashtable_path` ON `hashtable` (`path`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_hashtable_hash_path` ON `hashtable` (`hash`, `path`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `unique_threat` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL DEFAULT 0, `virusName` TEXT NOT NULL DEFAULT '', `entryName` TEXT NOT NULL DEFAULT '', `date` INTEGER NOT NULL, `path` TEXT NOT NULL DEFAULT '', `ignoreThreat` TEXT NOT NULL DEFAULT '0', `isApplication` TEXT NOT NULL DEFAULT '0', `appName` TEXT)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_unique_threat_virusName_path` ON `unique_threat` (`virusName`, `path`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_unique_threat_path` ON `unique_threat` (`path`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `quarantine` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL DEFAULT 0, `dateTime` INTEGER NOT NULL, `virusName` TEXT NOT NULL DEFAULT '', `filePath` TEXT NOT NULL DEFAULT '', `backupFile` TEXT NOT NULL DEFAULT '')")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_quarantine_virusName_filePath` ON `quarantine` (`virusName`, `filePath`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `scan_result` (`id` TEXT NOT NULL, `scanningTimeMillis` INTEGER NOT NULL, `totalScanSize` INTEGER NOT NULL, `scanCount` INTEGER NOT NULL, `isCancelled` TEXT NOT NULL, `scanFinishedAt` INTEGER NOT NULL, `threatsCount` INTEGER NOT NULL, `isScannedOnline` TEXT NOT NULL DEFAULT '0', PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_scan_result_scanFinishedAt` ON `scan_result` (`scanFinishedAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `scan_result_threat` (`scanResultId` TEXT NOT NULL, `threatId` INTEGER NOT NULL, `isScannedOnline` TEXT NOT NULL DEFAULT '0', PRIMARY KEY(`scanResultId`, `threatId`), FOREIGN KEY(`scanResultId`) REFERENCES `scan_result`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`threatId`) REFERENCES `unique_threat`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_scan_result_threat_scanResultId` ON `scan_result_threat` (`scanResultId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_scan_result_threat_threatId` ON `scan_result_threat` (`threatId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f78151c6fb5120d8913a7ac48cb6d443')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `hashtable`")
        connection.execSQL("DROP TABLE IF EXISTS `unique_threat`")
        connection.execSQL("DROP TABLE IF EXISTS `quarantine`")
        connection.execSQL("DROP TABLE IF EXISTS `scan_result`")
        connection.execSQL("DROP TABLE IF EXISTS `scan_result_threat`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsHashtable: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsHashtable.put("id", TableInfo.Column("id", "INTEGER", true, 1, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHashtable.put("hash", TableInfo.Column("hash", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHashtable.put("filetype", TableInfo.Column("filetype", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHashtable.put("entryName", TableInfo.Column("entryName", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHashtable.put("path", TableInfo.Column("path", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHashtable.put("isApp", TableInfo.Column("isApp", "TEXT", true, 0, "'0'",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHashtable.put("scannedOnline", TableInfo.Column("scannedOnline", "TEXT", true, 0,
            "'0'", TableInfo.CREATED_FROM_ENTITY))
        _columnsHashtable.put("isOnlineScanRequired", TableInfo.Column("isOnlineScanRequired",
            "TEXT", true, 0, "'1'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHashtable: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHashtable: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesHashtable.add(TableInfo.Index("index_hashtable_path", false, listOf("path"),
            listOf("ASC")))
        _indicesHashtable.add(TableInfo.Index("index_hashtable_hash_path", true, listOf("hash",
            "path"), listOf("ASC", "ASC")))
        val _infoHashtable: TableInfo = TableInfo("hashtable", _columnsHashtable, _foreignKeysHashtable,
            _indicesHashtable)
        val _existingHashtable: TableInfo = read(connection, "hashtable")
        if (!_infoHashtable.equals(_existingHashtable)) {
          return ValidationResult(false,
              """
              |hashtable(com.cyvorio.pwendpointsdk.db.model.HashTable).
              | Expected:
              |""".trimMargin() + _infoHashtable + """
              |
              | Found:
              |""".trimMargin() + _existingHashtable)
        }
        val _columnsUniqueThreat: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUniqueThreat.put("id", TableInfo.Column("id", "INTEGER", true, 1, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUniqueThreat.put("virusName", TableInfo.Column("virusName", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUniqueThreat.put("entryName", TableInfo.Column("entryName", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUniqueThreat.put("date", TableInfo.Column("date", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUniqueThreat.put("path", TableInfo.Column("path", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUniqueThreat.put("ignoreThreat", TableInfo.Column("ignoreThreat", "TEXT", true, 0,
            "'0'", TableInfo.CREATED_FROM_ENTITY))
        _columnsUniqueThreat.put("isApplication", TableInfo.Column("isApplication", "TEXT", true, 0,
            "'0'", TableInfo.CREATED_FROM_ENTITY))
        _columnsUniqueThreat.put("appName", TableInfo.Column("appName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUniqueThreat: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUniqueThreat: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesUniqueThreat.add(TableInfo.Index("index_unique_threat_virusName_path", true,
            listOf("virusName", "path"), listOf("ASC", "ASC")))
        _indicesUniqueThreat.add(TableInfo.Index("index_unique_threat_path", false, listOf("path"),
            listOf("ASC")))
        val _infoUniqueThreat: TableInfo = TableInfo("unique_threat", _columnsUniqueThreat,
            _foreignKeysUniqueThreat, _indicesUniqueThreat)
        val _existingUniqueThreat: TableInfo = read(connection, "unique_threat")
        if (!_infoUniqueThreat.equals(_existingUniqueThreat)) {
          return ValidationResult(false,
              """
              |unique_threat(com.cyvorio.pwendpointsdk.db.model.UniqueThreat).
              | Expected:
              |""".trimMargin() + _infoUniqueThreat + """
              |
              | Found:
              |""".trimMargin() + _existingUniqueThreat)
        }
        val _columnsQuarantine: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsQuarantine.put("id", TableInfo.Column("id", "INTEGER", true, 1, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuarantine.put("dateTime", TableInfo.Column("dateTime", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuarantine.put("virusName", TableInfo.Column("virusName", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuarantine.put("filePath", TableInfo.Column("filePath", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuarantine.put("backupFile", TableInfo.Column("backupFile", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQuarantine: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQuarantine: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesQuarantine.add(TableInfo.Index("index_quarantine_virusName_filePath", true,
            listOf("virusName", "filePath"), listOf("ASC", "ASC")))
        val _infoQuarantine: TableInfo = TableInfo("quarantine", _columnsQuarantine,
            _foreignKeysQuarantine, _indicesQuarantine)
        val _existingQuarantine: TableInfo = read(connection, "quarantine")
        if (!_infoQuarantine.equals(_existingQuarantine)) {
          return ValidationResult(false,
              """
              |quarantine(com.cyvorio.pwendpointsdk.db.model.Quarantine).
              | Expected:
              |""".trimMargin() + _infoQuarantine + """
              |
              | Found:
              |""".trimMargin() + _existingQuarantine)
        }
        val _columnsScanResult: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsScanResult.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsScanResult.put("scanningTimeMillis", TableInfo.Column("scanningTimeMillis", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanResult.put("totalScanSize", TableInfo.Column("totalScanSize", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanResult.put("scanCount", TableInfo.Column("scanCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsScanResult.put("isCancelled", TableInfo.Column("isCancelled", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsScanResult.put("scanFinishedAt", TableInfo.Column("scanFinishedAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanResult.put("threatsCount", TableInfo.Column("threatsCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanResult.put("isScannedOnline", TableInfo.Column("isScannedOnline", "TEXT", true,
            0, "'0'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScanResult: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesScanResult: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesScanResult.add(TableInfo.Index("index_scan_result_scanFinishedAt", false,
            listOf("scanFinishedAt"), listOf("ASC")))
        val _infoScanResult: TableInfo = TableInfo("scan_result", _columnsScanResult,
            _foreignKeysScanResult, _indicesScanResult)
        val _existingScanResult: TableInfo = read(connection, "scan_result")
        if (!_infoScanResult.equals(_existingScanResult)) {
          return ValidationResult(false,
              """
              |scan_result(com.cyvorio.pwendpointsdk.db.model.ScanResultEntity).
              | Expected:
              |""".trimMargin() + _infoScanResult + """
              |
              | Found:
              |""".trimMargin() + _existingScanResult)
        }
        val _columnsScanResultThreat: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsScanResultThreat.put("scanResultId", TableInfo.Column("scanResultId", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanResultThreat.put("threatId", TableInfo.Column("threatId", "INTEGER", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanResultThreat.put("isScannedOnline", TableInfo.Column("isScannedOnline", "TEXT",
            true, 0, "'0'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScanResultThreat: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysScanResultThreat.add(TableInfo.ForeignKey("scan_result", "CASCADE", "NO ACTION",
            listOf("scanResultId"), listOf("id")))
        _foreignKeysScanResultThreat.add(TableInfo.ForeignKey("unique_threat", "CASCADE", "NO ACTION",
            listOf("threatId"), listOf("id")))
        val _indicesScanResultThreat: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesScanResultThreat.add(TableInfo.Index("index_scan_result_threat_scanResultId", false,
            listOf("scanResultId"), listOf("ASC")))
        _indicesScanResultThreat.add(TableInfo.Index("index_scan_result_threat_threatId", false,
            listOf("threatId"), listOf("ASC")))
        val _infoScanResultThreat: TableInfo = TableInfo("scan_result_threat",
            _columnsScanResultThreat, _foreignKeysScanResultThreat, _indicesScanResultThreat)
        val _existingScanResultThreat: TableInfo = read(connection, "scan_result_threat")
        if (!_infoScanResultThreat.equals(_existingScanResultThreat)) {
          return ValidationResult(false,
              """
              |scan_result_threat(com.cyvorio.pwendpointsdk.db.model.ScanResultThreatCrossRef).
              | Expected:
              |""".trimMargin() + _infoScanResultThreat + """
              |
              | Found:
              |""".trimMargin() + _existingScanResultThreat)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "hashtable", "unique_threat",
        "quarantine", "scan_result", "scan_result_threat")
  }

  public override fun clearAllTables() {
    super.performClear(true, "hashtable", "unique_threat", "quarantine", "scan_result", "scan_result_threat")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(LocalCacheDao::class, LocalCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UniqueThreatDao::class, UniqueThreatDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(QuarantineDao::class, QuarantineDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ScanResultDao::class, ScanResultDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses():
      Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    _autoMigrations.add(AppLocalDatabase_AutoMigration_1_6_Impl())
    _autoMigrations.add(AppLocalDatabase_AutoMigration_5_6_Impl())
    _autoMigrations.add(AppLocalDatabase_AutoMigration_6_7_Impl())
    _autoMigrations.add(AppLocalDatabase_AutoMigration_7_8_Impl())
    return _autoMigrations
  }

  public override fun localCacheDao(): LocalCacheDao = _localCacheDao.value

  public override fun uniqueThreatDao(): UniqueThreatDao = _uniqueThreatDao.value

  public override fun quarantineDao(): QuarantineDao = _quarantineDao.value

  public override fun scanResultDao(): ScanResultDao = _scanResultDao.value
}
