/*
 * Carries out DbVersionDao's calls on the RoomDatabase handed to the constructor, each through
 * Room's performSuspending. Reads open a read-only connection with no transaction, and writes run
 * writable inside a transaction. The insert adapter binds a VirusDbVersion to its INSERT
 * statement. setVersion wraps the interface's delete-then-insert in one transaction, so that pair
 * leaves exactly one row behind.
 */
package com.cyvorio.pwendpointsdk.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.cyvorio.pwendpointsdk.db.model.VirusDbVersion
import kotlin.reflect.KClass

/**
 * Room DAO for the `virusdatabase_version` table, written in the form Room generates.
 */
public class DbVersionDao_Impl(
  __db: RoomDatabase,
) : DbVersionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfVirusDbVersion: EntityInsertAdapter<VirusDbVersion>
  init {
    this.__db = __db
    this.__insertAdapterOfVirusDbVersion = object : EntityInsertAdapter<VirusDbVersion>() {
      // OR ABORT makes a constraint conflict fail this insert instead of replacing the stored row,
      // which is why setVersion empties the table before inserting.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `virusdatabase_version` (`id`,`value`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VirusDbVersion) {
        // Bind indexes follow the column list: 1 is `id` and 2 is `value`.
        statement.bindText(1, entity.id)
        // versionName is stored in the `value` column, and a null name is bound as SQL NULL.
        val _tmpVersionName: String? = entity.versionName
        if (_tmpVersionName == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpVersionName)
        }
      }
    }
  }

  public override suspend fun getVersion(): VirusDbVersion? {
    val _sql: String = "SELECT * FROM virusdatabase_version LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by column name, so the column order of `SELECT *` does not matter,
        // and a missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVersionName: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: VirusDbVersion?
        // An empty table, such as a database that was never filled, gives null.
        if (_stmt.step()) {
          val _tmpVersionName: String? = if (_stmt.isNull(_columnIndexOfVersionName)) null else _stmt.getText(_columnIndexOfVersionName)
          // Only one step is taken, so even with LIMIT removed just the first row would be mapped.
          _result = VirusDbVersion(_stmt.getText(_columnIndexOfId), _tmpVersionName)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The insert runs writable in a transaction; an aborted insert surfaces as an exception to the
   * caller.
   */
  public override suspend fun insert(version: VirusDbVersion): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVirusDbVersion.insert(_connection, version)
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM virusdatabase_version"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A DELETE yields no rows, so one step runs it; the number of removed rows is not read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The interface body (delete, then insert) runs inside one transaction, as Room does for a
   * @Transaction method, so readers never see an empty or a two-row table.
   */
  public override suspend fun setVersion(version: VirusDbVersion): Unit = performInTransactionSuspending(__db) {
    super.setVersion(version)
  }

  public companion object {
    /**
     * No type converters are listed, since both columns are bound and read as plain text.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
