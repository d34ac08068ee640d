/*
 * Parses an origin string into scheme, lowercase host and port, and compares OkHttp URLs against
 * it by exact scheme, host and port.
 */
@file:JvmName("OriginInterceptorKt")

package ai.dorvatia.actionfeed.core.network

import java.net.URI
import okhttp3.HttpUrl

fun parseNetworkOrigin(value: String): NetworkOrigin? = runCatching {
    val uri = URI(value)
    val scheme = uri.scheme?.lowercase() ?: return null
    val host = uri.host?.lowercase() ?: return null
    val port = when {
        uri.port != -1 -> uri.port
        scheme == "https" -> 443
        scheme == "http" -> 80
        else -> return null
    }
    if (port !in 1..65535) return null
    NetworkOrigin(scheme, host, port)
}.getOrNull()

fun HttpUrl.isExactOrigin(origin: NetworkOrigin): Boolean =
    scheme.equals(origin.scheme, ignoreCase = true) &&
        host.equals(origin.host, ignoreCase = true) &&
        port == origin.port
