// The start, not a test: runs the app under Robolectric as a phone would, with the cloud stand-in
// (CloudStandIn) and the documents-provider stand-in (DiskDocumentsProvider) on target/run/storage.
// Surefire's default patterns do not pick this class; run it with
//   mvn -q test -Dtest=RunApp -Dcalls=calls.example.jsonl
package live.remoteai.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import java.io.File
import java.time.Duration
import live.remoteai.tv.PhoneRun
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class RunApp {
    @Test fun run() {
        val out = File("target/run").apply { mkdirs() }
        val folder = DiskDocumentsProvider.install(File(out, "storage"))
        PhoneRun().use { phone ->
            phone.signIn()
            phone.startAgent()
            println("Phone online at ${phone.cloud.base}")
            // The owner adds a folder: Settings, Folders, Add a folder, and the picker hands it back.
            phone.tap("⚙"); phone.tap("Folders"); phone.tap("Add a folder")
            val picker = shadowOf(phone.activity).nextStartedActivityForResult
            shadowOf(phone.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(folder))
            phone.tap("Back")
            for (line in File(System.getProperty("calls", "calls.example.jsonl")).readLines()) {
                if (line.isBlank()) continue
                val call = JSONObject(line)
                println("> $line")
                println("< ${phone.cloud.request(call.getString("method"), call.optJSONObject("params"))}")
            }
            // A minute on, the screen has refreshed the profile with the calls used.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(65))
            phone.waitFor("the profile") {
                phone.views().any { it.contentDescription?.startsWith("${phone.cloud.callsUsed} of") == true }
            }
            val screen = phone.activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen: ${File(out, "screen.png")}")
        }
    }
}
