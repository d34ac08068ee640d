/*
 * Builds the app's HTTP stack in the singleton Hilt graph: one Json, one OkHttpClient, one
 * Retrofit built on that client, and transport interfaces bound to their concrete implementations.
 * The ActionFeedOrigin string feeds both the origin interceptor and Retrofit's base URL, so both
 * point at the same server. The image client is derived from the shared client and keeps its
 * cookie jar, interceptor and timeouts.
 */
package ai.dorvatia.actionfeed.core.network

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Network graph. OkHttp carries the session-cookie jar plus the origin
 * interceptor, Retrofit serialises with the shared kotlinx Json.
 */
@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    @Provides @Singleton
    fun json(): Json = Json {
        // Response fields with no matching model property are skipped instead of failing decoding.
        ignoreUnknownKeys = true
    }

    @Provides @Singleton
    fun sessionCookieStore(impl: KeystoreSessionCookieStore): SessionCookieStore = impl

    @Provides @Singleton
    fun connectivityChecker(impl: AndroidConnectivityChecker): ConnectivityChecker = impl

    @Provides @Singleton
    fun originInterceptor(@ActionFeedOrigin origin: String): OriginInterceptor =
        OriginInterceptor(origin)

    /**
     * Network interceptors run only on requests actually sent over the wire; the read and write
     * limits apply to each socket operation, not to the whole call.
     */
    @Provides @Singleton
    fun okHttpClient(
        cookieJar: SessionCookieJar,
        originInterceptor: OriginInterceptor
    ): OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .addNetworkInterceptor(originInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Image fetches share the session cookies of the given client but follow
     * no redirects, so a cookie-bearing request is not passed on to another
     * host.
     */
    @Provides @Singleton @AuthenticatedImageClient
    fun authenticatedImageClient(client: OkHttpClient): OkHttpClient =
        client.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build()

    @Provides @Singleton
    fun retrofit(
        client: OkHttpClient,
        json: Json,
        @ActionFeedOrigin origin: String
    ): Retrofit = Retrofit.Builder()
        .baseUrl("$origin/")
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    /**
     * Unscoped: each injection creates a new proxy, all backed by the one Retrofit.
     */
    @Provides
    fun sessionApi(retrofit: Retrofit): SessionApi = retrofit.create(SessionApi::class.java)

    @Provides @Singleton
    fun sessionTransport(impl: RetrofitSessionTransport): SessionTransport = impl

    @Provides
    fun feedApi(retrofit: Retrofit): FeedApi = retrofit.create(FeedApi::class.java)

    @Provides @Singleton
    fun feedTransport(impl: RetrofitFeedTransport): FeedTransport = impl

    @Provides @Singleton
    fun appUpdateTransport(impl: OkHttpAppUpdateTransport): AppUpdateTransport = impl
}
