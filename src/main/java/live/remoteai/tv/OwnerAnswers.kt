package live.remoteai.tv

import android.content.Context
import org.json.JSONObject

/** Short-lived store for owner answers, keyed by kind. An answer is kept for
 *  ten minutes; taking it removes it whether or not it is still fresh. */
object OwnerAnswers {
    private const val PREFS = "remoteai.owner_answer"
    /**
     * 10 × 60,000 ms = 600,000 ms.
     */
    private const val KEEP_MS = 10 * 60_000L
    fun save(context: Context, kind: String, answer: JSONObject) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(kind, answer.toString())
            .putLong("$kind.at", System.currentTimeMillis())
            .apply()
    }
    fun take(context: Context, kind: String): JSONObject? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(kind, null) ?: return null
        val age = System.currentTimeMillis() -
            prefs.getLong("$kind.at", 0L)
        // A missing timestamp (0) or one in the future, after a clock change, counts as stale.
        val fresh = age in 0L..KEEP_MS
        // Removed before parsing, so a stale or corrupt answer is gone after one take.
        prefs.edit().remove(kind).remove("$kind.at").apply()
        // Corrupt JSON yields null.
        return if (fresh) try { JSONObject(raw) } catch (_: Exception) { null } else null
    }
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
