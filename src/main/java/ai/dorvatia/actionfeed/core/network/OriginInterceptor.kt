/*
 * Removes any existing Origin header from each request and sets the configured origin, trailing
 * slashes trimmed, only when the URL's scheme, host and port match it exactly.
 */
package ai.dorvatia.actionfeed.core.network

import okhttp3.Interceptor
import okhttp3.Response

/** Adds Origin only for the exact configured API origin. */
class OriginInterceptor(private val origin: String) : Interceptor {
    /**
     * Null if the configured value cannot be parsed, in which case no request gets an Origin
     * header.
     */
    private val appOrigin = parseNetworkOrigin(origin)
    private val originHeader = origin.trimEnd('/')

    override fun intercept(chain: Interceptor.Chain): Response {
        val source = chain.request()
        val request = source.newBuilder()
            .removeHeader("Origin")
            .apply {
                if (appOrigin != null && source.url.isExactOrigin(appOrigin)) {
                    header("Origin", originHeader)
                }
            }
            .build()
        return chain.proceed(request)
    }
}
