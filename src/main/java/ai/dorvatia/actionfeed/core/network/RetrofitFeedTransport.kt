/*
 * Implements FeedTransport by forwarding each feed operation to FeedApi through one shared
 * ApiCallExecutor. Every method hands its API call to the executor as a lambda. List and projects
 * also pass a second lambda that reshapes the response data; the others return the executor's
 * result as it is. Request bodies are built here from plain arguments, and the class keeps no
 * state besides the api and the executor.
 */
package ai.dorvatia.actionfeed.core.network

import ai.dorvatia.actionfeed.core.model.AgentMentionRequest
import ai.dorvatia.actionfeed.core.model.AgentMentionResponse
import ai.dorvatia.actionfeed.core.model.AttentionRequest
import ai.dorvatia.actionfeed.core.model.AttentionResponse
import ai.dorvatia.actionfeed.core.model.Candidate
import ai.dorvatia.actionfeed.core.model.CurationRequest
import ai.dorvatia.actionfeed.core.model.FeedActionRequest
import ai.dorvatia.actionfeed.core.model.FeedActionResponse
import ai.dorvatia.actionfeed.core.model.FeedContextEnvelope
import ai.dorvatia.actionfeed.core.model.FeedDetailEnvelope
import ai.dorvatia.actionfeed.core.model.NativeItem
import ai.dorvatia.actionfeed.core.model.NativeView
import ai.dorvatia.actionfeed.core.model.ProjectSummary
import ai.dorvatia.actionfeed.core.model.toNativeItem

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.serialization.json.Json

@Singleton
class RetrofitFeedTransport @Inject constructor(
    private val api: FeedApi,
    json: Json,
    connectivity: ConnectivityChecker,
) : FeedTransport {
    /**
     * The json and connectivity arguments are not kept as fields; only this executor receives
     * them, and it is created once per instance.
     */
    private val executor = ApiCallExecutor(json, connectivity)

    /**
     * The view's name is lowercased before sending, so a name "Inbox" goes out as "inbox". The
     * nullable filters are passed on unchanged, and each returned item is converted with
     * toNativeItem.
     */
    override suspend fun list(view: NativeView, query: String?, domain: String?, attention: String?): List<NativeItem> =
        executor.execute({ api.listFeed(view.name.lowercase(), query, domain, attention) }) { data -> data.items.map { it.toNativeItem() } }

    override suspend fun detail(type: String, id: String): FeedDetailEnvelope = executor.execute { api.getFeedItem(type, id) }

    override suspend fun context(type: String, id: String): FeedContextEnvelope = executor.execute { api.getFeedContext(type, id) }

    override suspend fun candidate(id: String): Candidate = executor.execute { api.getCandidate(id) }

    override suspend fun attention(type: String, id: String, action: String): AttentionResponse =
        executor.execute { api.setAttention(type, id, AttentionRequest(action)) }

    override suspend fun curate(id: String, state: String): Candidate =
        executor.execute { api.curateCandidate(id, CurationRequest(state)) }

    /**
     * The caller supplies the idempotency key and this class never generates one, so a retry
     * carries the same key only if the caller passes it again.
     */
    override suspend fun mention(type: String, id: String, content: String, idempotencyKey: String): AgentMentionResponse =
        executor.execute { api.mentionAgent(type, id, AgentMentionRequest(content = content, idempotencyKey = idempotencyKey)) }

    override suspend fun transform(type: String, id: String, action: String, idempotencyKey: String, projectId: String?): FeedActionResponse =
        executor.execute { api.transform(type, id, FeedActionRequest(action, idempotencyKey, projectId)) }

    /**
     * The mapper returns only the items list from the response data.
     */
    override suspend fun projects(): List<ProjectSummary> = executor.execute({ api.listProjects() }) { it.items }
}
