/*
 * Declares one path with three verbs: GET reads the current session, POST logs in with a password
 * body, and DELETE logs out. Each returns the raw Response, so the caller can inspect the status
 * and error body.
 */
package ai.dorvatia.actionfeed.core.network

import ai.dorvatia.actionfeed.core.model.SessionDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST

interface SessionApi {

    @GET("api/v1/session")
    suspend fun session(): Response<SessionDto>

    @POST("api/v1/session")
    suspend fun login(@Body body: LoginRequest): Response<SessionDto>

    @DELETE("api/v1/session")
    suspend fun logout(): Response<SessionDto>
}
