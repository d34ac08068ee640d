/*
 * Tests the session layer with no server. A fake cookie store and a fake transport feed a real
 * SessionRepository, PurgeManager, in-memory Room database and DataStore preferences. It covers
 * how AuthViewModel turns login failures into AuthError values, and how bootstrap branches on the
 * session hint and the server's answer. It also covers which origins SessionCookieJar serves and
 * stores, and how the keystore classes treat intact and altered blobs.
 */
package ai.dorvatia.actionfeed

import ai.dorvatia.actionfeed.core.data.PurgeManager
import ai.dorvatia.actionfeed.core.data.SessionPrefs
import ai.dorvatia.actionfeed.core.data.SessionRepository
import ai.dorvatia.actionfeed.core.data.SessionState
import ai.dorvatia.actionfeed.core.data.db.ActionFeedDatabase
import ai.dorvatia.actionfeed.core.model.Session
import ai.dorvatia.actionfeed.core.network.ApiError
import ai.dorvatia.actionfeed.core.network.KeystoreAesGcm
import ai.dorvatia.actionfeed.core.network.KeystoreSessionCookieStore
import ai.dorvatia.actionfeed.core.network.SessionCookieJar
import ai.dorvatia.actionfeed.core.network.SessionCookieStore
import ai.dorvatia.actionfeed.core.network.SessionTransport
import ai.dorvatia.actionfeed.feature.auth.AuthError
import ai.dorvatia.actionfeed.feature.auth.AuthUiAction
import ai.dorvatia.actionfeed.feature.auth.AuthViewModel
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.room.Room
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import stubs.AndroidKeyStoreStandIn
import stubs.Device

@RunWith(AndroidJUnit4::class)
class SessionRulesTest {
    private class Store(var value: String? = null) : SessionCookieStore {
        override fun load() = value
        override fun save(secret: String) { value = secret }
        override fun clear() { value = null }
    }

    /**
     * Each call returns or throws whatever answer does, so one lambda scripts login, session and
     * logout alike.
     */
    private class Transport(var answer: () -> Session) : SessionTransport {
        /**
         * Counts only session() calls whose answer returned; a throwing answer leaves the count
         * unchanged.
         */
        var calls = 0
        override suspend fun session() = answer().also { calls++ }
        override suspend fun login(password: String) = answer()
        override suspend fun logout() = answer()
    }

    /**
     * Each instance gets its own file named by nanoTime. DataStore refuses two active instances
     * over one file in a process, and tests must not share the hint.
     */
    private val prefs = SessionPrefs(PreferenceDataStoreFactory.create { File(Device.app.filesDir, "${System.nanoTime()}.preferences_pb") })
    private val cookies = Store("af_session=old")
    private val db = Room.inMemoryDatabaseBuilder(Device.app, ActionFeedDatabase::class.java).build()

    /**
     * The purge manager shares this test's prefs and cookie store, which starts as af_session=old,
     * so the effects of a purge show up through prefs and cookies.
     */
    private fun sessions(transport: Transport) =
        SessionRepository(transport, prefs, PurgeManager(db, SessionCookieJar(cookies, "https://feed.app.example"), prefs))

    private fun failing(error: ApiError) = Transport { throw error }

    @Test
    fun loginErrorsMapToWhatTheScreenShows() {
        // Both 401 and 403 mean wrong credentials. The same unexpected_response code gives a
        // server error at 502 but an unexpected response at 404, and a 409 is a server error.
        // Schema drift reads as an unexpected response, and a timeout as unreachable.
        val cases = mapOf(
            ApiError.Http(401, "invalid_credentials", "no") to AuthError.WrongCredentials,
            ApiError.Http(403, "forbidden", "no") to AuthError.WrongCredentials,
            ApiError.Http(502, "unexpected_response", "no") to AuthError.ServerError(502),
            ApiError.Http(404, "unexpected_response", "no") to AuthError.UnexpectedResponse,
            ApiError.Http(409, "conflict", "no") to AuthError.ServerError(409),
            ApiError.SchemaDrift("bad") to AuthError.UnexpectedResponse,
            ApiError.Timeout to AuthError.NetworkUnreachable,
        )
        cases.forEach { (error, expected) ->
            val viewModel = AuthViewModel(sessions(failing(error)))
            viewModel.onAction(AuthUiAction.PasswordChanged("pw"))
            viewModel.onAction(AuthUiAction.Submit)
            // Drains the main looper so that any work the view model posted there has run before
            // its state is read.
            ShadowLooper.idleMainLooper()
            assertEquals(error.toString(), expected, viewModel.uiState.value.error)
            assertEquals("pw", viewModel.uiState.value.password)
        }
    }

    @Test
    fun bootstrapWithoutTheHintAsksNothing() = runBlocking {
        // This transport throws if it is asked, and the fresh preferences hold no hint, so
        // bootstrap must settle on Unauthenticated without the transport.
        val transport = Transport { error("not called") }
        sessions(transport).apply { bootstrap() }.also { assertEquals(SessionState.Unauthenticated(), it.state.value) }
        assertEquals(0, transport.calls)
    }

    @Test
    fun bootstrapBranchesOnTheServersAnswer() = runBlocking {
        // Server errors and schema drift keep their message with the flag false, and only
        // Unreachable sets the flag to true. A live answer chooses between Unauthenticated and
        // Authenticated.
        val cases = listOf(
            failing(ApiError.Http(500, "server_error", "down")) to SessionState.ReauthenticationRequired(false, "down"),
            failing(ApiError.Unreachable) to SessionState.ReauthenticationRequired(true),
            failing(ApiError.SchemaDrift("drift")) to SessionState.ReauthenticationRequired(false, "drift"),
            Transport { Session(false, null, null, null) } to SessionState.Unauthenticated(),
            Transport { Session(true, null, 60, null) } to SessionState.Authenticated(null, 60),
        )
        for ((transport, expected) in cases) {
            // The hint is set again each round because the Unauthenticated case clears it.
            prefs.setSessionPresent(true)
            assertEquals(expected, sessions(transport).apply { bootstrap() }.state.value)
            assertEquals(expected !is SessionState.Unauthenticated, prefs.isSessionPresent())
        }
        prefs.setSessionPresent(true)
        // A 401 on bootstrap is the expiry path. It reports SESSION_EXPIRED, clears the hint, and
        // through PurgeManager clears the stored cookie.
        val expired = sessions(failing(ApiError.Http(401, "unauthenticated", "gone"))).apply { bootstrap() }
        assertEquals(SessionState.Unauthenticated(SessionState.Unauthenticated.Reason.SESSION_EXPIRED), expired.state.value)
        assertEquals(false, prefs.isSessionPresent())
        assertNull(cookies.value)
    }

    @Test
    fun cookieJarServesOnlyTheExactOriginAndRehydratesFromTheStore() {
        val store = Store("af_session=abc; theme=x")
        val jar = SessionCookieJar(store, "https://feed.app.example")
        val origin = "https://feed.app.example/api/v1/feed".toHttpUrl()
        assertEquals(listOf("af_session=abc", "theme=x"), jar.loadForRequest(origin).map { "${it.name}=${it.value}" })
        assertTrue(jar.loadForRequest(origin).all { it.secure && it.domain == "feed.app.example" })
        // Another port or plain http counts as a different origin and gets nothing.
        assertEquals(emptyList<Cookie>(), jar.loadForRequest("https://feed.app.example:8443/api".toHttpUrl()))
        assertEquals(emptyList<Cookie>(), jar.loadForRequest("http://feed.app.example/api".toHttpUrl()))
        val other = "https://other.example/".toHttpUrl()
        jar.saveFromResponse(other, listOf(Cookie.parse(other, "af_session=evil")!!))
        assertEquals("af_session=abc; theme=x", store.value)
        jar.saveFromResponse(origin, listOf(Cookie.parse(origin, "af_session=new; Path=/")!!))
        // Replacing af_session removes the old pair and appends the new one after theme=x.
        assertEquals("theme=x; af_session=new", store.value)
        jar.saveFromResponse(origin, listOf(Cookie.parse(origin, "theme=x; Max-Age=0")!!, Cookie.parse(origin, "af_session=new; Max-Age=0")!!))
        // Expiring every cookie with Max-Age=0 leaves null rather than an empty string.
        assertNull(store.value)
    }

    @Test
    fun sessionBlobRoundTripsAndATamperedOneReadsAsAbsent() {
        // Must run before KeystoreAesGcm so that an AndroidKeyStore provider exists on the host.
        AndroidKeyStoreStandIn.install()
        val keystore = KeystoreAesGcm()
        val blob = keystore.encrypt("af_session=abc".toByteArray())
        // This is the 14 bytes of af_session=abc plus 28 bytes of overhead, sized as a 12-byte GCM
        // nonce and a 16-byte tag.
        assertEquals(12 + 14 + 16, blob.size)
        assertEquals("af_session=abc", String(keystore.decrypt(blob)))
        // Changing byte 20, which lies past the first 12, must make decryption fail.
        assertTrue(runCatching { keystore.decrypt(blob.copyOf().also { it[20] = (it[20] + 1).toByte() }) }.isFailure)
        // Twelve bytes alone are rejected up front with IllegalArgumentException, not with a
        // cipher error.
        assertTrue(runCatching { keystore.decrypt(blob.copyOf(12)) }.exceptionOrNull() is IllegalArgumentException)
        val store = KeystoreSessionCookieStore(Device.app, keystore)
        store.save("af_session=abc")
        assertEquals("af_session=abc", store.load())
        val file = File(Device.app.filesDir, "session_cookie.bin")
        file.writeBytes(file.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        // Altering the file's last byte makes load return null instead of throwing.
        assertNull(store.load())
    }
}
