/*
 * Declares the two DAO accessors that both the Room database and its provider implement.
 */
package com.cyvorio.pwendpointsdk.db

import com.cyvorio.pwendpointsdk.db.dao.DbVersionDao
import com.cyvorio.pwendpointsdk.db.dao.VirusDbDao

internal interface SignaturesDatabase {
    fun virusDbDao(): VirusDbDao
    fun dbVersionDao(): DbVersionDao
}
