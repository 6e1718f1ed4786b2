package live.remoteai.tv

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.webkit.MimeTypeMap
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.URLConnection

/**
 * The folders the owner shared with Remote AI, through Android's Storage Access Framework.
 *
 * Each folder is a document tree the owner picked, remembered under its name. A path is
 * "<folder name>/<sub folders>/<file name>", and nothing outside the shared folders is reachable.
 */
class PhoneFiles(private val context: Context) {
    /** One document: its display name, size in bytes, document uri, whether it is a folder,
     *  last-modified time in ms and MIME type. */
    class Node(
        val name: String, val size: Long, val uri: Uri,
        val folder: Boolean, val modified: Long, val mime: String,
    )

    private val resolver = context.contentResolver
    // Folder name -> tree uri.
    private val prefs = context.getSharedPreferences("remoteai.folders", Context.MODE_PRIVATE)

    private fun fail(message: String): Nothing = throw IllegalArgumentException(message)

    /** Name and tree uri of each granted folder. */
    fun folders(): List<Pair<String, Uri>> =
        prefs.all.mapNotNull { (name, uri) -> (uri as? String)?.let { name to Uri.parse(it) } }
            .sortedBy { it.first.lowercase() }

    /** Keeps the folder picker's grant across restarts and remembers the tree under its name. */
    fun add(uri: Uri) {
        resolver.takePersistableUriPermission(uri, ACCESS)
        val shown = node(DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri)))
            ?.name ?: fail("Android did not give access to that folder")
        // Another folder of the same name gets a number, so both stay reachable.
        val taken = folders().filter { it.second != uri }.map { it.first }
        var name = shown; var n = 2
        while (name in taken) name = "$shown (${n++})"
        prefs.edit().putString(name, uri.toString()).apply()
    }

    fun remove(name: String) {
        val uri = prefs.getString(name, null) ?: return
        prefs.edit().remove(name).apply()
        release(Uri.parse(uri))
    }

    fun removeAll() {
        val all = folders()
        prefs.edit().clear().apply()
        all.forEach { release(it.second) }
    }

    // The grant is given back once no shared folder uses the tree.
    private fun release(uri: Uri) {
        if (folders().none { it.second == uri }) {
            try { resolver.releasePersistableUriPermission(uri, ACCESS) } catch (_: SecurityException) { }
        }
    }

    /** Example: " Docs\\notes//a.txt/ " gives "Docs/notes/a.txt". "." and ".." are refused. */
    fun clean(path: String): String {
        val parts = path.trim().replace('\\', '/').split('/').filter { it.isNotEmpty() }
        if (parts.any { it == "." || it == ".." }) {
            fail("'${path.trim()}' is outside the folders shared with Remote AI")
        }
        return parts.joinToString("/")
    }

    /** The shared folder a clean path starts with. */
    private fun root(clean: String): Node {
        if (clean.isEmpty()) fail("Give a path that starts with the name of a shared folder")
        val name = clean.substringBefore('/')
        val tree = prefs.getString(name, null)?.let(Uri::parse)
            ?: fail("No folder named '$name' is shared with Remote AI")
        val node = try {
            node(DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)))
        } catch (_: Exception) { null }
            ?: fail("Android no longer gives access to '$name'. Add it again on the Files screen")
        return Node(name, node.size, node.uri, node.folder, node.modified, node.mime)
    }

    /** The document at path, or null when it does not exist. */
    fun find(path: String): Node? {
        val clean = clean(path)
        var node = root(clean)
        for (name in clean.split('/').drop(1)) {
            if (!node.folder) return null
            node = children(node).firstOrNull { it.name == name } ?: return null
        }
        return node
    }

    fun existingFile(path: String): Node {
        val node = find(path) ?: fail("'${clean(path)}' does not exist")
        if (node.folder) fail("'${clean(path)}' is a folder")
        return node
    }

    private fun existingFolder(clean: String): Node {
        val node = find(clean) ?: fail("'$clean' does not exist")
        if (!node.folder) fail("'$clean' is not a folder")
        return node
    }

    /**
     * Creates an empty file in an existing folder. If the name is taken, Android picks a free one
     * (such as "a (1).txt"), so the path made is returned with the node.
     */
    fun newFile(path: String, mime: String = mimeOf(path)): Pair<String, Node> {
        val clean = clean(path)
        if ('/' !in clean) { root(clean); fail("'$clean' is a folder") }
        val parent = clean.substringBeforeLast('/')
        val made = DocumentsContract.createDocument(
            resolver, existingFolder(parent).uri, mime, clean.substringAfterLast('/'),
        )?.let { node(it) } ?: fail("Android did not create '$clean'")
        return "$parent/${made.name}" to made
    }

    fun open(node: Node): InputStream =
        resolver.openInputStream(node.uri) ?: fail("'${node.name}' cannot be read")

    /** Replaces the file's content. */
    fun output(node: Node): OutputStream =
        resolver.openOutputStream(node.uri, "wt") ?: fail("'${node.name}' cannot be written")

    /** Removes a file made for output that is not wanted after all. Never throws. */
    fun discard(node: Node) {
        try { DocumentsContract.deleteDocument(resolver, node.uri) } catch (_: Exception) { }
    }

    /** A copy of the file in the app's cache, for code that needs a real file. The caller deletes it. */
    fun workingCopy(node: Node, limit: Long): File {
        val tooLarge = "'${node.name}' is larger than ${limit / (1024 * 1024)} MB"
        if (node.folder) fail("'${node.name}' is a folder")
        if (node.size > limit) fail(tooLarge)
        val copy = File.createTempFile("work-", ".tmp", context.cacheDir)
        try {
            open(node).use { input ->
                copy.outputStream().use { output ->
                    // The size a provider reports can be wrong, so the bytes are counted too.
                    val buffer = ByteArray(65536)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        if (total > limit) fail(tooLarge)
                        output.write(buffer, 0, read)
                    }
                }
            }
        } catch (e: Exception) { copy.delete(); throw e }
        return copy
    }

    /** Deletes a file or a folder with everything in it. Returns whether it is gone. */
    fun delete(path: String): Boolean {
        val clean = clean(path)
        val node = find(clean) ?: return true
        if ('/' !in clean) fail("'$clean' is a shared folder. Remove it on the Files screen instead")
        DocumentsContract.deleteDocument(resolver, node.uri)
        return find(clean) == null
    }

    /** A folder's contents, folders first, then by name. */
    fun list(path: String): List<Node> =
        children(existingFolder(clean(path))).sortedWith(compareBy({ !it.folder }, { it.name.lowercase() }))

    /** Creates the file, or replaces its content. Returns its path and node. */
    fun writeText(path: String, text: String): Pair<String, Node> {
        val clean = clean(path)
        val existing = find(clean)
        if (existing?.folder == true) fail("'$clean' is a folder")
        val (made, node) = if (existing != null) clean to existing else newFile(clean)
        try {
            output(node).use { it.write(text.toByteArray(Charsets.UTF_8)) }
        } catch (e: Exception) {
            if (existing == null) discard(node)
            throw e
        }
        return made to (node(node.uri) ?: node)
    }

    fun move(path: String, toPath: String): String = relocate(path, toPath, keep = false)

    fun copy(path: String, toPath: String): String = relocate(path, toPath, keep = true)

    /** Moves or copies a file or folder to toPath, which must not exist yet. Returns the new path. */
    private fun relocate(path: String, toPath: String, keep: Boolean): String {
        val from = clean(path)
        val to = clean(toPath)
        val node = find(from) ?: fail("'$from' does not exist")
        if (!keep && '/' !in from) fail("'$from' is a shared folder and stays where it is")
        if ('/' !in to) { root(to); fail("'$to' already exists") }
        if (to == from || to.startsWith("$from/")) fail("'$to' is inside '$from'")
        if (find(to) != null) fail("'$to' already exists")
        val parentPath = to.substringBeforeLast('/')
        val name = to.substringAfterLast('/')
        val parent = existingFolder(parentPath)
        val fromParent = from.substringBeforeLast('/', "")
        // Android's own move or copy first; a provider without it answers with an exception.
        val moved = try {
            when {
                !keep && fromParent == parentPath -> node.uri
                keep -> DocumentsContract.copyDocument(resolver, node.uri, parent.uri)
                else -> DocumentsContract.moveDocument(
                    resolver, node.uri, existingFolder(fromParent).uri, parent.uri,
                )
            }
        } catch (_: Exception) { null }
        val result = if (moved != null) {
            // Android names the result through the source's tree; it is reached through the target's.
            var uri = DocumentsContract.buildDocumentUriUsingTree(parent.uri, DocumentsContract.getDocumentId(moved))
            if (node(uri)?.name != name) {
                uri = DocumentsContract.renameDocument(resolver, uri, name)?.let {
                    DocumentsContract.buildDocumentUriUsingTree(parent.uri, DocumentsContract.getDocumentId(it))
                } ?: uri
            }
            node(uri) ?: fail("Android did not finish with '$to'")
        } else {
            // Otherwise a file is copied by its bytes.
            if (node.folder) fail("Android cannot ${if (keep) "copy" else "move"} the folder '$from' there")
            val (_, made) = newFile(to, node.mime)
            try {
                open(node).use { input -> output(made).use { input.copyTo(it) } }
            } catch (e: Exception) { discard(made); throw e }
            if (!keep) DocumentsContract.deleteDocument(resolver, node.uri)
            node(made.uri) ?: made
        }
        return "$parentPath/${result.name}"
    }

    private fun children(folder: Node): List<Node> = rows(
        DocumentsContract.buildChildDocumentsUriUsingTree(folder.uri, DocumentsContract.getDocumentId(folder.uri)),
        folder.uri,
    )

    private fun node(uri: Uri): Node? = rows(uri, uri).firstOrNull()

    // The Bundle form of query: document providers refuse the older form under Robolectric.
    private fun rows(uri: Uri, tree: Uri): List<Node> =
        resolver.query(uri, COLUMNS, null as Bundle?, null)?.use { cursor ->
            generateSequence { if (cursor.moveToNext()) node(cursor, tree) else null }.toList()
        } ?: emptyList()

    private fun node(cursor: Cursor, tree: Uri): Node {
        val mime = cursor.getString(3) ?: ""
        return Node(
            cursor.getString(1) ?: "", if (cursor.isNull(2)) 0L else cursor.getLong(2),
            DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)),
            mime == Document.MIME_TYPE_DIR, if (cursor.isNull(4)) 0L else cursor.getLong(4), mime,
        )
    }

    /** The MIME type a file name implies, else application/octet-stream. */
    private fun mimeOf(path: String): String {
        val name = path.trim().replace('\\', '/').substringAfterLast('/')
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
    }

    private companion object {
        const val ACCESS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        val COLUMNS = arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED,
        )
    }
}
