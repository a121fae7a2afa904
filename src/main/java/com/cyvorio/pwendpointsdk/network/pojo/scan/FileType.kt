package com.cyvorio.pwendpointsdk.network.pojo.scan

/**
 * Type of a scanned file, as the native engine and the scan server report it by [code].
 */
enum class FileType(val code: Int) {
    /**
     * These codes are the values sent by FileTypeSerializer, so renumbering changes what goes on
     * the wire.
     */
    VIRUS_FILE_TYPE_UNKNOWN(0),
    VIRUS_FILE_TYPE_APK(1),
    VIRUS_FILE_TYPE_DEX(2),
    VIRUS_FILE_TYPE_EICAR(3);

    companion object {
        /**
         * An unknown code maps to [VIRUS_FILE_TYPE_UNKNOWN].
         */
        fun fromCode(code: Int): FileType = entries.firstOrNull { it.code == code } ?: VIRUS_FILE_TYPE_UNKNOWN
    }
}
