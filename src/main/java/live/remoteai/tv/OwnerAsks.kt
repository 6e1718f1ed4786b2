package live.remoteai.tv

import android.app.NotificationManager
import android.content.Context

/** The question currently being shown to the owner: its kind, label and
 *  detail, kept for ten minutes. */
object OwnerAsks {
    private const val PREFS = "remoteai.owner_ask"
    private const val KEEP_MS = 10 * 60_000L

    /**
     * There is one slot, so saving a new question replaces the open one.
     */
    fun save(context: Context, kind: String, label: String, detail: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("kind", kind)
            .putString("label", label)
            .putString("detail", detail)
            .putLong("at", System.currentTimeMillis())
            .apply()
    }

    /** The question already open, if its ten-minute window is still running. */
    fun waiting(context: Context): Triple<String, String, String>? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val kind = prefs.getString("kind", null) ?: return null
        // A missing timestamp reads as 0, giving a huge age.
        val age = System.currentTimeMillis() - prefs.getLong("at", 0L)
        // A negative age, from the clock being set back, also counts as expired. An expired entry
        // stays stored until clear() or the next save.
        if (age !in 0..KEEP_MS) return null
        return Triple(kind, prefs.getString("label", "") ?: "", prefs.getString("detail", "") ?: "")
    }

    fun clear(context: Context) {
        // The notification id is shared with OwnerRequests and PendingDelete, so this dismisses
        // their notification too.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        // A failed service lookup or cast is ignored, and the prefs are already cleared.
        try {
            // Clearing also dismisses the shared owner notification.
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(OwnerRequests.NOTIFICATION_ID)
        } catch (_: Exception) {}
    }
}
