package live.remoteai.tv

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import live.remoteai.stubs.CloudStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

/** The view and every view inside it. */
fun viewsUnder(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { viewsUnder(root.getChildAt(it)) } else emptyList()

/** The texts an activity's screen shows. */
fun textsOn(activity: Activity): List<String> =
    viewsUnder(activity.window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }

/** The host's part, shared by the tests and the start: the phone runs MainActivity against the cloud
 *  stand-in, and plays the browser where the owner approves the sign-in link. */
class PhoneRun(val cloud: CloudStandIn = CloudStandIn().start()) : AutoCloseable {
    val app = RuntimeEnvironment.getApplication()
    private var screen: ActivityController<MainActivity>? = null
    private var agent: ServiceController<RemoteAgentService>? = null
    val activity: MainActivity get() = screen!!.get()

    fun launch(): MainActivity {
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** Idles the main looper, where worker threads post back, until done() holds. */
    fun waitFor(what: String, ms: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun views(root: View = (dialog()?.window ?: activity.window).decorView): List<View> = viewsUnder(root)

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The text on screen, or in the dialog in front. */
    fun find(text: String): TextView? = views().filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

    fun <T : View> viewOf(type: Class<T>): T = views().filterIsInstance(type).first()

    fun tap(text: String) {
        waitFor("\"$text\"") { find(text) != null }
        find(text)!!.performClick()
        shadowOf(getMainLooper()).idle()
    }

    /** The positive button of the dialog in front. */
    fun confirm() {
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
    }

    /** Sign in taps open the link in the browser, where the owner approves its code. */
    fun signIn(): MainActivity {
        if (screen == null) launch()
        tap("Sign in")
        val link = shadowOf(activity).nextStartedActivity.data!!
        cloud.approve(link.getQueryParameter("code")!!)
        waitFor("HOME") { find("Unpair this phone") != null }
        return activity
    }

    /** Starts the RemoteAgentService the app asked for and waits until it is Online. */
    fun startAgent(): RemoteAgentService {
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == RemoteAgentService::class.java.name }
        agent = Robolectric.buildService(RemoteAgentService::class.java, intent).create().startCommand(0, 1)
        waitFor("Online") { state() == "Online" }
        return agent!!.get()
    }

    fun state(): String? = app.getSharedPreferences("remoteai.status", 0).getString("state", null)

    fun token(): String? = TokenVault(app).get()

    override fun close() {
        agent?.destroy()
        screen?.pause()?.stop()?.destroy()
        cloud.close()
    }
}
