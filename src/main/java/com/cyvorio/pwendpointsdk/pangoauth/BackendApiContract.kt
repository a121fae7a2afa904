package com.cyvorio.pwendpointsdk.pangoauth

/**
 * Constants defining the standard backend API endpoint paths.
 */
@SuppressWarnings("detekt.UndocumentedPublicProperty")
object BackendApiContract {
    // Authentication endpoints
    const val SIGN_IN_ENDPOINT = "auth/public/signin"
    /**
     * Paths are relative, so they resolve against the environment's PangoAuth base URL and must
     * not start with a slash.
     */
    const val SIGN_OUT_ENDPOINT = "auth/public/signout"
    const val REFRESH_ENDPOINT = "auth/public/refresh"
}
