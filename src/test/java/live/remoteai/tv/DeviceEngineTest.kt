/*
 * Calls DeviceEngine's tools with JSON arguments and checks three things: the answers, the files
 * left in a temporary Documents folder, and how the owner is asked. setUp shares that folder
 * through PhoneFiles, then readies the engine with onAgentStart and then prepare. behind marks
 * MainActivity as not visible, so owner requests go to a notification. noticeAction reads that
 * notification's intent action, and failure asserts an answer is not ok and returns its error
 * code. Tests cover the tool list, file work, document formats, pictures, screen sharing, ringing,
 * owner asks, links, do not disturb and error answers.
 */
package live.remoteai.tv

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import live.remoteai.stubs.DiskDocumentsProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DeviceEngineTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The getter fetches the application anew on each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var engine: DeviceEngine
    private lateinit var docs: File

    @Before fun setUp() {
        docs = File(tmp.root, "Documents")
        // Files written under docs appear under the shared folder name Documents, as paths such as
        // Documents/notes.txt.
        PhoneFiles(app).add(DiskDocumentsProvider.install(tmp.root))
        // As RemoteAgentService joins it: onAgentStart on the start command, prepare before the socket.
        engine = DeviceEngine(app).apply { onAgentStart(); prepare() }
    }

    /**
     * Each test starts with the app in the background. withTheAppInFrontTheOwnersScreenOpensAtOnce
     * sets it to true itself.
     */
    @Before fun behind() { MainActivity.visible = false }

    /**
     * The pairs become the JSON arguments. With no pairs the tool gets an empty object, which is
     * how the tool-list test probes each name.
     */
    private fun call(name: String, vararg args: Pair<String, Any>) = engine.call(name, JSONObject(mapOf(*args)))

    /** The action the owner notification's tap opens MainActivity with, if one is posted. */
    private fun noticeAction(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(OwnerRequests.NOTIFICATION_ID)?.let { shadowOf(it.contentIntent).savedIntent.action }

    private fun failure(answer: JSONObject): String {
        // A missing ok counts as true here, so an answer passes only if it says ok false. The
        // whole answer is the assertion message otherwise.
        assertFalse(answer.toString(), answer.optBoolean("ok", true))
        return answer.getString("error")
    }

    @Test fun deviceToolsListsEachToolWithItsArguments() {
        val tools = engine.inventory().getJSONArray("tools")
        val byName = (0 until tools.length()).associate { tools.getJSONObject(it).let { t -> t.getString("name") to t } }
        // Equal sizes prove that no tool name is listed twice.
        assertEquals(tools.length(), byName.size)
        val pdf = byName.getValue("read_pdf")
        // read_pdf takes three arguments, of which only path is required.
        assertEquals(setOf("path", "first_page", "pages"), pdf.getJSONObject("arguments").keys().asSequence().toSet())
        assertEquals("[\"path\"]", pdf.getJSONArray("required").toString())
        // Every listed tool is one the engine knows.
        byName.keys.forEach { assertTrue(it, call(it).optString("error") != "unknown_tool") }
    }

    @Test fun filesAreWrittenReadMovedAndDeletedOnlyByTheOwner() {
        assertEquals("Documents/notes.txt", call("write_file", "path" to "Documents/notes.txt", "text" to "milk\neggs")
            .getString("path"))
        // The newline in the text survives the write and read round trip.
        assertEquals("milk\neggs", call("read_file", "path" to "Documents/notes.txt").getString("text"))
        call("copy_file", "path" to "Documents/notes.txt", "to_path" to "Documents/copy.txt")
        // The move target's folder is made on disk before the move.
        File(docs, "old").mkdir()
        assertEquals("Documents/old/notes.txt",
            call("move_file", "path" to "Documents/notes.txt", "to_path" to "Documents/old/notes.txt").getString("path"))
        val entries = call("list_files", "path" to "Documents").getJSONArray("entries")
        // After the move notes.txt is gone from Documents, leaving the folder and the copy, in
        // that order.
        assertEquals(listOf("old", "copy.txt"), (0 until entries.length()).map { entries.getJSONObject(it).getString("name") })

        // Deleting does not remove the file. The answer says deleted is false, the file stays, the
        // path waits in PendingDelete, and the notification opens the confirm-delete screen.
        val asked = call("delete_file", "path" to "Documents/copy.txt")
        assertFalse(asked.getBoolean("deleted"))
        assertTrue(File(docs, "copy.txt").exists())
        assertEquals("Documents/copy.txt" to false, PendingDelete.waiting(app))
        assertEquals(MainActivity.ACTION_CONFIRM_DELETE, noticeAction())
    }

    @Test fun withNoFolderTheOwnerIsAskedForOne() {
        // With every shared folder removed, listing folders fails and the owner is sent to the
        // files screen.
        PhoneFiles(app).removeAll()
        assertEquals("no_folders", failure(call("list_folders")))
        assertEquals(MainActivity.ACTION_FILES, noticeAction())
    }

    @Test fun rtfAndSpreadsheetsAreReadAsText() {
        File(docs, "cafe.rtf").writeText("""{\rtf1\ansi{\fonttbl{\f0 Arial;}}\f0 Caf\u233?\par Stra\u223\'3fe}""")
        assertEquals("Café\nStraße", call("read_file", "path" to "Documents/cafe.rtf").getString("text"))
        // A spreadsheet leaves empty cells out; each cell's reference keeps its column.
        java.util.zip.ZipOutputStream(File(docs, "sums.xlsx").outputStream()).use {
            // Only the first sheet's XML is packed. The text cell is inline, so no shared strings
            // are needed.
            it.putNextEntry(java.util.zip.ZipEntry("xl/worksheets/sheet1.xml"))
            it.write("""<worksheet><sheetData><row r="1"><c r="A1" t="inlineStr"><is><t>name</t></is></c>
                <c r="C1"><v>9</v></c></row></sheetData></worksheet>""".toByteArray())
        }
        // A1 and C1 are two columns apart, so the empty B1 still takes its tab: name, tab, tab, 9.
        assertEquals("--- Sheet 1 ---\nname\t\t9", call("read_file", "path" to "Documents/sums.xlsx").getString("text").trim())
    }

    @Test fun pdfsAreReadAndMerged() {
        // PDFBox on Android needs its resources loaded before the Helvetica font can be used.
        PDFBoxResourceLoader.init(app)
        listOf("a", "b").forEach { name ->
            PDDocument().use { doc ->
                repeat(2) { n ->
                    val page = PDPage().also { doc.addPage(it) }
                    PDPageContentStream(doc, page).use {
                        it.beginText(); it.setFont(PDType1Font.HELVETICA, 12f); it.newLineAtOffset(72f, 700f)
                        // Each page carries its own text (a1, a2, b1, b2), so the checks can tell
                        // pages apart.
                        it.showText("Sheet $name${n + 1}"); it.endText()
                    }
                }
                doc.save(File(docs, "$name.pdf"))
            }
        }
        // A first_page of 2 with pages set to 1 reads only the second page.
        val read = call("read_pdf", "path" to "Documents/a.pdf", "first_page" to 2, "pages" to 1)
        assertTrue(read.getString("text"), "Sheet a2" in read.getString("text"))
        assertFalse("Sheet a1" in read.getString("text"))
        val merged = call("merge_pdfs", "paths" to JSONArray(listOf("Documents/a.pdf", "Documents/b.pdf")),
            "to_path" to "Documents/both")
        // The target had no extension, and the answer's path gains .pdf.
        assertEquals("Documents/both.pdf", merged.getString("path"))
        // Two files of two pages each merge into four pages.
        assertEquals(4, PDDocument.load(File(docs, "both.pdf")).use { it.numberOfPages })
        // createPdf draws with Android's PdfDocument, which Robolectric lacks: its input check runs.
        assertEquals("Give the text, or pictures, to put in the PDF",
            call("create_pdf", "path" to "Documents/empty.pdf").getString("message"))
    }

    /**
     * Native graphics make Bitmap encode and decode real pixels, so the written picture's size can
     * be measured.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun aPictureIsResized() {
        File(docs, "cat.png").outputStream().use {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val answer = call("resize_image", "path" to "Documents/cat.png", "max_width" to 100)
        // A 400 by 300 picture scaled to width 100 keeps its ratio: 300 × 100 / 400 = 75. That
        // size goes into the new file's name.
        assertEquals("Documents/cat-100x75.png", answer.getString("path"))
        val made = BitmapFactory.decodeFile(File(docs, "cat-100x75.png").path)
        assertEquals(100 to 75, made.width to made.height)
    }

    @Test fun aFrameWhileSharingIsOffAsksTheOwnerToShare() {
        val answer = call("screen_frame")
        // The answer also says sharing is inactive, and the owner is pointed to sharing setup.
        assertEquals("screen_sharing_off", failure(answer))
        assertFalse(answer.getBoolean("screen_sharing_active"))
        assertEquals(MainActivity.ACTION_SHARE_SETUP, noticeAction())
    }

    @Test fun thePhoneRingsUntilStopped() {
        // The default alarm sound is registered as 5,000 ms long and ready with no delay, so the
        // player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            ShadowMediaPlayer.MediaInfo(5000, 0))
        assertTrue(call("ring", "seconds" to 20).getBoolean("ringing"))
        // was_ringing true shows the ring was still going when stopped.
        assertTrue(call("stop_ringing").getBoolean("was_ringing"))
    }

    @Test fun anAskReturnsTheOwnersAnswerOnceGiven() {
        // The first call asks the owner, and the ask waits in OwnerAsks under contact.
        assertTrue(call("pick_contact").getBoolean("owner_asked"))
        assertEquals(MainActivity.ACTION_ASK, noticeAction())
        assertEquals("contact", OwnerAsks.waiting(app)?.first)
        // A second call while the ask is open does not ask again.
        assertFalse(call("pick_contact").has("owner_asked"))
        OwnerAnswers.save(app, "contact", JSONObject().put("name", "Ada").put("number", "555"))
        // Once an answer is saved under contact, the same call returns it.
        assertEquals("Ada", call("pick_contact").getString("name"))
    }

    @Test fun aLinkOpensWhenTheOwnerReleasesIt() {
        assertTrue(call("open_link", "url" to "https://example.com/a").getBoolean("requested"))
        assertEquals(MainActivity.ACTION_OWNER_REQUEST, noticeAction())
        // The owner taps: MainActivity takes the request and opens it.
        System.setProperty("remoteai.base", "http://127.0.0.1:1")
        TokenVault(app).save("token")
        // The activity is opened with the owner-request action, as the notification's tap would
        // open it.
        val screen = Robolectric.buildActivity(MainActivity::class.java, Intent(MainActivity.ACTION_OWNER_REQUEST)).setup().get()
        val released = shadowOf(screen).nextStartedActivity
        // The released request leaves as a VIEW intent carrying the same URL.
        assertEquals(Intent.ACTION_VIEW to "https://example.com/a", released.action to released.dataString)
    }

    @Test fun withTheAppInFrontTheOwnersScreenOpensAtOnce() {
        // With the app in front no notification is posted. The ask screen starts at once with the
        // new-task flag that starting from a non-activity context needs.
        MainActivity.visible = true
        call("share_location")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity.ACTION_ASK, opened.action)
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertNull(noticeAction())
    }

    @Test fun doNotDisturbNeedsTheOwnersPermission() {
        val manager = app.getSystemService(NotificationManager::class.java)
        // Without notification policy access the tool fails, and the owner is sent to the
        // permissions screen.
        assertEquals("permission_needed", failure(call("do_not_disturb", "on" to true)))
        assertEquals(MainActivity.ACTION_PERMISSIONS, noticeAction())
        shadowOf(manager).setNotificationPolicyAccessGranted(true)
        assertTrue(call("do_not_disturb", "on" to true).getBoolean("do_not_disturb"))
        // Turning do not disturb on sets the priority-only interruption filter.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, manager.currentInterruptionFilter)
    }

    @Test fun missingPermissionUnknownToolAndMissingArgumentAnswerErrors() {
        // Three tools fail for different reasons: calendar_events lacks its permission,
        // find_contact lacks its argument, and format_phone is no tool. The missing file is
        // reported through message.
        assertEquals("permission_needed", failure(call("calendar_events")))
        assertEquals("missing_argument", failure(call("find_contact")))
        assertEquals("unknown_tool", failure(call("format_phone")))
        assertEquals("'Documents/none.txt' does not exist", call("read_file", "path" to "Documents/none.txt").getString("message"))
    }
}
