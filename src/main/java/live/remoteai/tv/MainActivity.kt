/*
 * Runs the phone's whole user interface. It pairs the phone with an account by polling a sign-in
 * request, keeps the device token in TokenVault, starts RemoteAgentService, and shows login, home,
 * settings, files, permissions and screen-sharing views. render rebuilds every view from scratch
 * and records a signature string of what it showed. A 1.5-second loop and each profile fetch
 * compare a fresh signature with that record and rebuild only on a difference. Network and file
 * work runs on one worker thread and returns through runUi, which drops results once the activity
 * is destroyed. The assistant's requests arrive as intents and are answered through dialogs,
 * pickers and activity results.
 */
package live.remoteai.tv

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.min

import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * Views kept so refreshLive can update them in place. render sets them to null before building
     * each screen, and only the screen that shows such a view assigns it again, so a view from a
     * replaced tree is never updated.
     */
    private var ringView: BrandRing? = null
    private var column: LinearLayout? = null
    private var statusLine: TextView? = null
    private var connectionLine: TextView? = null
    private var note: TextView? = null
    /**
     * System bar, cutout and keyboard sizes in pixels. render's insets listener saves them, and
     * applyPadding adds them to the column's padding.
     */
    private var insetLeft = 0
    private var insetTop = 0
    private var insetRight = 0
    private var insetBottom = 0
    /**
     * Palette for text, links and buttons. A primary button is green with black text, and every
     * other label defaults to ivory.
     */
    private val green = Color.rgb(45, 247, 102)
    private val ivory = Color.rgb(238, 246, 241)
    private val muted = Color.rgb(159, 180, 171)
    private val black = Color.rgb(5, 12, 9)
    private val red = Color.rgb(177, 34, 57)

    /**
     * One thread runs every network and file task in order. A running pairing poll loop therefore
     * holds back any profile read, rename, unpair or delete queued after it until the loop ends.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set first thing in onCreate. Every later method that reads the token goes through it.
     */
    private lateinit var vault: TokenVault
    private val main = Handler(Looper.getMainLooper())
    /**
     * True while a pairing task is queued or running. beginPairing claims it with compareAndSet
     * and the task's finally releases it, so at most one sign-in request is polled at a time.
     */
    private val pairing = AtomicBoolean(false)
    /**
     * Cleared in onDestroy. The refresh loop, the pairing poll, runUi, the delayed restarts and
     * the location finish step all check it, so nothing updates this activity after it is gone.
     */
    private var alive = true
    /**
     * Null until a pairing request exists, and set to null again when pairing fails or expires.
     * The Sign in button label, openLoginLink and showOtherDevice all depend on it.
     */
    private var loginUrl: String? = null
    /**
     * Text under the sign-in button. It is kept in a field because every render builds a new note
     * view from it.
     */
    private var loginNote = ""
    private var currentScreen = Screen.LOGIN
    private var profileName = ""
    private var profileEmail = ""
    private var deviceName = ""
    private var planName = ""
    private var callsUsed = 0
    /**
     * Any value not above zero means no monthly cap: the header usage ring is hidden and
     * planSummary reports no limit. -1 is what loadCachedProfile, fetchProfile and forgetPairing
     * store for that case.
     */
    private var callsLimit = -1
    /**
     * These three are not written to the profile cache, so after a restart they hold their
     * defaults until the first fetchProfile succeeds.
     */
    private var planExhausted = false
    private var deviceState = "active"
    private var deviceLimit = 0
    private var manageUrl = ""
    /**
     * Counts automatic new sign-in requests made after one expires. beginPairing stops renewing
     * after three, and the owner's tap or a resume resets the count.
     */
    private var renewals = 0
    /**
     * Guards fetchProfile against starting a second read while one is queued or running.
     */
    private var profileLoadActive = false
    /**
     * elapsedRealtime at the start of the last profile read. The refresh loop measures its gap
     * from this value.
     */
    private var lastProfileAt = 0L
    /**
     * Signature of the screen last built. refreshLive and fetchProfile rebuild only when a fresh
     * signature differs from it.
     */
    private var shownSignature = ""
    /**
     * Kept from takePhoto until the camera returns. onActivityResult then checks the file at
     * photoPath and discards photoTarget if nothing usable was written.
     */
    private var photoPath = ""
    private var photoTarget: PhoneFiles.Node? = null
    private enum class Screen { LOGIN, HOME, SHARE, FILES, PERMISSIONS, SETTINGS }
    /**
     * Runs on the main thread. onCreate first schedules it 1.2 seconds after start, it then
     * repeats every 1.5 seconds, and onDestroy's removeCallbacksAndMessages ends it.
     */
    private val refreshLoop = object : Runnable {
        override fun run() {
            if (!alive) return
            refreshLive()
            // If the token is gone while any screen but LOGIN shows, the activity drops everything
            // tied to the old pairing, shows LOGIN and starts a new sign-in request.
            if (currentScreen != Screen.LOGIN && vault.get() == null) {
                forgetPairing()
                render()
                beginPairing()
            }
            if (vault.get() != null) {
                // While visible, refresh the profile once a minute, or every
                // six seconds while the service reports that authorization
                // is required.
                val refreshGap = SystemClock.elapsedRealtime() - lastProfileAt
                // The status state comes from the shared preferences file that tone and
                // connectionText also read.
                val unauthorized = getSharedPreferences("remoteai.status", MODE_PRIVATE)
                    .getString("state", "") == "Authorization required"
                // && binds tighter than ||, so this means a gap over 60 s, or unauthorized with a
                // gap over 6 s. Example: with the state "Authorization required" and the last read
                // 10 s ago, 10_000 > 6_000 and a read starts. When Online, the same 10 s gap waits
                // until it passes 60 s. No read starts while the activity is paused.
                if (visible && (refreshGap > 60_000 || unauthorized && refreshGap > 6_000)) fetchProfile()
            }
            // Re-posts itself on every pass, including passes that skipped the profile read.
            main.postDelayed(this, 1500)
        }
    }
    /**
     * Order matters. The cached profile is loaded before the first render, so the header and home
     * screen show saved names instead of an empty account.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vault = TokenVault(this)
        loadCachedProfile()
        // With qaMode on, the screen and account fields come only from intent extras, and no
        // service, network call or pairing starts.
        if (qaMode) {
            currentScreen = when (intent.getStringExtra("qa_screen")) {
                "SETTINGS" -> Screen.SETTINGS
                "PERMISSIONS" -> Screen.PERMISSIONS
                "HOME" -> Screen.HOME
                "FILES" -> Screen.FILES
                "SHARE" -> Screen.SHARE
                else -> Screen.LOGIN
            }
            profileName = "Example Account"; profileEmail = "example@example.com"
            deviceName = "My phone"; planName = "Free"; callsLimit = 2000
            callsUsed = intent.getIntExtra("qa_used", 420)
            when (intent.getStringExtra("qa_notice")) {
                "exhausted" -> { callsUsed = callsLimit; planExhausted = true }
                "devices" -> { planName = "Basic"; callsLimit = -1; deviceState = "paused_over_limit"; deviceLimit = 4 }
                "platform" -> { planName = "Basic"; callsLimit = -1; deviceState = "platform_not_in_plan" }
            }
            if (currentScreen == Screen.LOGIN) loginUrl = "https://example.com/test-only"
            render(); return
        }
        // With a saved token, the agent service starts, and the launching intent's action picks
        // the first screen. SHARE_SETUP opens SHARE only when sharing is not already on.
        if (vault.get() != null) {
            startAgent()
            currentScreen = when {
                intent?.action == ACTION_SHARE_SETUP && !sharingOn() -> Screen.SHARE
                intent?.action == ACTION_FILES -> Screen.FILES
                intent?.action == ACTION_PERMISSIONS -> Screen.PERMISSIONS
                else -> Screen.HOME
            }
            fetchProfile()
        } else currentScreen = Screen.LOGIN
        // The owner actions below run after render because their dialogs and the renders they
        // trigger expect column to exist.
        render()
        if (vault.get() != null && intent?.action == ACTION_OWNER_REQUEST) openWaitingRequest()
        if (vault.get() != null && intent?.action == ACTION_CONFIRM_DELETE) confirmDelete()
        if (vault.get() != null && intent?.action == ACTION_ASK) answerAsk()
        // With no token, a sign-in request starts in the background while LOGIN shows "Getting
        // ready…".
        if (vault.get() == null) beginPairing()
        main.postDelayed(refreshLoop, 1200)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces what intent returns from now on, so later reads see this intent
        // instead of the launching one.
        setIntent(intent)
        // Without a token, none of these actions can open a screen over LOGIN.
        if (vault.get() == null) return
        when (intent.action) {
            // A sharing-setup intent that arrives while sharing is already on leaves the current
            // screen as it is.
            ACTION_SHARE_SETUP -> if (!sharingOn()) {
                currentScreen = Screen.SHARE
                render()
            }
            ACTION_FILES -> { currentScreen = Screen.FILES; render() }
            ACTION_PERMISSIONS -> { currentScreen = Screen.PERMISSIONS; render() }
            ACTION_OWNER_REQUEST -> openWaitingRequest()
            ACTION_CONFIRM_DELETE -> confirmDelete()
            ACTION_ASK -> answerAsk()
        }
    }

    override fun onResume() {
        super.onResume()
        // visible is what the refresh loop checks before reading the profile.
        visible = true
        // Ringer.stopNow is called each time the activity comes to the front.
        Ringer.stopNow()
        if (column != null && !qaMode) {
            refreshLive()
            // After a return from the browser or elsewhere with no token and no pairing running,
            // the renewal count starts from zero and a fresh request begins.
            if (vault.get() == null && !pairing.get()) {
                renewals = 0
                beginPairing()
            }
        }
    }

    /**
     * Cleared before the superclass call, so the refresh loop stops reading the profile for as
     * long as the activity is hidden.
     */
    override fun onPause() { visible = false; super.onPause() }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilding recomputes the column width from the current display width, so the 480dp cap
        // follows a rotation.
        if (column != null) render()
    }

    /**
     * Rounds to the nearest pixel. At density 2.625, 22dp is 57.75, plus 0.5 gives 58.25, and the
     * result is 58.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Rounded background. A stroke colour of 0 means no outline, and any outline is always 1dp
     * wide.
     */
    private fun round(color: Int, radius: Int = 16, stroke: Int = 0) =
        GradientDrawable().apply {
            setColor(color); cornerRadius = dp(radius).toFloat()
            if (stroke != 0) setStroke(dp(1), stroke)
        }

    /**
     * Builds every label with the same 1.15 line spacing. Centring and bold are opt-in.
     */
    private fun text(
        value: String, sp: Float, color: Int = ivory,
        bold: Boolean = false, centered: Boolean = false
    ) = TextView(this).apply {
        text = value; textSize = sp; setTextColor(color); setLineSpacing(0f, 1.15f)
        if (centered) gravity = Gravity.CENTER_HORIZONTAL
        if (bold) setTypeface(Typeface.DEFAULT, Typeface.BOLD)
    }

    /**
     * Appends to the column of the current render and returns the view, so callers can keep it.
     * column!! throws if render has not run yet.
     */
    private fun add(
        view: View, top: Int = 0, width: Int = LinearLayout.LayoutParams.MATCH_PARENT,
        height: Int = LinearLayout.LayoutParams.WRAP_CONTENT, gravity: Int = 0
    ): View {
        column!!.addView(view, LinearLayout.LayoutParams(width, height).apply {
            topMargin = dp(top); this.gravity = gravity
        }); return view
    }

    /**
     * Minimum sizes are zeroed so the height given to add or to the layout params decides the
     * size. primary takes precedence over danger when both are set.
     */
    private fun button(
        label: String, primary: Boolean = false, danger: Boolean = false, onClick: () -> Unit
    ) = Button(this).apply {
        text = label; isAllCaps = false; textSize = 16f
        setTypeface(Typeface.DEFAULT, Typeface.BOLD); minHeight = 0; minimumHeight = 0
        minWidth = 0; minimumWidth = 0; setPadding(dp(16), 0, dp(16), 0)
        setTextColor(if (primary) black else ivory)
        background = round(
            if (primary) green else if (danger) red else Color.rgb(17, 42, 30),
            radius = 14,
            stroke = if (primary) 0 else if (danger) Color.rgb(214, 84, 98) else Color.rgb(36, 92, 57)
        )
        stateListAnimator = null; setOnClickListener { onClick() }
    }
    /**
     * A green, centred, padded text that acts as a secondary button and can take focus.
     */
    private fun link(label: String, onClick: () -> Unit) =
        text(label, 15f, green, centered = true).apply {
            setPadding(dp(12), dp(12), dp(12), dp(12))
            isClickable = true; isFocusable = true; setOnClickListener { onClick() }
        }

    /**
     * Locale.US grouping regardless of the phone's language, so 2000 becomes "2,000".
     */
    private fun number(value: Int) = String.format(java.util.Locale.US, "%,d", value)
    /**
     * Prefers the name from the profile, then the device model, then a fixed fallback.
     */
    private fun phoneName(): String =
        deviceName.ifBlank { Build.MODEL.ifBlank { "Android phone" } }
    private val qaMode: Boolean get() = false
    /**
     * A plan URL from the profile takes precedence over the fixed billing address.
     */
    private fun billingUrl() = manageUrl.ifBlank { "https://mcp.vendor.example/account/billing" }

    private fun openWeb(url: String) {
        // An exception from startActivity is taken as no app to open the link, and the notice
        // shows the address without its scheme.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {
            notice("No web browser", "This phone has no web browser to open ${url.removePrefix("https://")}.")
        }
    }
    private fun notice(title: String, message: String) {
        AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show()
    }
    /**
     * Outside qaMode this reflects TvScreenCapture.active at the moment of the call, so each
     * render and signature reads it again.
     */
    private fun sharingOn(): Boolean =
        if (qaMode) intent?.getStringExtra("qa_share") == "on" else TvScreenCapture.active()
    /**
     * The label of a waiting open-request, or null when there is none.
     */
    private fun waitingRequest(): String? =
        if (qaMode) intent?.getStringExtra("qa_request") else OwnerRequests.label(this)

    // Every folder the assistant can reach.
    private fun folderNames(): List<String> = if (qaMode) {
        (intent?.getStringExtra("qa_folders") ?: "").split(',').filter { it.isNotBlank() }
    } else try {
        // Only the first element of each pair, the shown name, is used. Any failure gives an empty
        // list, so a file error cannot stop a render.
        PhoneFiles(this).folders().map { it.first }
    } catch (_: Exception) {
        emptyList()
    }
    private fun waitingDelete(): String? =
        if (qaMode) intent?.getStringExtra("qa_delete") else PendingDelete.waiting(this)?.first
    private fun waitingAsk(): String? =
        if (qaMode) intent?.getStringExtra("qa_ask") else OwnerAsks.waiting(this)?.second
    private fun openWaitingRequest() {
        // With no request, the screen is rebuilt and nothing opens.
        val request = OwnerRequests.take(this) ?: return render()
        try { startActivity(request) } catch (_: Exception) {
            notice("Nothing to open it with", "No app on this phone can open that.")
        }
        // render needs column, which exists only once the first render has run.
        if (column != null) render()
    }
    private fun aiPaused(): Boolean =
        if (qaMode) intent?.getStringExtra("qa_notice") == "paused"
        else RemoteAgentService.isPaused(this)
    private fun needsAttention() =
        aiPaused() || planExhausted || deviceState != "active"
    /**
     * Without a token, or with any status other than exactly "Online", the tone is gray. Online
     * becomes orange when needsAttention holds and green otherwise.
     */
    private fun tone(): BrandTone = if (qaMode) {
        when {
            intent?.getStringExtra("qa_tone") == "gray" -> BrandTone.GRAY
            needsAttention() -> BrandTone.ORANGE
            else -> BrandTone.GREEN
        }
    } else if (vault.get() == null) BrandTone.GRAY
    else when (getSharedPreferences("remoteai.status", MODE_PRIVATE).getString("state", "")) {
        "Online" -> if (needsAttention()) BrandTone.ORANGE else BrandTone.GREEN
        else -> BrandTone.GRAY
    }

    private fun statusText() =
        if (tone() == BrandTone.GRAY) "●  Not connected. Trying again…" else "●  Connected"

    /**
     * Joins with "|" every value any screen shows. A value added to a screen but left out of this
     * list will not trigger a rebuild when it changes. Building it calls PhoneFiles and the
     * permission checks on the main thread on each refresh tick.
     */
    private fun signature() = listOf(
        currentScreen, tone(), sharingOn(), waitingRequest(), waitingDelete(),
        waitingAsk(), permissionStates(), folderNames(), aiPaused(),
        profileName, profileEmail, deviceName, planName, callsUsed, callsLimit,
        planExhausted, deviceState, deviceLimit, loginUrl != null, loginNote
    ).joinToString("|")

    private fun render() {
        // Each call makes a new view tree and replaces the content view. The animated background
        // fills the screen behind the scrolling column.
        val screen = FrameLayout(this).apply {
            addView(TvEnergyBackground(this@MainActivity), FrameLayout.LayoutParams(-1, -1))
        }
        val scroll = ScrollView(this).apply {
            // The column is at most 480dp wide and centred horizontally.
            isFillViewport = true; isVerticalScrollBarEnabled = false
            val inner = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
            // From here on, add appends to this new column, and the old column is discarded with
            // the old tree.
            column = inner
            // The third argument is the gravity constant for horizontal centring. Example: 1080 px
            // wide at density 3 makes dp(480) 1440, so the column is 1080 px. At 2560 px and
            // density 2 it is 960 px.
            addView(inner, FrameLayout.LayoutParams(
                min(resources.displayMetrics.widthPixels, dp(480)),
                ViewGroup.LayoutParams.WRAP_CONTENT, 1
            ))
        }
        screen.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        screen.setOnApplyWindowInsetsListener { _, insets ->
            if (Build.VERSION.SDK_INT >= 30) {
                // From API 30 the insets combine the system bars, the display cutout and the
                // on-screen keyboard, so the keyboard pushes content up. Older releases use the
                // deprecated system-window insets.
                val bars = insets.getInsets(android.view.WindowInsets.Type.systemBars() or
                    android.view.WindowInsets.Type.displayCutout() or
                    android.view.WindowInsets.Type.ime())
                insetLeft = bars.left; insetTop = bars.top
                insetRight = bars.right; insetBottom = bars.bottom
            } else {
                insetLeft = insets.systemWindowInsetLeft
                insetTop = insets.systemWindowInsetTop
                insetRight = insets.systemWindowInsetRight
                insetBottom = insets.systemWindowInsetBottom
            }
            // The insets are returned unconsumed after the padding is updated.
            applyPadding(); insets
        }; applyPadding()
        // requestApplyInsets makes the system deliver the insets to the listener for the new tree.
        setContentView(screen); screen.requestApplyInsets()
        note = null; statusLine = null; ringView = null; connectionLine = null
        add(FrameLayout(this).apply {
            addView(
                text("R E M O T E   A I", 14f, ivory, bold = true),
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER
                )
            )
            // The usage ring and the settings or close icon appear only once paired, or in qaMode
            // off LOGIN.
            if (vault.get() != null || qaMode && currentScreen != Screen.LOGIN) {
                addView(LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    // The positive-limit check also keeps the divisor from being zero or -1.
                    // Example: 420 of 2000 gives a fraction of 0.21.
                    if (callsLimit > 0) addView(
                        UsageRing(this@MainActivity).apply {
                            setFraction(callsUsed / callsLimit.toFloat())
                            setColor(if (planExhausted) BrandTone.ORANGE.color else BrandTone.GREEN.color)
                            contentDescription = "${number(callsUsed)} of ${number(callsLimit)} tool calls used this month"
                        },
                        LinearLayout.LayoutParams(dp(28), dp(28)).apply { rightMargin = dp(4) }
                    )
                    // HOME shows a gear that opens SETTINGS. Every other screen shows × and goes
                    // to HOME.
                    addView(text(
                        if (currentScreen == Screen.HOME) "⚙" else "×", 25f
                    ).apply {
                        gravity = Gravity.CENTER; isClickable = true; isFocusable = true
                        contentDescription =
                            if (currentScreen == Screen.HOME) "Settings" else "Close"
                        setOnClickListener {
                            currentScreen = if (currentScreen == Screen.HOME)
                                Screen.SETTINGS else Screen.HOME
                            render()
                            // Opening Settings reads the profile right away
                            // instead of waiting for the refresh loop.
                            if (currentScreen == Screen.SETTINGS && !qaMode) fetchProfile()
                        }
                    }, LinearLayout.LayoutParams(dp(44), dp(48)))
                }, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.END
                ))
            }
        }, height = dp(48))
        // Each screen appends its own body after the shared header. The when covers every Screen
        // value.
        when (currentScreen) {
            Screen.LOGIN -> renderLogin()
            Screen.HOME -> renderHome()
            Screen.SHARE -> renderShare()
            Screen.FILES -> renderFiles()
            Screen.PERMISSIONS -> renderPermissions()
            Screen.SETTINGS -> renderSettings()
        }
        // Recorded after building, so the next comparison is against what this render actually
        // showed.
        shownSignature = signature()
    }

    /**
     * Example: with a 63 px status bar at density 3, the top padding is dp(10) = 30 plus 63, which
     * is 93 px.
     */
    private fun applyPadding() {
        column?.setPadding(
            dp(22) + insetLeft,
            dp(10) + insetTop,
            dp(22) + insetRight,
            dp(22) + insetBottom
        )
    }

    /**
     * The welcome ring is always green and is not kept in ringView, so refreshLive never recolours
     * it.
     */
    private fun ring(size: Int, top: Int, welcome: Boolean = false) {
        ringView = BrandRing(this).apply {
            setTone(if (welcome) BrandTone.GREEN else tone())
            contentDescription = "Remote AI"
        }
        add(ringView!!, top, dp(size), dp(size), Gravity.CENTER_HORIZONTAL)
        if (welcome) ringView = null
    }

    private fun renderLogin() {
        // The Sign in button always calls openLoginLink. Before a link exists, the tap starts a
        // new request instead of opening one.
        ring(190, 34, welcome = true)
        add(text("Sign in to Remote AI", 26f, bold = true, centered = true), 26)
        add(text(
            "Connect this phone to your account so your AI assistant can use it.",
            16f, muted, centered = true
        ), 10)
        add(button(
            if (loginUrl == null) "Getting ready…" else "Sign in", primary = true
        ) { openLoginLink() }, 30, height = dp(54))
        add(link("Sign in from another device") { showOtherDevice() }, 4)
        // Kept in note so openLoginLink can change the message without a rebuild.
        note = add(text(loginNote, 14f, muted, centered = true), 4) as TextView
    }

    // The one thing that needs the owner's attention, when there is one.
    private fun attention(): Triple<String, String, () -> Unit>? = when {
        // The order sets the priority: a pause comes first, then a platform outside the plan, then
        // the device limit, then used-up calls. Only the first match is shown.
        aiPaused() -> Triple("AI is paused on this phone. Nothing runs until you resume.", "Resume") {
            RemoteAgentService.setPaused(this, false); render()
        }
        deviceState == "platform_not_in_plan" -> Triple(
            "Your $planName plan doesn't include phones.", "Plans"
        ) { openWeb(billingUrl()) }
        deviceState == "paused_over_limit" -> Triple(
            "Paused: your $planName plan allows $deviceLimit devices.", "Manage"
        ) { openWeb(billingUrl()) }
        planExhausted -> Triple(
            "This month's tool calls are used up. AI actions resume next month.", "Plans"
        ) { openWeb(billingUrl()) }
        else -> null
    }

    /**
     * A tinted card with a message on the left that takes the free width and one action button on
     * the right.
     */
    private fun card(
        message: String, label: String, outline: Int, fill: Int, top: Int, action: () -> Unit
    ) {
        add(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = round(fill, stroke = outline); setPadding(dp(16), dp(12), dp(12), dp(12))
            addView(text(message, 15f), LinearLayout.LayoutParams(0, -2, 1f).apply {
                rightMargin = dp(12)
            })
            addView(button(label, onClick = action), LinearLayout.LayoutParams(-2, dp(44)))
        }, top)
    }

    /**
     * Home shows at most one card. attention comes first, then a waiting delete, an ask, an open
     * request, active sharing, and otherwise the ready text.
     */
    private fun renderHome() {
        ring(230, 26); add(text(phoneName(), 28f, bold = true, centered = true), 24)
        if (profileName.isNotBlank()) add(
            text("◉  $profileName", 17f, bold = true, centered = true), 8
        )
        if (profileEmail.isNotBlank()) add(
            text("✉  $profileEmail", 15f, muted, centered = true), 4
        )
        if (profileName.isBlank() && profileEmail.isBlank()) {
            // fetchProfile writes its failure message into this view when the read fails while
            // HOME shows.
            note = add(text("Loading your account…", 15f, muted, centered = true), 8)
                as TextView
        }
        // Kept so refreshLive can update the status text and colour between rebuilds.
        statusLine = add(text(statusText(), 15f, tone().color, centered = true), 12)
            as TextView
        val stop = attention()
        when {
            stop != null -> card(
                stop.first, stop.second, BrandTone.ORANGE.color,
                Color.rgb(38, 24, 10), 20, stop.third
            )
            waitingDelete() != null -> card(
                "Your AI assistant asks to delete ${waitingDelete()}.", "Review",
                BrandTone.ORANGE.color, Color.rgb(38, 24, 10), 20
            ) { confirmDelete() }
            waitingAsk() != null -> card(
                "Your AI assistant asks: ${waitingAsk()}.", "Answer",
                Color.rgb(36, 92, 57), Color.rgb(6, 28, 20), 20
            ) { answerAsk() }
            waitingRequest() != null -> card(
                "Your AI assistant asks to open ${waitingRequest()}.", "Open",
                Color.rgb(36, 92, 57), Color.rgb(6, 28, 20), 20
            ) { openWaitingRequest() }
            sharingOn() -> card(
                "Screen sharing is on. Your AI assistant can see your screen.", "Stop",
                Color.rgb(36, 92, 57), Color.rgb(6, 28, 20), 20
            ) { stopSharing() }
            else -> add(text(
                "Ready. Ask your AI assistant to do something on this phone.",
                15f, muted, centered = true
            ), 20)
        }
        // A weighted empty view that pushes the unpair button to the bottom when the content is
        // shorter than the viewport, since the scroll view fills it.
        column!!.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f))
        add(button("Unpair this phone", danger = true) { confirmUnpair() }, 24, height = dp(54))
    }

    /**
     * A numbered line: the digit sits in a fixed 26dp column and the words wrap in the rest.
     */
    private fun step(n: Int, words: String, top: Int) {
        add(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(text("$n", 16f, green, bold = true), LinearLayout.LayoutParams(dp(26), -2))
            addView(text(words, 16f), LinearLayout.LayoutParams(0, -2, 1f))
        }, top)
    }

    private fun renderShare() {
        add(text("Screen sharing", 26f, bold = true), 18)
        // With sharing on, the screen shows only the stop action and Back, and returns early.
        if (sharingOn()) {
            add(text(
                "On. Your AI assistant can look at your screen when you ask it to. It cannot tap or type.",
                16f
            ), 12)
            add(button("Stop sharing", primary = true) { stopSharing() }, 26, height = dp(54))
            add(link("Back") { currentScreen = Screen.HOME; render() }, 4); return
        }
        add(text(
            "Let your AI assistant look at your screen, so it can help with what you see.",
            16f
        ), 12)
        step(1, "It sees what your screen shows while sharing is on, and only when you ask it something.", 18)
        step(2, "It cannot tap, type or open anything by itself.", 10)
        step(3, "Android asks you each time, and you can stop at any moment.", 10)
        add(button("Start sharing", primary = true) { startSharing() }, 26, height = dp(54))
        add(link("Not now") { currentScreen = Screen.HOME; render() }, 4)
        // An empty note for the results of startSharing and the consent reply.
        note = add(text("", 14f, muted, centered = true), 2) as TextView
    }

    // The folders this phone granted, each removable on its own.
    private fun renderFiles() {
        add(text("Files", 26f, bold = true), 18)
        val folders = folderNames()
        add(text(
            if (folders.isEmpty())
                "Your AI assistant can work with files only in the folders you add here. None yet."
            else "Your AI assistant can work with files in these folders, and nowhere else.", 16f
        ), 12)
        // Each folder gets its own Remove confirmation. Removal goes through PhoneFiles, and the
        // screen is then rebuilt without that folder.
        for (folder in folders) {
            settingRow(
                folder, "Read, create, change, move and copy files.", "Remove"
            ) {
                AlertDialog.Builder(this)
                    .setTitle("Remove $folder?")
                    .setMessage(
                        "Your AI assistant will no longer be able to use this folder. " +
                            "The folder and its files stay on your phone."
                    )
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Remove") { _, _ ->
                        if (!qaMode) PhoneFiles(this).remove(folder)
                        render()
                    }.show()
            }
        }
        // The tip below reflects what the system folder picker offers.
        add(button("Add a folder", primary = true) { addFolder() }, 22, height = dp(54))
        add(text(
            "Tip: Android does not offer the whole storage or the Download folder itself. " +
                "Choose Documents, or make a folder for your assistant.", 14f, muted, centered = true
        ), 12)
        add(link("Back") { currentScreen = Screen.HOME; render() }, 2)
        note = add(text("", 14f, muted, centered = true), 2) as TextView
    }

    /**
     * The picker opens at the Documents folder of primary shared storage through the initial-URI
     * extra. The persistable grant flag is asked for, and the result comes back as REQUEST_FOLDER.
     */
    private fun addFolder() {
        if (qaMode) return
        val start = DocumentsContract.buildDocumentUri(
            "com.android.externalstorage.documents", "primary:Documents"
        )
        val pick = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            .putExtra("android.provider.extra.INITIAL_URI", start)
        // With no activity to handle the picker, the message goes to the note of the Files screen.
        try { startActivityForResult(pick, REQUEST_FOLDER) }
        catch (_: Exception) { note?.text = "This phone has no folder picker." }
    }

    // The owner confirms or refuses a delete the assistant asked for.
    private fun confirmDelete() {
        // With nothing pending, any leftover state is cleared and the screen refreshed, so the
        // Review card goes.
        val pending = PendingDelete.waiting(this) ?: run {
            PendingDelete.clear(this); if (column != null) render(); return
        }
        val (target, isFolder) = pending
        // The dialog cannot be dismissed by tapping outside, so the pending delete ends only by
        // Keep it or Delete.
        AlertDialog.Builder(this)
            .setTitle(if (isFolder) "Delete this folder?" else "Delete this file?")
            .setMessage("Your AI assistant asks to delete:\n\n$target" +
                (if (isFolder) "\n\nEverything inside it is deleted too." else "") +
                "\n\nThis cannot be undone.")
            .setCancelable(false)
            .setNegativeButton("Keep it") { _, _ ->
                PendingDelete.clear(this); render()
            }
            .setPositiveButton("Delete") { _, _ ->
                PendingDelete.clear(this)
                // Approving also clears any waiting ask and saved answer and stops Ringer before
                // the delete starts.
                OwnerAsks.clear(this); OwnerAnswers.clear(this); Ringer.stopNow()
                // The delete runs on the worker thread. An exception counts as not deleted, and
                // the notice appears after the rebuild.
                worker.execute {
                    val gone = try { PhoneFiles(this).delete(target) } catch (_: Exception) { false }
                    runUi {
                        render()
                        if (!gone) notice("Not deleted", "Android did not delete $target.")
                    }
                }
            }.show()
    }

    private fun has(permission: String) =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    /**
     * Write-settings access is granted through a system screen, not a runtime prompt, so it is
     * checked separately from has.
     */
    private fun canWriteSettings() = Settings.System.canWrite(this)
    private fun canChangeDnd() =
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).isNotificationPolicyAccessGranted
    /**
     * Joins the five grants as text, for example "truefalsefalsetruefalse". A grant changed in
     * system settings therefore changes the signature and rebuilds the screen on the next tick.
     */
    private fun permissionStates() = if (qaMode) "" else listOf(
        has(Manifest.permission.READ_CALENDAR), has(Manifest.permission.READ_CONTACTS),
        has(Manifest.permission.ACCESS_FINE_LOCATION) || has(Manifest.permission.ACCESS_COARSE_LOCATION),
        canWriteSettings(), canChangeDnd()
    ).joinToString("")

    private fun renderPermissions() {
        add(text("Permissions", 26f, bold = true), 18)
        add(text(
            "Your AI assistant can use these only if you allow them. All are off until you turn them on.",
            16f
        ), 12)
        permissionRow("Calendar", "Read your coming events.", !qaMode && has(Manifest.permission.READ_CALENDAR)) {
            askAndroid(Manifest.permission.READ_CALENDAR)
        }
        permissionRow("Contacts", "Find a contact by name.", !qaMode && has(Manifest.permission.READ_CONTACTS)) {
            askAndroid(Manifest.permission.READ_CONTACTS)
        }
        // Location counts as on when either fine or coarse access is granted, and the request asks
        // for both.
        permissionRow("Location", "Shared once, each time you agree.", !qaMode && (has(Manifest.permission.ACCESS_FINE_LOCATION) || has(Manifest.permission.ACCESS_COARSE_LOCATION))) {
            askAndroid(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // Brightness and Do Not Disturb open their system settings pages. Returning to the app
        // shows the new state through the refresh loop.
        permissionRow("Screen brightness", "Set how bright the screen is.", !qaMode && canWriteSettings()) {
            openSystem(Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:$packageName")
            ))
        }
        permissionRow("Do Not Disturb", "Switch the ringer to silent and back.", !qaMode && canChangeDnd()) {
            openSystem(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
        }
        add(link("Back") { currentScreen = Screen.HOME; render() }, 6)
        note = add(text("", 14f, muted, centered = true), 2) as TextView
    }

    /**
     * A granted row opens the app's details page in system settings, where it can be turned off.
     * An ungranted row runs onAllow.
     */
    private fun permissionRow(
        title: String, detail: String, granted: Boolean, onAllow: () -> Unit
    ): TextView = settingRow(
        title, (if (granted) "On. " else "Off. ") + detail,
        if (granted) "Change" else "Allow"
    ) { if (granted) openAppSettings() else onAllow() }

    /**
     * The result arrives as REQUEST_PERMISSION and only triggers a rebuild.
     */
    private fun askAndroid(vararg permissions: String) {
        if (!qaMode) requestPermissions(permissions, REQUEST_PERMISSION)
    }

    private fun openSystem(intent: Intent) {
        // When the settings page cannot be opened, the note of the current screen gives the way
        // there by hand.
        if (qaMode) return
        try { startActivity(intent) } catch (_: Exception) {
            note?.text = "Open Android Settings, then Apps, then Remote AI."
        }
    }

    private fun openAppSettings() = openSystem(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
    )
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Either location grant is enough to share. A refusal ends the ask and shows why nothing
        // was sent.
        if (requestCode == REQUEST_LOCATION) {
            if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) shareLocation()
            else {
                // Refused, the ask ends as "Not now" does, and the Answer card goes.
                OwnerAsks.clear(this); render()
                notice(
                    "Location not shared",
                    "Android did not allow Remote AI to use the phone's location."
                )
            }
        }
        // A REQUEST_NOTICES result falls through both checks and changes nothing.
        if (requestCode == REQUEST_PERMISSION && column != null) render()
    }

    // Answering the assistant's ask: take a photo into a folder, pick a
    // contact, or share the location once.
    private fun answerAsk() {
        // The waiting ask's first element picks the handling, and its third names the folder a
        // photo goes to. With nothing waiting, any leftover state is cleared.
        val (kind, _, folder) = OwnerAsks.waiting(this) ?: run {
            OwnerAsks.clear(this); if (column != null) render(); return
        }
        when (kind) {
            "photo" -> takePhoto(folder)
            "contact" -> try {
                startActivityForResult(Intent(
                    Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                ), REQUEST_CONTACT)
            } catch (_: Exception) {
                OwnerAsks.clear(this); notice("No contacts app", "This phone has no app to choose a contact with.")
            }
            "location" -> AlertDialog.Builder(this)
                .setTitle("Share your location?")
                .setMessage("Your AI assistant asks where this phone is. It is shared once, now, and not again unless you agree again.")
                .setCancelable(false)
                .setNegativeButton("Not now") { _, _ -> OwnerAsks.clear(this); render() }
                .setPositiveButton("Share") { _, _ ->
                    if (!has(Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !has(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        requestPermissions(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ),
                            REQUEST_LOCATION
                        )
                    } else shareLocation()
                }.show()
            else -> OwnerAsks.clear(this)
        }
    }

    private fun takePhoto(folder: String) {
        try {
            // The name carries the local date and time to the second, in the form
            // photo-yyyyMMdd-HHmmss.jpg.
            val name = "photo-${SimpleDateFormat(
                "yyyyMMdd-HHmmss", java.util.Locale.US
            ).format(Date())}.jpg"
            // The file is created before the camera opens, so the camera writes straight into it
            // through EXTRA_OUTPUT.
            val (path, target) = PhoneFiles(this).newFile("$folder/$name", "image/jpeg")
            photoTarget = target; photoPath = path
            // The URI is also set as clip data, because the grant flags reach only the intent's
            // data and clip data URIs, and EXTRA_OUTPUT is neither.
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, target.uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .apply { clipData = ClipData.newRawUri(null, target.uri) }, REQUEST_PHOTO)
        } catch (error: Exception) {
            // A file created before the failure is discarded, and the ask ends.
            photoTarget?.let { PhoneFiles(this).discard(it) }
            photoTarget = null; OwnerAsks.clear(this)
            // An IllegalArgumentException's own message is shown as it is. Any other failure is
            // reported as no camera app.
            val message = when (error) {
                is IllegalArgumentException -> error.message ?: "The folder is not available."
                else -> "This phone has no camera app to take the photo with."
            }
            notice("No photo taken", message)
        }
    }

    private fun shareLocation() {
        // The ask is cleared first, so its card goes whatever happens next.
        OwnerAsks.clear(this)
        val service = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            // The passive provider is left out of the list.
            val providers = service.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER }
            // A known fix under two minutes old is answered at once; otherwise
            // each provider is asked for a new one, with the last known fix as
            // the fallback.
            val remembered = providers.mapNotNull { service.getLastKnownLocation(it) }.maxByOrNull { it.time }
            // Example: a fix 90 s old is answered at once. A fix 5 minutes old triggers new
            // requests and is kept as the fallback.
            if (remembered != null && System.currentTimeMillis() - remembered.time < 120_000L) {
                return answerLocation(remembered)
            }
            // With no active provider, the remembered fix is answered as it is. When it is null,
            // the owner is told no location was found.
            if (providers.isEmpty()) return answerLocation(remembered)
            // Several providers and the timeout all call finish. The shared flag records that an
            // answer was already given, so only the first call answers.
            val finished = AtomicBoolean()
            val listeners = ArrayList<LocationListener>()
            val cancellation = CancellationSignal()
            fun finish(location: Location?) =
                shareLocationFinish(finished, cancellation, listeners, this, remembered, service, location)
            for (provider in providers) {
                // From Android 11, getCurrentLocation answers on the main executor. A null result
                // there is ignored and left to the timeout. Older releases use a single update
                // delivered on the main looper.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    service.getCurrentLocation(provider, cancellation, mainExecutor) { location ->
                        if (location != null) finish(location)
                    }
                } else {
                    val listener = ShareLocationListener(finished, cancellation, listeners, this, remembered, service)
                    listeners += listener
                    @Suppress("DEPRECATION")
                    service.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                }
            }
            // Give up waiting after 12 seconds.
            main.postDelayed({ finish(null) }, 12_000)
        } catch (_: SecurityException) {
            notice(
                "Location not shared",
                "Android did not allow Remote AI to use the phone's location."
            )
        }
    }

    /**
     * A null location leaves nothing saved and tells the owner to check that Location is on.
     */
    private fun answerLocation(location: Location?) {
        if (location == null) {
            notice(
                "Location not found",
                "The phone could not find where it is. Check that Location is on, then ask again."
            )
            return render()
        }
        // Accuracy is cut to whole metres, and the age is in whole seconds and never negative.
        // Example: a fix taken 45_500 ms ago gives 45. A map link built from the coordinates is
        // included.
        val answer = JSONObject()
            .put("latitude", location.latitude).put("longitude", location.longitude)
            .put("accuracy_meters", location.accuracy.toInt())
            .put("measured_seconds_ago", ((System.currentTimeMillis() - location.time) / 1000)
                .coerceAtLeast(0))
            .put("map", "https://www.google.com/maps?q=${location.latitude},${location.longitude}")
        // The answer is saved under "location", and the rebuild drops the ask card.
        OwnerAnswers.save(this, "location", answer)
        render()
    }

    private fun startSharing() {
        if (qaMode) return
        try {
            val manager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // The system consent dialog comes back in onActivityResult as REQUEST_SCREEN_SHARE.
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_SHARE)
        } catch (_: Exception) {
            note?.text = "This phone does not support screen sharing."
        }
    }

    private fun stopSharing() {
        if (qaMode) return
        // After stopping the capture, the agent service is started again and home shows.
        TvScreenCapture.stop()
        startAgent()
        currentScreen = Screen.HOME
        render()
    }

    @Deprecated("Android's screen-sharing consent comes back this way")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A contact pick always ends the ask. Only a successful pick with a readable row saves an
        // answer, and missing columns become empty strings. Any query error saves nothing.
        if (requestCode == REQUEST_CONTACT) {
            OwnerAsks.clear(this)
            val picked = data?.data
            if (resultCode == RESULT_OK && picked != null) {
                try {
                    contentResolver.query(
                        picked, arrayOf(
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                        ), null, null, null
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) OwnerAnswers.save(this, "contact",
                            JSONObject().put("name", cursor.getString(0) ?: "")
                                .put("number", cursor.getString(1) ?: ""))
                    }
                } catch (_: Exception) { }
            }
            return render()
        }
        if (requestCode == REQUEST_PHOTO) {
            // The camera result always ends the ask. An answer is saved only for RESULT_OK with a
            // file larger than zero bytes. Example: a camera that returns OK but writes nothing
            // leaves size 0, so the file is discarded.
            OwnerAsks.clear(this)
            val target = photoTarget; photoTarget = null
            if (target != null) {
                val files = PhoneFiles(this)
                if (resultCode == RESULT_OK && (try { files.find(photoPath)?.size ?: 0L }
                        catch (_: Exception) { 0L } > 0L)) {
                    OwnerAnswers.save(this, "photo", JSONObject().put("path", photoPath).put("saved", true))
                    render(); return
                }
                files.discard(target)
            }
            return render()
        }
        // The picked tree is handed to PhoneFiles. A refusal there is reported after the Files
        // screen is rebuilt.
        if (requestCode == REQUEST_FOLDER) {
            val picked = data?.data
            var refused = false
            if (resultCode == RESULT_OK && picked != null) {
                try { PhoneFiles(this).add(picked) }
                catch (_: Exception) { refused = true }
            }
            // Any waiting open-request is cleared once the picker returns.
            OwnerRequests.clear(this)
            currentScreen = Screen.FILES
            render()
            // Written after render, which makes the screen's note anew.
            if (refused) note?.text = "Android did not give access to that folder."
            return
        }
        if (requestCode == REQUEST_SCREEN_SHARE) {
            // The consent result and its data go to the service as extras. After 1.2 s the
            // activity checks whether capture began and goes home, or explains on the note that it
            // did not.
            if (resultCode == RESULT_OK && data != null) {
                try {
                    val service = Intent(this, RemoteAgentService::class.java)
                        .setAction(RemoteAgentService.ACTION_SCREEN_CONSENT)
                        .putExtra("screen_consent_result", resultCode)
                        .putExtra("screen_consent_data", data)
                    OwnerRequests.clear(this)
                    startForegroundService(service)
                    note?.text = "Starting…"
                    main.postDelayed({
                        if (alive) if (TvScreenCapture.active()) {
                            currentScreen = Screen.HOME; render()
                        } else note?.text = "Android did not start sharing. Try again."
                    }, 1200)
                } catch (_: Exception) {
                    note?.text = "Android did not start sharing. Try again."
                }
            } else note?.text = "Sharing was not started."
        }
    }

    /**
     * Returns the detail line, so a caller such as the Connection row can change it later without
     * a rebuild.
     */
    private fun settingRow(
        title: String, detail: String, label: String, onClick: () -> Unit
    ): TextView {
        val detailLine = text(detail, 14f, muted)
        val line = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = round(Color.rgb(6, 28, 20), stroke = Color.rgb(22, 70, 45))
            setPadding(dp(16), dp(12), dp(12), dp(12))
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(text(title, 16f, bold = true))
                addView(detailLine)
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(12) })
            addView(button(label, onClick = onClick), LinearLayout.LayoutParams(dp(104), dp(42)))
        }
        add(line, 8)
        return detailLine
    }

    /**
     * Example: "Free · 420 of 2,000 tool calls this month". A blank plan name shows as loading.
     */
    private fun planSummary() = when {
        planName.isBlank() -> "Loading…"
        callsLimit > 0 -> "$planName · ${number(callsUsed)} of ${number(callsLimit)} tool calls this month"
        else -> "$planName · no monthly tool-call limit"
    }
    /**
     * Maps the service's saved status to the words on the Connection row. Reconnecting and
     * Connecting read the same.
     */
    private fun connectionText() =
        when (getSharedPreferences("remoteai.status", MODE_PRIVATE).getString("state", "")) {
            "Online" -> "Connected"
            "Authorization required" -> "This phone is no longer paired"
            "Reconnecting" -> "Connecting…"
            "Connecting" -> "Connecting…"
            else -> "Not connected"
        }

    private fun renderSettings() {
        add(text("Settings", 26f, bold = true), 18)
        settingRow("Plan", planSummary(), "Manage") { openWeb(billingUrl()) }
        settingRow("Phone name", phoneName(), "Rename") { renameDialog() }
        // Captured at render time, so the button toggles away from the state that was shown.
        val pausedNow = aiPaused()
        settingRow(
            "AI access",
            if (pausedNow) "Paused. Nothing runs until you resume."
            else "On. Your AI assistants can use this phone.",
            if (pausedNow) "Resume" else "Pause"
        ) {
            RemoteAgentService.setPaused(this, !pausedNow); render()
        }
        val folders = folderNames()
        settingRow(
            "Files",
            if (folders.isEmpty()) "No folder added. Your AI cannot see any file."
            else "${if (folders.size == 1) "1 folder: " else "${folders.size} folders: "}${folders.joinToString(", ")}",
            "Folders"
        ) { currentScreen = Screen.FILES; render() }
        settingRow(
            "Permissions", "Calendar, contacts, location, brightness, Do Not Disturb.", "Review"
        ) { currentScreen = Screen.PERMISSIONS; render() }
        settingRow(
            "Screen sharing",
            if (sharingOn()) "On. Your AI can see your screen."
            else "Off. Your AI asks before it can see your screen.",
            if (sharingOn()) "Stop" else "Start"
        ) {
            if (sharingOn()) stopSharing() else { currentScreen = Screen.SHARE; render() }
        }
        // Kept so refreshLive can update the connection words between rebuilds.
        connectionLine = settingRow(
            "Connection", if (qaMode) "Connected" else connectionText(), "Restart"
        ) { restartConnection() }
        settingRow("Version 0.5.0", "New versions are on vendor.example.", "Website") {
            openWeb(SITE)
        }
    }

    private fun renameDialog() {
        // The field is limited to 64 characters and the cursor starts at the end of the current
        // name.
        val field = EditText(this).apply {
            setText(phoneName()); setSingleLine()
            filters = arrayOf(InputFilter.LengthFilter(64))
            setSelection(text.length)
        }
        val padded = FrameLayout(this).apply {
            setPadding(dp(22), dp(6), dp(22), 0); addView(field)
        }
        AlertDialog.Builder(this).setTitle("Rename this phone")
            .setMessage("This name appears in your Remote AI account and to your AI assistants.")
            .setView(padded).setNegativeButton("Cancel", null)
            .setPositiveButton("Save") { _, _ -> rename(field.text.toString()) }.show()
    }

    /**
     * Does nothing without a token. The name the server returns is the one cached and shown, even
     * if it differs from the text typed.
     */
    private fun rename(wanted: String) {
        val token = vault.get() ?: return
        worker.execute {
            try {
                val saved = CloudApi.renameDevice(token, wanted)
                getSharedPreferences("remoteai.profile", MODE_PRIVATE)
                    .edit().putString("device", saved).apply()
                runUi { deviceName = saved; render() }
            } catch (_: Exception) {
                // Every failure, network or server refusal alike, gets the same notice.
                runUi { notice("Name not saved", "Use 1 to 64 characters and check that this phone is online.") }
            }
        }
    }

    // Stop the agent service, then start it again shortly after.
    private fun restartConnection() {
        // refreshLive keeps this text until the status becomes Connected.
        connectionLine?.text = "Restarting…"
        try { stopService(Intent(this, RemoteAgentService::class.java)) } catch (_: Exception) { }
        // 700 ms later the service starts again, unless the activity has gone by then.
        main.postDelayed({ if (alive) startAgent() }, 700)
    }

    private fun confirmUnpair() {
        // Only the positive button unpairs. Cancel leaves everything as it was.
        AlertDialog.Builder(this).setTitle("Unpair this phone?")
            .setMessage("This phone will no longer be connected to your Remote AI account.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Unpair") { _, _ -> unpair() }.show()
    }

    private fun unpair() {
        // Does nothing without a token.
        val token = vault.get() ?: return
        worker.execute {
            try {
                // The local pairing is forgotten only after the server confirms.
                if (!CloudApi.revokePairing(token)) {
                    throw IllegalStateException("The server did not confirm")
                }
                // The order forgets the local pairing, shows LOGIN, then starts a fresh sign-in
                // request.
                runUi { forgetPairing(); render(); beginPairing() }
            } catch (_: Exception) {
                runUi {
                    notice("Could not unpair", "Check that this phone is online and try again.")
                }
            }
        }
    }

    // Updates the live parts of the screen, and rebuilds it when anything
    // shown has changed.
    private fun refreshLive() {
        // Cheap in-place updates run on every tick before the signature check decides on a full
        // rebuild.
        ringView?.setTone(tone())
        statusLine?.let { view ->
            view.text = statusText()
            view.setTextColor(tone().color)
        }
        // "Restarting…" stays until the connection is back.
        connectionLine?.let { view ->
            if (view.text != "Restarting…" || connectionText() == "Connected")
                view.text = connectionText()
        }
        if (signature() != shownSignature) render()
    }

    private fun openLoginLink() {
        val address = loginUrl
        // With no link yet, the tap starts a request if none is running and resets the renewal
        // count.
        if (address == null) {
            if (!pairing.get()) {
                renewals = 0; beginPairing()
            }
            return
        }
        if (qaMode) return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(address)))
            loginNote = "Finish signing in in your browser, then come back here."
            // The note changes in place, and loginNote keeps the same words for the next rebuild.
            note?.text = loginNote
        } catch (_: Exception) {
            loginNote = "This phone has no web browser. Tap “Sign in from another device”."
            note?.text = loginNote
        }
    }

    // Shows the sign-in link as a QR code to scan on another device.
    private fun showOtherDevice() {
        // Does nothing until a sign-in link exists.
        val address = loginUrl ?: return
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(14), dp(24), dp(4))
            addView(text(
                "Scan this code with a phone or tablet where you are signed in to " +
                    "Remote AI, then approve this phone.", 15f, centered = true
            ), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(14) })
            // The white padded frame gives the code a light margin, and the 220dp box minus 10dp
            // on each side leaves 200dp for the image.
            addView(FrameLayout(this@MainActivity).apply {
                background = round(Color.WHITE); setPadding(dp(10), dp(10), dp(10), dp(10))
                addView(ImageView(this@MainActivity).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    contentDescription = "Sign-in code"
                    setImageBitmap(makeQr(address))
                }, FrameLayout.LayoutParams(-1, -1))
            }, LinearLayout.LayoutParams(dp(220), dp(220)))
        }
        AlertDialog.Builder(this).setTitle("Sign in from another device").setView(body)
            .setPositiveButton("Done", null).show()
    }

    private fun makeQr(url: String): Bitmap {
        // Asks for a 280 by 280 matrix, and each cell becomes one black or white pixel of the
        // bitmap.
        val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 280, 280)
        return Bitmap.createBitmap(
            matrix.width, matrix.height, Bitmap.Config.ARGB_8888
        ).apply {
            for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
            }
        }
    }

    // The pending pairing request, kept so a restarted activity shows the
    // same sign-in link while the request is still valid.
    private fun pendingPrefs() = getSharedPreferences("remoteai.pairing", MODE_PRIVATE)

    private fun beginPairing() {
        // Does nothing once paired, or while another pairing task holds the flag.
        if (vault.get() != null || !pairing.compareAndSet(false, true)) return
        worker.execute {
            var renewAfterFailure = false
            try {
                val preferences = pendingPrefs()
                var requestId = preferences.getString("id", null)
                var secret = preferences.getString("secret", null)
                var code = preferences.getString("code", null)
                var deadline = preferences.getLong("deadline", 0L)
                // Start a new request when none is saved or the saved one
                // runs out within 30 seconds.
                if (requestId == null || secret == null || code == null ||
                    System.currentTimeMillis() > deadline - 30_000) {
                    val model = Build.MODEL.ifBlank { "Android phone" }
                    val request = CloudApi.startPairing(model, this)
                    requestId = request.getString("request_id")
                    secret = request.getString("request_secret")
                    code = request.getString("pairing_code")
                    val requestIssuedAt = System.currentTimeMillis()
                    // expires_in is in seconds and the deadline is in local milliseconds from when
                    // the reply was read. Example: 600 becomes now plus 600_000.
                    deadline = request.getLong("expires_in") * 1_000 + requestIssuedAt
                    preferences.edit()
                        .putString("id", requestId)
                        .putString("secret", secret)
                        .putString("code", code)
                        .putLong("deadline", deadline)
                        .apply()
                }
                val shownLogin = "https://mcp.vendor.example/pair?code=$code"
                runUi {
                    loginUrl = shownLogin
                    if (currentScreen == Screen.LOGIN) render()
                }
                var failures = 0
                var confirmed = false
                // Polls until paired, the deadline passes, the activity goes, or shutdownNow
                // interrupts the worker.
                while (alive && System.currentTimeMillis() < deadline &&
                    !Thread.currentThread().isInterrupted) {
                    val state = try {
                        CloudApi.checkPairing(requestId!!, secret!!)
                    } catch (error: IOException) {
                        // The sixth network error in a row ends the loop through the catch below.
                        // Any successful poll resets the count.
                        if (++failures >= 6) throw error
                        Thread.sleep(1_200); continue
                    }
                    // Statuses other than paired or consumed keep the loop polling.
                    when (state.optString("status")) {
                        "paired" -> {
                            // The token is saved and the saved request is cleared before the UI
                            // moves to home and starts the agent.
                            vault.save(state.getString("device_token"))
                            preferences.edit().clear().apply()
                            runUi {
                                renewals = 0
                                loginNote = ""
                                startAgent()
                                fetchProfile()
                                currentScreen = Screen.HOME
                                render()
                                askForNotices()
                            }
                            confirmed = true
                        }
                        "consumed" -> {
                            // The saved request is cleared, and the thrown message becomes the
                            // login note through the catch.
                            preferences.edit().clear().apply()
                            throw IllegalStateException(
                                "That sign-in was already used. Tap Sign in to try again."
                            )
                        }
                    }
                    if (confirmed) break
                    Thread.sleep(1_700)
                    failures = 0
                }
                // A loop that ended without pairing while the activity lives is treated as an
                // expired request, so its saved copy is cleared.
                renewAfterFailure = !confirmed && alive
                if (renewAfterFailure) preferences.edit().clear().apply()
            } catch (error: Exception) {
                // A network error, or the worker interrupted as the activity goes, keeps the saved
                // request, so the next try polls the same code. Any other error clears it, so the
                // next try starts a new one.
                if (error !is IOException && error !is InterruptedException) pendingPrefs().edit().clear().apply()
                // An IOException gets the connection message. Any other error shows its own
                // message when it has one.
                runUi {
                    loginUrl = null
                    loginNote = when (error) {
                        is IOException -> "No connection to Remote AI. Check the internet, then tap the button."
                        else -> error.message ?: "Couldn't start sign-in. Tap the button to try again."
                    }
                    if (currentScreen == Screen.LOGIN) render()
                }
            } finally { pairing.set(false) }
            if (renewAfterFailure) runUi {
                loginUrl = null
                // Example: after three automatic renewals, the fourth expiry leaves the link null
                // and asks the owner to tap for a new one.
                if (renewals < 3) {
                    renewals++
                    if (currentScreen == Screen.LOGIN) render()
                    beginPairing()
                } else {
                    loginNote = "The sign-in link ran out. Tap the button for a new one."
                    if (currentScreen == Screen.LOGIN) render()
                }
            }
        }
    }

    // Asks once for the notification permission on Android 13 and later.
    private fun askForNotices() {
        if (Build.VERSION.SDK_INT < 33) return
        val memory = getSharedPreferences("remoteai.first_run", MODE_PRIVATE)
        // The flag is written before the prompt, so a refusal is never asked again.
        if (memory.getBoolean("notices_asked", false)) return
        memory.edit().putBoolean("notices_asked", true).apply()
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTICES)
        }
    }

    // The last saved profile is shown until a fresh one arrives.
    private fun loadCachedProfile() {
        val saved = getSharedPreferences("remoteai.profile", MODE_PRIVATE)
        // Restores only the fields that fetchProfile writes. planExhausted, deviceState and
        // deviceLimit keep their defaults.
        profileName = saved.getString("name", "") ?: ""
        profileEmail = saved.getString("email", "") ?: ""
        deviceName = saved.getString("device", "") ?: ""
        planName = saved.getString("plan_name", "") ?: ""
        callsUsed = saved.getInt("calls_used", 0)
        callsLimit = saved.getInt("calls_limit", -1)
        manageUrl = saved.getString("manage_url", "") ?: ""
    }

    private fun fetchProfile() {
        // One profile read at a time.
        if (profileLoadActive) return
        val token = vault.get() ?: return
        profileLoadActive = true
        // Stamped before the call, so the refresh loop's gap counts from the start of the read.
        lastProfileAt = SystemClock.elapsedRealtime()
        worker.execute {
        try {
            val profile = CloudApi.getProfile(token)
            val account = profile.getJSONObject("account")
            val device = profile.getJSONObject("device")
            val plan = profile.optJSONObject("plan")
            // org.json's optString returns the text "null" for a JSON null, so that text is turned
            // into an empty string.
            val displayName = account.optString("display_name").takeUnless {
                it == "null"
            }.orEmpty()
            val email = account.optString("email").takeUnless {
                it == "null"
            }.orEmpty()
            val pairedName = device.optString("name").takeUnless {
                it == "null"
            }.orEmpty()
            // A missing plan or a null limit is stored as -1, which means no monthly cap.
            val cachedLimit = plan?.takeIf { !it.isNull("tool_calls_limit") }
                ?.optInt("tool_calls_limit", -1) ?: -1
            // The cache is written before the fields change, so a later start shows these values
            // first.
            getSharedPreferences("remoteai.profile", MODE_PRIVATE)
                .edit()
                .putString("name", displayName)
                .putString("email", email)
                .putString("device", pairedName)
                .putString("plan_name", plan?.optString("plan_name").orEmpty())
                .putInt("calls_used", plan?.optInt("tool_calls_used") ?: 0)
                .putInt("calls_limit", cachedLimit)
                .putString("manage_url", plan?.optString("manage_url").orEmpty())
                .apply()
            runUi {
                profileName = displayName
                profileEmail = email
                deviceName = pairedName
                planName = plan?.optString("plan_name").orEmpty()
                callsUsed = plan?.optInt("tool_calls_used") ?: 0
                callsLimit = cachedLimit
                planExhausted = plan?.optBoolean("exhausted") ?: false
                deviceState = plan?.optString("device_state", "active") ?: "active"
                deviceLimit = plan?.optInt("device_limit") ?: 0
                manageUrl = plan?.optString("manage_url").orEmpty()
                // Rebuilds only when a shown value actually changed.
                if (signature() != shownSignature) render()
            }
        } catch (error: Exception) {
            // A 401 is found by its text in the error message. The token check stops a second
            // failing read from resetting the pairing again.
            if (error.message?.contains("HTTP 401") == true) runUi {
                if (vault.get() != null) {
                    forgetPairing(); render(); beginPairing()
                }
            } else runUi {
                // Only the account summary failed to load; say so on HOME.
                if (currentScreen == Screen.HOME) {
                    note?.text = "Account details are not available right now."
                }
            }
        } finally { profileLoadActive = false } }
    }

    /**
     * Undoes everything tied to the pairing: the service, the token, waiting requests and deletes,
     * folder grants, sharing, the cached profile and the saved sign-in request. Callers then
     * render and call beginPairing.
     */
    private fun forgetPairing() {
        try {
            stopService(Intent(this, RemoteAgentService::class.java))
        } catch (_: Exception) { }
        vault.clear(); OwnerRequests.clear(this)
        PendingDelete.clear(this)
        try { PhoneFiles(this).removeAll() } catch (_: Exception) { }
        TvScreenCapture.stop()
        getSharedPreferences("remoteai.profile", MODE_PRIVATE).edit().clear().apply()
        pendingPrefs().edit().clear().apply()
        profileName = ""; profileEmail = ""; deviceName = ""; planName = ""
        callsUsed = 0; callsLimit = -1; planExhausted = false
        deviceState = "active"; deviceLimit = 0; manageUrl = ""
        loginUrl = null; loginNote = ""; renewals = 0
        currentScreen = Screen.LOGIN
    }

    private fun startAgent() {
        // A failed start is ignored here, and the status shown on screen stays as it was.
        try { startForegroundService(Intent(this, RemoteAgentService::class.java)) }
        catch (_: Exception) { }
    }

    // Runs on the UI thread, and not at all once the activity is destroyed.
    private fun runUi(block: () -> Unit) = runOnUiThread { if (alive) block() }

    @Deprecated("Back closes Settings and Phone control before it leaves the app")
    override fun onBackPressed() {
        if (currentScreen == Screen.SETTINGS || currentScreen == Screen.SHARE ||
            currentScreen == Screen.FILES || currentScreen == Screen.PERMISSIONS) {
            currentScreen = Screen.HOME; render()
        } else super.onBackPressed()
    }

    override fun onDestroy() {
        // alive is cleared first, so work already posted to the UI thread is dropped. Then the
        // loop and timeouts are removed, and the worker is interrupted, which ends a pairing poll.
        alive = false; main.removeCallbacksAndMessages(null); worker.shutdownNow()
        super.onDestroy()
    }

    companion object {
        /**
         * Intent actions that onCreate and onNewIntent match to open a screen or answer a request.
         */
        const val ACTION_SHARE_SETUP = "live.remoteai.phone.SHARE_SETUP"
        const val ACTION_FILES = "live.remoteai.phone.FILES"
        const val ACTION_OWNER_REQUEST = "live.remoteai.phone.OWNER_REQUEST"
        const val ACTION_CONFIRM_DELETE = "live.remoteai.phone.CONFIRM_DELETE"
        const val ACTION_PERMISSIONS = "live.remoteai.phone.PERMISSIONS"
        const val ACTION_ASK = "live.remoteai.phone.ASK"
        /**
         * Static and volatile so any thread can read it. onResume and onPause set it.
         */
        @Volatile var visible = false

        /** shareLocation's finish step: several providers and the timeout call it, and only the
         *  first call answers. */
        fun shareLocationFinish(
            done: AtomicBoolean, cancellation: CancellationSignal, listeners: ArrayList<LocationListener>,
            activity: MainActivity, last: Location?, manager: LocationManager, fresh: Location?,
        ) {
            // Every caller in shareLocation runs on the main thread (the main executor, the main
            // looper and the main handler), so this check-then-set runs one call at a time.
            if (done.get()) return
            done.set(true)
            // Cancelling stops pending getCurrentLocation requests, and removeUpdates drops the
            // single-update listeners used before Android 11.
            cancellation.cancel()
            for (listener in listeners) try { manager.removeUpdates(listener) } catch (_: Exception) { }
            // The timeout passes null, so the last known fix is answered then.
            if (activity.alive) activity.answerLocation(fresh ?: last)
        }
        private const val SITE = "https://vendor.example/download/"
        /**
         * Request codes matched in onActivityResult and onRequestPermissionsResult. Each must stay
         * distinct.
         */
        private const val REQUEST_SCREEN_SHARE = 652
        private const val REQUEST_FOLDER = 653
        private const val REQUEST_NOTICES = 651
        private const val REQUEST_CONTACT = 654
        private const val REQUEST_PHOTO = 655
        private const val REQUEST_LOCATION = 656
        private const val REQUEST_PERMISSION = 657
    }
}
