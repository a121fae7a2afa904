package com.cyvorio.pwendpointsdk.scanner

import java.io.File

/** A factory to produce [File] objects. */
class FileFactory {

    /** Returns the Device's root [File] object. */
    fun rootDirectory(): File {
        // This is a fixed primary storage path, not looked up at run time.
        return File("/storage/emulated/0/")
    }
}
