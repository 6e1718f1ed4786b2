package live.remoteai.tv

import android.app.NotificationManager
import android.content.Context

/** Durable storage of a path awaiting the owner's decision to delete,
 *  with a flag telling whether it is a folder. Kept for ten minutes.
 */
object PendingDelete {
    private const val PREFS = "remoteai.pending_delete"
    private const val KEEP_MS = 10 * 60_000L
    /**
     * There is one slot, so a new path replaces the one awaiting a decision.
     */
    fun save(context: Context, path: String, folder: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("path", path)
            .putBoolean("folder", folder)
            .putLong("at", System.currentTimeMillis()).apply()
    }
    /** The pending path and its folder flag, or null. An entry older than
     *  KEEP_MS is not offered. */
    fun waiting(context: Context): Pair<String, Boolean>? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val path = prefs.getString("path", null) ?: return null
        val age = System.currentTimeMillis() - prefs.getLong("at", 0L)
        // A missing or future timestamp counts as expired. The stale entry is left in prefs until
        // clear() or the next save.
        if (age !in 0..KEEP_MS) return null
        return path to prefs.getBoolean("folder", false)
    }
    /**
     * The cancelled id is the one shared with OwnerRequests and OwnerAsks. Clearing here also
     * dismisses a notification posted for them.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        // Also dismiss the owner notification.
        try {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(OwnerRequests.NOTIFICATION_ID)
        } catch (_: Exception) {}
    }
}
