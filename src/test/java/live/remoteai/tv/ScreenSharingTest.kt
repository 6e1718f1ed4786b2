package live.remoteai.tv

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Bundle
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenSharingTest {
    private val run = PhoneRun()

    @After fun stop() = run.close()

    /** Android's consent: the screen-capture prompt's answer carries the projection's binder. As
     *  Android does, a stopped projection reports onStop to the callback it was started with. */
    private class Consent : IMediaProjection.Stub() {
        // Keeps only the callback given to start(), so stop() reports onStop to that one;
        // callbacks passed to registerCallback are dropped.
        private var callback: IMediaProjectionCallback? = null
        override fun start(callback: IMediaProjectionCallback?) { this.callback = callback }
        override fun stop() { callback?.onStop() }
        override fun canProjectAudio() = false
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(callback: IMediaProjectionCallback?) {}
        override fun unregisterCallback(callback: IMediaProjectionCallback?) {}
        override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
        override fun setTaskId(id: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(id: Int) {}
    }

    @Test fun startSharingAsksAndroidThenTheServiceCapturesUntilStop() {
        run.signIn()
        val service = run.startAgent()
        run.tap("⚙")
        run.tap("Start")
        run.tap("Start sharing")
        // The activity launched the capture prompt for a result, and receiveResult needs that same
        // request intent to route the answer back to it.
        val ask = shadowOf(run.activity).nextStartedActivityForResult
        // Each call builds a new Consent, so the second answer carries a different projection
        // binder from the first.
        fun answer() = Intent().putExtras(Bundle().apply {
            putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Consent())
        })
        shadowOf(run.activity).receiveResult(ask.intent, Activity.RESULT_OK, answer())
        // Robolectric only records the service start and does not run it, so the test delivers the
        // intent to the live service itself.
        val start = shadowOf(run.app).nextStartedService
        assertEquals(RemoteAgentService.ACTION_SCREEN_CONSENT, start.action)
        // Start id 2 follows the 1 that startAgent used.
        service.onStartCommand(start, 0, 2)
        assertTrue(TvScreenCapture.active())
        // A new consent replaces the session; the old projection's late onStop leaves it running.
        service.onStartCommand(Intent(start).putExtra("screen_consent_data", answer()), 0, 3)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(TvScreenCapture.active())
        // Advances the main looper's clock by 1.3 seconds, so posts delayed that long run too, not
        // only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        run.waitFor("HOME with sharing on") { run.find("Screen sharing is on. Your AI assistant can see your screen.") != null }
        run.tap("Stop")
        assertFalse(TvScreenCapture.active())
    }
}
