/*
 * Plays the default alarm sound, or the ringtone when there is none, in a loop at full alarm
 * volume for a given number of seconds, then puts the previous volume back. The object holds one
 * shared player, the saved volume and an application context, and its start, stopNow and ringing
 * methods synchronize on it. start first ends any earlier ring, and a runnable posted to the main
 * looper ends the new ring after the timeout. The timeout, stop and a failed start all finish
 * through stopNow, which releases the player and restores the saved volume.
 */
package live.remoteai.tv

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

object Ringer {
    private val main = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    /**
     * -1 means no volume is saved; stopNow restores it only when it is 0 or more.
     */
    private var before = -1
    private var appContext: Context? = null

    /**
     * One shared Runnable, so removeCallbacks can cancel the pending timeout by identity.
     */
    private val end = Runnable { stopNow() }

    @Synchronized
    fun ringing(): Boolean = player != null

    @Synchronized
    fun start(context: Context, seconds: Int): JSONObject {
        // Stopping first restores the volume before it is read again, so the saved value is the
        // original one and not the forced maximum.
        stopNow()
        appContext = context.applicationContext
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: return JSONObject()
                .put("ok", false)
                .put("error", "no_sound")
                .put("message", "This phone has no alarm sound to play.")
        return try {
            before = audio.getStreamVolume(AudioManager.STREAM_ALARM)
            try {
                // Force the volume so a quiet phone still makes noise.
                audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
            } catch (_: SecurityException) {
                // The change can be refused; the alarm still plays at the current volume.
            }
            // Assigned before it is set up, so stopNow releases a player whose setup throws.
            MediaPlayer().also { player = it }.apply {
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                setDataSource(context.applicationContext, sound)
                isLooping = true
                prepare()
                start()
            }
            main.removeCallbacks(end)
            // Example: seconds = 30 posts the stop 30,000 ms later; the multiply is done in Long.
            main.postDelayed(end, seconds * 1000L)
            JSONObject().put("ringing", true).put("seconds", seconds)
        } catch (_: Exception) {
            stopNow()
            JSONObject()
                .put("ok", false)
                .put("error", "no_sound")
                .put("message", "The sound could not be played.")
        }
    }

    fun stop(context: Context): JSONObject {
        // Reads the state before stopping, so the reply reports whether a ring was cut short.
        val was = ringing()
        stopNow()
        return JSONObject().put("ringing", false).put("was_ringing", was)
    }

    @Synchronized
    fun stopNow() {
        main.removeCallbacks(end)
        try { player?.stop() } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
        player = null
        val context = appContext
        if (before >= 0 && context != null) {
            try {
                (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                    .setStreamVolume(AudioManager.STREAM_ALARM, before, 0)
            } catch (_: Exception) {}
        }
        // Reset so a second stopNow does not restore the volume again.
        before = -1
    }
}
