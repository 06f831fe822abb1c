// Stand-in for the app's server (the PHP API under api/, which can't be had here): a small working
// replacement on the JDK's HTTP server, serving the calls of network.ApiService from seed.json.
package com.lorvonix.employee.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** One request as a route sees it: query parameters, JSON body, the logged-in user. */
class Call(val query: Map<String, String>, val body: JsonObject?, val user: JsonObject, val server: StubServer) {
    fun int(name: String): Int? = query[name]?.toIntOrNull()
    fun str(name: String): String? = query[name]?.takeIf { it.isNotBlank() }
    val username: String get() = user.get("username").asString
}

/** The stand-in server: state lives in memory for its run; port 0 takes a free port. */
class StubServer(private val port: Int = 0, seedFile: File = File("stubs/seed.json")) {
    val data: JsonObject = JsonParser.parseString(seedFile.readText()).asJsonObject
    private val tokens = ConcurrentHashMap<String, JsonObject>()
    internal val routes = ConcurrentHashMap<String, (Call) -> JsonElement>()
    private val pool = Executors.newCachedThreadPool()
    /** Files served as they are at their path, without a token (the partner images). */
    val files = HashMap<String, File>()
    private lateinit var http: HttpServer

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}/"

    fun start(): StubServer {
        routes.putAll(databaseRoutes(this))
        routes.putAll(databaseNriEduRoutes(this))
        routes.putAll(appointmentRoutes(this))
        routes.putAll(appointmentNriEduRoutes(this))
        routes.putAll(filesRoutes(this))
        routes.putAll(partnerRoutes(this))
        routes.putAll(agentRoutes(this))
        routes.putAll(callRoutes(this))
        routes.putAll(lookupRoutes(this))
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { handle(it) }
        // Requests are served side by side, as a real server does, so one slow reply holds no other.
        http.executor = pool
        http.start()
        return this
    }

    fun stop() {
        http.stop(0)
        pool.shutdown()
    }

    /** The rows of a seed table (an empty list when the seed has none). */
    fun table(name: String): MutableList<JsonObject> =
        (data.getAsJsonArray(name) ?: JsonArray().also { data.add(name, it) }).map { it.asJsonObject }.toMutableList()

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        files[path]?.let { file ->
            val bytes = file.readBytes()
            exchange.responseHeaders.add("Content-Type", URLConnection.guessContentTypeFromName(file.name))
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            return
        }
        val reply: JsonElement = try {
            val query = parseQuery(exchange.requestURI.rawQuery)
            val body = if (exchange.requestMethod == "POST") {
                exchange.requestBody.bufferedReader().readText().takeIf { it.isNotBlank() }
                    ?.let { JsonParser.parseString(it).asJsonObject }
            } else null
            if (path == "api/login.php") login(body) else {
                val route = routes[path]
                val user = exchange.requestHeaders.getFirst("Authorization")
                    ?.removePrefix("Bearer ")?.let { tokens[it] }
                when {
                    route == null -> { send(exchange, 404, fail("Not found: $path")); return }
                    user == null -> fail("Unauthorized: invalid or missing token")
                    else -> route(Call(query, body, user, this))
                }
            }
        } catch (e: Exception) {
            fail("Server error: ${e.message}")
        }
        send(exchange, 200, reply)
    }

    private fun login(body: JsonObject?): JsonElement {
        val username = body?.get("username")?.asString.orEmpty()
        val password = body?.get("password")?.asString.orEmpty()
        val user = table("users").firstOrNull {
            it.get("username").asString == username && it.get("password").asString == password
        } ?: return fail("Invalid username or password")
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return ok(
            "token" to token,
            "user" to mapOf("username" to username, "rank" to user.get("rank").asString,
                "designation_id" to user.get("designation_id")?.asString)
        )
    }

    private fun send(exchange: HttpExchange, status: Int, reply: JsonElement) {
        val bytes = Gson().toJson(reply).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split("&").filter { it.contains("=") }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
}

/** `{success: true, ...pairs}`; values go through Gson. */
fun ok(vararg pairs: Pair<String, Any?>): JsonObject {
    val gson = Gson()
    return JsonObject().apply {
        addProperty("success", true)
        pairs.forEach { (k, v) -> add(k, gson.toJsonTree(v)) }
    }
}

fun fail(message: String): JsonObject = JsonObject().apply {
    addProperty("success", false)
    addProperty("message", message)
}

/** Page size of every paged list: a dozen records show as two pages. */
const val PAGE_SIZE = 10

/** `{success, page, totalPages, totalRows, records}` for one page of [rows]. */
fun paged(rows: List<JsonObject>, page: Int?, vararg extra: Pair<String, Any?>): JsonObject {
    val p = (page ?: 1).coerceAtLeast(1)
    val totalPages = maxOf(1, (rows.size + PAGE_SIZE - 1) / PAGE_SIZE)
    return ok("page" to p, "totalPages" to totalPages, "totalRows" to rows.size,
        "records" to rows.drop((p - 1) * PAGE_SIZE).take(PAGE_SIZE), *extra)
}

/** A string field of a row, or null. */
fun JsonObject.s(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

/** The search rule of every list: customer, company or mobile contains the text. */
fun JsonObject.matches(search: String?, vararg fields: String = arrayOf("customer", "company", "mobile")): Boolean =
    search.isNullOrBlank() || fields.any { s(it)?.contains(search.trim(), ignoreCase = true) == true }

/** True when the row's field equals the id, or no id is given. */
fun JsonObject.idIs(field: String, id: Int?): Boolean = id == null || s(field) == id.toString()

/** True when the row's yyyy-mm-dd date in [field] lies within the given range. */
fun JsonObject.dateIn(field: String, from: String?, to: String?): Boolean {
    val date = s(field)?.take(10)
    if (from == null && to == null) return true
    if (date == null) return false
    return (from == null || date >= from) && (to == null || date <= to)
}

/** The distinct FilterOption {id, label} rows that [rows] carry in [idKey] and [labelKey], by id. */
fun options(rows: List<JsonObject>, idKey: String, labelKey: String = idKey): List<Map<String, String?>> =
    rows.filter { it.s(idKey) != null }.map { mapOf("id" to it.s(idKey), "label" to it.s(labelKey)) }
        .distinct().sortedBy { it["id"]!!.toInt() }
