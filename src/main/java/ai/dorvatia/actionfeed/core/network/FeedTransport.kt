/*
 * Defines the backend calls the app makes, mirroring most FeedApi routes but working with decoded
 * models instead of HTTP responses. Every method returns a non-null result, so an implementation
 * has no return value for a failed call and must report it some other way.
 */
package ai.dorvatia.actionfeed.core.network

import ai.dorvatia.actionfeed.core.model.AgentMentionResponse
import ai.dorvatia.actionfeed.core.model.AttentionResponse
import ai.dorvatia.actionfeed.core.model.Candidate
import ai.dorvatia.actionfeed.core.model.FeedActionResponse
import ai.dorvatia.actionfeed.core.model.FeedContextEnvelope
import ai.dorvatia.actionfeed.core.model.FeedDetailEnvelope
import ai.dorvatia.actionfeed.core.model.NativeItem
import ai.dorvatia.actionfeed.core.model.NativeView
import ai.dorvatia.actionfeed.core.model.ProjectSummary

/**
 * The transport the app uses to reach the backend.
 */
interface FeedTransport {
    suspend fun list(view: NativeView, query: String?, domain: String?, attention: String?): List<NativeItem>
    suspend fun detail(type: String, id: String): FeedDetailEnvelope
    suspend fun context(type: String, id: String): FeedContextEnvelope
    /**
     * The caller supplies idempotencyKey, so a retry of the same action can pass the same key.
     * projectId is optional and defaults to null.
     */
    suspend fun transform(
        type: String,
        id: String,
        action: String,
        idempotencyKey: String,
        projectId: String? = null,
    ): FeedActionResponse

    suspend fun mention(
        type: String,
        id: String,
        content: String,
        idempotencyKey: String,
    ): AgentMentionResponse

    suspend fun attention(type: String, id: String, action: String): AttentionResponse
    suspend fun candidate(id: String): Candidate
    /**
     * Takes the target state as a plain string, where FeedApi wants a CurationRequest body.
     */
    suspend fun curate(id: String, state: String): Candidate
    suspend fun projects(): List<ProjectSummary>
}
