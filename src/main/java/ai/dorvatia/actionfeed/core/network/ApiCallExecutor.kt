package ai.dorvatia.actionfeed.core.network

import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import retrofit2.Response

/** Runs a Retrofit call and maps its failures to [ApiError]. */
class ApiCallExecutor(private val json: Json, private val connectivity: ConnectivityChecker) {

    /** For calls where a successful response is expected to carry a non-null body.
     *  A null body on a 2xx is treated as [ApiError.SchemaDrift]. */
    suspend fun <T : Any> execute(call: suspend () -> Response<T>): T {
        // Checked first, so no request is made while offline.
        if (!connectivity.isOnline()) throw ApiError.Offline
        val response = try {
            // SocketTimeoutException is an IOException, so it must be caught before the
            // IOException branch or timeouts would surface as Unreachable.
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
        // A non-2xx response is mapped before reading body(), which would be null for it.
        if (!response.isSuccessful) throw httpError(response)
        return response.body()
            ?: throw ApiError.SchemaDrift("empty body on ${response.code()}", response.code())
    }

    /** Executes [call] and transforms its body with [map].
     *  An [IllegalArgumentException] from [map] is treated as [ApiError.SchemaDrift]. */
    suspend fun <T : Any, R> execute(
        call: suspend () -> Response<T>,
        map: (T) -> R,
    ): R {
        val body = execute(call)
        return try {
            // Only IllegalArgumentException (e.g. from require) becomes SchemaDrift; other
            // exceptions from map propagate unchanged.
            map(body)
        } catch (e: IllegalArgumentException) {
            throw ApiError.SchemaDrift("response body failed schema decoding")
        }
    }

    private fun httpError(response: Response<*>): ApiError.Http {
        // A failure reading the error body must not hide the HTTP status, so any failure here
        // falls back to the generic error.
        val raw = try { response.errorBody()?.string() } catch (_: Throwable) { null }
        val envelope = raw?.let {
            try {
                json.decodeFromString(ApiErrorEnvelope.serializer(), it)
            } catch (_: Exception) {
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
            ApiError.Http(
                status = response.code(),
                code = "unexpected_response",
                message = "请求失败 (${response.code()})",
            )
        }
    }
}
