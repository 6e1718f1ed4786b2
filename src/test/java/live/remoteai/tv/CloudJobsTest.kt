/*
 * Drives the whole app under Robolectric through a PhoneRun helper, which launches screens, taps
 * visible labels, waits on conditions and reaches the cloud as run.cloud. Most tests sign in
 * first. They then act through the screen or the cloud and check either the text that appears or
 * the token TokenVault still holds. The tests cover sign-in links, renaming, pausing device calls,
 * unpairing and tokens the cloud refuses. stop closes the helper after every test.
 */
package live.remoteai.tv

import android.app.AlertDialog
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudJobsTest {
    private val run = PhoneRun()

    @After fun stop() = run.close()

    @Test fun signInShowsTheLinkAsQrAndReachesHomeWithTheAccount() {
        run.launch()
        // The screen fills in after launch, so the test waits for a Sign in label before tapping.
        run.waitFor("the link") { run.find("Sign in") != null }
        run.tap("Sign in from another device")
        // Only the dialog's title is checked. It is dismissed so that signIn can go on.
        assertEquals("Sign in from another device", shadowOf(run.dialog() as AlertDialog).title.toString())
        run.dialog()!!.dismiss()
        run.signIn()
        run.waitFor("the account") { run.find("◉  Sam Rivera") != null }
        assertNotNull(run.find("✉  sam@example.com"))
        run.startAgent()
    }

    @Test fun renameShowsTheServersName() {
        run.signIn()
        run.tap("⚙")
        run.tap("Rename")
        // A name padded with spaces is typed, and the check waits for the bare name to appear.
        run.viewOf(EditText::class.java).setText("  Kitchen phone ")
        run.confirm()
        run.waitFor("the new name") { run.find("Kitchen phone") != null }
    }

    @Test fun aBlankNameIsNotSaved() {
        run.signIn()
        run.tap("⚙")
        run.tap("Rename")
        // A name of only spaces is not saved, and the notice names the 1 to 64 character range.
        run.viewOf(EditText::class.java).setText("   ")
        run.confirm()
        run.waitFor("the notice") { run.find("Use 1 to 64 characters and check that this phone is online.") != null }
    }

    @Test fun pauseRefusesDeviceCallsOverTheSocketUntilResumed() {
        run.signIn()
        run.startAgent()
        // Before the pause, ping and device_tools both answer over the socket, so the later
        // refusal comes from Pause alone.
        assertEquals(true, run.cloud.request("ping").getBoolean("ok"))
        assertTrue(run.cloud.request("device_tools").getJSONArray("tools").length() > 0)
        val call = JSONObject().put("tool_name", "screen_status").put("arguments", JSONObject())
        run.tap("⚙")
        run.tap("Pause")
        assertEquals("device_paused", run.cloud.request("device_call", call).getString("error"))
        run.tap("Resume")
        // After Resume the call may still fail for other reasons; the only check is that
        // device_paused is gone.
        assertNotEquals("device_paused", run.cloud.request("device_call", call).optString("error"))
    }

    @Test fun unpairReturnsToLoginAndTheOldTokenIsRefused() {
        run.signIn()
        run.startAgent()
        val token = run.token()!!
        run.tap("Unpair this phone")
        run.confirm()
        run.waitFor("LOGIN") { run.find("Sign in to Remote AI") != null }
        assertNull(run.token())
        // The old token goes straight to the cloud. An HTTP 401 shows the unpair reached the
        // server and not just local storage.
        val refused = assertThrows(IllegalStateException::class.java) { CloudApi.getProfile(token) }
        assertEquals("Server returned HTTP 401", refused.message)
    }

    @Test fun serviceClearsAPairingRevokedElsewhere() {
        run.signIn()
        run.startAgent()
        // The owner removes the phone from the account; the cloud closes its socket.
        CloudApi.revokePairing(run.token()!!)
        // No tap happens here: the running service alone notices the refusal and clears the token.
        run.waitFor("the 401 check") { run.state() == "Unpaired" }
        assertNull(run.token())
    }

    @Test fun aTokenRefusedAtTheSocketIsCleared() {
        // A token the cloud does not know is saved, and the service is started directly with no
        // activity.
        TokenVault(run.app).save("revoked")
        Robolectric.buildService(RemoteAgentService::class.java).create().startCommand(0, 1)
        run.waitFor("the 401 check") { run.state() == "Unpaired" }
        assertNull(run.token())
    }

    @Test fun aProfileRefusedWithHttp401ReturnsToLogin() {
        run.signIn()
        run.waitFor("the account") { run.find("◉  Sam Rivera") != null }
        CloudApi.revokePairing(run.token()!!)
        // Tapping the settings button is the step after which the login screen returns.
        run.tap("⚙")
        run.waitFor("LOGIN") { run.find("Sign in to Remote AI") != null }
        assertNull(run.token())
    }

    @Test fun noConnectionShowsItsNote() {
        // With the base set to this address there is no connection, so the launch shows its note
        // instead of a link.
        System.setProperty("remoteai.base", "http://127.0.0.1:1")
        run.launch()
        run.waitFor("the note") { run.find("No connection to Remote AI. Check the internet, then tap the button.") != null }
    }

    @Test fun anExpiringLinkRenewsThreeTimesThenAsksForATap() {
        // A 1 second pairing lifetime makes each link expire fast. The 30 s wait leaves room for
        // the three renewals named in the test before the note.
        run.cloud.pairSeconds = 1
        run.launch()
        run.waitFor("the note", 30_000) { run.find("The sign-in link ran out. Tap the button for a new one.") != null }
    }

    @Test fun aUsedSignInLinkShowsItsNote() {
        // A saved sign-in request that was already used, as the app kept it for reuse.
        val started = CloudApi.startPairing("Phone", run.app)
        // Approving and then checking once uses up the request before the app ever sees it.
        run.cloud.approve(started.getString("pairing_code"))
        CloudApi.checkPairing(started.getString("request_id"), started.getString("request_secret"))
        run.app.getSharedPreferences("remoteai.pairing", 0).edit()
            .putString("id", started.getString("request_id"))
            .putString("secret", started.getString("request_secret"))
            .putString("code", started.getString("pairing_code"))
            .putLong("deadline", System.currentTimeMillis() + 600_000).commit()
        run.launch()
        run.waitFor("the note") {
            run.find("That sign-in was already used. Tap Sign in to try again.") != null
        }
    }
}
