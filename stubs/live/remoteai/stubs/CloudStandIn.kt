// Stands in for the hosted Remote AI API (the cloud, the server that commands the phones paired to an
// account), which is not rebuilt here. A plain server on OkHttp's MockWebServer at 127.0.0.1 that does
// the server's work from what CloudApi sends: pairing, device identity, profile, rename, unpair, and
// the agent WebSocket over which it sends ping, discover, device_tools and device_call.
package live.remoteai.stubs

import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/** One account on a Free plan. start() points the app at it (system property "remoteai.base"). */
class CloudStandIn(
    private val displayName: String = "Sam Rivera",
    private val email: String = "sam@example.com",
    private val callsLimit: Int = 100,
    private val deviceLimit: Int = 2,
    /** How long a sign-in link lasts (expires_in). */
    var pairSeconds: Long = 600,
) : Dispatcher(), AutoCloseable {
    private class Pairing(val id: String, val secret: String, val code: String, val name: String, val expiresAt: Long) {
        var token: String? = null
        var handedOut = false
    }
    private class Device(var name: String) {
        var installationHash = ""
        var revoked = false
        var agent: WebSocket? = null
    }

    private val server = MockWebServer()
    private val pairings = mutableListOf<Pairing>()
    private val devices = mutableMapOf<String, Device>()
    private val replies = ConcurrentHashMap<String, CompletableFuture<JSONObject>>()
    private val ids = AtomicInteger()
    private val sockets = ConcurrentHashMap.newKeySet<WebSocket>()
    @Volatile private var agent: WebSocket? = null
    /** device_call requests sent this month, for the whole account. */
    @Volatile var callsUsed = 0
        private set

    val base: String get() = "http://127.0.0.1:${server.port}"
    private var before: String? = null

    fun start(): CloudStandIn {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        before = System.setProperty("remoteai.base", base)
        return this
    }

    /** The owner approves the code of a sign-in link in the browser. */
    @Synchronized fun approve(code: String) {
        val pairing = pairings.firstOrNull { it.code == code && it.token == null }
            ?.takeIf { System.currentTimeMillis() < it.expiresAt }
            ?: throw IllegalArgumentException("No sign-in waits for code $code")
        pairing.token = secret().also { devices[it] = Device(pairing.name) }
    }

    /** Sends one request to the phone that is connected last and waits for its reply. */
    fun request(method: String, params: JSONObject? = null, timeoutMs: Long = 30_000): JSONObject {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (agent == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val socket = agent ?: throw IllegalStateException("No phone is connected")
        val id = "r${ids.incrementAndGet()}"
        val reply = CompletableFuture<JSONObject>().also { replies[id] = it }
        if (method == "device_call") synchronized(this) { callsUsed++ }
        socket.send(JSONObject().put("id", id).put("method", method)
            .apply { if (params != null) put("params", params) }.toString())
        try {
            return reply.get(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
        } finally { replies.remove(id) }
    }

    override fun dispatch(request: RecordedRequest): MockResponse = try {
        route(request)
    } catch (error: Exception) {
        json(JSONObject().put("ok", false).put("error", "bad_request").put("message", "${error.message}"), 400)
    }

    @Synchronized private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val text = request.body.readUtf8()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (request.method == "POST" && url.encodedPath == "/v1/pair/start") {
            val pairing = Pairing(secret(), secret(), (1..8).map { CODE.random() }.joinToString(""),
                body.optString("name").trim().take(64).ifBlank { "Android phone" },
                System.currentTimeMillis() + pairSeconds * 1000)
            pairings += pairing
            return json(JSONObject().put("request_id", pairing.id).put("request_secret", pairing.secret)
                .put("pairing_code", pairing.code).put("expires_in", pairSeconds))
        }
        if (request.method == "GET" && url.encodedPath == "/v1/pair/status") {
            val pairing = pairings.firstOrNull { it.id == url.queryParameter("id") } ?: return status(404)
            if (bearer != pairing.secret) return status(401)
            val answer = JSONObject()
            when {
                pairing.token == null -> answer.put("status", "pending")
                pairing.handedOut -> answer.put("status", "consumed")
                else -> answer.put("status", "paired").put("device_token", pairing.token)
                    .also { pairing.handedOut = true }
            }
            return json(answer)
        }
        val device = devices[bearer]?.takeUnless { it.revoked } ?: return status(401)
        return when (request.method + " " + url.encodedPath) {
            "POST /v1/device/identity" -> {
                device.installationHash = body.getString("installation_hash")
                json(JSONObject().put("ok", true))
            }
            "GET /v1/device/profile" -> json(JSONObject()
                .put("account", JSONObject().put("display_name", displayName).put("email", email))
                .put("device", JSONObject().put("name", device.name))
                .put("plan", JSONObject().put("plan_name", "Free").put("tool_calls_used", callsUsed)
                    .put("tool_calls_limit", callsLimit).put("exhausted", callsUsed >= callsLimit)
                    .put("device_state", "active").put("device_limit", deviceLimit)
                    .put("manage_url", "https://mcp.vendor.example/account/billing")))
            "POST /v1/device/rename" -> {
                val name = body.getString("name").trim().take(64)
                require(name.isNotEmpty()) { "Use 1 to 64 characters" }
                device.name = name
                json(JSONObject().put("name", name))
            }
            "POST /v1/device/unpair" -> {
                device.revoked = true
                // The phone's open agent socket ends as unauthorized.
                device.agent?.close(4003, "Unpaired")
                json(JSONObject().put("ok", true))
            }
            "GET /v1/agent" -> MockResponse().withWebSocketUpgrade(AgentListener(device))
            else -> status(404)
        }
    }

    private inner class AgentListener(private val device: Device) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets += webSocket
            synchronized(this@CloudStandIn) { device.agent = webSocket }
            agent = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val reply = JSONObject(text)
            replies[reply.optString("id")]?.complete(reply)
        }

        // Both sides must close for MockWebServer to shut down.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            leave(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            leave(webSocket)
            sockets -= webSocket
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            leave(webSocket)
            sockets -= webSocket
        }

        private fun leave(webSocket: WebSocket) {
            synchronized(this@CloudStandIn) { if (device.agent === webSocket) device.agent = null }
            if (agent === webSocket) agent = null
        }
    }

    override fun close() {
        for (socket in sockets) socket.close(1000, "Stand-in stopped")
        val deadline = System.currentTimeMillis() + 5_000
        while (sockets.isNotEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        for (socket in sockets) socket.cancel()
        server.shutdown()
        if (before == null) System.clearProperty("remoteai.base") else System.setProperty("remoteai.base", before!!)
    }

    private fun json(body: JSONObject, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun status(code: Int) = json(JSONObject().put("ok", false).put("error", "HTTP $code"), code)

    private fun secret() = UUID.randomUUID().toString().replace("-", "")

    private companion object {
        const val CODE = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
