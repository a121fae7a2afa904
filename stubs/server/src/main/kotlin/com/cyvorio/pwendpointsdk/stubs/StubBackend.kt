// Stand-in for the vendor's backend (signatures, online scan, Pango sign-in, and a licence server that always refuses).
package com.cyvorio.pwendpointsdk.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.sqlite.SQLiteDataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Stand-in for the vendor's backend, started in-process by tests and the example app on
 * 127.0.0.1 (a free port). It is not part of the SDK. One base URL serves:
 * - the signatures: `version/latest`, the full database `update/AUSAndroid/virusdatabase.zip`
 *   (unencrypted, one SQLite entry `virusdatabase` in the schema of `VirusDatabase_Impl`) and the
 *   paged delta `signature`, all from its own signature list (EICAR's MD5 from the start);
 * - the online scan `cache/scan`, answered from its own list of known-bad MD5s;
 * - Pango sign-in `auth/public/signin`, `refresh`, `signout` with a small user list of its own;
 * - the licence server `auth/device`, `auth/refresh`, which always refuses (403).
 * The signature and scan routes take only a bearer access token that this server issued and that
 * is still current; anything else gets 401.
 */
class StubBackend {

    companion object {
        const val USERNAME = "user@example.com"
        const val PASSWORD = "stand-in-password"
        const val API_KEY = "stand-in-api-key"

        const val EICAR_MD5 = "44d88612fea8a8f36de82e1278abb02f"

        /** `FileType.VIRUS_FILE_TYPE_EICAR`. */
        private const val TYPE_EICAR = 3

        /** `VirusSignature.DELETE_VIRUS_SIGNATURE`. */
        private const val ENTRY_STATUS_DELETED = 6

        /** Schema version and identity hash that `VirusDatabase_Impl` opens without migration. */
        private const val ROOM_SCHEMA_VERSION = 2
        private const val ROOM_IDENTITY_HASH = "5227d215001a15151786f02de031c687"

        private const val ACCESS_TOKEN_LIFETIME_MS = 60 * 60 * 1000L
    }

    /** One signature as it stood at [version]; [removed] marks its deletion. */
    private data class SignatureEvent(
        val id: Int,
        val hash: String,
        val threatName: String,
        val type: Int,
        val version: Long,
        val removed: Boolean,
    )

    private class Session(val accessToken: String, val issuedAt: Long)

    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Any()
    private val users = mapOf(USERNAME to PASSWORD)

    private val events = mutableListOf<SignatureEvent>()
    private val current = linkedMapOf<Int, SignatureEvent>()
    private val badHashes = mutableMapOf<String, String>()
    private val sessions = mutableMapOf<String, Session>() // refresh token -> session
    private var nextSignatureId = 1
    private var currentVersion = 0L

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        addSignature(EICAR_MD5, "EICAR-Test-File", TYPE_EICAR)
    }

    /** Whether the signatures archive is served; when false its route answers 503. */
    @Volatile
    var databaseZipServed = true

    /** The server's current signatures version. */
    val version: Long
        get() = synchronized(lock) { currentVersion }

    /** Adds a signature (lowercase hex MD5 or SHA-256) and moves the server to a new version. */
    fun addSignature(hash: String, threatName: String, type: Int = 0) = synchronized(lock) {
        record(SignatureEvent(nextSignatureId++, hash.lowercase(), threatName, type, currentVersion + 1, removed = false))
    }

    /** Removes the signature with [hash] and moves the server to a new version. */
    fun removeSignature(hash: String) = synchronized(lock) {
        val signature = requireNotNull(current.values.firstOrNull { it.hash == hash.lowercase() }) {
            "no signature $hash"
        }
        record(signature.copy(version = currentVersion + 1, removed = true))
    }

    /** Makes `cache/scan` report [md5] as malware named [threatName]. */
    fun addBadHash(md5: String, threatName: String) = synchronized(lock) {
        badHashes[md5.lowercase()] = threatName
    }

    private fun record(event: SignatureEvent) {
        events += event
        if (event.removed) current.remove(event.id) else current[event.id] = event
        currentVersion = event.version
    }

    /** Starts the server and returns its base URL, ending with '/'. */
    fun start(): String {
        check(server == null) { "already started" }
        val pool = Executors.newCachedThreadPool { runnable -> Thread(runnable, "stub-backend").apply { isDaemon = true } }
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        httpServer.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        httpServer.executor = pool
        httpServer.start()
        server = httpServer
        executor = pool
        return "http://127.0.0.1:${httpServer.address.port}/"
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(exchange: HttpExchange) {
        val route = exchange.requestURI.path.removePrefix("/")
        val method = exchange.requestMethod
        try {
            when {
                // The licence server refuses every activation and every refresh.
                method == "POST" && (route == "auth/device" || route == "auth/refresh") ->
                    respondJson(exchange, 403, buildJsonObject { put("error", "licence refused") })
                method == "POST" && route == "auth/public/signin" -> signIn(exchange)
                method == "POST" && route == "auth/public/refresh" -> refresh(exchange)
                method == "POST" && route == "auth/public/signout" -> signOut(exchange)
                route in setOf("version/latest", "update/AUSAndroid/virusdatabase.zip", "signature", "cache/scan") &&
                    !isAuthorised(exchange) -> {
                    exchange.responseHeaders.add("WWW-Authenticate", "Bearer")
                    respondJson(exchange, 401, buildJsonObject { put("error", "unauthorised") })
                }
                method == "GET" && route == "version/latest" -> respondJson(exchange, 200, versionJson())
                method == "GET" && route == "update/AUSAndroid/virusdatabase.zip" && !databaseZipServed ->
                    respondJson(exchange, 503, buildJsonObject { put("error", "archive unavailable") })
                method == "GET" && route == "update/AUSAndroid/virusdatabase.zip" -> respondBytes(exchange, 200, "application/zip", databaseZip())
                method == "GET" && route == "signature" -> respondJson(exchange, 200, delta(queryOf(exchange)))
                method == "POST" && route == "cache/scan" -> respondJson(exchange, 200, scan(readJson(exchange)))
                else -> respondJson(exchange, 404, buildJsonObject { put("error", "no route $method /$route") })
            }
        } catch (e: IllegalArgumentException) {
            respondJson(exchange, 400, buildJsonObject { put("error", e.message ?: "bad request") })
        } catch (e: Exception) {
            respondJson(exchange, 500, buildJsonObject { put("error", e.toString()) })
        }
    }

    // ---- Pango sign-in ----

    private fun signIn(exchange: HttpExchange) {
        val body = readJson(exchange).jsonObject
        val username = body["username"]?.jsonPrimitive?.content
        val password = body["password"]?.jsonPrimitive?.content
        if (!hasApiKey(exchange) || username == null || users[username] != password) {
            respondJson(exchange, 401, buildJsonObject { put("error", "invalid credentials") })
            return
        }
        respondJson(exchange, 200, newSession())
    }

    private fun refresh(exchange: HttpExchange) {
        val refreshToken = readJson(exchange).jsonObject["refresh_token"]?.jsonPrimitive?.content
        val known = hasApiKey(exchange) && synchronized(lock) { sessions.remove(refreshToken) != null }
        if (!known) {
            respondJson(exchange, 401, buildJsonObject { put("error", "invalid refresh token") })
            return
        }
        respondJson(exchange, 200, newSession())
    }

    private fun signOut(exchange: HttpExchange) {
        val refreshToken = readJson(exchange).jsonObject["refresh_token"]?.jsonPrimitive?.content
        synchronized(lock) { sessions.remove(refreshToken) }
        respondBytes(exchange, 200, "application/json", ByteArray(0))
    }

    private fun newSession(): JsonObject {
        val accessToken = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        synchronized(lock) { sessions[refreshToken] = Session(accessToken, System.currentTimeMillis()) }
        return buildJsonObject {
            put("access_token", accessToken)
            put("refresh_token", refreshToken)
        }
    }

    private fun hasApiKey(exchange: HttpExchange): Boolean {
        val expected = "Basic " + Base64.getEncoder().encodeToString(API_KEY.toByteArray(Charsets.UTF_8))
        return exchange.requestHeaders.getFirst("Authorization") == expected
    }

    private fun isAuthorised(exchange: HttpExchange): Boolean {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return false
        if (!header.startsWith("Bearer ")) return false
        val token = header.removePrefix("Bearer ")
        val now = System.currentTimeMillis()
        return synchronized(lock) {
            sessions.values.any { it.accessToken == token && now - it.issuedAt < ACCESS_TOKEN_LIFETIME_MS }
        }
    }

    // ---- signatures ----

    private fun versionJson(): JsonObject {
        val serverVersion = version
        return buildJsonObject {
            put("version_id", serverVersion)
            put("version", serverVersion.toString())
        }
    }

    /** The signatures changed after old_version up to new_version, the last state of each, paged. */
    private fun delta(query: Map<String, String>): JsonObject {
        val oldVersion = requireNotNull(query["old_version"]?.toLongOrNull()) { "old_version" }
        val newVersion = requireNotNull(query["new_version"]?.toLongOrNull()) { "new_version" }
        val limit = query["limit"]?.toIntOrNull() ?: 500
        val offset = query["cursor"]?.let { requireNotNull(it.toIntOrNull()) { "cursor" } } ?: 0
        require(limit > 0 && offset >= 0) { "limit or cursor" }
        val changed = synchronized(lock) {
            events.filter { it.version in (oldVersion + 1)..newVersion }
                .associateBy { it.id }
                .values
                .sortedBy { it.version }
        }
        val page = changed.drop(offset).take(limit)
        val nextCursor = if (offset + limit < changed.size) (offset + limit).toString() else null
        return buildJsonObject {
            put("data", buildJsonArray {
                page.forEach { event ->
                    add(buildJsonObject {
                        put("id", event.id)
                        put("name", event.threatName)
                        put("signature", event.hash)
                        put("type", event.type)
                        put("star", JsonNull)
                        put("version_id", event.version)
                        put("version", event.version.toString())
                        put("entry_status", if (event.removed) ENTRY_STATUS_DELETED else 0)
                    })
                }
            })
            put("pagination", buildJsonObject {
                put("limit", limit)
                put("next_cursor", nextCursor)
            })
        }
    }

    /** A zip with one entry `virusdatabase`: the current signatures in the SDK's Room schema. */
    private fun databaseZip(): ByteArray {
        val (version, signatures) = synchronized(lock) { currentVersion to current.values.toList() }
        val dbFile = File.createTempFile("virusdatabase", ".db")
        try {
            dbFile.delete()
            SQLiteDataSource().apply { url = "jdbc:sqlite:${dbFile.path}" }.connection.use { connection ->
                connection.createStatement().use { statement ->
                    statement.executeUpdate("CREATE TABLE IF NOT EXISTS `virusTable` (`id` TEXT NOT NULL, `name` TEXT, `signature` TEXT, `type` TEXT, `star` TEXT, PRIMARY KEY(`id`))")
                    statement.executeUpdate("CREATE INDEX IF NOT EXISTS `idx_virus_sig_type` ON `virusTable` (`signature`, `type`)")
                    statement.executeUpdate("CREATE TABLE IF NOT EXISTS `virusdatabase_version` (`id` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`id`))")
                    statement.executeUpdate("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                    statement.executeUpdate("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$ROOM_IDENTITY_HASH')")
                    statement.executeUpdate("PRAGMA user_version = $ROOM_SCHEMA_VERSION")
                }
                connection.prepareStatement("INSERT INTO virusTable (id, name, signature, type, star) VALUES (?, ?, ?, ?, NULL)").use { insert ->
                    signatures.forEach {
                        insert.setString(1, it.id.toString())
                        insert.setString(2, it.threatName)
                        insert.setString(3, it.hash)
                        insert.setString(4, it.type.toString())
                        insert.executeUpdate()
                    }
                }
                connection.prepareStatement("INSERT INTO virusdatabase_version (id, value) VALUES (?, ?)").use { insert ->
                    insert.setString(1, version.toString())
                    insert.setString(2, version.toString())
                    insert.executeUpdate()
                }
            }
            val zip = ByteArrayOutputStream()
            ZipOutputStream(zip).use { out ->
                out.putNextEntry(ZipEntry("virusdatabase"))
                out.write(dbFile.readBytes())
                out.closeEntry()
            }
            return zip.toByteArray()
        } finally {
            dbFile.delete()
        }
    }

    // ---- online scan ----

    private fun scan(body: JsonElement): JsonArray {
        val requests = (body as? JsonArray) ?: throw IllegalArgumentException("a list of scan requests")
        val date = Instant.now().toString()
        return buildJsonArray {
            requests.forEach { request ->
                val md5 = requireNotNull(request.jsonObject["md5"]?.jsonPrimitive?.content) { "md5" }.lowercase()
                val threatName = synchronized(lock) { badHashes[md5] }
                add(buildJsonObject {
                    put("md5", md5)
                    put("date", date)
                    put("file_signature", if (threatName != null) md5 else "")
                    request.jsonObject["file_type"]?.let { put("file_type", it) }
                    put("is_cache", "true")
                    put("malware_status", if (threatName != null) 1 else 0)
                    put("threat_name", threatName ?: "")
                })
            }
        }
    }

    // ---- HTTP plumbing ----

    private fun queryOf(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val name = pair.substringBefore('=')
            val value = pair.substringAfter('=', "")
            URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }

    private fun readJson(exchange: HttpExchange): JsonElement = try {
        json.parseToJsonElement(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
    } catch (e: Exception) {
        throw IllegalArgumentException("malformed JSON", e)
    }

    private fun respondJson(exchange: HttpExchange, code: Int, body: JsonElement) =
        respondBytes(exchange, code, "application/json; charset=utf-8", body.toString().toByteArray(Charsets.UTF_8))

    private fun respondBytes(exchange: HttpExchange, code: Int, contentType: String, body: ByteArray) {
        exchange.requestBody.readBytes()
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }
}
