package live.remoteai.tv

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.InputStream
import java.io.OutputStream

/** SKELETON: the API contract; the files helper replaces the bodies. */
class PhoneFiles(private val context: Context) {
    /** One document: its display name, size in bytes, document uri, whether it is a folder,
     *  last-modified time in ms and MIME type. */
    class Node(
        val name: String, val size: Long, val uri: Uri,
        val folder: Boolean, val modified: Long, val mime: String,
    )

    /** Name and tree uri of each granted folder. */
    fun folders(): List<Pair<String, Uri>> = TODO()
    fun add(uri: Uri): Unit = TODO()
    fun remove(name: String): Unit = TODO()
    fun removeAll(): Unit = TODO()
    fun clean(path: String): String = TODO()
    fun find(path: String): Node? = TODO()
    fun existingFile(path: String): Node = TODO()
    fun newFile(path: String, mime: String = ""): Pair<String, Node> = TODO()
    fun open(node: Node): InputStream = TODO()
    fun output(node: Node): OutputStream = TODO()
    fun discard(node: Node): Unit = TODO()
    fun workingCopy(node: Node, limit: Long): File = TODO()
    fun delete(path: String): Boolean = TODO()
    fun list(path: String): List<Node> = TODO()
    fun writeText(path: String, text: String): Pair<String, Node> = TODO()
    fun move(path: String, toPath: String): String = TODO()
    fun copy(path: String, toPath: String): String = TODO()
}
