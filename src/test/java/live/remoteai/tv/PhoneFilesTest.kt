/*
 * Tests PhoneFiles and the MainActivity screens that use it, against a documents tree served from
 * a temporary folder whose Documents directory is the shared folder Documents. Paths name a shared
 * folder, then the path inside it. The checks are that paths stay inside shared folders, that
 * writes, copies and moves keep every file, and that the files, delete-review and photo-ask
 * screens update PhoneFiles, PendingDelete and OwnerAsks. tap and answer idle the main looper
 * after each click. refused returns an IllegalArgumentException's message.
 */
package live.remoteai.tv

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.widget.TextView
import java.io.File
import live.remoteai.stubs.DiskDocumentsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PhoneFilesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var tree: android.net.Uri
    private lateinit var docs: File

    @Before fun setUp() {
        System.setProperty("remoteai.base", "http://127.0.0.1:1")
        tree = DiskDocumentsProvider.install(tmp.root)
        docs = File(tmp.root, "Documents")
    }

    private fun launch(action: String) = Robolectric.buildActivity(
        MainActivity::class.java, Intent(app, MainActivity::class.java).setAction(action),
    ).also { TokenVault(app).save("token") }.setup()

    private fun tap(a: Activity, label: String) {
        // The first view with a matching label is clicked; a repeated label would hit the earlier
        // one.
        viewsUnder(a.window.decorView).first { (it as? TextView)?.text?.toString() == label }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun answer(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun refused(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block).message

    @Test fun filesScreenAddsAndRemovesAFolder() {
        val activity = launch(MainActivity.ACTION_FILES).get()
        tap(activity, "Add a folder")
        // Add a folder starts the system tree picker, and the result handed back is the test tree.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.action)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(tree))
        assertTrue("Documents" in textsOn(activity))
        tap(activity, "Remove")
        // Remove asks first, and only the positive answer removes the folder.
        answer(DialogInterface.BUTTON_POSITIVE)
        assertFalse("Documents" in textsOn(activity))
        assertTrue(PhoneFiles(app).folders().isEmpty())
    }

    @Test fun deleteReviewDeletesOrKeeps() {
        PhoneFiles(app).add(tree)
        val a = File(docs, "a.txt").apply { writeText("a") }
        val b = File(docs, "b.txt").apply { writeText("b") }
        PendingDelete.save(app, "Documents/a.txt", false)
        val controller = launch(MainActivity.ACTION_CONFIRM_DELETE)
        answer(DialogInterface.BUTTON_POSITIVE)
        // The delete runs on the activity's worker thread.
        for (i in 0 until 250) { if (!a.exists()) break; Thread.sleep(20) }
        assertFalse(a.exists())
        PendingDelete.save(app, "Documents/b.txt", false)
        // A new intent on the running activity shows the next review.
        controller.newIntent(Intent(MainActivity.ACTION_CONFIRM_DELETE))
        // The negative answer keeps b.txt and still clears the pending delete.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(b.exists())
        assertNull(PendingDelete.waiting(app))
    }

    @Test fun aPhotoAskSavesTheCamerasPictureIntoTheFolder() {
        PhoneFiles(app).add(tree)
        // The photo ask names Documents as its target, so the camera writes its output there.
        OwnerAsks.save(app, "photo", "Take a photo into Documents", "Documents")
        val activity = launch(MainActivity.ACTION_ASK).get()
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION") val target = camera.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The test writes 64 bytes where the camera would. The file at the answered path must hold
        // all 64.
        app.contentResolver.openOutputStream(target)!!.use { it.write(ByteArray(64) { 7 }) }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent())
        val path = OwnerAnswers.take(app, "photo")!!.getString("path")
        assertEquals(64L, PhoneFiles(app).existingFile(path).size)
        assertNull(OwnerAsks.waiting(app))
    }

    @Test fun pathsStayInsideSharedFolders() {
        val files = PhoneFiles(app).apply { add(tree) }
        // A path's first part must name a shared folder.
        assertEquals("No folder named 'Music' is shared with Remote AI", refused { files.find("Music/a.mp3") })
        // A .. that climbs out of the shared folder is refused.
        assertEquals("'Documents/../x' is outside the folders shared with Remote AI",
            refused { files.existingFile("Documents/../x") })
        // Spaces, a backslash and a trailing slash are tidied, so the lookup reaches
        // Documents/none.txt and fails only because the file does not exist.
        assertEquals("'Documents/none.txt' does not exist", refused { files.existingFile(" Documents\\none.txt/ ") })
    }

    @Test fun writeMoveAndCopyKeepEveryFile() {
        val files = PhoneFiles(app).apply { add(tree); add(DiskDocumentsProvider.tree("Backup")) }
        // writeText returns a pair whose first item is the path. A second write to the same path
        // replaces the text.
        assertEquals("Documents/n.txt", files.writeText("Documents/n.txt", "one").first)
        files.writeText("Documents/n.txt", "two")
        assertEquals("two", File(docs, "n.txt").readText())
        // newFile picks the next free name by adding (1) before the extension.
        assertEquals("Documents/n (1).txt", files.newFile("Documents/n.txt").first)
        assertEquals("'Documents/n (1).txt' already exists",
            refused { files.copy("Documents/n.txt", "Documents/n (1).txt") })
        File(docs, "sub").mkdir()
        assertEquals("Documents/sub/m.txt", files.move("Documents/n.txt", "Documents/sub/m.txt"))
        // Copies and moves also work between the two shared folders.
        assertEquals("Backup/c.txt", files.copy("Documents/sub/m.txt", "Backup/c.txt"))
        assertEquals("Documents/d.txt", files.move("Backup/c.txt", "Documents/d.txt"))
        // d.txt was moved in from Backup, and n.txt is gone after its own move.
        assertEquals(listOf("sub", "d.txt", "n (1).txt"), files.list("Documents").map { it.name })
        assertEquals("two", File(docs, "d.txt").readText())
        assertEquals("two", File(docs, "sub/m.txt").readText())
    }

    @Test fun workingCopyRefusesAFileOverTheLimit() {
        val files = PhoneFiles(app).apply { add(tree) }
        // One byte over 1 MB, or 1,048,577 bytes, is refused. The message names the file without
        // its folder.
        File(docs, "big.bin").writeBytes(ByteArray(1024 * 1024 + 1))
        assertEquals("'big.bin' is larger than 1 MB",
            refused { files.workingCopy(files.existingFile("Documents/big.bin"), 1024 * 1024) })
    }
}
