package com.cyvorio.pwendpointsdk.contract

/**
 * Thrown on attempts to access the functionality of PwEndpointSdk without being signed in.
 */
class UserNotSignedInException(
    message: String = "User must be signed in to perform this operation" +
            ". Call sdk.signIn(username, password) first" +
            ". See sdk.isUserSignedIn() for status",
) : AuthenticationException(message)
