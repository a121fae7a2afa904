/*
 * Stores and queries threat records in the unique_threat table through Room, turning each row into
 * a UniqueThreat and, for several queries, pairing it with an isScannedOnline flag computed from
 * the HashTable table. Every write goes through the shared insert adapter or a plain SQL statement
 * and runs inside a transaction. Every read prepares a statement, binds arguments from position 1,
 * resolves column indices once, steps through the rows to build objects, and closes the statement
 * in a finally block. Dates pass through DateConverter as long values, and flag columns pass
 * through BooleanConverter as text. The only state shared between calls is the RoomDatabase and
 * the insert adapter created in the constructor.
 */
package com.cyvorio.pwendpointsdk.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.cyvorio.pwendpointsdk.db.BooleanConverter
import com.cyvorio.pwendpointsdk.db.DateConverter
import com.cyvorio.pwendpointsdk.db.model.ConfirmedThreat
import com.cyvorio.pwendpointsdk.db.model.UniqueThreat
import java.util.Date
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class UniqueThreatDao_Impl(
  __db: RoomDatabase,
) : UniqueThreatDao {
  /**
   * Database handed to performSuspending on each call; it supplies the connection and applies the
   * read-only and transaction mode that each method chooses.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by both insert overloads, so the INSERT text and the binding
   * order live in one place.
   */
  private val __insertAdapterOfUniqueThreat: EntityInsertAdapter<UniqueThreat>
  init {
    this.__db = __db
    // The query and bind() must agree: placeholders 1 to 8 follow the column list id, virusName,
    // entryName, date, path, ignoreThreat, isApplication, appName, and reordering either side
    // would store values in the wrong columns.
    this.__insertAdapterOfUniqueThreat = object : EntityInsertAdapter<UniqueThreat>() {
      // OR ABORT makes a constraint conflict fail the statement with an exception instead of
      // replacing the existing row; nullif(?, 0) sends an id of 0 as NULL, so an entity built with
      // id 0 is inserted without a key of its own.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `unique_threat` (`id`,`virusName`,`entryName`,`date`,`path`,`ignoreThreat`,`isApplication`,`appName`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UniqueThreat) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.virusName)
        statement.bindText(3, entity.entryName)
        // The converter's result is nullable, so a null timestamp is bound as SQL NULL instead of
        // being passed to bindLong.
        val _tmp = DateConverter.dateToTimestamp(entity.date)
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmp)
        }
        statement.bindText(5, entity.path)
        // Both flags are stored as the text BooleanConverter.fromBoolean produces, and the reads
        // below decode that text with toBoolean, so the two conversions have to stay in step.
        statement.bindText(6, BooleanConverter.fromBoolean(entity.ignoreThreat))
        statement.bindText(7, BooleanConverter.fromBoolean(entity.isApplication))
        // appName is nullable on the entity, and a null name is bound as SQL NULL.
        val _tmpAppName: String? = entity.appName
        if (_tmpAppName == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAppName)
        }
      }
    }
  }

  /**
   * Runs with read-only false and inside a transaction (false, true) and returns the row id SQLite
   * reports for the new row; a conflict aborts the insert and the exception reaches the caller.
   */
  public override suspend fun insert(uniqueThreat: UniqueThreat): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfUniqueThreat.insertAndReturnId(_connection, uniqueThreat)
    _result
  }

  /**
   * Inserts the whole list in one transaction and returns the ids in list order; if any row fails,
   * the exception propagates and the transaction rolls back the rows already written. An empty
   * list yields an empty id list.
   */
  public override suspend fun insert(threats: List<UniqueThreat>): List<Long> = performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfUniqueThreat.insertAndReturnIdsList(_connection, threats)
    _result
  }

  /**
   * Returns every row, ignored or not, in whatever order SQLite yields, since the query has no
   * ORDER BY; an empty table gives an empty list.
   */
  public override suspend fun getAllThreats(): List<UniqueThreat> {
    val _sql: String = "SELECT * FROM unique_threat"
    // Reads run read-only and outside a transaction (true, false).
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indices are looked up by name once per query, before the loop; a missing column
        // throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVirusName: Int = getColumnIndexOrThrow(_stmt, "virusName")
        val _columnIndexOfEntryName: Int = getColumnIndexOrThrow(_stmt, "entryName")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfIgnoreThreat: Int = getColumnIndexOrThrow(_stmt, "ignoreThreat")
        val _columnIndexOfIsApplication: Int = getColumnIndexOrThrow(_stmt, "isApplication")
        val _columnIndexOfAppName: Int = getColumnIndexOrThrow(_stmt, "appName")
        val _result: MutableList<UniqueThreat> = mutableListOf()
        // step() moves to the next row and returns false once the result is exhausted, which ends
        // the loop.
        while (_stmt.step()) {
          val _item: UniqueThreat
          val _tmpId: Int
          // The id is read as a long and narrowed with toInt, which keeps only the low 32 bits;
          // for example 4294967297 would come back as 1.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpVirusName: String
          _tmpVirusName = _stmt.getText(_columnIndexOfVirusName)
          val _tmpEntryName: String
          _tmpEntryName = _stmt.getText(_columnIndexOfEntryName)
          val _tmpDate: Date
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfDate)
          }
          val _tmp_1: Date? = DateConverter.fromTimestamp(_tmp)
          // A date that converts to null cannot fill the non-null UniqueThreat.date, so error()
          // throws IllegalStateException; that aborts the whole read, the finally still closes the
          // statement, and no partial list is returned.
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmpDate = _tmp_1
          }
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpIgnoreThreat: Boolean
          // The flag is read with getText and decoded by BooleanConverter.toBoolean, the inverse
          // of the fromBoolean call used on insert.
          val _tmp_2: String?
          _tmp_2 = _stmt.getText(_columnIndexOfIgnoreThreat)
          _tmpIgnoreThreat = BooleanConverter.toBoolean(_tmp_2)
          val _tmpIsApplication: Boolean
          val _tmp_3: String?
          _tmp_3 = _stmt.getText(_columnIndexOfIsApplication)
          _tmpIsApplication = BooleanConverter.toBoolean(_tmp_3)
          val _tmpAppName: String?
          if (_stmt.isNull(_columnIndexOfAppName)) {
            _tmpAppName = null
          } else {
            _tmpAppName = _stmt.getText(_columnIndexOfAppName)
          }
          // Constructor arguments are positional and must follow UniqueThreat's parameter order:
          // id, virusName, entryName, date, path, ignoreThreat, isApplication, appName.
          _item =
              UniqueThreat(_tmpId,_tmpVirusName,_tmpEntryName,_tmpDate,_tmpPath,_tmpIgnoreThreat,_tmpIsApplication,_tmpAppName)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement both on success and on any exception
        // thrown while mapping rows.
        _stmt.close()
      }
    }
  }

  /**
   * Returns only ignored threats, each wrapped in ConfirmedThreat with the flag computed in SQL;
   * unlike the by-name, by-path and path-list queries it does not require a HashTable row for the
   * path.
   */
  public override suspend fun getIgnoredThreats(): List<ConfirmedThreat> {
    // isScannedOnline is 1 only when at least one HashTable row for the path has
    // isOnlineScanRequired = 1 and none of those rows has scannedOnline = 0. Example: rows
    // (required 1, scanned 1) and (required 1, scanned 0) give 1 AND NOT 1 = 0; a single row
    // (required 0, scanned 0) gives 0 because the first EXISTS fails; two rows (required 1,
    // scanned 1) give 1.
    val _sql: String = "SELECT unique_threat.*,\n            (EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path AND h.isOnlineScanRequired = 1) AND NOT (EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path AND h.isOnlineScanRequired = 1 AND h.scannedOnline = 0))) AS isScannedOnline\n        FROM unique_threat\n        WHERE unique_threat.ignoreThreat = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVirusName: Int = getColumnIndexOrThrow(_stmt, "virusName")
        val _columnIndexOfEntryName: Int = getColumnIndexOrThrow(_stmt, "entryName")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfIgnoreThreat: Int = getColumnIndexOrThrow(_stmt, "ignoreThreat")
        val _columnIndexOfIsApplication: Int = getColumnIndexOrThrow(_stmt, "isApplication")
        val _columnIndexOfAppName: Int = getColumnIndexOrThrow(_stmt, "appName")
        // The computed column is found by its alias isScannedOnline, so renaming the alias in the
        // SQL would make this lookup throw.
        val _columnIndexOfIsScannedOnline: Int = getColumnIndexOrThrow(_stmt, "isScannedOnline")
        // With no ignored rows the loop never runs and the method returns an empty list, not null.
        val _result: MutableList<ConfirmedThreat> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConfirmedThreat
          val _tmpIsScannedOnline: Boolean
          val _tmp: String?
          _tmp = _stmt.getText(_columnIndexOfIsScannedOnline)
          _tmpIsScannedOnline = BooleanConverter.toBoolean(_tmp)
          val _tmpThreat: UniqueThreat
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpVirusName: String
          _tmpVirusName = _stmt.getText(_columnIndexOfVirusName)
          val _tmpEntryName: String
          _tmpEntryName = _stmt.getText(_columnIndexOfEntryName)
          val _tmpDate: Date
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfDate)
          }
          val _tmp_2: Date? = DateConverter.fromTimestamp(_tmp_1)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmpDate = _tmp_2
          }
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpIgnoreThreat: Boolean
          val _tmp_3: String?
          _tmp_3 = _stmt.getText(_columnIndexOfIgnoreThreat)
          _tmpIgnoreThreat = BooleanConverter.toBoolean(_tmp_3)
          val _tmpIsApplication: Boolean
          val _tmp_4: String?
          _tmp_4 = _stmt.getText(_columnIndexOfIsApplication)
          _tmpIsApplication = BooleanConverter.toBoolean(_tmp_4)
          val _tmpAppName: String?
          if (_stmt.isNull(_columnIndexOfAppName)) {
            _tmpAppName = null
          } else {
            _tmpAppName = _stmt.getText(_columnIndexOfAppName)
          }
          _tmpThreat =
              UniqueThreat(_tmpId,_tmpVirusName,_tmpEntryName,_tmpDate,_tmpPath,_tmpIgnoreThreat,_tmpIsApplication,_tmpAppName)
          // The UniqueThreat and its flag are combined only after every column of the row has been
          // read.
          _item = ConfirmedThreat(_tmpThreat,_tmpIsScannedOnline)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds non-ignored threats for one entryName that have at least one HashTable row for their
   * path and no HashTable row still awaiting an online scan.
   */
  public override suspend fun getConfirmedThreatsByName(entryName: String): List<ConfirmedThreat> {
    // The WHERE filter and the isScannedOnline expression differ in their positive test: the
    // filter needs any HashTable row for the path, while the flag needs one with
    // isOnlineScanRequired = 1. So a path whose only HashTable row has isOnlineScanRequired = 0 is
    // returned with isScannedOnline false, and a path with a required but unscanned row is left
    // out.
    val _sql: String = "SELECT unique_threat.*,\n            (EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path AND h.isOnlineScanRequired = 1) AND NOT (EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path AND h.isOnlineScanRequired = 1 AND h.scannedOnline = 0))) AS isScannedOnline\n        FROM unique_threat\n        WHERE unique_threat.entryName = ? AND unique_threat.ignoreThreat = 0\n        AND EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path)\n        AND NOT (EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path AND h.isOnlineScanRequired = 1 AND h.scannedOnline = 0))"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // _argIndex counts SQL placeholders, which start at 1, not 0; here the single placeholder
        // takes entryName.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entryName)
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
        while (_stmt.step()) {
          val _item: ConfirmedThreat
          val _tmpIsScannedOnline: Boolean
          val _tmp: String?
          _tmp = _stmt.getText(_columnIndexOfIsScannedOnline)
          _tmpIsScannedOnline = BooleanConverter.toBoolean(_tmp)
          val _tmpThreat: UniqueThreat
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpVirusName: String
          _tmpVirusName = _stmt.getText(_columnIndexOfVirusName)
          val _tmpEntryName: String
          _tmpEntryName = _stmt.getText(_columnIndexOfEntryName)
          val _tmpDate: Date
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfDate)
          }
          val _tmp_2: Date? = DateConverter.fromTimestamp(_tmp_1)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmpDate = _tmp_2
          }
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpIgnoreThreat: Boolean
          val _tmp_3: String?
          _tmp_3 = _stmt.getText(_columnIndexOfIgnoreThreat)
          _tmpIgnoreThreat = BooleanConverter.toBoolean(_tmp_3)
          val _tmpIsApplication: Boolean
          val _tmp_4: String?
          _tmp_4 = _stmt.getText(_columnIndexOfIsApplication)
          _tmpIsApplication = BooleanConverter.toBoolean(_tmp_4)
          val _tmpAppName: String?
          if (_stmt.isNull(_columnIndexOfAppName)) {
            _tmpAppName = null
          } else {
            _tmpAppName = _stmt.getText(_columnIndexOfAppName)
          }
          _tmpThreat =
              UniqueThreat(_tmpId,_tmpVirusName,_tmpEntryName,_tmpDate,_tmpPath,_tmpIgnoreThreat,_tmpIsApplication,_tmpAppName)
          _item = ConfirmedThreat(_tmpThreat,_tmpIsScannedOnline)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same filter as the one-argument overload, narrowed to one path; entryName binds at 1 and
   * filePath at 2 to match the SQL order, and swapping them would search for the name as a path.
   */
  public override suspend fun getConfirmedThreatsByName(entryName: String, filePath: String): List<ConfirmedThreat> {
    val _sql: String = "SELECT unique_threat.*,\n            (EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path AND h.isOnlineScanRequired = 1) AND NOT (EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path AND h.isOnlineScanRequired = 1 AND h.scannedOnline = 0))) AS isScannedOnline\n        FROM unique_threat\n        WHERE unique_threat.entryName = ? AND unique_threat.path = ? AND unique_threat.ignoreThreat = 0\n        AND EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path)\n        AND NOT (EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path AND h.isOnlineScanRequired = 1 AND h.scannedOnline = 0))"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entryName)
        _argIndex = 2
        _stmt.bindText(_argIndex, filePath)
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
        while (_stmt.step()) {
          val _item: ConfirmedThreat
          val _tmpIsScannedOnline: Boolean
          val _tmp: String?
          _tmp = _stmt.getText(_columnIndexOfIsScannedOnline)
          _tmpIsScannedOnline = BooleanConverter.toBoolean(_tmp)
          val _tmpThreat: UniqueThreat
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpVirusName: String
          _tmpVirusName = _stmt.getText(_columnIndexOfVirusName)
          val _tmpEntryName: String
          _tmpEntryName = _stmt.getText(_columnIndexOfEntryName)
          val _tmpDate: Date
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfDate)
          }
          val _tmp_2: Date? = DateConverter.fromTimestamp(_tmp_1)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmpDate = _tmp_2
          }
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpIgnoreThreat: Boolean
          val _tmp_3: String?
          _tmp_3 = _stmt.getText(_columnIndexOfIgnoreThreat)
          _tmpIgnoreThreat = BooleanConverter.toBoolean(_tmp_3)
          val _tmpIsApplication: Boolean
          val _tmp_4: String?
          _tmp_4 = _stmt.getText(_columnIndexOfIsApplication)
          _tmpIsApplication = BooleanConverter.toBoolean(_tmp_4)
          val _tmpAppName: String?
          if (_stmt.isNull(_columnIndexOfAppName)) {
            _tmpAppName = null
          } else {
            _tmpAppName = _stmt.getText(_columnIndexOfAppName)
          }
          _tmpThreat =
              UniqueThreat(_tmpId,_tmpVirusName,_tmpEntryName,_tmpDate,_tmpPath,_tmpIgnoreThreat,_tmpIsApplication,_tmpAppName)
          _item = ConfirmedThreat(_tmpThreat,_tmpIsScannedOnline)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Answers whether a threat row with this entryName and path exists and none of its joined
   * hashtable rows has scannedOnline = 0; it does not consider ignoreThreat or
   * isOnlineScanRequired.
   */
  public override suspend fun exists(entryName: String, filePath: String): Boolean {
    // With LEFT JOIN, a threat row with no hashtable match still satisfies the first EXISTS, and
    // its scannedOnline is NULL, which never equals 0, so it does not trigger the NOT EXISTS.
    // Example: a matching threat with no hashtable rows gives 1; one with a hashtable row where
    // scannedOnline = 0 gives 0; no matching threat gives 0.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM unique_threat LEFT JOIN hashtable ON unique_threat.path = hashtable.path WHERE unique_threat.entryName= ? AND unique_threat.path= ?)\n            AND NOT EXISTS(SELECT 1 FROM unique_threat LEFT JOIN hashtable ON unique_threat.path = hashtable.path WHERE unique_threat.entryName= ? AND unique_threat.path= ? AND scannedOnline = 0)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Each EXISTS has its own two placeholders, so the same pair is bound twice, at 1 and 2
        // and again at 3 and 4.
        _stmt.bindText(_argIndex, entryName)
        _argIndex = 2
        _stmt.bindText(_argIndex, filePath)
        _argIndex = 3
        _stmt.bindText(_argIndex, entryName)
        _argIndex = 4
        _stmt.bindText(_argIndex, filePath)
        val _result: Boolean
        // A SELECT of one expression with no FROM always returns exactly one row, so the false
        // branch is only a fallback.
        if (_stmt.step()) {
          val _tmp: String?
          _tmp = _stmt.getText(0)
          _result = BooleanConverter.toBoolean(_tmp)
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts ignored rows that match both entryName and path; count(*) without GROUP BY always
   * yields one row, so a lack of matches already returns 0 and the 0L branch is only a fallback.
   */
  public override suspend fun getIgnoredCount(entryName: String, filePath: String): Long {
    val _sql: String = "SELECT count(*) FROM unique_threat WHERE ignoreThreat=1 AND entryName= ? AND path= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entryName)
        _argIndex = 2
        _stmt.bindText(_argIndex, filePath)
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every threat at the exact path, ignored ones included, with no HashTable filter and no
   * fixed order.
   */
  public override suspend fun getThreatsByPath(path: String): List<UniqueThreat> {
    val _sql: String = "SELECT * FROM unique_threat WHERE path=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, path)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVirusName: Int = getColumnIndexOrThrow(_stmt, "virusName")
        val _columnIndexOfEntryName: Int = getColumnIndexOrThrow(_stmt, "entryName")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfIgnoreThreat: Int = getColumnIndexOrThrow(_stmt, "ignoreThreat")
        val _columnIndexOfIsApplication: Int = getColumnIndexOrThrow(_stmt, "isApplication")
        val _columnIndexOfAppName: Int = getColumnIndexOrThrow(_stmt, "appName")
        val _result: MutableList<UniqueThreat> = mutableListOf()
        while (_stmt.step()) {
          val _item: UniqueThreat
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpVirusName: String
          _tmpVirusName = _stmt.getText(_columnIndexOfVirusName)
          val _tmpEntryName: String
          _tmpEntryName = _stmt.getText(_columnIndexOfEntryName)
          val _tmpDate: Date
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfDate)
          }
          val _tmp_1: Date? = DateConverter.fromTimestamp(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmpDate = _tmp_1
          }
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpIgnoreThreat: Boolean
          val _tmp_2: String?
          _tmp_2 = _stmt.getText(_columnIndexOfIgnoreThreat)
          _tmpIgnoreThreat = BooleanConverter.toBoolean(_tmp_2)
          val _tmpIsApplication: Boolean
          val _tmp_3: String?
          _tmp_3 = _stmt.getText(_columnIndexOfIsApplication)
          _tmpIsApplication = BooleanConverter.toBoolean(_tmp_3)
          val _tmpAppName: String?
          if (_stmt.isNull(_columnIndexOfAppName)) {
            _tmpAppName = null
          } else {
            _tmpAppName = _stmt.getText(_columnIndexOfAppName)
          }
          _item =
              UniqueThreat(_tmpId,_tmpVirusName,_tmpEntryName,_tmpDate,_tmpPath,_tmpIgnoreThreat,_tmpIsApplication,_tmpAppName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Path-based form of the confirmed-threat query: non-ignored threats at one path, backed by at
   * least one HashTable row and with no HashTable row still requiring an online scan.
   */
  public override suspend fun getConfirmedThreatsByPath(path: String): List<ConfirmedThreat> {
    val _sql: String = "SELECT unique_threat.*,\n            (EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path AND h.isOnlineScanRequired = 1) AND NOT (EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path AND h.isOnlineScanRequired = 1 AND h.scannedOnline = 0))) AS isScannedOnline\n        FROM unique_threat\n        WHERE unique_threat.ignoreThreat = 0\n        AND unique_threat.path=?\n        AND EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path)\n        AND NOT (EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path AND h.isOnlineScanRequired = 1 AND h.scannedOnline = 0))"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, path)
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
        while (_stmt.step()) {
          val _item: ConfirmedThreat
          val _tmpIsScannedOnline: Boolean
          val _tmp: String?
          _tmp = _stmt.getText(_columnIndexOfIsScannedOnline)
          _tmpIsScannedOnline = BooleanConverter.toBoolean(_tmp)
          val _tmpThreat: UniqueThreat
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpVirusName: String
          _tmpVirusName = _stmt.getText(_columnIndexOfVirusName)
          val _tmpEntryName: String
          _tmpEntryName = _stmt.getText(_columnIndexOfEntryName)
          val _tmpDate: Date
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfDate)
          }
          val _tmp_2: Date? = DateConverter.fromTimestamp(_tmp_1)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmpDate = _tmp_2
          }
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpIgnoreThreat: Boolean
          val _tmp_3: String?
          _tmp_3 = _stmt.getText(_columnIndexOfIgnoreThreat)
          _tmpIgnoreThreat = BooleanConverter.toBoolean(_tmp_3)
          val _tmpIsApplication: Boolean
          val _tmp_4: String?
          _tmp_4 = _stmt.getText(_columnIndexOfIsApplication)
          _tmpIsApplication = BooleanConverter.toBoolean(_tmp_4)
          val _tmpAppName: String?
          if (_stmt.isNull(_columnIndexOfAppName)) {
            _tmpAppName = null
          } else {
            _tmpAppName = _stmt.getText(_columnIndexOfAppName)
          }
          _tmpThreat =
              UniqueThreat(_tmpId,_tmpVirusName,_tmpEntryName,_tmpDate,_tmpPath,_tmpIgnoreThreat,_tmpIsApplication,_tmpAppName)
          _item = ConfirmedThreat(_tmpThreat,_tmpIsScannedOnline)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is assembled at call time because the IN list's length depends on paths; the
   * placeholders and the bound values both come from the same list, so their counts agree.
   */
  public override suspend fun getConfirmedThreats(paths: List<String>): List<ConfirmedThreat> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT unique_threat.*,")
    _stringBuilder.append("\n")
    _stringBuilder.append("            (EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path AND h.isOnlineScanRequired = 1) AND NOT (EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path AND h.isOnlineScanRequired = 1 AND h.scannedOnline = 0))) AS isScannedOnline")
    _stringBuilder.append("\n")
    _stringBuilder.append("        FROM unique_threat")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE unique_threat.ignoreThreat = 0")
    _stringBuilder.append("\n")
    _stringBuilder.append("        AND unique_threat.path IN (")
    val _inputSize: Int = paths.size
    // appendPlaceholders writes one ? per path, separated by commas, so 3 paths give IN (?,?,?).
    // An empty list gives IN (), which SQLite accepts and which matches no row. A very large list
    // can exceed SQLite's limit on bound parameters and fail when the statement is prepared.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        AND EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path)")
    _stringBuilder.append("\n")
    _stringBuilder.append("        AND NOT (EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path AND h.isOnlineScanRequired = 1 AND h.scannedOnline = 0))")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Values are bound in list order starting at index 1, matching the placeholders above;
        // duplicate paths do not duplicate results, since IN only tests membership.
        for (_item: String in paths) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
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
        while (_stmt.step()) {
          val _item_1: ConfirmedThreat
          val _tmpIsScannedOnline: Boolean
          val _tmp: String?
          _tmp = _stmt.getText(_columnIndexOfIsScannedOnline)
          _tmpIsScannedOnline = BooleanConverter.toBoolean(_tmp)
          val _tmpThreat: UniqueThreat
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpVirusName: String
          _tmpVirusName = _stmt.getText(_columnIndexOfVirusName)
          val _tmpEntryName: String
          _tmpEntryName = _stmt.getText(_columnIndexOfEntryName)
          val _tmpDate: Date
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfDate)
          }
          val _tmp_2: Date? = DateConverter.fromTimestamp(_tmp_1)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmpDate = _tmp_2
          }
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpIgnoreThreat: Boolean
          val _tmp_3: String?
          _tmp_3 = _stmt.getText(_columnIndexOfIgnoreThreat)
          _tmpIgnoreThreat = BooleanConverter.toBoolean(_tmp_3)
          val _tmpIsApplication: Boolean
          val _tmp_4: String?
          _tmp_4 = _stmt.getText(_columnIndexOfIsApplication)
          _tmpIsApplication = BooleanConverter.toBoolean(_tmp_4)
          val _tmpAppName: String?
          if (_stmt.isNull(_columnIndexOfAppName)) {
            _tmpAppName = null
          } else {
            _tmpAppName = _stmt.getText(_columnIndexOfAppName)
          }
          _tmpThreat =
              UniqueThreat(_tmpId,_tmpVirusName,_tmpEntryName,_tmpDate,_tmpPath,_tmpIgnoreThreat,_tmpIsApplication,_tmpAppName)
          _item_1 = ConfirmedThreat(_tmpThreat,_tmpIsScannedOnline)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists non-ignored threats whose path has no row in quarantine, newest first; like
   * getIgnoredThreats it does not require a HashTable row, so a path that was never hashed comes
   * back with isScannedOnline false.
   */
  public override suspend fun getNotIgnoredAndNotQuarantinedThreats(): List<ConfirmedThreat> {
    // If any quarantine.filePath were NULL, the NOT IN test would be NULL for every threat and the
    // query would return no rows; DISTINCT does not change which rows match.
    val _sql: String = "SELECT unique_threat.*,\n            (EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path AND h.isOnlineScanRequired = 1) AND NOT (EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path AND h.isOnlineScanRequired = 1 AND h.scannedOnline = 0))) AS isScannedOnline\n        FROM unique_threat\n        WHERE unique_threat.ignoreThreat = 0 AND unique_threat.path NOT IN (SELECT DISTINCT filePath FROM quarantine)\n        ORDER BY unique_threat.date DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
        // Rows arrive sorted by the stored date value, largest first, and the list keeps that
        // order; rows with equal dates have no fixed order.
        while (_stmt.step()) {
          val _item: ConfirmedThreat
          val _tmpIsScannedOnline: Boolean
          val _tmp: String?
          _tmp = _stmt.getText(_columnIndexOfIsScannedOnline)
          _tmpIsScannedOnline = BooleanConverter.toBoolean(_tmp)
          val _tmpThreat: UniqueThreat
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpVirusName: String
          _tmpVirusName = _stmt.getText(_columnIndexOfVirusName)
          val _tmpEntryName: String
          _tmpEntryName = _stmt.getText(_columnIndexOfEntryName)
          val _tmpDate: Date
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfDate)
          }
          val _tmp_2: Date? = DateConverter.fromTimestamp(_tmp_1)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmpDate = _tmp_2
          }
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpIgnoreThreat: Boolean
          val _tmp_3: String?
          _tmp_3 = _stmt.getText(_columnIndexOfIgnoreThreat)
          _tmpIgnoreThreat = BooleanConverter.toBoolean(_tmp_3)
          val _tmpIsApplication: Boolean
          val _tmp_4: String?
          _tmp_4 = _stmt.getText(_columnIndexOfIsApplication)
          _tmpIsApplication = BooleanConverter.toBoolean(_tmp_4)
          val _tmpAppName: String?
          if (_stmt.isNull(_columnIndexOfAppName)) {
            _tmpAppName = null
          } else {
            _tmpAppName = _stmt.getText(_columnIndexOfAppName)
          }
          _tmpThreat =
              UniqueThreat(_tmpId,_tmpVirusName,_tmpEntryName,_tmpDate,_tmpPath,_tmpIgnoreThreat,_tmpIsApplication,_tmpAppName)
          _item = ConfirmedThreat(_tmpThreat,_tmpIsScannedOnline)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears every non-ignored threat while rows flagged as ignored remain, so getIgnoredThreats and
   * getIgnoredCount still see them afterwards; the number of rows removed is not reported.
   */
  public override suspend fun removeThreatOnStart() {
    val _sql: String = "DELETE FROM unique_threat WHERE ignoreThreat=0"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step() executes the whole DELETE, which returns no rows, so its return value is not
        // needed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks every row matching both virusName and path as ignored; several rows can match, and when
   * none does the UPDATE changes nothing and raises no error. The match is on virusName here,
   * while the lookups above match on entryName.
   */
  public override suspend fun addToIgnoredThreats(virusName: String, path: String) {
    val _sql: String = "UPDATE unique_threat SET ignoreThreat = 1 WHERE virusName =? AND path= ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, virusName)
        _argIndex = 2
        _stmt.bindText(_argIndex, path)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns how many rows the DELETE removed, which is 0 when no row has that id.
   */
  public override suspend fun deleteThreat(id: Int): Int {
    val _sql: String = "DELETE FROM unique_threat WHERE id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
        // getTotalChangedRows reads the change count on the same connection right after step(), so
        // it reflects this DELETE; as the block's last expression it becomes the method's result.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row at the path, ignored or not, and returns the number removed.
   */
  public override suspend fun deleteThreatByPath(path: String): Int {
    val _sql: String = "DELETE FROM unique_threat WHERE path=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, path)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same placeholder scheme as getConfirmedThreats, one bound value per path; an empty
   * list deletes nothing and returns 0.
   */
  public override suspend fun deleteThreatsWithPaths(paths: List<String>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM unique_threat WHERE path IN (")
    val _inputSize: Int = paths.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in paths) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step() deletes the rows for all bound paths at once, inside the transaction
        // opened by performSuspending.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the table, ignored rows included, and returns the number of rows removed.
   */
  public override suspend fun deleteAll(): Int {
    val _sql: String = "DELETE FROM unique_threat"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because DateConverter and BooleanConverter are called directly, so
     * this DAO asks the database for no converter instances.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
