package live.remoteai.tv

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * One text-to-speech engine is shared by all calls, and the calls are serialized.
 */
object Speaker {
    private var engine: TextToSpeech? = null
    private var ready = false

    @Synchronized
    fun say(context: Context, text: String): JSONObject {
        // Built lazily and reused.
        if (engine == null || !ready) {
            val latch = CountDownLatch(1)
            // Runs again on the next call if the engine failed or had not finished starting within
            // 6 s. Each engine reports into its own flag, so a late report from an abandoned one
            // cannot mark a newer one ready.
            var started = false
            engine = TextToSpeech(context.applicationContext) { status ->
                started = status == TextToSpeech.SUCCESS
                latch.countDown()
            }
            // Do not wait forever for the voice engine.
            ready = latch.await(6, TimeUnit.SECONDS) && started
        }
        val speaker = engine
        if (speaker == null || !ready) {
            // Dropping the engine, shut down, makes the next call build a fresh one.
            speaker?.shutdown()
            engine = null
            return JSONObject()
                .put("ok", false)
                .put("error", "no_voice")
                .put("message", "This phone has no text-to-speech voice set up.")
        }
        // QUEUE_FLUSH cuts off any speech still playing. The id changes on every millisecond.
        val result = speaker.speak(text, TextToSpeech.QUEUE_FLUSH, null, "remoteai-${System.currentTimeMillis()}")
        return if (result == TextToSpeech.SUCCESS) {
            // Success means the text was queued, not that it has finished speaking.
            JSONObject().put("speaking", true).put("characters", text.length)
        } else {
            JSONObject()
                .put("ok", false)
                .put("error", "no_voice")
                .put("message", "The phone's voice did not accept the text.")
        }
    }
}
