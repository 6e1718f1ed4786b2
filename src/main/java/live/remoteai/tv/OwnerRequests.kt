/*
 * Keeps one pending device request in private preferences until the owner releases it. Each save
 * overwrites the label, the intent (stored as an intent-scheme URI), the chooser flag, an optional
 * file URI and a timestamp. label only peeks at the request, while take reads everything, clears
 * the store and cancels the owner notification, so a request can be taken only once.
 */
package live.remoteai.tv

import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri

/** A device request waiting for the owner to release it: the stored intent,
 *  whether to wrap it in a chooser, and an optional file to attach.
 *  A request expires after ten minutes. */
object OwnerRequests {
    /**
     * Also cancelled by OwnerAsks.clear and PendingDelete.clear, so all three stores share one
     * owner notification.
     */
    const val NOTIFICATION_ID = 1704
    private const val PREFS = "remoteai.owner_request"
    private const val KEEP_MS = 10 * 60_000L

    fun save(
        context: Context,
        label: String,
        target: Intent,
        chooser: Boolean,
        file: Uri? = null,
    ) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("label", label)
            .putString("intent", target.toUri(Intent.URI_INTENT_SCHEME))
            .putBoolean("chooser", chooser)
            .putString("file", file?.toString())
            .putLong("at", System.currentTimeMillis())
            .apply()
    }

    /**
     * Puts the file in both EXTRA_STREAM and ClipData so that FLAG_GRANT_READ_URI_PERMISSION
     * applies to it; the passed intent itself is changed and returned.
     */
    fun attach(target: Intent, file: Uri): Intent {
        val intent = target.putExtra(Intent.EXTRA_STREAM, file)
        intent.clipData = ClipData.newRawUri(null, file)
        return intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /** The stored request's label, or null once it has expired. */
    fun label(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val age = System.currentTimeMillis() - prefs.getLong("at", 0L)
        // A missing timestamp reads as 0, which makes the age huge, so an empty store returns
        // null.
        if (age !in 0..KEEP_MS) return null
        return prefs.getString("label", null)
    }

    fun take(context: Context): Intent? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val age = System.currentTimeMillis() - prefs.getLong("at", 0L)
        val fresh = age in 0..KEEP_MS
        val uri = prefs.getString("intent", null)
        val chooser = prefs.getBoolean("chooser", false)
        val file = prefs.getString("file", null)
        // The store is cleared before the freshness and parse checks, so stale or corrupt requests
        // are discarded too.
        clear(context)
        if (!fresh || uri == null) return null
        return try {
            val launch = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)
            val sendable = file?.let { attach(launch, Uri.parse(it)) } ?: launch
            if (chooser) Intent.createChooser(sendable, null) else sendable
        } catch (_: Exception) { null }
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        try {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(NOTIFICATION_ID)
        } catch (_: Exception) {}
    }
}
