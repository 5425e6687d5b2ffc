// Stand-in for the SDK's back end: a small HTTP server on 127.0.0.1 that answers the init, waterfall,
// tracking-event and error-report requests from a config file (stubs/backend/backend.json) and the
// request it got, and records every request it receives. Point HostSupplier.host at `host`.
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.UUID

class BackendStandIn(val config: JsonObject) {

    class Request(val path: String, val appKey: String?, val body: JsonObject)

    val received: MutableList<Request> = Collections.synchronizedList(mutableListOf())

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/xmediator/") { exchange -> exchange.use { answer(it) } }
    }

    val host: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    fun paths(): List<String> = synchronized(received) { received.map { it.path } }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val appKey = exchange.requestHeaders.getFirst("app-key")
        val body = gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java) ?: JsonObject()
        received.add(Request(path, appKey, body))
        val (status, answer) = when {
            appKey == null || config.getAsJsonArray("app_keys").none { it.asString == appKey } ->
                401 to JsonObject().apply { addProperty("error", "unknown app key") }
            path == "xmediator/init" -> 200 to init()
            path == "xmediator/waterfall" -> waterfall(body)
            else -> 200 to JsonObject() // tracking events and error reports are only recorded
        }
        val bytes = gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun init(): JsonObject = config.getAsJsonObject("init").deepCopy().apply {
        addProperty("session_id", UUID.randomUUID().toString())
    }

    /**
     * A placement missing from the config answers no instances (no fill); one marked "status" answers
     * that HTTP status.
     */
    private fun waterfall(request: JsonObject): Pair<Int, JsonObject> {
        val placementId = request.get("placement_id")?.asString
        val placement = config.getAsJsonObject("placements").getAsJsonObject(placementId)?.deepCopy() ?: JsonObject()
        placement.get("status")?.let { return it.asInt to JsonObject() }
        return 200 to placement.apply {
            addProperty("waterfall_id", UUID.randomUUID().toString())
            addProperty("lifecycle_id", request.get("session_id")?.asString)
        }
    }

    companion object {
        fun fromFile(path: String = "stubs/backend/backend.json") =
            BackendStandIn(Gson().fromJson(File(path).readText(), JsonObject::class.java))
    }
}
