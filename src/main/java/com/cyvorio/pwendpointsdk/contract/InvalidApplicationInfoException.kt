package com.cyvorio.pwendpointsdk.contract

/**
 * Thrown when trying to scan invalid ApplicationInfo
 *
 * @property msg cause of thrown exception
 */
class InvalidApplicationInfoException(val msg: String) :
    ScanException(
        "$msg" +
                " Ensure ApplicationInfo is taken from PackageManager and is not built manually."
    )
