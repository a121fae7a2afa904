/*
 * Converts scan summaries and their threat links between Kotlin objects and SQLite rows. The two
 * insert adapters are built once in init and reused; each binds an entity's fields to the
 * positional parameters of its INSERT OR REPLACE. Reads prepare a statement, look up column
 * indexes by name, step through the rows and close the statement in finally. Booleans are stored
 * as text through BooleanConverter, and times are stored as longs through the converters. For one
 * scan id, insert must run before insertThreats, since replacing the summary drops the links
 * already stored for it.
 */
package com.cyvorio.pwendpointsdk.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.cyvorio.pwendpointsdk.db.BooleanConverter
import com.cyvorio.pwendpointsdk.db.DateConverter
import com.cyvorio.pwendpointsdk.db.InstantConverter
import com.cyvorio.pwendpointsdk.db.model.ConfirmedThreat
import com.cyvorio.pwendpointsdk.db.model.ScanResultEntity
import com.cyvorio.pwendpointsdk.db.model.ScanResultThreatCrossRef
import com.cyvorio.pwendpointsdk.db.model.UniqueThreat
import java.time.Instant
import java.util.Date
import kotlin.reflect.KClass

/**
 * Room DAO for the `scan_result` and `scan_result_threat` tables, written in the form Room
 * generates. Every method runs its SQL through performSuspending on the database passed to the
 * constructor.
 */
@Suppress("UNCHECKED_CAST")
public class ScanResultDao_Impl(
  __db: RoomDatabase,
) : ScanResultDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfScanResultEntity: EntityInsertAdapter<ScanResultEntity>

  private val __insertAdapterOfScanResultThreatCrossRef: EntityInsertAdapter<ScanResultThreatCrossRef>
  init {
    this.__db = __db
    this.__insertAdapterOfScanResultEntity = object : EntityInsertAdapter<ScanResultEntity>() {
      // OR REPLACE deletes the summary already stored under this id first; with foreign keys on,
      // that also drops its links, which the caller writes again.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `scan_result` (`id`,`scanningTimeMillis`,`totalScanSize`,`scanCount`,`isCancelled`,`scanFinishedAt`,`threatsCount`,`isScannedOnline`) VALUES (?,?,?,?,?,?,?,?)"

      // Parameter positions 1 to 8 follow the column order in createQuery, so a new column must be
      // added to both at the same place; Int fields are widened to Long.
      protected override fun bind(statement: SQLiteStatement, entity: ScanResultEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.scanningTimeMillis)
        statement.bindLong(3, entity.totalScanSize.toLong())
        statement.bindLong(4, entity.scanCount.toLong())
        statement.bindText(5, BooleanConverter.fromBoolean(entity.isCancelled))
        // The Instant is stored as epoch milliseconds through InstantConverter.
        val _tmp: Long? = InstantConverter.instantToTimestamp(entity.scanFinishedAt)
        // A null from the converter is bound as SQL NULL, but getById rejects such a row when it
        // reads it back.
        if (_tmp == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmp)
        }
        statement.bindLong(7, entity.threatsCount.toLong())
        statement.bindText(8, BooleanConverter.fromBoolean(entity.isScannedOnline))
      }
    }
    this.__insertAdapterOfScanResultThreatCrossRef = object : EntityInsertAdapter<ScanResultThreatCrossRef>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `scan_result_threat` (`scanResultId`,`threatId`,`isScannedOnline`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ScanResultThreatCrossRef) {
        statement.bindText(1, entity.scanResultId)
        // threatId is widened to Long here and matches unique_threat.id, which the join reads back
        // with toInt.
        statement.bindLong(2, entity.threatId.toLong())
        statement.bindText(3, BooleanConverter.fromBoolean(entity.isScannedOnline))
      }
    }
  }

  /**
   * The flags false, true mark a write run inside a transaction, unlike the reads below, which
   * pass true, false.
   */
  public override suspend fun insert(entity: ScanResultEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfScanResultEntity.insert(_connection, entity)
  }

  /**
   * Every link in the list is written in the one transaction, so a failing row rolls back the
   * rest; an empty list writes nothing.
   */
  public override suspend fun insertThreats(crossRefs: List<ScanResultThreatCrossRef>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfScanResultThreatCrossRef.insert(_connection, crossRefs)
  }

  public override suspend fun getById(id: String): ScanResultEntity? {
    val _sql: String = "SELECT * FROM scan_result WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        // Indexes are looked up once before stepping, so a column missing from SELECT * throws
        // here rather than while a row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScanningTimeMillis: Int = getColumnIndexOrThrow(_stmt, "scanningTimeMillis")
        val _columnIndexOfTotalScanSize: Int = getColumnIndexOrThrow(_stmt, "totalScanSize")
        val _columnIndexOfScanCount: Int = getColumnIndexOrThrow(_stmt, "scanCount")
        val _columnIndexOfIsCancelled: Int = getColumnIndexOrThrow(_stmt, "isCancelled")
        val _columnIndexOfScanFinishedAt: Int = getColumnIndexOrThrow(_stmt, "scanFinishedAt")
        val _columnIndexOfThreatsCount: Int = getColumnIndexOrThrow(_stmt, "threatsCount")
        val _columnIndexOfIsScannedOnline: Int = getColumnIndexOrThrow(_stmt, "isScannedOnline")
        val _result: ScanResultEntity?
        // An unknown id gives no row and so null.
        if (_stmt.step()) {
          // A stored NULL in scanFinishedAt reaches error() below and fails the whole read with
          // IllegalStateException.
          val _tmp: Long? = if (_stmt.isNull(_columnIndexOfScanFinishedAt)) null else _stmt.getLong(_columnIndexOfScanFinishedAt)
          val _tmpScanFinishedAt: Instant = InstantConverter.fromTimestamp(_tmp)
              ?: error("Expected NON-NULL 'java.time.Instant', but it was NULL.")
          _result = ScanResultEntity(
              _stmt.getText(_columnIndexOfId),
              _stmt.getLong(_columnIndexOfScanningTimeMillis),
              _stmt.getLong(_columnIndexOfTotalScanSize).toInt(),
              _stmt.getLong(_columnIndexOfScanCount).toInt(),
              BooleanConverter.toBoolean(_stmt.getText(_columnIndexOfIsCancelled)),
              _tmpScanFinishedAt,
              _stmt.getLong(_columnIndexOfThreatsCount).toInt(),
              BooleanConverter.toBoolean(_stmt.getText(_columnIndexOfIsScannedOnline)),
          )
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when error() or a missing column throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getIdFilePathJoinOfAScanId(scanId: String): List<ConfirmedThreat> {
    // The isScannedOnline column comes from the link row, not from the HashTable state of the
    // path at read time.
    val _sql: String = "SELECT unique_threat.*, scan_result_threat.isScannedOnline AS isScannedOnline\n        FROM scan_result_threat\n        INNER JOIN unique_threat ON unique_threat.id = scan_result_threat.threatId\n        WHERE scan_result_threat.scanResultId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, scanId)
        // unique_threat.* supplies the threat columns; the AS alias is what lets isScannedOnline
        // be found by name.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVirusName: Int = getColumnIndexOrThrow(_stmt, "virusName")
        val _columnIndexOfEntryName: Int = getColumnIndexOrThrow(_stmt, "entryName")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfIgnoreThreat: Int = getColumnIndexOrThrow(_stmt, "ignoreThreat")
        val _columnIndexOfIsApplication: Int = getColumnIndexOrThrow(_stmt, "isApplication")
        val _columnIndexOfAppName: Int = getColumnIndexOrThrow(_stmt, "appName")
        val _columnIndexOfIsScannedOnline: Int = getColumnIndexOrThrow(_stmt, "isScannedOnline")
        val _result: MutableList<ConfirmedThreat> = mutableListOf()
        // Each link row of the scan yields one entry; a scan with no links, or an unknown id,
        // gives an empty list.
        while (_stmt.step()) {
          val _tmp: Long? = if (_stmt.isNull(_columnIndexOfDate)) null else _stmt.getLong(_columnIndexOfDate)
          val _tmpDate: Date = DateConverter.fromTimestamp(_tmp)
              ?: error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          // appName is the only column checked for NULL before it is read.
          val _tmpAppName: String? = if (_stmt.isNull(_columnIndexOfAppName)) null else _stmt.getText(_columnIndexOfAppName)
          val _tmpThreat = UniqueThreat(
              _stmt.getLong(_columnIndexOfId).toInt(),
              _stmt.getText(_columnIndexOfVirusName),
              _stmt.getText(_columnIndexOfEntryName),
              _tmpDate,
              _stmt.getText(_columnIndexOfPath),
              BooleanConverter.toBoolean(_stmt.getText(_columnIndexOfIgnoreThreat)),
              BooleanConverter.toBoolean(_stmt.getText(_columnIndexOfIsApplication)),
              _tmpAppName,
          )
          // The threat is paired with its link's flag, so two scans of one path can report
          // different values.
          _result.add(ConfirmedThreat(_tmpThreat, BooleanConverter.toBoolean(_stmt.getText(_columnIndexOfIsScannedOnline))))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    // The links of every result go with it through ON DELETE CASCADE.
    val _sql: String = "DELETE FROM scan_result"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step runs the DELETE; unlike deleteResultsOlderThan, this method reads no count.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteResultsOlderThan(cutoff: Instant): Int {
    val _sql: String = "DELETE FROM scan_result WHERE scanFinishedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The cutoff is converted the same way as scanFinishedAt in bind, so both compare as plain
        // numbers: with a cutoff of 1000, a row at 999 is deleted and a row at 1000 stays. Rows
        // with a NULL scanFinishedAt never match.
        val _tmp: Long? = InstantConverter.instantToTimestamp(cutoff)
        if (_tmp == null) {
          _stmt.bindNull(1)
        } else {
          _stmt.bindLong(1, _tmp)
        }
        _stmt.step()
        // SQLite's change count covers only the rows this statement deletes directly, so the link
        // rows removed by cascade are not in the returned number.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because the converters are called directly as objects rather than supplied
     * to the database.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
