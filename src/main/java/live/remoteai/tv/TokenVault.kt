package live.remoteai.tv

import android.content.Context

/** The device token that pairing gave, in the app's private storage. */
class TokenVault(context: Context) {
    private val prefs = context.getSharedPreferences("remoteai.vault", Context.MODE_PRIVATE)

    fun get(): String? = prefs.getString("token", null)?.takeIf { it.isNotBlank() }

    // commit() so that a service or activity reading right after sees the change.
    fun save(token: String) { prefs.edit().putString("token", token).commit() }

    fun clear() { prefs.edit().remove("token").commit() }
}
