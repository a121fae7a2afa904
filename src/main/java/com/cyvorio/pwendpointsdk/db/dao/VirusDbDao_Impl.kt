package com.cyvorio.pwendpointsdk.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.cyvorio.pwendpointsdk.db.model.VirusEntity
import kotlin.reflect.KClass

/**
 * Room DAO for the `virusTable` table, written in the form Room generates.
 */
public class VirusDbDao_Impl(
  __db: RoomDatabase,
) : VirusDbDao {
  /**
   * The registry hands its database in here, and every DAO call below runs on it.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfVirusEntity: EntityInsertAdapter<VirusEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfVirusEntity = object : EntityInsertAdapter<VirusEntity>() {
      // OR REPLACE lets a signature sent again under a known id overwrite the stored one.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `virusTable` (`id`,`name`,`signature`,`type`,`star`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VirusEntity) {
        // id is the only non-null column and always goes to position 1, since SQLite parameter
        // positions start at 1.
        statement.bindText(1, entity.id)
        // Every column but id is nullable; null is bound as SQL NULL.
        val _columns: Array<String?> = arrayOf(entity.name, entity.signature, entity.type, entity.star)
        _columns.forEachIndexed { _index, _value ->
          if (_value == null) {
            // Array index 0 is name, so the offset of 2 maps name, signature, type and star to
            // positions 2 to 5, matching the column order in the query.
            statement.bindNull(_index + 2)
          } else {
            statement.bindText(_index + 2, _value)
          }
        }
      }
    }
  }

  public override suspend fun deleteBySingleSignatureId(id: Int): Int {
    val _sql: String = "DELETE FROM virusTable WHERE id = CAST(? AS TEXT)"
    // The flags mark this as a write that runs inside a transaction.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id.toLong())
        _stmt.step()
        // Counts the rows this statement changed on this connection, so an unknown id returns 0
        // rather than failing.
        getTotalChangedRows(_connection)
      } finally {
        // The statement is closed even when step throws.
        _stmt.close()
      }
    }
  }

  /**
   * The whole list is written in one transaction.
   */
  public override suspend fun insertAll(entities: List<VirusEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVirusEntity.insert(_connection, entities)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
