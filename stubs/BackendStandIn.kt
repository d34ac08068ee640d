// Stand-in for the Action Feed backend (the real server cannot be had here): serves the routes the
// app calls (SessionApi, FeedApi, downloads/wilson-action-feed.json and .apk) on this machine,
// holding its data in memory, loaded at start from a JSON seed file (stubs/seed.json).
// Run alone: BackendStandInKt <port> <seed.json>; the launcher and the tests start it in-process.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class BackendStandIn(seed: JsonObject, private val seedDir: File) {
    private val password = seed.str("password")
    private val features = seed["features"] ?: JsonObject(emptyMap())
    private val candidates = LinkedHashMap<String, JsonObject>()
    /** Feed items by "type:id"; what the server holds changes here (runs progressing, say). */
    val items = LinkedHashMap<String, JsonObject>()
    private val histories = HashMap<String, JsonArray>()
    private val contexts = HashMap<String, JsonObject>()
    private val projects = seed["projects"]?.jsonArray ?: JsonArray(emptyList())
    private val update = seed["update"]?.jsonObject

    /** The package served as the app update; the manifest is computed from it. */
    var updateApk: File? = update?.let { File(seedDir, it.str("apk")) }

    /** Serves the update with one byte changed, as a corrupted transfer would. */
    @Volatile var tamperApk = false
    private val sessions = HashSet<String>()
    private val actionKeys = HashMap<String, JsonObject>()
    private val mentionKeys = HashMap<String, JsonObject>()
    private var server: HttpServer? = null

    /** Answers every api route but the session check with this status while set, as a failing server would. */
    @Volatile var failWith: Int? = null

    /** Carries out each write but answers 504, as when a gateway loses the response. */
    @Volatile var loseResponses = false

    init {
        seed["candidates"]?.jsonArray?.forEach { candidates[it.jsonObject.str("candidate_id")] = it.jsonObject }
        seed["items"]?.jsonArray?.forEach { items["${it.jsonObject.str("type")}:${it.jsonObject.str("id")}"] = it.jsonObject }
        seed["histories"]?.jsonObject?.forEach { (key, value) -> histories[key] = value.jsonArray }
        seed["contexts"]?.jsonObject?.forEach { (key, value) -> contexts[key] = value.jsonObject }
    }

    fun start(port: Int): BackendStandIn {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Drops every session on the server, as an expiry would. */
    @Synchronized
    fun dropSessions() = sessions.clear()

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            key to URLDecoder.decode(value, "UTF-8")
        }
        val body = exchange.requestBody.readBytes().takeIf { it.isNotEmpty() }
            ?.let { Json.parseToJsonElement(String(it)).jsonObject } ?: JsonObject(emptyMap())
        val method = exchange.requestMethod
        if (path.firstOrNull() == "downloads") return download(exchange, path.drop(1).joinToString("/"))
        if (path.take(2) != listOf("api", "v1")) return exchange.error(404, "not_found", "没有这个路由")
        val route = path.drop(2)
        if (route != listOf("session") || method != "GET") failWith?.let { return exchange.error(it, "server_error", "服务暂时不可用") }
        if (route == listOf("session")) return session(exchange, method, body)
        if (currentSession(exchange) == null) return exchange.error(401, "unauthenticated", "需要登录")
        when {
            route == listOf("feed") && method == "GET" -> exchange.send(200, feed(query))
            route.size == 4 && route[0] == "feed" && route[1] == "items" && method == "GET" ->
                item(route[2], route[3])?.let { exchange.send(200, detail(route[2], route[3], it)) }
                    ?: exchange.error(404, "not_found", "条目不存在")
            route.size == 5 && route[0] == "feed" && route[1] == "items" ->
                itemAction(exchange, route[2], route[3], route[4], method, body)
            route == listOf("candidate-pool") && method == "GET" -> exchange.send(200, buildJsonObject {
                put("items", JsonArray(candidates.values.filter {
                    it.str("state") == query["state"] && (query["domain"] == null || it.str("domain") == query["domain"])
                }))
            })
            route.size == 2 && route[0] == "candidate-pool" && method == "GET" ->
                candidates[route[1]]?.let { exchange.send(200, it) } ?: exchange.error(404, "not_found", "候选不存在")
            route.size == 3 && route[0] == "candidate-pool" && route[2] == "state" && method == "POST" ->
                curate(exchange, route[1], body.str("state"))
            route == listOf("projects") && method == "GET" -> exchange.send(200, buildJsonObject {
                put("workspaceEnabled", true)
                put("items", projects)
            })
            else -> exchange.error(404, "not_found", "没有这个路由")
        }
    }

    private fun session(exchange: HttpExchange, method: String, body: JsonObject) {
        when (method) {
            "GET" -> if (currentSession(exchange) != null) exchange.send(200, sessionDto(true)) else
                exchange.error(401, "unauthenticated", "会话无效")
            "POST" -> if (body["token"]?.jsonPrimitive?.contentOrNull == password) {
                val id = UUID.randomUUID().toString()
                sessions += id
                exchange.responseHeaders.add("Set-Cookie", "af_session=$id; Path=/; Max-Age=2592000; HttpOnly")
                exchange.send(200, sessionDto(true))
            } else {
                exchange.error(401, "invalid_credentials", "密码错误")
            }
            "DELETE" -> {
                currentSession(exchange)?.let { sessions -= it }
                exchange.responseHeaders.add("Set-Cookie", "af_session=; Path=/; Max-Age=0")
                exchange.send(200, sessionDto(false))
            }
            else -> exchange.error(405, "method_not_allowed", "不支持的方法")
        }
    }

    private fun sessionDto(authenticated: Boolean) = buildJsonObject {
        put("authenticated", authenticated)
        if (authenticated) {
            put("authentication", "session")
            put("expiresInSeconds", 2592000)
            put("features", features)
        }
    }

    private fun currentSession(exchange: HttpExchange): String? =
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("af_session=") }?.substringAfter('=')?.takeIf { it in sessions }

    /** The feed projection of a stored item; candidates are projected from their record. */
    private fun item(type: String, id: String): JsonObject? =
        if (type == "candidate") candidates[id]?.let(::projection) else items["$type:$id"]

    private fun projection(candidate: JsonObject): JsonObject {
        val id = candidate.str("candidate_id")
        val stored = items["candidate:$id"]
        return buildJsonObject {
            put("type", "candidate")
            put("id", id)
            put("itemKey", "candidate:$id")
            put("title", candidate.str("title"))
            put("summary", candidate.str("one_line_summary"))
            put("domain", candidate.str("domain"))
            put("source", buildJsonObject { put("type", "candidate"); put("id", id) })
            put("provenance", buildJsonObject { put("lineageId", candidate.str("lineage_id")) })
            put("state", stored?.get("state") ?: JsonObject(emptyMap()))
            put("detail", buildJsonObject { put("candidateState", candidate.str("state")) })
            put("occurredAt", candidate["source_refs"]?.jsonArray?.firstOrNull()?.jsonObject?.str("received_at") ?: "")
        }
    }

    private fun feed(query: Map<String, String>): JsonObject {
        val view = query["view"]
        val listed = when (view) {
            "daily" -> candidates.values.filter { it.str("state") == "UNREVIEWED" }.map(::projection)
            "candidate_pool" -> candidates.values.filter { it.str("state") == "CANDIDATE_POOL" }.map(::projection)
            "development" -> items.values.filter { it.str("type") in setOf("project_change", "agent_reply", "software_execution") }
            else -> emptyList()
        }
        val text = query["q"]?.lowercase()
        return buildJsonObject {
            put("scope", "personal")
            put("view", view ?: "")
            put("items", JsonArray(listed.filter { item ->
                val state = item["state"]?.jsonObject ?: JsonObject(emptyMap())
                (text == null || text in item.str("title").lowercase() || text in item.str("summary").lowercase()) &&
                    (query["domain"] == null || item["domain"]?.jsonPrimitive?.contentOrNull == query["domain"]) &&
                    when (query["attention"]) {
                        null -> true
                        "unread" -> !state.flag("read")
                        "read" -> state.flag("read")
                        "ignored" -> state.flag("ignored") || state.flag("hidden")
                        else -> false
                    }
            }.sortedByDescending { it.str("occurredAt") }))
        }
    }

    private fun detail(type: String, id: String, item: JsonObject) = buildJsonObject {
        put("item", item)
        put("history", histories["$type:$id"] ?: JsonArray(emptyList()))
    }

    private fun itemAction(exchange: HttpExchange, type: String, id: String, action: String, method: String, body: JsonObject) {
        val item = item(type, id) ?: return exchange.error(404, "not_found", "条目不存在")
        val target = buildJsonObject { put("type", type); put("id", id) }
        when {
            action == "context" && method == "GET" -> exchange.send(200, contexts["$type:$id"]
                ?: buildJsonObject { put("source", target); put("unavailableReason", "没有原始上下文") })
            action == "attention" && method == "POST" -> attention(exchange, type, id, item, body.str("action"))
            action == "actions" && method == "POST" -> {
                val name = body.str("action")
                val projectId = body["projectId"]?.jsonPrimitive?.contentOrNull
                if (name !in setOf("add_knowledge", "add_todo", "link_project")) {
                    return exchange.error(400, "invalid_action", "不支持的操作")
                }
                if (name == "link_project" && projects.none { it.jsonObject.str("id") == projectId }) {
                    return exchange.error(400, "invalid_project", "项目不存在")
                }
                exchange.send(200, replayable(actionKeys, body.str("idempotencyKey")) {
                    buildJsonObject { put("action", name); put("target", target) }
                })
            }
            action == "agent-mentions" && method == "POST" -> {
                if (type != "agent_reply") return exchange.error(400, "invalid_target", "只能回复 Agent")
                if (body.str("content").isBlank()) return exchange.error(400, "empty_content", "回复为空")
                val response = replayable(mentionKeys, body.str("idempotencyKey")) {
                    buildJsonObject { put("source", target); put("context", contexts["$type:$id"] ?: JsonObject(emptyMap())) }
                }
                exchange.send(200, response)
            }
            else -> exchange.error(404, "not_found", "没有这个路由")
        }
    }

    /** A repeated idempotency key answers the first result again, created false and replayed. */
    private fun replayable(keys: MutableMap<String, JsonObject>, key: String, create: () -> JsonObject): JsonObject {
        keys[key]?.let { return JsonObject(it + mapOf("created" to JsonPrimitive(false), "replayed" to JsonPrimitive(true))) }
        return JsonObject(create() + mapOf("created" to JsonPrimitive(true), "replayed" to JsonPrimitive(false))).also { keys[key] = it }
    }

    private fun attention(exchange: HttpExchange, type: String, id: String, item: JsonObject, action: String) {
        val state = item["state"]?.jsonObject ?: JsonObject(emptyMap())
        val changes = when (action) {
            "read" -> mapOf("read" to true)
            "unread" -> mapOf("read" to false)
            "ignore" -> mapOf("ignored" to true)
            "restore" -> mapOf("ignored" to false, "hidden" to false)
            else -> return exchange.error(400, "invalid_action", "不支持的注意操作")
        }
        val replayed = changes.all { (key, value) -> state.flag(key) == value }
        val next = JsonObject(state + changes.mapValues { JsonPrimitive(it.value) })
        val key = "$type:$id"
        items[key] = JsonObject((items[key] ?: item) + ("state" to next))
        exchange.send(200, buildJsonObject {
            put("created", !replayed)
            put("replayed", replayed)
            put("itemKey", key)
            put("type", type)
            put("id", id)
            put("action", action)
            put("state", next)
        })
    }

    private fun curate(exchange: HttpExchange, id: String, state: String) {
        val candidate = candidates[id] ?: return exchange.error(404, "not_found", "候选不存在")
        if (state !in setOf("UNREVIEWED", "CANDIDATE_POOL", "DELETED")) {
            return exchange.error(400, "invalid_state", "不支持的候选状态")
        }
        val from = candidate.str("state")
        if (from != state) {
            val receipt = buildJsonObject {
                put("id", UUID.randomUUID().toString())
                put("candidate_id", id)
                put("from_state", from)
                put("to_state", state)
                put("created_at", Instant.now().toString())
            }
            val history = (candidate["curation_history"]?.jsonArray ?: JsonArray(emptyList())) + receipt
            candidates[id] = JsonObject(candidate + mapOf("state" to JsonPrimitive(state), "curation_history" to JsonArray(history)))
        }
        exchange.send(200, candidates.getValue(id))
    }

    /** The update manifest is computed from the APK served; only its source and date come from the seed. */
    private fun download(exchange: HttpExchange, name: String) {
        val apk = updateApk?.takeIf { it.isFile } ?: return exchange.error(404, "not_found", "没有可用的更新")
        when (name) {
            "wilson-action-feed.apk" -> exchange.send(200, apk.readBytes().also { if (tamperApk) it[it.size / 2] = (it[it.size / 2] + 1).toByte() },
                "application/vnd.android.package-archive")
            "wilson-action-feed.json" -> {
                val archive = ApkArchive.read(apk) ?: return exchange.error(500, "bad_package", "更新包无法读取")
                exchange.send(200, buildJsonObject {
                    put("schemaVersion", 1)
                    put("applicationId", archive.packageName)
                    put("versionCode", archive.versionCode)
                    put("versionName", archive.versionName)
                    put("apkUrl", "http://${exchange.requestHeaders.getFirst("Host")}/downloads/wilson-action-feed.apk")
                    put("apkSha256", sha256(apk.readBytes()))
                    put("signerSha256", sha256(archive.signer))
                    put("sizeBytes", apk.length())
                    put("sourceSha", update?.str("sourceSha").orEmpty())
                    put("publishedAt", update?.str("publishedAt").orEmpty())
                })
            }
            else -> exchange.error(404, "not_found", "没有这个文件")
        }
    }

    private fun HttpExchange.error(status: Int, code: String, message: String) =
        send(status, buildJsonObject { put("error", buildJsonObject { put("code", code); put("message", message) }) })

    private fun HttpExchange.send(status: Int, body: JsonElement) {
        if (loseResponses && requestMethod == "POST" && status == 200) return error(504, "gateway_timeout", "网关超时")
        send(status, body.toString().toByteArray(), "application/json; charset=utf-8")
    }

    private fun HttpExchange.send(status: Int, bytes: ByteArray, type: String) {
        responseHeaders.set("Content-Type", type)
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    companion object {
        fun fromSeed(seed: File) = BackendStandIn(Json.parseToJsonElement(seed.readText()).jsonObject, seed.absoluteFile.parentFile)

        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}

private fun JsonObject.str(key: String): String = this[key]?.takeIf { it !is JsonNull }?.jsonPrimitive?.contentOrNull.orEmpty()

private fun JsonObject.flag(key: String): Boolean = this[key]?.jsonPrimitive?.boolean ?: false

fun main(args: Array<String>) {
    BackendStandIn.fromSeed(File(args[1])).start(args[0].toInt())
    println("backend stand-in on http://127.0.0.1:${args[0]}")
}
