// Stands in for Android's own external-storage documents provider
// (com.android.externalstorage.documents), which Robolectric lacks: the folder picker's trees and
// every document PhoneFiles reaches are files and folders under a folder on this disk.
package live.remoteai.stubs

import android.Manifest
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection
import org.robolectric.Robolectric

/** Document ids are "primary:<path under root>"; "primary:" is [root] itself. */
class DiskDocumentsProvider : DocumentsProvider() {
    override fun onCreate() = true

    private fun file(id: String): File {
        if (!id.startsWith("primary:")) throw FileNotFoundException("No document $id")
        return File(root, id.removePrefix("primary:"))
    }

    private fun id(file: File) = "primary:" + file.relativeTo(root).invariantSeparatorsPath

    private fun row(cursor: MatrixCursor, file: File) {
        if (!file.exists()) throw FileNotFoundException("No document ${id(file)}")
        val common = Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_RENAME or
            Document.FLAG_SUPPORTS_MOVE or Document.FLAG_SUPPORTS_COPY or Document.FLAG_SUPPORTS_REMOVE
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(file))
            .add(Document.COLUMN_DISPLAY_NAME, if (file == root) TITLE else file.name)
            .add(Document.COLUMN_SIZE, if (file.isDirectory) 0L else file.length())
            .add(Document.COLUMN_MIME_TYPE, if (file.isDirectory) Document.MIME_TYPE_DIR
                else URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
            .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
            .add(Document.COLUMN_FLAGS, common or
                if (file.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_WRITE)
    }

    override fun queryRoots(projection: Array<out String>?): Cursor =
        MatrixCursor(projection ?: arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE,
            Root.COLUMN_FLAGS, Root.COLUMN_AVAILABLE_BYTES)).apply {
            newRow().add(Root.COLUMN_ROOT_ID, "primary").add(Root.COLUMN_DOCUMENT_ID, "primary:")
                .add(Root.COLUMN_TITLE, TITLE).add(Root.COLUMN_AVAILABLE_BYTES, root.usableSpace)
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE or Root.FLAG_SUPPORTS_IS_CHILD)
        }

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        MatrixCursor(projection ?: COLUMNS).apply { row(this, file(documentId)) }

    override fun queryChildDocuments(parentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(projection ?: COLUMNS).apply {
            (file(parentId).listFiles() ?: throw FileNotFoundException("No folder $parentId"))
                .sortedBy { it.name }.forEach { row(this, it) }
        }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))

    /** A free name in [dir]: "x.txt", else "x (1).txt", "x (2).txt", ... */
    private fun unique(dir: File, name: String, folder: Boolean): File {
        val dot = if (folder) -1 else name.lastIndexOf('.').takeIf { it > 0 } ?: -1
        val base = if (dot < 0) name else name.substring(0, dot)
        val ext = if (dot < 0) "" else name.substring(dot)
        var made = File(dir, name); var n = 0
        while (made.exists()) made = File(dir, "$base (${++n})$ext")
        return made
    }

    override fun createDocument(parentId: String, mimeType: String, displayName: String): String {
        val folder = mimeType == Document.MIME_TYPE_DIR
        val made = unique(file(parentId), displayName, folder)
        if (!(if (folder) made.mkdir() else made.createNewFile())) throw IllegalStateException("Cannot create $made")
        return id(made)
    }

    override fun deleteDocument(documentId: String) {
        val target = file(documentId)
        if (!target.exists() || !target.deleteRecursively()) throw FileNotFoundException("Cannot delete $documentId")
    }

    /**
     * A name that is already taken in the folder makes this stub throw, unlike Android's
     * external-storage provider, which renames to a free name such as "x (1).txt". PhoneFiles'
     * relocate renames through this after Android's own move or copy.
     */
    override fun renameDocument(documentId: String, displayName: String): String {
        val before = file(documentId); val after = File(before.parentFile, displayName)
        if (after.exists() || !before.renameTo(after)) throw IllegalStateException("Cannot rename to $after")
        return id(after)
    }

    override fun moveDocument(sourceId: String, sourceParentId: String, targetParentId: String): String {
        val before = file(sourceId); val after = File(file(targetParentId), before.name)
        if (after.exists() || !before.renameTo(after)) throw IllegalStateException("Cannot move to $after")
        return id(after)
    }

    override fun copyDocument(sourceId: String, targetParentId: String): String {
        val source = file(sourceId)
        val made = unique(file(targetParentId), source.name, source.isDirectory)
        source.copyRecursively(made)
        return id(made)
    }

    override fun isChildDocument(parentId: String, documentId: String): Boolean {
        val parent = file(parentId).path; val child = file(documentId).path
        return child == parent || child.startsWith(parent + File.separator)
    }

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        private const val TITLE = "Internal storage"
        private val COLUMNS = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS)

        /** The disk folder that stands for the phone's shared storage ("primary:"). */
        @JvmStatic var root: File = File("target/storage")

        /**
         * Registers the provider over [dir] in this Robolectric test, makes the folder [dir]/[folder]
         * and returns its tree uri, as the folder picker hands it back (pass it to PhoneFiles.add).
         */
        @JvmStatic fun install(dir: File, folder: String = "Documents"): Uri {
            root = dir
            Robolectric.buildContentProvider(DiskDocumentsProvider::class.java).create(ProviderInfo().apply {
                authority = AUTHORITY; exported = true; grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            })
            return tree(folder)
        }

        /** Makes [root]/[folder] and returns its tree uri, for a second granted folder. */
        @JvmStatic fun tree(folder: String): Uri {
            File(root, folder).mkdirs()
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:$folder")
        }
    }
}
