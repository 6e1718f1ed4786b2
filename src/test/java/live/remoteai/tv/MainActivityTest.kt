/*
 * Opens MainActivity under Robolectric with an intent action and checks what it shows and does.
 * The tests cover the sign-in screen, a permission row that turns on once Android grants, and a
 * location ask answered by the first GPS fix only. noCloud sets a base address with no connection
 * before each test. launch saves a token before building the activity.
 */
package live.remoteai.tv

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before fun noCloud() { System.setProperty("remoteai.base", "http://127.0.0.1:1") }

    /**
     * launchShowsSignIn builds the activity without this saved token and gets the sign-in screen.
     */
    private fun launch(action: String? = null): MainActivity {
        TokenVault(context).save("device-token")
        return Robolectric.buildActivity(MainActivity::class.java, Intent(action)).setup().get()
    }

    @Test fun launchShowsSignIn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(textsOn(activity).contains("Sign in to Remote AI"))
    }

    @Test fun permissionRowTurnsOnOnceAndroidGrants() {
        val activity = launch(MainActivity.ACTION_PERMISSIONS)
        assertTrue(textsOn(activity).contains("Off. Read your coming events."))
        // Allow requests READ_CALENDAR. The test then grants it and feeds the result to
        // onRequestPermissionsResult by hand.
        viewsUnder(activity.window.decorView).filterIsInstance<Button>().first { it.text == "Allow" }.performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.READ_CALENDAR, asked.requestedPermissions.single())
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CALENDAR)
        // The row reads On only after the permission result arrives.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        assertTrue(textsOn(activity).contains("On. Read your coming events."))
    }

    @Test fun sharedLocationAnswersTheFirstFixOnce() {
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = context.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The saved location ask makes ACTION_ASK show a dialog, and its positive button starts
        // listening for fixes.
        OwnerAsks.save(context, "location", "where this phone is", "")
        launch(MainActivity.ACTION_ASK)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        fun fix(latitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; longitude = 8.5; time = System.currentTimeMillis()
        }
        shadowOf(manager).simulateLocation(fix(47.1))
        // Idling the main looper delivers the simulated fix.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(OwnerAsks.waiting(context))
        assertEquals(47.1, OwnerAnswers.take(context, "location")!!.getDouble("latitude"), 0.0)
        shadowOf(manager).simulateLocation(fix(48.2))
        shadowOf(Looper.getMainLooper()).idle()
        // A second fix leaves nothing to take, because the first fix closed the ask and its answer
        // was already taken.
        assertNull(OwnerAnswers.take(context, "location"))
    }
}
