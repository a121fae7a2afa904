package com.cyvorio.pwendpointsdk.contract

/**
 * Enumeration class that defines the PangoAuth SDK user status
 */
enum class PangoAuthUserStatus {
    /**
     * Comes before sign-in state is known.
     */
    NOT_CONFIGURED,
    SIGNED_IN,
    SIGNED_OUT
}
