package com.cyvorio.pwendpointsdk.db

import android.content.Context
import com.cyvorio.pwendpointsdk.db.dao.DbVersionDao
import com.cyvorio.pwendpointsdk.db.dao.VirusDbDao

internal class SignaturesDatabaseProvider(private val applicationContext: Context) : SignaturesDatabase {
    private val lock = Any()
    private var database: VirusDatabase? = null

    /**
     * Closes the current instance before opening a new one, so two open handles never point at the
     * same file.
     */
    fun rebuild() = synchronized(lock) {
        database?.close()
        database = VirusDatabase.build(applicationContext)
    }

    /**
     * Opens the database lazily on first use; a null instance is built under the same lock that
     * rebuild uses.
     */
    fun get(): VirusDatabase {
        synchronized(lock) {
            if (database == null) {
                rebuild()
            }
            // Read under the lock, so a rebuild running at the same moment never hands back the
            // instance that is just being closed.
            return requireNotNull(database)
        }
    }

    override fun virusDbDao(): VirusDbDao {
        return get().virusDbDao()
    }

    override fun dbVersionDao(): DbVersionDao {
        return get().dbVersionDao()
    }
}
