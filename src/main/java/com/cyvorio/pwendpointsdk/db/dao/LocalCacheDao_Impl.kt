/*
 * Carries out LocalCacheDao's queries on the `hashtable` and `unique_threat` tables of the
 * RoomDatabase given to the constructor. Reads run read-only and writes run as writable
 * transactions through performSuspending. Each prepared statement is closed in a finally block,
 * even when binding or stepping throws. Rows are written by one insert adapter and read back by
 * __readHashTables, which must share the same mapping: FileType as its name, and the three flags
 * as text through BooleanConverter. The SQL for the IN-list queries is built per call, with one
 * placeholder per list element.
 */
package com.cyvorio.pwendpointsdk.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.cyvorio.pwendpointsdk.db.BooleanConverter
import com.cyvorio.pwendpointsdk.db.model.HashTable
import com.cyvorio.pwendpointsdk.network.pojo.scan.FileType
import com.cyvorio.pwendpointsdk.util.HashedFile
import kotlin.reflect.KClass

/**
 * Room DAO for the `hashtable` table, written in the form Room generates. Every method runs its
 * SQL through performSuspending on the database passed to the constructor.
 */
@Suppress("UNCHECKED_CAST")
public class LocalCacheDao_Impl(
  __db: RoomDatabase,
) : LocalCacheDao() {
  private val __db: RoomDatabase

  /**
   * Column order in the SQL and bind indexes in bind() must stay in step.
   */
  private val __insertAdapterOfHashTable: EntityInsertAdapter<HashTable>
  init {
    this.__db = __db
    this.__insertAdapterOfHashTable = object : EntityInsertAdapter<HashTable>() {
      // OR REPLACE drops the row already stored for the same (hash, path) and writes this one.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `hashtable` (`id`,`hash`,`filetype`,`entryName`,`path`,`isApp`,`scannedOnline`,`isOnlineScanRequired`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: HashTable) {
        // An id of 0 is turned into NULL by nullif, so SQLite assigns a fresh row id, while a
        // nonzero id names that row. For example, a new HashTable with id 0 gets the next row id.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.hash)
        // The enum is stored by its name; null stays SQL NULL.
        val _tmpFiletype: FileType? = entity.filetype
        if (_tmpFiletype == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, __FileType_enumToString(_tmpFiletype))
        }
        statement.bindText(4, entity.entryName)
        statement.bindText(5, entity.path)
        // Each flag is bound as the text BooleanConverter produces, and __readHashTables reads it
        // back with toBoolean, so both sides must keep going through the converter.
        statement.bindText(6, BooleanConverter.fromBoolean(entity.isApp))
        statement.bindText(7, BooleanConverter.fromBoolean(entity.scannedOnline))
        statement.bindText(8, BooleanConverter.fromBoolean(entity.isOnlineScanRequired))
      }
    }
  }

  /**
   * The insert runs writable in a transaction, so a conflicting row that REPLACE removes and the
   * new row are written together.
   */
  public override suspend fun insert(hashTable: HashTable): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfHashTable.insert(_connection, hashTable)
  }

  public override suspend fun isClean(entryName: String): Boolean {
    // An unknown entryName gives false because the first EXISTS fails. An entry whose rows are all
    // resolved but which has a row in unique_threat also gives false.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM hashtable WHERE entryName = ?)\n            AND NOT EXISTS(SELECT 1 FROM hashtable WHERE entryName = ? AND scannedOnline = 0)\n            AND NOT EXISTS(SELECT 1 FROM unique_threat WHERE entryName = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same value is bound to each of the three placeholders.
        _stmt.bindText(1, entryName)
        _stmt.bindText(2, entryName)
        _stmt.bindText(3, entryName)
        __readBoolean(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun isClean(entryName: String, path: String): Boolean {
    // This is the path-scoped form. Take entry "a.apk" with a resolved row under /x and a pending
    // row under /y: isClean("a.apk", "/x") is true, while isClean("a.apk") is false.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM hashtable WHERE entryName = ? AND path = ?)\n            AND NOT EXISTS(SELECT 1 FROM hashtable WHERE entryName = ? AND path = ? AND scannedOnline = 0)\n            AND NOT EXISTS(SELECT 1 FROM unique_threat WHERE entryName = ? AND path = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bound in the order entryName, path, three times over.
        var _argIndex: Int = 1
        repeat(3) {
          _stmt.bindText(_argIndex, entryName)
          _stmt.bindText(_argIndex + 1, path)
          // _argIndex goes 1, 3, 5, 7, so the loop fills placeholder pairs (1,2), (3,4) and (5,6),
          // matching the six '?' in the SQL.
          _argIndex += 2
        }
        __readBoolean(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getHashEntriesCount(path: String): Int {
    val _sql: String = "SELECT count(*) FROM hashtable WHERE path = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, path)
        val _result: Int
        // count(*) always returns one row, so 0 is only a fallback.
        if (_stmt.step()) {
          // The Long count is narrowed to Int. It counts the hash rows for this path across every
          // entryName.
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun isAlreadyResolvedOnline(hash: String, path: String): Boolean {
    // The result is true only for a row matching both hash and path that has scannedOnline = 1. A
    // pending or absent row gives false.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM hashtable WHERE hash = ? AND path = ? AND scannedOnline = 1)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, hash)
        _stmt.bindText(2, path)
        __readBoolean(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getFileByEntryName(entryName: String): List<HashTable> {
    // Only rows still waiting for the online scan come back. Resolved rows and rows with
    // isOnlineScanRequired = 0 are left out, and an entry with none gives an empty list.
    val _sql: String = "SELECT * FROM hashtable WHERE entryName = ? AND isOnlineScanRequired = 1 AND scannedOnline = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, entryName)
        __readHashTables(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllForOnlineScan(entryNames: List<String>): List<HashTable> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM hashtable WHERE entryName IN (")
    // One placeholder per element; an empty list gives "IN ()", which matches nothing.
    appendPlaceholders(_stringBuilder, entryNames.size)
    _stringBuilder.append(") AND isOnlineScanRequired = 1 AND scannedOnline = 0")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite placeholders are 1-based, so the nth list element binds to the nth '?'. A list
        // longer than SQLite's host-parameter limit makes prepare fail.
        var _argIndex: Int = 1
        for (_item: String in entryNames) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        __readHashTables(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getFileForOnlineScan(name: String, path: String): List<HashTable> {
    val _sql: String = "SELECT * FROM hashtable WHERE entryName = ? AND path = ? AND isOnlineScanRequired = 1 AND scannedOnline = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, name)
        _stmt.bindText(2, path)
        // This is the single-path form of the pending query; an empty list means nothing under
        // this entry and path is waiting online.
        __readHashTables(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllForOnlineScan(names: List<String>, paths: List<String>): List<HashTable> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM hashtable WHERE entryName IN (")
    appendPlaceholders(_stringBuilder, names.size)
    // The two IN lists are matched independently, not pairwise. Names ["a","b"] with paths
    // ["/x","/y"] also return a pending row ("a", "/y"), not just the pairs at the same positions.
    _stringBuilder.append(") AND path IN (")
    appendPlaceholders(_stringBuilder, paths.size)
    _stringBuilder.append(") AND isOnlineScanRequired = 1 AND scannedOnline = 0")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // All names are bound first, then all paths, matching the two placeholder groups.
        var _argIndex: Int = 1
        for (_item: String in names) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        for (_item_1: String in paths) {
          _stmt.bindText(_argIndex, _item_1)
          _argIndex++
        }
        __readHashTables(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateScannedOnline(hash: String, path: String) {
    // Only scannedOnline is set, so the row drops out of the pending queries but keeps
    // isOnlineScanRequired = 1. A hash and path with no row changes nothing and raises no error.
    val _sql: String = "UPDATE hashtable SET scannedOnline = 1 WHERE hash = ? AND path = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, hash)
        _stmt.bindText(2, path)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The interface body runs inside one transaction, as Room does for a @Transaction method.
   */
  internal override suspend fun updateAllScannedOnline(hashes: List<HashedFile>): Unit = performInTransactionSuspending(__db) {
    // Each HashedFile's md5 and filePath go to updateScannedOnline. If one update throws, the
    // transaction rolls back and none of the list stays marked.
    super.updateAllScannedOnline(hashes)
  }

  public override suspend fun deleteHash(path: String): Int {
    val _sql: String = "DELETE FROM hashtable WHERE path = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, path)
        _stmt.step()
        // getTotalChangedRows reads SQLite's changes() on the same connection right after the
        // step, so the count covers this DELETE only. A result of 0 means no row had that path.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM hashtable"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // With every hash row gone, isClean gives false for every entry until it is scanned again,
        // since its first EXISTS fails.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the single 0/1 row of a SELECT EXISTS expression through BooleanConverter.
   */
  private fun __readBoolean(_stmt: SQLiteStatement): Boolean {
    if (_stmt.step()) {
      return BooleanConverter.toBoolean(_stmt.getText(0))
    }
    // A SELECT EXISTS always yields one row, so this false is only a fallback.
    return false
  }

  /**
   * Maps every remaining row of a `SELECT *` on hashtable; column indexes are looked up by name
   * once, before stepping.
   */
  private fun __readHashTables(_stmt: SQLiteStatement): List<HashTable> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfHash: Int = getColumnIndexOrThrow(_stmt, "hash")
    val _columnIndexOfFiletype: Int = getColumnIndexOrThrow(_stmt, "filetype")
    val _columnIndexOfEntryName: Int = getColumnIndexOrThrow(_stmt, "entryName")
    val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
    val _columnIndexOfIsApp: Int = getColumnIndexOrThrow(_stmt, "isApp")
    val _columnIndexOfScannedOnline: Int = getColumnIndexOrThrow(_stmt, "scannedOnline")
    val _columnIndexOfIsOnlineScanRequired: Int = getColumnIndexOrThrow(_stmt, "isOnlineScanRequired")
    // A query that matches nothing returns this list empty, never null.
    val _result: MutableList<HashTable> = mutableListOf()
    while (_stmt.step()) {
      val _tmpFiletype: FileType?
      if (_stmt.isNull(_columnIndexOfFiletype)) {
        _tmpFiletype = null
      } else {
        _tmpFiletype = __FileType_stringToEnum(_stmt.getText(_columnIndexOfFiletype))
      }
      // The arguments are positional and must follow HashTable's parameter order: id, hash,
      // filetype, entryName, path, isApp, scannedOnline, isOnlineScanRequired.
      val _item = HashTable(
          _stmt.getLong(_columnIndexOfId),
          _stmt.getText(_columnIndexOfHash),
          _tmpFiletype,
          _stmt.getText(_columnIndexOfEntryName),
          _stmt.getText(_columnIndexOfPath),
          BooleanConverter.toBoolean(_stmt.getText(_columnIndexOfIsApp)),
          BooleanConverter.toBoolean(_stmt.getText(_columnIndexOfScannedOnline)),
          BooleanConverter.toBoolean(_stmt.getText(_columnIndexOfIsOnlineScanRequired)),
      )
      _result.add(_item)
    }
    return _result
  }

  /**
   * The enum is stored by name, so renaming a FileType constant makes rows written under the old
   * name throw when they are read back in __FileType_stringToEnum.
   */
  private fun __FileType_enumToString(_value: FileType): String = _value.name

  /**
   * An unknown name throws, as Room's generated enum reader does.
   */
  private fun __FileType_stringToEnum(_value: String): FileType = FileType.valueOf(_value)

  public companion object {
    // No type converters are listed; this class calls BooleanConverter directly.
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
