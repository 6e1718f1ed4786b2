package live.remoteai.tv

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Blocking calls to the hosted API: pairing, device identity, profile and
 * the agent socket request. Calls use execute(), so run them off the main thread.
 */
object CloudApi {
    /** The system property remoteai.base (e.g. http://127.0.0.1:PORT) points the app at another host. */
    val BASE: String get() = System.getProperty("remoteai.base") ?: "https://api.tvlink.example"
    /**
     * Same host as BASE with the scheme swapped to wss and "/v1/agent" appended.
     */
    val AGENT_SOCKET get() = BASE.replaceFirst("https://", "wss://") + "/v1/agent"

    /**
     * One client serves every call and the agent socket. The ping interval applies to web socket
     * and HTTP/2 connections, and a missed pong fails the socket.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(14, TimeUnit.SECONDS)
        .writeTimeout(14, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private fun send(req: Request): JSONObject {
        // use() closes the response even when the status check below throws.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) {
                // On a non-2xx status the body is dropped and only the code is reported.
                throw IllegalStateException("Server returned HTTP ${resp.code}")
            }
            // Throws JSONException when a 2xx body is empty or is not a JSON object.
            return JSONObject(text)
        }
    }

    /** Anonymous installation identifier: SHA-256 of a namespaced ANDROID_ID,
     *  or of a stored random id when ANDROID_ID is missing, blank or one of
     *  the known shared values. */
    private fun installationHash(context: Context): String {
        val prefs = context.getSharedPreferences("remoteai.install_identity", Context.MODE_PRIVATE)
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (_: Exception) { null }
        // A null or blank ANDROID_ID, or either excluded value, falls back to the stored random
        // id.
        val identifiesThisInstall = androidId?.isNotBlank() == true &&
            androidId != "9774d56d682e549c" && androidId != "0000000000000000"
        val stable = if (identifiesThisInstall) {
            "remoteai.android-tv.v1:$androidId"
        } else {
            // The random id is created once and kept in prefs, so the hash stays the same until
            // app data is cleared.
            val localId = prefs.getString("local_id", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("local_id", it).apply()
            }
            "remoteai.install.v1:$localId"
        }
        // Hex-encodes the 32 digest bytes as 64 lowercase characters. For example, byte -1 becomes
        // 0xFF and then "ff".
        return MessageDigest.getInstance("SHA-256")
            .digest(stable.toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    /** Sends this installation's hash with the bearer token and returns the
     *  server's "ok" flag. */
    fun bindExistingDevice(context: Context, token: String): Boolean =
        send(Request.Builder()
            .url("$BASE/v1/device/identity")
            .header("Authorization", "Bearer $token")
            .post(JSONObject().put("installation_hash", installationHash(context))
                .toString().toRequestBody("application/json".toMediaType()))
            .build()).optBoolean("ok")

    /** Start a pairing request with the device name (at most 64 characters),
     *  platform and installation hash. */
    fun startPairing(name: String, context: Context): JSONObject = send(
        Request.Builder()
            .url("$BASE/v1/pair/start")
            .post(JSONObject()
                .put("name", name.take(64))
                .put("platform", BuildConfig.PLATFORM)
                .put("installation_hash", installationHash(context))
                .toString().toRequestBody("application/json".toMediaType()))
            .build())

    /** Status of a pairing request, authorized with the request's secret. */
    fun checkPairing(requestId: String, secret: String): JSONObject = send(
        Request.Builder()
            .url("$BASE/v1/pair/status".toHttpUrl().newBuilder()
                .addQueryParameter("id", requestId).build())
            .header("Authorization", "Bearer $secret")
            .get()
            .build())

    /** Fetch the server-owned device profile. */
    fun getProfile(token: String): JSONObject = send(
        Request.Builder()
            .url("$BASE/v1/device/profile")
            .header("Authorization", "Bearer $token")
            .get()
            .build())

    /** Revoke this device's current bearer credential server-side. */
    fun revokePairing(token: String): Boolean = send(
        Request.Builder()
            .url("$BASE/v1/device/unpair")
            .header("Authorization", "Bearer $token")
            .post(ByteArray(0).toRequestBody("application/octet-stream".toMediaType()))
            .build()).optBoolean("ok")

    /**
     * The name is trimmed and capped at 64 characters. This returns the server's "name", or the
     * untrimmed input if the response lacks it.
     */
    fun renameDevice(token: String, name: String): String = send(
        Request.Builder()
            .url("$BASE/v1/device/rename")
            .header("Authorization", "Bearer $token")
            .post(JSONObject().put("name", name.trim().take(64))
                .toString().toRequestBody("application/json".toMediaType()))
            .build()).optString("name", name)

    /** Build the agent socket request, carrying the agent version header. */
    fun agentRequest(token: String): Request =
        Request.Builder()
            .url(AGENT_SOCKET)
            .header("Authorization", "Bearer $token")
            .header("X-RemoteAI-Agent-Version", BuildConfig.VERSION_NAME).build()
}
