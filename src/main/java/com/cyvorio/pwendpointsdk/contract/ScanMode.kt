package com.cyvorio.pwendpointsdk.contract

/**
 * Available scan modes.
 */
enum class ScanMode {

    /**
     * The modes are listed from MAX to OFFLINE; code that uses ordinal or declaration order
     * depends on this order.
     */
    MAX,

    DEFAULT,

    OFFLINE
}
