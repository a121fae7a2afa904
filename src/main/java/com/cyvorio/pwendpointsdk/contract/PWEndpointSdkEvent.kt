/*
 * Names the SDK lifecycle events: initialisation, user sign-in and sign-out.
 */
package com.cyvorio.pwendpointsdk.contract

enum class PWEndpointSdkEvent {
    INITIALIZED,
    SIGNED_IN,
    SIGNED_OUT,
}
