/*
 * Formats feed values for display and checks URLs before use. It maps artifact type codes to
 * labels, renders instants in the device time zone, and resolves, parses and compares http(s)
 * URLs. Parse failures are caught, so the input comes back unchanged or a check yields null or
 * false.
 */
package ai.dorvatia.actionfeed.feature.feed

import java.net.URI
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val compactFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("")

/**
 * Any type not listed here is returned unchanged.
 */
internal fun artifactKindLabel(type: String): String = when (type) {
    "html_preview" -> ""
    "media_preview" -> ""
    "explanation" -> ""
    "review" -> ""
    "research" -> ""
    "prd" -> ""
    "plan" -> ""
    "architecture" -> ""
    else -> type
}

/**
 * If Instant.parse or formatting throws, the original string is returned as it was.
 */
internal fun compactDate(iso: String): String = try {
    compactFormatter.format(Instant.parse(iso).atZone(ZoneId.systemDefault()))
} catch (_: Exception) {
    iso
}

internal fun resolveContentUrl(origin: String, url: String): String {
    return try {
        val parsed = URI(url)
        if (parsed.scheme == null && parsed.rawAuthority == null) {
            "${origin.trimEnd('/')}/${url.trimStart('/')}"
        } else {
            url
        }
    } catch (_: Throwable) {
        url
    }
}

internal fun effectivePort(uri: URI): Int = when {
    uri.port != -1 -> uri.port
    uri.scheme.equals("https", ignoreCase = true) -> 443
    uri.scheme.equals("http", ignoreCase = true) -> 80
    else -> -1
}

internal fun parsedHttpUrl(url: String): URI? = try {
    val uri = URI(url)
    uri.takeIf { it.scheme.equals("http", ignoreCase = true) || it.scheme.equals("https", ignoreCase = true) }
} catch (_: Throwable) {
    null
}

/**
 * Returns true only when both URLs parse as https, the hosts match ignoring case and the effective
 * ports agree. A URL with a null host never matches.
 */
internal fun isSameHttpsOrigin(origin: String, url: String): Boolean {
    val expected = parsedHttpUrl(origin) ?: return false
    val actual = parsedHttpUrl(url) ?: return false
    return expected.scheme.equals("https", ignoreCase = true) &&
        actual.scheme.equals("https", ignoreCase = true) &&
        expected.host?.equals(actual.host, ignoreCase = true) == true &&
        effectivePort(expected) == effectivePort(actual)
}

/**
 * Accepts only http or https URLs, with the scheme checked case-insensitively, whose host is
 * present and not blank.
 */
internal fun isSupportedExternalUrl(url: String): Boolean {
    val uri = parsedHttpUrl(url) ?: return false
    return uri.host?.isNotBlank() == true
}
