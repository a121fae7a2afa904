package com.cyvorio.pwendpointsdk.pangoauth

import com.cyvorio.pwendpointsdk.pangoauth.pojo.RefreshRequest
import com.cyvorio.pwendpointsdk.pangoauth.pojo.RefreshResponse
import com.cyvorio.pwendpointsdk.pangoauth.pojo.SignInRequest
import com.cyvorio.pwendpointsdk.pangoauth.pojo.SignInResponse
import com.cyvorio.pwendpointsdk.pangoauth.pojo.SignOutRequest

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Retrofit API contract for authentication operations.
 *
 * This interface defines the authentication endpoints for sign in, token refresh,
 * and sign out operations using the standard backend API structure.
 */
@SuppressWarnings("detekt.UndocumentedPublicFunction")
interface AuthService {

    /**
     * Authenticates a user with username and password credentials.
     *
     * @param request The sign in request
     * @return SignInResponse returned by the server
     */
    @POST(BackendApiContract.SIGN_IN_ENDPOINT)
    suspend fun signIn(@Body request: SignInRequest): SignInResponse

    /**
     * Refreshes an expired access token using the refresh token.
     *
     * @param request The refresh token request containing the refresh_token
     * @return RefreshResponse containing new access token and refresh token
     */
    @POST(BackendApiContract.REFRESH_ENDPOINT)
    suspend fun refreshToken(@Body request: RefreshRequest): RefreshResponse

    /**
     * Signs out the current user.
     *
     * @param request The sign out request
     */
    @POST(BackendApiContract.SIGN_OUT_ENDPOINT)
    suspend fun signOut(@Body request: SignOutRequest)
}
