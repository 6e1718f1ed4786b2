/*
 * Turns a tool name and its JSON arguments from the cloud into a JSON answer. The call method
 * first checks that a folder is shared, then run dispatches by name to PhoneFiles, PhoneDocuments,
 * screen capture, sound, calendar, contacts and settings code. The typed argument readers throw
 * exceptions that call turns into error codes. Actions that need the owner save their details with
 * PendingDelete, OwnerAsks or OwnerRequests before askOwner opens MainActivity with a matching
 * action. The tool list that inventory reports comes from TOOLS, so each name there needs a branch
 * in run.
 */
package live.remoteai.tv

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.Settings
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

/**
 * The device tools the cloud calls through the agent socket. Each tool answers a JSONObject; a
 * tool that fails answers {"ok": false, "error": ..., "message": ...}. Whatever needs the owner
 * (a delete, an ask, opening something, a permission, a folder, screen sharing) is put to them
 * by the owner notification, or at once when the app is in front.
 */
class DeviceEngine(private val context: Context) {
    /**
     * Both are built on first use, so tools that touch no files never create them. documents is
     * given this same PhoneFiles instance.
     */
    private val files by lazy { PhoneFiles(context) }
    private val documents by lazy { PhoneDocuments(context, files) }

    /** A required argument that was not given. */
    private class Missing(val name: String) : IllegalArgumentException("Give $name")

    /** The channel of the owner notification; creating it again changes nothing. */
    fun onAgentStart() {
        /**
         * askOwner posts on this CHANNEL id, so this should run before the first ask.
         * IMPORTANCE_HIGH lets the owner notification appear as a heads-up.
         */
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Requests from your AI assistant", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    /** pdfbox loads its resources once before the first PDF is read, created or merged. */
    fun prepare() {
        // The application context is passed so the loader is not tied to a shorter-lived context.
        PDFBoxResourceLoader.init(context.applicationContext)
    }

    fun onConnected(token: String) {
        // Hands the token from the connection straight to CloudApi; nothing is kept here.
        CloudApi.bindExistingDevice(context, token)
    }

    /**
     * Describes every TOOLS entry to the cloud. Each argument spec becomes an entry with a type
     * and description, and its name joins required unless it is optional. For example,
     * "offset?:integer:Character to start at; the answer's next_offset" gives arguments.offset
     * with type integer and adds nothing to required.
     */
    fun inventory(): JSONObject {
        val list = JSONArray()
        TOOLS.forEach { (name, description, arguments) ->
            val args = JSONObject()
            val required = JSONArray()
            arguments.forEach { spec ->
                // "name:type:description"; a name ending in ? is optional.
                val (key, type, about) = spec.split(":", limit = 3)
                val optional = key.endsWith("?")
                args.put(key.removeSuffix("?"), JSONObject().put("type", type).put("description", about))
                if (!optional) required.put(key)
            }
            list.put(JSONObject().put("name", name).put("description", description)
                .put("arguments", args).put("required", required))
        }
        // count repeats the number of tools so the caller need not count the array.
        return JSONObject().put("ok", true).put("tools", list).put("count", list.length())
    }

    /**
     * The only public way to run a tool. Missing is caught before IllegalArgumentException because
     * it is a subclass of it, so swapping the two catches would turn every missing_argument into
     * invalid_argument. Any other exception is not caught here and reaches the caller.
     */
    fun call(name: String, arguments: JSONObject): JSONObject = try {
        // list_folders is in FOLDER_TOOLS too, so while nothing is shared even listing folders
        // prompts the owner to pick one and answers no_folders.
        if (name in FOLDER_TOOLS && files.folders().isEmpty()) {
            askOwner(MainActivity.ACTION_FILES, "Choose a folder for your AI assistant",
                "Your AI assistant asks to use files. Tap to choose which folders it may use.")
            error("no_folders", "The owner has not shared any folder yet. They were asked on the phone to choose one; try again after they have.")
        } else run(name, arguments)
    } catch (e: Missing) {
        error("missing_argument", "The argument '${e.name}' is needed for $name.")
    } catch (e: IllegalArgumentException) {
        error("invalid_argument", e.message ?: "That is not something $name can do.")
    } catch (e: SecurityException) {
        // Content providers and settings calls throw SecurityException when access is refused; it
        // becomes permission_denied rather than escaping.
        error("permission_denied", "Android did not allow this: ${e.message ?: name}")
    }

    /**
     * Each branch reads its arguments as it builds the helper call and answers that helper's JSON
     * unchanged. A name with no branch answers unknown_tool.
     */
    private fun run(name: String, a: JSONObject): JSONObject = when (name) {
        // Files
        "list_folders" -> JSONObject().put("folders", JSONArray(files.folders().map { it.first }))
        "list_files" -> {
            val path = text(a, "path")
            val entries = JSONArray()
            files.list(path).forEach {
                entries.put(JSONObject().put("name", it.name).put("folder", it.folder)
                    .put("size", it.size).put("modified", it.modified).put("mime_type", it.mime))
            }
            // The path is echoed cleaned, so " Docs\\Work/ " comes back as "Docs/Work".
            JSONObject().put("path", files.clean(path)).put("entries", entries).put("count", entries.length())
        }
        "read_file" -> documents.extractText(text(a, "path"), int(a, "offset", 0))
        "write_file" -> {
            // blank = true lets write_file empty a file with "", while an absent or null text is
            // still refused. writeText returns the path it actually made, which can differ when
            // Android renames a new file.
            val (path, node) = files.writeText(text(a, "path"), text(a, "text", blank = true))
            JSONObject().put("path", path).put("size", node.size).put("written", true)
        }
        "move_file" -> JSONObject().put("path", files.move(text(a, "path"), text(a, "to_path"))).put("moved", true)
        "copy_file" -> JSONObject().put("path", files.copy(text(a, "path"), text(a, "to_path"))).put("copied", true)
        "delete_file" -> {
            val path = files.clean(text(a, "path"))
            // A path that does not exist is refused before the owner is disturbed.
            val node = files.find(path) ?: throw IllegalArgumentException("'$path' does not exist")
            // PhoneFiles.delete keeps a shared folder itself, so the owner is not asked for it.
            if ('/' !in path) throw IllegalArgumentException("'$path' is a shared folder. The owner removes it on the Files screen")
            // Nothing is deleted here. The path and whether it is a folder are saved for the
            // owner's decision, so the answer always reports deleted false.
            PendingDelete.save(context, path, node.folder)
            askOwner(MainActivity.ACTION_CONFIRM_DELETE, "Delete ${node.name}?",
                "Your AI assistant asks to delete $path. Tap to keep it or delete it.")
            JSONObject().put("path", path).put("deleted", false).put("owner_asked", true)
                .put("message", "The owner was asked on the phone to confirm. It is deleted only if they agree.")
        }
        // PDFs
        "read_pdf" -> documents.readPdf(text(a, "path"), int(a, "first_page", 1), int(a, "pages", 20))
        "create_pdf" -> documents.createPdf(text(a, "path"), a.optString("title", ""),
            a.optString("text", ""), paths(a, "pictures", required = false))
        "merge_pdfs" -> documents.mergePdfs(paths(a, "paths", required = true), text(a, "to_path"))
        // Pictures
        "read_image" -> documents.readImage(text(a, "path"), int(a, "page", 1))
        "resize_image" -> documents.resizeImage(text(a, "path"), int(a, "max_width", 0),
            int(a, "max_height", 0), a.optString("to_path", ""))
        "convert_image" -> documents.convertImage(text(a, "path"), text(a, "format"),
            int(a, "quality", 88), a.optString("to_path", ""))
        // Screen
        "screen_status" -> TvScreenCapture.status()
        "screen_frame" -> if (TvScreenCapture.active()) TvScreenCapture.frame() else {
            // With sharing off, the owner is prompted and the answer is the status object with ok
            // false and error screen_sharing_off added, not the plain error shape.
            askOwner(MainActivity.ACTION_SHARE_SETUP, "Share your screen?",
                "Your AI assistant asks to see the phone's screen. Tap to start screen sharing.")
            TvScreenCapture.status().put("ok", false).put("error", "screen_sharing_off")
                .put("message", "Screen sharing is off. The owner was asked on the phone to start it; ask again once they have.")
        }
        // Sound
        "ring" -> Ringer.start(context, int(a, "seconds", 30))
        "stop_ringing" -> Ringer.stop(context)
        "say" -> Speaker.say(context, text(a, "text"))
        // Asks
        "take_photo" -> {
            val folder = files.clean(text(a, "path"))
            // The ?.folder != true test refuses both a missing path and a file, so only an
            // existing folder reaches the ask.
            if (files.find(folder)?.folder != true) throw IllegalArgumentException("'$folder' is not a folder")
            // The cleaned folder is the ask's detail, so asking again for the same folder does not
            // prompt the owner twice.
            ask("photo", "Take a photo into $folder", folder)
        }
        "pick_contact" -> ask("contact", "Choose a contact to share", "")
        "share_location" -> ask("location", "Share this phone's location", "")
        // Open on the phone
        "list_apps" -> {
            val apps = JSONArray()
            // Each entry maps a package to its label, as launchable builds it.
            launchable().forEach { apps.put(JSONObject().put("name", it.value).put("package", it.key)) }
            JSONObject().put("apps", apps).put("count", apps.length())
        }
        "open_app" -> {
            val pkg = text(a, "package")
            // getLaunchIntentForPackage answers null when the package has no launcher entry, so
            // only packages that can be opened get past this.
            val launch = context.packageManager.getLaunchIntentForPackage(pkg)
                ?: throw IllegalArgumentException("No app '$pkg' can be opened on this phone; list_apps names those that can")
            // The label falls back to the package name when launchable has no entry for it.
            val label = launchable().firstOrNull { it.key == pkg }?.value ?: pkg
            request("Open $label", launch, false, null)
        }
        "open_link" -> {
            val link = Uri.parse(text(a, "url"))
            // The link is shown in the label as parsed and goes to ACTION_VIEW once the owner
            // taps.
            request("Open $link", Intent(Intent.ACTION_VIEW, link), false, null)
        }
        "share_file" -> {
            val path = files.clean(text(a, "path"))
            // existingFile refuses a missing path and a folder.
            val node = files.existingFile(path)
            request("Share ${node.name}", Intent(Intent.ACTION_SEND).setType(node.mime.ifBlank { "*/*" }), true, node.uri)
        }
        // The permission rows' tools
        "calendar_events" -> {
            val days = int(a, "days", 7)
            // The range is checked before the permission, so a bad days value is reported even
            // without calendar access.
            if (days !in 1..366) throw IllegalArgumentException("Give 1 to 366 days")
            // lacking answers the permission_needed error when READ_CALENDAR is not granted and
            // null otherwise, so ?: runs events only with the permission.
            lacking(Manifest.permission.READ_CALENDAR, "read the calendar") ?: events(days)
        }
        "find_contact" -> {
            // The name is read before the permission check, so a missing name is reported first.
            val wanted = text(a, "name")
            lacking(Manifest.permission.READ_CONTACTS, "find contacts") ?: contacts(wanted)
        }
        "set_brightness" -> {
            // The default of -1 lies outside 0..100, so an absent percent fails the range check;
            // isNull then tells it apart from an out-of-range number.
            val percent = int(a, "percent", -1)
            if (percent !in 0..100) throw if (a.isNull("percent")) Missing("percent")
                else IllegalArgumentException("Give the brightness as 0 to 100 percent")
            // canWrite reports whether the owner has allowed this app to change system settings.
            if (!Settings.System.canWrite(context)) needPermission("set the screen brightness") else {
                val resolver = context.contentResolver
                // Automatic brightness would overrule the value, so it is switched to manual.
                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                // Maps percent onto 0..255 with integer division: 100 gives 255, 50 gives 127 and
                // 1 gives 2.
                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, percent * 255 / 100)
                JSONObject().put("brightness_percent", percent).put("set", true)
            }
        }
        "do_not_disturb" -> {
            val on = bool(a, "on")
            // bool has already refused an absent or unreadable on before any system call.
            val manager = context.getSystemService(NotificationManager::class.java)
            // Policy access is checked first, so the owner is prompted instead of the filter
            // change being tried.
            if (!manager.isNotificationPolicyAccessGranted) needPermission("switch Do Not Disturb") else {
                // On means priority-only interruptions; off lets all interruptions through.
                manager.setInterruptionFilter(
                    if (on) NotificationManager.INTERRUPTION_FILTER_PRIORITY else NotificationManager.INTERRUPTION_FILTER_ALL
                )
                JSONObject().put("do_not_disturb", on)
            }
        }
        else -> error("unknown_tool", "There is no tool named '$name'. device_tools lists the tools.")
    }

    // -----------------------------------------------------------------
    // Arguments
    // -----------------------------------------------------------------

    private fun text(a: JSONObject, key: String, blank: Boolean = false): String {
        // An absent key and a JSON null both count as missing.
        if (a.isNull(key)) throw Missing(key)
        // Any value is turned into text, so 42 becomes "42".
        val value = a.opt(key).toString()
        // Blank text counts as missing unless blank is true.
        if (!blank && value.isBlank()) throw Missing(key)
        return value
    }

    /**
     * Absent or null gives the default. Numbers are truncated, so 2.9 gives 2. Text is trimmed and
     * parsed, so " 7 " gives 7, while "7.5" or "seven" throws.
     */
    private fun int(a: JSONObject, key: String, default: Int): Int = when (val value = a.opt(key)) {
        null, JSONObject.NULL -> default
        is Number -> value.toInt()
        else -> value.toString().trim().toIntOrNull()
            ?: throw IllegalArgumentException("$key must be a whole number")
    }

    /**
     * A boolean is used as it is. Text is trimmed and compared in lower case, so " TRUE " counts
     * as true, while "yes" or 1 throws.
     */
    private fun bool(a: JSONObject, key: String): Boolean = when (val value = a.opt(key)) {
        null, JSONObject.NULL -> throw Missing(key)
        is Boolean -> value
        else -> value.toString().trim().lowercase().toBooleanStrictOrNull()
            ?: throw IllegalArgumentException("$key must be true or false")
    }

    private fun paths(a: JSONObject, key: String, required: Boolean): List<String> {
        // When the key is absent or null, this throws Missing if the list is required and
        // otherwise returns an empty list.
        if (a.isNull(key)) if (required) throw Missing(key) else return emptyList()
        // A single string instead of an array is refused.
        val list = a.optJSONArray(key) ?: throw IllegalArgumentException("$key must be a list of paths")
        // Each element is turned into text as it is, so the paths are checked only by the helper
        // that uses them.
        return (0 until list.length()).map { list.get(it).toString() }
    }

    /**
     * The same shape every failing tool answers with.
     */
    private fun error(code: String, message: String): JSONObject =
        JSONObject().put("ok", false).put("error", code).put("message", message)

    // -----------------------------------------------------------------
    // The owner
    // -----------------------------------------------------------------

    /**
     * Opens MainActivity with the action at once when the app is in front; otherwise posts the
     * owner notification, whose tap opens it.
     */
    private fun askOwner(action: String, title: String, message: String) {
        // The same intent serves both routes: started at once, or wrapped in the notification's
        // tap.
        val open = Intent(context, MainActivity::class.java).setAction(action)
        if (MainActivity.visible) {
            // startActivity from a context that is not an activity needs FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        // The PendingIntent is immutable, and FLAG_UPDATE_CURRENT lets a later ask with the same
        // action reuse it with the newest intent.
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_more)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(Notification.BigTextStyle().bigText(message))
            .setContentIntent(PendingIntent.getActivity(
                context, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            ))
            .setAutoCancel(true)
            .build()
        // Every ask is posted under the same OwnerRequests.NOTIFICATION_ID, so a new ask replaces
        // one still showing, and only the latest is visible.
        context.getSystemService(NotificationManager::class.java).notify(OwnerRequests.NOTIFICATION_ID, notification)
    }

    /**
     * The owner is prompted again on every call that lacks the permission, and the tool answers
     * permission_needed.
     */
    private fun needPermission(what: String): JSONObject {
        askOwner(MainActivity.ACTION_PERMISSIONS, "Permission needed",
            "Your AI assistant asks to $what. Tap to review Remote AI's permissions.")
        return error("permission_needed", "The owner has not allowed Remote AI to $what. They were asked on the phone; try again after they allow it.")
    }

    /**
     * Answers null when the permission is granted, so callers can chain the real work after ?:.
     */
    private fun lacking(permission: String, what: String): JSONObject? =
        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) null
        else needPermission(what)

    /** The owner's answer once there is one; else the open ask, or a new one. */
    private fun ask(kind: String, label: String, detail: String): JSONObject {
        // An answer waiting for this kind is returned before anything else; it is matched by kind
        // alone.
        OwnerAnswers.take(context, kind)?.let { return it }
        val open = OwnerAsks.waiting(context)
        // The same kind and detail as the open ask means the owner is already being asked, so
        // nothing is saved or posted again.
        if (open != null && open.first == kind && open.third == detail) {
            return JSONObject().put("waiting", true)
                .put("message", "The owner has not answered yet. Call this tool again later for the answer.")
        }
        // Any other open ask is replaced by this one.
        OwnerAsks.save(context, kind, label, detail)
        askOwner(MainActivity.ACTION_ASK, label, "Your AI assistant asks: $label. Tap to answer.")
        return JSONObject().put("waiting", true).put("owner_asked", true)
            .put("message", "The owner was asked on the phone. Call this tool again for their answer.")
    }

    /** Android lets only the owner open another app, so the intent waits for their tap. */
    private fun request(label: String, target: Intent, chooser: Boolean, file: Uri?): JSONObject {
        // The intent is saved before the owner is prompted, so it is stored by the time they tap.
        OwnerRequests.save(context, label, target, chooser, file)
        askOwner(MainActivity.ACTION_OWNER_REQUEST, label, "Your AI assistant asks to: $label. Tap to do it.")
        return JSONObject().put("requested", true).put("label", label)
            .put("message", "The owner was asked on the phone; it opens when they tap the notification.")
    }

    // -----------------------------------------------------------------
    // Apps, calendar and contacts
    // -----------------------------------------------------------------

    /** Launchable apps, package name to label, in name order. */
    private fun launchable(): List<Map.Entry<String, String>> {
        val manager = context.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // associate keeps one label per package, the last one met, so an app with several launcher
        // activities is listed once. The entries are then ordered by ListAppsComparator.
        return manager.queryIntentActivities(launcher, 0)
            .associate { it.activityInfo.packageName to it.loadLabel(manager).toString() }
            .entries.sortedWith(ListAppsComparator())
    }

    private fun events(days: Int): JSONObject {
        // The window runs from now to now + days × 86,400,000 ms; for 7 days that is 604,800,000
        // ms. The Long literal keeps 366 days (31,622,400,000 ms) from overflowing Int.
        val now = System.currentTimeMillis()
        val list = JSONArray()
        CalendarContract.Instances.query(
            context.contentResolver,
            arrayOf(
                CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.EVENT_LOCATION,
            ),
            now, now + days * 86_400_000L,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // All-day events are stored at midnight UTC, so their day is read in UTC.
                val allDay = cursor.getInt(3) == 1
                // Example: an all-day event stored at midnight UTC keeps its own date, which the
                // device's zone could shift to the day before.
                val zone = if (allDay) ZoneOffset.UTC else ZoneId.systemDefault()
                fun time(ms: Long) = Instant.ofEpochMilli(ms).atZone(zone).let {
                    // All-day events give only a date; others give a date-time with the local
                    // offset.
                    if (allDay) it.toLocalDate().toString() else it.toOffsetDateTime().toString()
                }
                // A null title or location becomes an empty string.
                list.put(JSONObject().put("title", cursor.getString(0) ?: "")
                    .put("start", time(cursor.getLong(1))).put("end", time(cursor.getLong(2)))
                    .put("all_day", allDay).put("location", cursor.getString(4) ?: ""))
            }
        }
        return JSONObject().put("days", days).put("events", list).put("count", list.length())
    }

    private fun contacts(wanted: String): JSONObject {
        val phone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val list = JSONArray()
        // The name goes in as a selection argument, not into the SQL text. %wanted% matches it
        // anywhere in the display name, and any % or _ in it still act as wildcards.
        context.contentResolver.query(
            phone,
            arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} LIKE ?", arrayOf("%$wanted%"),
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows come from the phone-number table, so a contact with two numbers gives two
                // entries.
                list.put(JSONObject().put("name", cursor.getString(0) ?: "").put("number", cursor.getString(1) ?: ""))
            }
        }
        return JSONObject().put("name", wanted).put("contacts", list).put("count", list.length())
    }

    companion object {
        /**
         * The id of the owner notification channel; onAgentStart creates it and askOwner posts on
         * it.
         */
        private const val CHANNEL = "remoteai.owner"

        /** The tools that work in the granted folders. */
        private val FOLDER_TOOLS = setOf(
            "list_folders", "list_files", "read_file", "write_file", "move_file", "copy_file", "delete_file",
            "read_pdf", "create_pdf", "merge_pdfs", "read_image", "resize_image", "convert_image",
            "take_photo", "share_file",
        )

        /**
         * Each entry is a name, a description and argument specs written as
         * "name:type:description", where a trailing ? on the name marks it optional. inventory
         * parses these specs, and run answers unknown_tool for any name it has no branch for.
         */
        private val TOOLS: List<Triple<String, String, List<String>>> = listOf(
            Triple("list_folders", "List the folders the owner shared with Remote AI.", listOf()),
            Triple("list_files", "List a folder's files and folders.", listOf(
                "path:string:Folder path, e.g. Documents/Work")),
            Triple("read_file", "Read a document as text (docx, xlsx, pptx, odt, rtf, html, pdf, text), 100,000 characters at a time.", listOf(
                "path:string:File path", "offset?:integer:Character to start at; the answer's next_offset")),
            Triple("write_file", "Create or replace a text file.", listOf(
                "path:string:File path", "text:string:The whole text of the file")),
            Triple("move_file", "Move or rename a file or folder.", listOf(
                "path:string:Path now", "to_path:string:New path")),
            Triple("copy_file", "Copy a file.", listOf(
                "path:string:File to copy", "to_path:string:Path of the copy")),
            Triple("delete_file", "Ask the owner to delete a file or folder; it is deleted only if they agree.", listOf(
                "path:string:Path to delete")),
            Triple("read_pdf", "Read a PDF's pages as text.", listOf(
                "path:string:PDF path", "first_page?:integer:First page, from 1", "pages?:integer:How many pages, up to 200")),
            Triple("create_pdf", "Make a PDF from text (lines starting with # or ## are headings) and pictures.", listOf(
                "path:string:Path of the new PDF", "title?:string:Title on the first page", "text?:string:The text",
                "pictures?:array:Paths of pictures, one page each")),
            Triple("merge_pdfs", "Join PDFs into one.", listOf(
                "paths:array:PDF paths, in order", "to_path:string:Path of the joined PDF")),
            Triple("read_image", "Look at a picture, or a PDF page, as a JPEG.", listOf(
                "path:string:Picture or PDF path", "page?:integer:PDF page, from 1")),
            Triple("resize_image", "Make a smaller copy of a picture.", listOf(
                "path:string:Picture path", "max_width?:integer:Largest width in pixels",
                "max_height?:integer:Largest height in pixels", "to_path?:string:Path of the copy")),
            Triple("convert_image", "Save a picture as jpg, png or webp.", listOf(
                "path:string:Picture path", "format:string:jpg, png or webp",
                "quality?:integer:30 to 100", "to_path?:string:Path of the new picture")),
            Triple("screen_status", "Whether screen sharing is on, and its size.", listOf()),
            Triple("screen_frame", "One picture of the phone's screen; asks the owner to start sharing when it is off.", listOf()),
            Triple("ring", "Ring the phone loudly, to find it.", listOf(
                "seconds?:integer:How long; 30 when not given")),
            Triple("stop_ringing", "Stop the ringing.", listOf()),
            Triple("say", "Speak a text aloud on the phone.", listOf("text:string:What to say")),
            Triple("take_photo", "Ask the owner to take a photo into a folder; call again for the answer.", listOf(
                "path:string:Folder for the photo")),
            Triple("pick_contact", "Ask the owner to choose a contact; call again for the answer.", listOf()),
            Triple("share_location", "Ask the owner to share the phone's location once; call again for the answer.", listOf()),
            Triple("list_apps", "List the apps that can be opened, by name.", listOf()),
            Triple("open_app", "Open an app on the phone, once the owner taps.", listOf(
                "package:string:The app's package, from list_apps")),
            Triple("open_link", "Open a link on the phone, once the owner taps.", listOf("url:string:The link")),
            Triple("share_file", "Share a file to another app, which the owner chooses.", listOf("path:string:File path")),
            Triple("calendar_events", "Coming calendar events.", listOf("days?:integer:How many days ahead, 1 to 366")),
            Triple("find_contact", "Find contacts by name, with their numbers.", listOf("name:string:Part of the name")),
            Triple("set_brightness", "Set the screen brightness.", listOf("percent:integer:0 to 100")),
            Triple("do_not_disturb", "Switch Do Not Disturb on or off.", listOf("on:boolean:true for on, false for off")),
        )
    }
}
