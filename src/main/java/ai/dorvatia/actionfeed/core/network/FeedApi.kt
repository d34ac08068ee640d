/*
 * Declares the Retrofit calls for the /api/v1 feed, candidate-pool and projects routes, all as
 * suspend functions. Feed items are addressed by a type and id pair in the path, and candidates by
 * id alone. Every method returns a Retrofit Response, so a non-2xx status comes back as a value
 * whose code and error body the caller must check, not as a thrown HTTP exception.
 */
package ai.dorvatia.actionfeed.core.network

import ai.dorvatia.actionfeed.core.model.AgentMentionRequest
import ai.dorvatia.actionfeed.core.model.AgentMentionResponse
import ai.dorvatia.actionfeed.core.model.AttentionRequest
import ai.dorvatia.actionfeed.core.model.AttentionResponse
import ai.dorvatia.actionfeed.core.model.Candidate
import ai.dorvatia.actionfeed.core.model.CandidateEnvelope
import ai.dorvatia.actionfeed.core.model.CurationRequest
import ai.dorvatia.actionfeed.core.model.FeedActionRequest
import ai.dorvatia.actionfeed.core.model.FeedActionResponse
import ai.dorvatia.actionfeed.core.model.FeedContextEnvelope
import ai.dorvatia.actionfeed.core.model.FeedDetailEnvelope
import ai.dorvatia.actionfeed.core.model.FeedEnvelope
import ai.dorvatia.actionfeed.core.model.ProjectsEnvelope
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Retrofit surface over the `/api/v1` feed routes. */
interface FeedApi {
    /**
     * Retrofit leaves out a query parameter whose value is null, so with only view given the
     * request carries just that one parameter. The paths have no leading slash, so they resolve
     * under the base URL's own path.
     */
    @GET("api/v1/feed")
    suspend fun listFeed(
        @Query("view") view: String,
        @Query("q") query: String? = null,
        @Query("domain") domain: String? = null,
        @Query("attention") attention: String? = null,
    ): Response<FeedEnvelope>

    /**
     * Retrofit URL-encodes the type and id values before placing them in the path.
     */
    @GET("api/v1/feed/items/{type}/{id}")
    suspend fun getFeedItem(
        @Path("type") type: String,
        @Path("id") id: String,
    ): Response<FeedDetailEnvelope>

    @GET("api/v1/feed/items/{type}/{id}/context")
    suspend fun getFeedContext(
        @Path("type") type: String,
        @Path("id") id: String,
    ): Response<FeedContextEnvelope>

    /**
     * The action travels in the request body, serialized by whichever converter the Retrofit
     * instance was built with.
     */
    @POST("api/v1/feed/items/{type}/{id}/actions")
    suspend fun transform(
        @Path("type") type: String,
        @Path("id") id: String,
        @Body request: FeedActionRequest,
    ): Response<FeedActionResponse>

    @POST("api/v1/feed/items/{type}/{id}/agent-mentions")
    suspend fun mentionAgent(
        @Path("type") type: String,
        @Path("id") id: String,
        @Body request: AgentMentionRequest,
    ): Response<AgentMentionResponse>

    @POST("api/v1/feed/items/{type}/{id}/attention")
    suspend fun setAttention(
        @Path("type") type: String,
        @Path("id") id: String,
        @Body request: AttentionRequest,
    ): Response<AttentionResponse>

    @GET("api/v1/candidate-pool")
    suspend fun listCandidates(
        @Query("state") state: String,
        @Query("domain") domain: String? = null,
    ): Response<CandidateEnvelope>

    /**
     * Returns the candidate object itself rather than an envelope, as curateCandidate also does.
     */
    @GET("api/v1/candidate-pool/{id}")
    suspend fun getCandidate(
        @Path("id") id: String,
    ): Response<Candidate>

    @POST("api/v1/candidate-pool/{id}/state")
    suspend fun curateCandidate(
        @Path("id") id: String,
        @Body request: CurationRequest,
    ): Response<Candidate>

    @GET("api/v1/projects")
    suspend fun listProjects(): Response<ProjectsEnvelope>
}
