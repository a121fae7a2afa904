/*
 * Holds an extraction's result: the file written and whether creation succeeded.
 */
package com.cyvorio.pwendpointsdk.util

import java.io.File

internal class EntryFileDetail{
    var entryFileName: File? =null
    var isFileCreated = false
}
