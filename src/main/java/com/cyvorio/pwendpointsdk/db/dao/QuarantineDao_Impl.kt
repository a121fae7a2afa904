/*
 * Carries out QuarantineDao's inserts, lookups and deletes on the `quarantine` table of the
 * RoomDatabase given to the constructor. Each call goes through performSuspending, reads read-only
 * and writes as writable transactions, and closes the prepared statement in a finally block. The
 * insert adapter writes a Quarantine's date as the Long that DateConverter gives.
 * __readQuarantines maps rows back the same way, so the two must keep the same column mapping.
 */
package com.cyvorio.pwendpointsdk.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.cyvorio.pwendpointsdk.db.DateConverter
import com.cyvorio.pwendpointsdk.db.model.Quarantine
import java.util.Date
import kotlin.reflect.KClass

/**
 * Room DAO for the `quarantine` table, written in the form Room generates. Every method runs its
 * SQL through performSuspending on the database passed to the constructor.
 */
@Suppress("UNCHECKED_CAST")
public class QuarantineDao_Impl(
  __db: RoomDatabase,
) : QuarantineDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfQuarantine: EntityInsertAdapter<Quarantine>
  init {
    this.__db = __db
    this.__insertAdapterOfQuarantine = object : EntityInsertAdapter<Quarantine>() {
      // OR REPLACE drops the record already stored for the same (virusName, filePath).
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `quarantine` (`id`,`dateTime`,`virusName`,`filePath`,`backupFile`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Quarantine) {
        // The Int id is widened to Long. An id of 0 becomes NULL through nullif, so SQLite assigns
        // the row id that insert returns.
        statement.bindLong(1, entity.id.toLong())
        // A null timestamp is bound as NULL, and __readQuarantines later fails on such a row
        // because it reads dateTime as non-null.
        val _tmp = DateConverter.dateToTimestamp(entity.dateTime)
        if (_tmp == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmp)
        }
        statement.bindText(3, entity.virusName)
        statement.bindText(4, entity.filePath)
        statement.bindText(5, entity.backupFile)
      }
    }
  }

  /**
   * insertAndReturnId gives the new row's id. With an id of 0, a record that REPLACE swaps in for
   * an older one gets a new id, not the old one.
   */
  public override suspend fun insert(quarantine: Quarantine): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQuarantine.insertAndReturnId(_connection, quarantine)
  }

  /**
   * The whole list is inserted in one transaction; the ids follow the order of the input list.
   */
  public override suspend fun insert(quarantine: List<Quarantine>): List<Long> = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQuarantine.insertAndReturnIdsList(_connection, quarantine)
  }

  public override suspend fun deleteQuarantinedFile(path: String, virusName: String) {
    val _sql: String = "DELETE FROM quarantine WHERE filePath = ? AND virusName = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, path)
        _stmt.bindText(2, virusName)
        // Only the record for this exact path and virus name is removed; other threats quarantined
        // from the same file stay.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getBackupFilePath(originalPath: String): String {
    // A path can hold several records, one per virus name. With no ORDER BY, nothing fixes which
    // record's backupFile LIMIT 1 returns.
    val _sql: String = "SELECT backupFile FROM quarantine WHERE filePath = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, originalPath)
        val _result: String
        // The return type is not nullable, so a path with no record throws instead of giving
        // null.
        if (_stmt.step()) {
          _result = _stmt.getText(0)
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'kotlin.String'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getQuarantineData(): List<Quarantine> {
    val _sql: String = "SELECT * FROM quarantine"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // An empty table gives an empty list.
        __readQuarantines(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getQuarantinedByPath(path: String): List<Quarantine> {
    val _sql: String = "SELECT * FROM quarantine WHERE filePath = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, path)
        // A path with no records gives an empty list, unlike getBackupFilePath, which throws.
        __readQuarantines(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll(): Int {
    val _sql: String = "DELETE FROM quarantine"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        // The result is the number of records removed, taken from SQLite's changes() on this
        // connection right after the DELETE.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps every remaining row of a `SELECT *` on quarantine. A NULL dateTime aborts the query, as
   * the column is not nullable.
   */
  private fun __readQuarantines(_stmt: SQLiteStatement): List<Quarantine> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfDateTime: Int = getColumnIndexOrThrow(_stmt, "dateTime")
    val _columnIndexOfVirusName: Int = getColumnIndexOrThrow(_stmt, "virusName")
    val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
    val _columnIndexOfBackupFile: Int = getColumnIndexOrThrow(_stmt, "backupFile")
    val _result: MutableList<Quarantine> = mutableListOf()
    while (_stmt.step()) {
      val _tmp: Long? = if (_stmt.isNull(_columnIndexOfDateTime)) null else _stmt.getLong(_columnIndexOfDateTime)
      val _tmpDateTime: Date = DateConverter.fromTimestamp(_tmp)
          ?: error("Expected NON-NULL 'java.util.Date', but it was NULL.")
      // The arguments follow Quarantine's parameter order. The stored Long id is narrowed back to
      // Int.
      val _item = Quarantine(
          _stmt.getLong(_columnIndexOfId).toInt(),
          _tmpDateTime,
          _stmt.getText(_columnIndexOfVirusName),
          _stmt.getText(_columnIndexOfFilePath),
          _stmt.getText(_columnIndexOfBackupFile),
      )
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    /**
     * No type converters are listed; this class calls DateConverter directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
