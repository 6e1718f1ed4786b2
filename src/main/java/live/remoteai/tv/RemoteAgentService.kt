/*
 * Keeps a foreground service holding one authenticated WebSocket to the cloud and answers the JSON
 * requests that arrive on it, mostly by handing them to DeviceEngine. onStartCommand checks for a
 * stored token, goes foreground, starts screen capture when a consent intent arrives, then
 * prepares the engine on the worker thread before posting the first connect to the main thread.
 * The socket field and the stopped flag are only changed on the main looper, while request
 * handling and the pairing check run one at a time on the single worker executor. Closures and
 * failures go through reconnect, which backs off exponentially, and screen-on or unlock events
 * re-dial at once when no socket exists.
 */
package live.remoteai.tv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.util.concurrent.Executors
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class RemoteAgentService : Service() {

    companion object {
        /**
         * Returned as the message of every device_call refused while the pause flag is set.
         */
        const val PAUSED_MESSAGE = "AI access is paused on this phone. The owner can resume it in the Remote AI app on the phone: Settings, then Resume."

        private const val PAUSE_PREFS = "remoteai.ai_access"
        const val ACTION_SCREEN_CONSENT = "live.remoteai.tv.START_SCREEN_SHARING"

        /**
         * Reads the flag on every call with no caching, so a change takes effect for the next
         * request; it is false until it has been set.
         */
        fun isPaused(context: Context): Boolean {
            return context.getSharedPreferences(PAUSE_PREFS, MODE_PRIVATE).getBoolean("paused", false)
        }

        fun setPaused(context: Context, paused: Boolean) {
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so isPaused sees the new value immediately.
            context.getSharedPreferences(PAUSE_PREFS, MODE_PRIVATE).edit().putBoolean("paused", paused).apply()
        }
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs engine preparation, request answers and the pairing check in submission
     * order, so one slow tool call delays every request queued behind it.
     */
    private val tasks = Executors.newSingleThreadExecutor()
    private val engine by lazy { DeviceEngine(applicationContext) }
    private val vault by lazy { TokenVault(applicationContext) }
    private var socket: WebSocket? = null
    private var stopped = false
    /**
     * Wait before the next reconnect: it doubles after each closure up to 30 s and is reset to 1 s
     * on open or on a wake event.
     */
    private var retryMs = 1_000L
    private var wakeRegistered = false

    /**
     * Re-dials at once with a fresh 1 s backoff, but only when no socket exists; a delayed connect
     * that is still pending returns early once this one has set the socket.
     */
    private val wake = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            main.post { if (socket == null && !stopped) {
                retryMs = 1_000L
                connect()
            } }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Registered at runtime because screen-on broadcasts reach only runtime receivers;
        // wakeRegistered guards the unregister in onDestroy.
        registerReceiver(wake, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        })
        wakeRegistered = true
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With no token there is nothing to connect to, and START_NOT_STICKY keeps the system from
        // recreating the service.
        if (vault.get() == null) {
            update("Unpaired")
            stopSelf()
            return START_NOT_STICKY
        }
        engine.onAgentStart()
        val consentRequest = intent?.action == ACTION_SCREEN_CONSENT
        // Uses the media-projection type when consent arrives or capture is already running, so a
        // restart does not drop that type.
        beginForeground(consentRequest || TvScreenCapture.active())
        if (consentRequest && intent != null) {
            try {
                @Suppress("DEPRECATION")
                val consent = intent.getParcelableExtra<Intent>("screen_consent_data")
                    ?: throw IllegalArgumentException("Missing screen approval")
                // Falls back to 0 when the extra is missing and is passed on unchanged.
                val code = intent.getIntExtra("screen_consent_result", 0)
                TvScreenCapture.start(applicationContext, code, consent)
                getSharedPreferences("remoteai.screen", MODE_PRIVATE)
                    .edit().putString("last_result", "Screen sharing is active").apply()
            } catch (error: Exception) {
                getSharedPreferences("remoteai.screen", MODE_PRIVATE)
                    .edit().putString(
                        "last_result",
                        "Screen sharing failed: ${error.javaClass.simpleName}: ${error.message}"
                    ).apply()
                // Re-enters the foreground without the media-projection type once capture could
                // not start.
                beginForeground(false)
            }
        }
        // The first connect is posted only after prepare returns, keeping that slow work off the
        // main thread.
        tasks.execute {
            engine.prepare()
            main.post { if (socket == null && !stopped) connect() }
        }
        // After the system recreates a sticky service the intent is null, so the consent branch is
        // skipped.
        return START_STICKY
    }

    /**
     * The same channel and notification id are used on every call, so calling this again replaces
     * the notification and changes its type.
     */
    private fun beginForeground(screenCapture: Boolean) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                "remoteai.tv.connection",
                "Remote AI connection",
                NotificationManager.IMPORTANCE_LOW
            )
        )
        val notification = Notification.Builder(this, "remoteai.tv.connection")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Remote AI")
            .setContentText("Connected to your Remote AI account")
            .setContentIntent(PendingIntent.getActivity(
                this, 0, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            ))
            .setOngoing(true)
            .build()
        // Example: without capture, API 34+ uses the special-use type, API 29 to 33 uses the
        // untyped call, and API 28 and below always use the untyped call.
        if (Build.VERSION.SDK_INT >= 29) {
            val type = if (screenCapture)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            else if (Build.VERSION.SDK_INT >= 34)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            else 0
            if (type != 0) startForeground(31_009, notification, type)
            else startForeground(31_009, notification)
        } else startForeground(31_009, notification)
    }

    private fun update(status: String) {
        getSharedPreferences("remoteai.status", MODE_PRIVATE).edit()
            .putString("state", status)
            .putLong("updated_at", System.currentTimeMillis())
            .apply()
    }

    /**
     * Re-reads the token on every attempt, so a pairing cleared in the meantime stops the service
     * instead of dialing.
     */
    private fun connect() {
        if (socket != null || stopped) return
        val token = vault.get()
        if (token == null) {
            update("Unpaired")
            stopSelf()
            return
        }
        update("Connecting")

        try {
        socket = CloudApi.client.newWebSocket(
            CloudApi.agentRequest(token),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    retryMs = 1_000L
                    update("Online")
                    // The token is read again on the worker, and errors are swallowed so a failing
                    // engine callback cannot affect the socket.
                    tasks.execute { try { vault.get()?.let { engine.onConnected(it) } } catch (_: Exception) {} }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Messages over 2,000,000 characters are dropped with no reply.
                    if (text.length > 2_000_000) return
                    tasks.execute {
                        try {
                            val request = JSONObject(text)
                            val id = request.optString("id", "")
                            // A request without an id gets no reply, since the response could not
                            // be tagged.
                            if (id.isEmpty()) return@execute
                            // Any parse or engine error is swallowed, so the sender gets no reply
                            // for that request.
                            val response = answer(request).put("id", id)
                            webSocket.send(response.toString())
                        } catch (_: Exception) {
                        }
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // A 401 or 403 on the failed handshake is shown as an authorization problem;
                    // any other failure just retries.
                    update(if (response?.code == 401 || response?.code == 403) "Authorization required" else "Reconnecting")
                    if (response?.code == 401 || response?.code == 403) checkStillPaired()
                    reconnect(webSocket)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answers the server's close with a normal close so that onClosed follows;
                    // 1008 and 4003 are treated as authorization failures.
                    if (code == 1008 || code == 4003) update("Authorization required")
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (code == 4003 || code == 1008) update("Authorization required")
                    else update("Reconnecting")
                    if (code == 4003 || code == 1008) checkStillPaired()
                    reconnect(webSocket)
                }
            }
        )
        } catch (_: Exception) {
            update("Reconnecting")
            // No socket was made, so the retry leaves alone any socket a wake-up opened meanwhile.
            main.postDelayed({ connect() }, retryMs)
        }
    }

    /**
     * Only an error whose message contains "HTTP 401" unpairs; network or other errors leave the
     * token in place.
     */
    private fun checkStillPaired() {
        val token = vault.get() ?: return
        tasks.execute {
            try {
                CloudApi.getProfile(token)
            } catch (error: Exception) {
                if (error.message?.contains("HTTP 401") == true) {
                    // Skips the wipe if the token changed during the check, so a fresh pairing is
                    // not erased.
                    if (vault.get() != token) return@execute
                    vault.clear()
                    getSharedPreferences("remoteai.profile", MODE_PRIVATE).edit().clear().apply()
                    update("Unpaired")
                    main.post { stopSelf() }
                }
            }
        }
    }

    /**
     * The identity check ignores callbacks from a socket that is no longer current, so a stale
     * callback cannot clear a newer socket.
     */
    private fun reconnect(closedSocket: WebSocket) {
        main.post {
            if (socket !== closedSocket || stopped) return@post
            socket = null
            val delay = retryMs
            // The old delay is used and then doubled: waits of 1, 2, 4, 8 and 16 s, then 30 s from
            // the sixth closure on.
            retryMs = (retryMs * 2).coerceAtMost(30_000L)
            main.postDelayed({ if (!stopped) connect() }, delay)
        }
    }

    private fun answer(request: JSONObject): JSONObject = when (request.optString("method")) {
        "device_tools" -> engine.inventory()
        "device_call" -> if (isPaused(applicationContext)) {
            JSONObject()
                .put("ok", false)
                .put("error", "device_paused")
                .put("message", PAUSED_MESSAGE)
        } else {
            val params = request.optJSONObject("params") ?: JSONObject()
            engine.call(params.optString("tool_name"), params.optJSONObject("arguments") ?: JSONObject())
        }
        "ping" -> JSONObject()
            .put("ok", true)
            .put("hostname", Build.MODEL)
            .put("platform", "Android-${Build.VERSION.RELEASE}")
            .put("system", "Android")
            .put("agent", "Remote AI phone app")
            .put("timestamp", System.currentTimeMillis() / 1000)
            .put("native_tools_enabled", true)
            .put("version", BuildConfig.VERSION_NAME)
            .put("paused", isPaused(applicationContext))
        "discover" -> JSONObject()
            .put("ok", true)
            .put("services", JSONArray())
            .put("count", 0)
            .put("note", "Cloud account pairing does not require shared Wi-Fi")
        else -> JSONObject().put("ok", false).put("error", "Unsupported TV transport method")
    }

    override fun onDestroy() {
        // Set first so that callbacks already queued find the service stopped and do nothing.
        stopped = true
        if (wakeRegistered) try { unregisterReceiver(wake) } catch (_: Exception) {}
        // Drops pending reconnects before the socket is closed, so none can open a new one.
        main.removeCallbacksAndMessages(null)
        socket?.close(1000, "Agent stopped")
        socket = null
        // shutdownNow interrupts the running task and discards any queued requests.
        tasks.shutdownNow()
        TvScreenCapture.stop()
        update("Stopped")
        super.onDestroy()
    }
}
