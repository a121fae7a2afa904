package com.cyvorio.pwendpointsdk.contract

/**
 * Thrown when user hasn't granted required storage permission in runtime.
 *
 * @property permission which permission has not been granted
 */
class StoragePermissionIsNotGrantedException(val permission: String) :
    ScanInitialisationException(
        "Storage permission $permission is NOT granted"
    )
