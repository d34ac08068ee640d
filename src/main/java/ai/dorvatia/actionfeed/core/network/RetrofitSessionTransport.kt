/*
 * Adapts the Retrofit session endpoints to SessionTransport, turning each raw response into a
 * domain Session or a typed ApiError. All three routes go through execute: it checks connectivity,
 * runs the call while mapping thrown exceptions, then checks the status and body. Non-2xx
 * responses go to httpError, which builds the Http error from the error body.
 */
package ai.dorvatia.actionfeed.core.network

import ai.dorvatia.actionfeed.core.model.Session
import ai.dorvatia.actionfeed.core.model.SessionDto
import ai.dorvatia.actionfeed.core.model.toDomain
import java.io.IOException
import java.net.SocketTimeoutException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import retrofit2.Response

@Singleton
class RetrofitSessionTransport @Inject constructor(
    private val api: SessionApi,
    private val json: Json,
    private val connectivity: ConnectivityChecker,
) : SessionTransport {

    override suspend fun session(): Session = execute { api.session() }

    override suspend fun login(password: String): Session =
        execute { api.login(LoginRequest(password)) }

    override suspend fun logout(): Session = execute { api.logout() }

    private suspend fun execute(call: suspend () -> Response<SessionDto>): Session {
        // Offline is raised before any request, so no call is attempted without connectivity.
        if (!connectivity.isOnline()) throw ApiError.Offline
        // SocketTimeoutException is an IOException, so it must be caught before the IOException
        // branch, or timeouts would be reported as Unreachable.
        val response = try {
            call()
        } catch (e: SocketTimeoutException) {
            throw ApiError.Timeout
        } catch (e: SerializationException) {
            throw ApiError.SchemaDrift("response body failed schema decoding")
        } catch (e: IllegalArgumentException) {
            throw ApiError.SchemaDrift("response body failed schema decoding")
        } catch (e: IOException) {
            throw ApiError.Unreachable
        }
        // A 2xx with no body, such as a 204, still fails below as SchemaDrift and carries the
        // status code.
        if (!response.isSuccessful) throw httpError(response)
        val body = response.body()
            ?: throw ApiError.SchemaDrift("empty body on ${response.code()}", response.code())
        return body.toDomain()
    }

    // Decodes the error body as an ApiErrorEnvelope and keeps its details
    // verbatim; anything else becomes a generic "unexpected_response" error.
    private fun httpError(response: Response<*>): ApiError.Http {
        // A failure while reading the error body is swallowed here, which leaves raw null and
        // forces the generic branch.
        val raw = runCatching { response.errorBody()?.string() }.getOrNull()
        val envelope = raw?.let {
            try {
                json.decodeFromString(ApiErrorEnvelope.serializer(), it)
            } catch (e: Exception) {
                null
            }
        }
        return if (envelope != null) {
            ApiError.Http(
                status = response.code(),
                code = envelope.error.code,
                message = envelope.error.message,
                details = envelope.error.details?.toString(),
            )
        } else {
            // For example, a 502 with an HTML body gives status 502, code "unexpected_response"
            // and a message that embeds 502.
            ApiError.Http(response.code(), "unexpected_response", "请求失败 (${response.code()})")
        }
    }
}
