package com.cyvorio.pwendpointsdk.network_core

/**
 * HTTP headers the SDK sets on its requests.
 *
 * @property key The header name sent on the wire
 */
enum class Header(val key: String) {
    /**
     * Set with header(), which replaces any earlier value instead of adding a second one.
     */
    AUTHORIZATION("Authorization"),
    PROJECT("X-Project"),
}
