package live.remoteai.tv

import android.content.Context
import org.json.JSONObject

/** SKELETON: the API contract; the engine helper replaces the bodies. */
class DeviceEngine(private val context: Context) {
    fun onAgentStart(): Unit = TODO()
    fun prepare(): Unit = TODO()
    fun onConnected(token: String): Unit = TODO()
    fun inventory(): JSONObject = TODO()
    fun call(name: String, arguments: JSONObject): JSONObject = TODO()
}
