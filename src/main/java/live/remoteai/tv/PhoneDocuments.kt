/*
 * Turns documents and pictures on the phone into JSON answers, and writes new PDFs and pictures
 * back through PhoneFiles. extractText picks a reader by extension: zipped Office and OpenDocument
 * XML goes through entries and a pull parser, RTF through richText, PDF through pdfText, and HTML
 * through Html.fromHtml. The text is then capped at TEXT_CAP and handed out 100,000 characters at
 * a time by page. Pictures are decoded through upright and fit, and readImage squeezes them into
 * JPEG bytes under PICTURE_BYTES. PDF work runs on working copies that are deleted afterwards, and
 * the class keeps no mutable state between calls.
 */
package live.remoteai.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.media.ExifInterface
import android.os.Build
import android.os.ParcelFileDescriptor
import android.text.Html
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Base64
import android.util.Xml
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream
import kotlin.math.max
import kotlin.math.min
import live.remoteai.tv.PhoneFiles.Node
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * Documents on the phone.
 *
 * Reading turns docx, xlsx and pptx (zip packages of XML), OpenDocument
 * files, RTF, HTML, PDF and plain text into text. The old binary Office
 * formats doc, xls and ppt are refused. Anything else is read as text if it
 * reads as text, and refused with the list of what works otherwise.
 *
 * Writing produces PDF with Android's own renderer, which paints plain text
 * pages and pictures. Text is drawn with a StaticLayout and split across
 * pages by hand, and combining PDFs is done by pdfbox.
 *
 * A line of the text that begins with one # is a heading, two # a smaller
 * heading.
 */
class PhoneDocuments(private val context: Context, private val files: PhoneFiles) {

    /**
     * Returns Nothing, so it can stand in an elvis or a when branch as an expression. Every
     * refusal leaves as an IllegalArgumentException carrying a message meant for the user.
     */
    private fun fail(message: String): Nothing = throw IllegalArgumentException(message)

    /**
     * "Report.PDF" gives "pdf", "archive.tar.gz" gives "gz", and a name with no dot gives the
     * empty default.
     */
    private fun extension(name: String) = name.substringAfterLast('.', "").lowercase()

    /** Text is paged by character, 100,000 at a time. */
    private fun page(all: String, offset: Int, path: String): JSONObject {
        // Offsets are clamped into the text. For 250,000 characters, offset 100,000 gives
        // characters 100,000 to 200,000 and next_offset 200,000. Offset 200,000 gives the last
        // 50,000 with no next_offset. A negative offset starts at 0, and one past the end gives
        // empty text.
        val start = offset.coerceIn(0, all.length)
        val end = min(all.length, start + 100_000)
        val json = JSONObject().put("path", files.clean(path))
            .put("text", all.substring(start, end))
            .put("characters", all.length).put("offset", start)
        if (end < all.length) json.put("next_offset", end)
        return json
    }

    /** Runs work on a working copy of the PDF, and removes the copy after. */
    private fun <T> withPdf(node: Node, work: (PDDocument) -> T): T {
        // Called on every use, so pdfbox's resources are ready whichever PDF method runs first.
        PDFBoxResourceLoader.init(context.applicationContext)
        val copy = files.workingCopy(node, FILE_LIMIT)
        return try {
            // Read from disk rather than held on the heap, so a long PDF
            // does not have to fit in memory to be read.
            PDDocument.load(copy, MemoryUsageSetting.setupTempFileOnly()).use {
                // Checked inside use, so the document is still closed. fail throws
                // IllegalArgumentException, which the IOException catch below lets pass unchanged.
                if (it.isEncrypted) fail("'${node.name}' is protected with a password")
                work(it)
            }
        } catch (e: IOException) {
            // Any IOException from loading or from work becomes this one message. The finally
            // deletes the copy on success and on failure alike.
            fail("'${node.name}' is not a PDF Remote AI can read")
        } finally { copy.delete() }
    }

    // -----------------------------------------------------------------
    // Reading
    // -----------------------------------------------------------------

    private fun pdfText(node: Node, first: Int, count: Int): Triple<String, Int, Int> =
        withPdf(node) { document ->
            val total = document.numberOfPages
            // A document with no pages gives start 1 and end 0, so the loop does not run. With 30
            // pages, first 25 and count 10, start is 25 and end is min(30, 34) = 30.
            val start = first.coerceIn(1, max(1, total))
            val end = min(total, start + count.coerceIn(1, 200) - 1)
            // Sorting by position orders the text by where it sits on the page, not by the order
            // it appears in the content stream.
            val stripper = PDFTextStripper().apply { sortByPosition = true }
            val pages = StringBuilder()
            for (page in start..end) {
                // Start and end are both set to one page, so each getText call returns just that
                // page and it can be labelled with its own marker.
                stripper.startPage = page; stripper.endPage = page
                pages.append("--- Page ").append(page).append(" ---\n")
                    .append(stripper.getText(document).trim()).append("\n\n")
                // Stops before the next page once the text gathered passes TEXT_CAP.
                if (pages.length > TEXT_CAP) break
            }
            Triple(pages.toString(), total, end)
        }

    fun readPdf(path: String, firstPage: Int, pages: Int): JSONObject {
        val (text, total, last) = pdfText(files.existingFile(path), firstPage, pages)
        // Text counts as present only if some non-blank line is not a page marker. Pages holding
        // only markers lead to the note about reading them as pictures.
        val hasText = text.lines().any { it.isNotBlank() && !it.startsWith("--- Page ") }
        val json = JSONObject()
            .put("path", files.clean(path)).put("pages_total", total)
            .put("first_page", firstPage.coerceIn(1, max(1, total))).put("last_page", last)
            .put("text", text.take(100_000)).put("has_text", hasText)
        if (text.length > 100_000) {
            json.put("cut_short", true)
                .put("note", "These pages hold more text than one answer carries; ask for fewer pages at a time.")
        }
        // next_page appears only when the range stopped before the document's last page.
        if (last < total) json.put("next_page", last + 1)
        if (!hasText) {
            json.put("note", "These pages have no text layer (a scan or pictures). Look at a page as a picture with the read-image tool and its page number.")
        }
        return json
    }

    fun createPdf(
        path: String, title: String, text: String, pictures: List<String>,
    ): JSONObject {
        // An empty title, empty text and no pictures leave nothing to draw, so the request is
        // refused before any file is touched.
        if (text.isBlank() && title.isBlank() && pictures.isEmpty()) {
            fail("Give the text, or pictures, to put in the PDF")
        }
        if (text.length > 500_000) fail("Text is limited to 500,000 characters per PDF")
        if (pictures.size > 50) fail("Up to 50 pictures per PDF")
        // Read and fitted before the output file is opened.
        val images = pictures.map { upright(files.existingFile(it), 2000).first }
        // "notes" becomes "notes.pdf", and "a.PDF" is kept because the extension check ignores
        // case.
        val (output, pdf) = files.newFile(
            if (extension(path) == "pdf") path else "$path.pdf", "application/pdf",
        )
        val document = PdfDocument()
        var pageNumber = 0
        try {
            // PdfDocument measures pages in points, 1/72 inch, so 595 by 842 is A4 and the margin
            // is 0.75 inch. That leaves a text width of 487 and a text height of 734.
            val width = 595; val height = 842; val margin = 54
            val content = width - margin * 2

            val blocks = SpannableStringBuilder()
            // Each block is its line plus a newline, and its spans cover both. Sizes multiply the
            // 11.5 base: a title is 20.7, "# " gives 17.25 and "## " gives 14.375.
            fun block(line: String, size: Float, bold: Boolean) {
                val start = blocks.length
                blocks.append(line).append("\n")
                if (size != 1f) blocks.setSpan(
                    RelativeSizeSpan(size), start, blocks.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                if (bold) blocks.setSpan(
                    StyleSpan(Typeface.BOLD), start, blocks.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }

            if (title.isNotBlank()) { block(title.trim(), 1.8f, true); blocks.append("\n") }
            // Only CRLF is normalised. A heading needs the space after its marks, so "#Title" and
            // "### x" are drawn as plain text.
            text.replace("\r\n", "\n").split('\n').forEach {
                when {
                    it.startsWith("## ") -> block(it.substring(3), 1.25f, true)
                    it.startsWith("# ") -> block(it.substring(2), 1.5f, true)
                    else -> block(it, 1f, false)
                }
            }

            // Blank text still adds a lone "\n" block, which is blank. A PDF of pictures alone
            // therefore gets no text page.
            if (blocks.isNotBlank()) {
                val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.BLACK; textSize = 11.5f
                }
                // One StaticLayout holds the whole text, wrapped at 487 points with 1.25 line
                // spacing. The pages below are cut out of it by line.
                val layout = StaticLayout.Builder.obtain(
                    blocks, 0, blocks.length, paint, content,
                ).setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(0f, 1.25f).build()
                var line = 0
                while (line < layout.lineCount) {
                    val top = layout.getLineTop(line)
                    // Lines are added while the bottom of the next one stays within 734 points of
                    // this page's first line top. A single line taller than that still gets a page
                    // of its own.
                    var end = line
                    while (end + 1 < layout.lineCount &&
                        layout.getLineBottom(end + 1) - top <= height - margin * 2
                    ) end++
                    if (++pageNumber > 2000) fail("That text needs more than 2,000 pages")
                    // The page number rises before the page starts, so the 2,000 cap is checked
                    // before page 2,001 would exist.
                    val sheet = document.startPage(
                        PdfDocument.PageInfo.Builder(width, height, pageNumber).create(),
                    )
                    sheet.canvas.save()
                    // Shifting by margin minus top puts this page's first line at the top margin.
                    // The clip then hides lines of the layout above and below the ones counted for
                    // this page.
                    sheet.canvas.translate(margin.toFloat(), (margin - top).toFloat())
                    sheet.canvas.clipRect(0, top, content, layout.getLineBottom(end))
                    layout.draw(sheet.canvas)
                    sheet.canvas.restore()
                    document.finishPage(sheet)
                    line = end + 1
                }
            }

            // Each picture gets a page of its own after the text pages. The 2,000-page check does
            // not apply here, since there are at most 50 pictures.
            images.forEach { bitmap ->
                val sheet = document.startPage(
                    PdfDocument.PageInfo.Builder(width, height, ++pageNumber).create(),
                )
                // The scale keeps the aspect ratio and may enlarge. A 2000×1500 picture takes
                // min(0.2435, 0.489), giving 487×365, centred on the page.
                val scale = min(
                    content.toFloat() / bitmap.width, (height - margin * 2).toFloat() / bitmap.height,
                )
                val w = bitmap.width * scale; val h = bitmap.height * scale
                sheet.canvas.drawBitmap(bitmap, null, RectF(
                    (width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2,
                ), null)
                document.finishPage(sheet)
                // Each bitmap is recycled once its page is finished, so only the decoded pictures
                // still waiting are held.
                bitmap.recycle()
            }
            // Nothing is written until every page is finished. pages counts text pages and picture
            // pages together.
            files.output(pdf).use { document.writeTo(it) }
            return JSONObject().put("path", output).put("pages", pageNumber).put("created", true)
        } catch (e: Exception) {
            // A failure at any step discards the new output and rethrows. The finally closes the
            // PdfDocument in every case.
            files.discard(pdf); throw e
        } finally { document.close() }
    }

    fun mergePdfs(paths: List<String>, toPath: String): JSONObject {
        if (paths.size < 2) fail("Name at least two PDFs to merge")
        if (paths.size > 50) fail("Up to 50 PDFs at a time")
        // Initialised before any PDF is copied or merged.
        PDFBoxResourceLoader.init(context.applicationContext)
        val sources = ArrayList<File>()
        try {
            var total = 0L
            paths.forEach { path ->
                val node = files.existingFile(path)
                // The running total uses the stored file sizes. It is checked before each copy, so
                // copying stops at the first PDF that takes the sum past 200 MB.
                total += node.size
                if (total > FILE_LIMIT * 4) fail("Together these PDFs are larger than 200 MB")
                // Each one is copied to a file of its own first.
                sources += files.workingCopy(node, FILE_LIMIT)
            }
            // The output is created only after every source has been copied.
            val (output, pdf) = files.newFile(
                if (extension(toPath) == "pdf") toPath else "$toPath.pdf", "application/pdf",
            )
            try {
                val merger = PDFMergerUtility()
                // Sources are merged in the order the paths were given.
                sources.forEach { merger.addSource(it) }
                // Written straight to the output file instead of gathered in
                // memory first.
                files.output(pdf).use {
                    merger.setDestinationStream(it)
                    merger.mergeDocuments(MemoryUsageSetting.setupTempFileOnly())
                }
            } catch (e: Exception) {
                files.discard(pdf)
                // The output is discarded first. IOExceptions get the user-facing message, and any
                // other exception is rethrown as it came.
                if (e is IOException) {
                    fail("One of these is not a PDF Remote AI can read, or is protected with a password")
                }
                throw e
            }
            // Pages are counted from the source copies, not from the merged output. A source that
            // cannot be loaded again counts as 0.
            val pages = sources.sumOf {
                try {
                    PDDocument.load(it, MemoryUsageSetting.setupTempFileOnly()).use { d -> d.numberOfPages }
                } catch (e: Exception) { 0 }
            }
            return JSONObject().put("path", output).put("merged", paths.size).put("pages", pages)
        } finally {
            // Runs even when a size check or copy fails partway, so every copy made so far is
            // removed.
            sources.forEach { it.delete() }
        }
    }

    // -----------------------------------------------------------------
    // Office documents, which are zipped XML
    // -----------------------------------------------------------------

    /** Unpacks the entries whose names match, up to a limited number of bytes. */
    private fun entries(node: Node, wanted: (String) -> Boolean): Map<String, ByteArray> {
        // The stored size is checked against 50 MB, and the unpacked bytes of all wanted entries
        // together against 80 MiB. Unwanted entries are passed over without being read. The
        // LinkedHashMap keeps the order of the zip, and a repeated name keeps its later bytes.
        if (node.size > FILE_LIMIT) fail("'${node.name}' is larger than 50 MB")
        val found = LinkedHashMap<String, ByteArray>()
        var taken = 0L
        files.open(node).use { stream ->
            ZipInputStream(stream).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    if (!entry.isDirectory && wanted(entry.name)) {
                        val bytes = ByteArrayOutputStream()
                        val buffer = ByteArray(65536)
                        while (true) {
                            val read = zip.read(buffer)
                            if (read < 0) break
                            bytes.write(buffer, 0, read)
                            taken += read
                            // Checked after each 64 KiB chunk, so reading stops as soon as the
                            // total goes past the limit.
                            if (taken > 80L * 1024 * 1024) fail("'${node.name}' is too large to read")
                        }
                        found[entry.name] = bytes.toByteArray()
                    }
                }
            }
        }
        return found
    }

    private fun reader(xml: ByteArray): XmlPullParser = Xml.newPullParser().apply {
        // With namespaces processed, parser.name is the local name, so w:t arrives as "t". That is
        // why the tag sets hold bare names.
        setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        setInput(ByteArrayInputStream(xml), null)
    }

    /** Collects the text inside the text tags, breaking lines and cells at their ends. */
    private fun xmlText(
        xml: ByteArray, text: Set<String>, line: Set<String>,
        cell: Set<String> = emptySet(), into: StringBuilder = StringBuilder(),
    ): StringBuilder {
        // The collecting flag turns off at the first closing text tag. Text past TEXT_CAP is
        // dropped, though parsing still runs to the end.
        val parser = reader(xml)
        var collecting = false
        while (true) {
            when (parser.next()) {
                XmlPullParser.END_DOCUMENT -> break
                XmlPullParser.START_TAG -> if (parser.name in text) collecting = true
                XmlPullParser.END_TAG -> {
                    if (parser.name in text) collecting = false
                    // In a Word row, A then B closes the paragraph as "A\n", the cell end turns
                    // that into "A\t", and the next cell gives "A\tB\t". The row end then drops
                    // the last tab, leaving "A\tB\n".
                    if (parser.name in cell) {
                        if (into.endsWith("\n")) into.setLength(into.length - 1)
                        into.append('\t')
                    }
                    if (parser.name in line) {
                        if (into.endsWith("\t")) into.setLength(into.length - 1)
                        into.append('\n')
                    }
                }
                XmlPullParser.TEXT -> if (collecting && into.length < TEXT_CAP) into.append(parser.text)
            }
        }
        return into
    }

    /** slide2 sorts before slide10, so parts are taken in numeric order. */
    private fun numbered(names: Collection<String>) =
        names.sortedBy { name -> name.filter(Char::isDigit).toIntOrNull() ?: 0 }

    private fun word(node: Node): String {
        // Only word/document.xml is read, so headers, footers and notes stay out. Word's tab
        // element is in the cell set, so it also writes a tab.
        val body = entries(node) { it == "word/document.xml" }["word/document.xml"]
            ?: fail("'${node.name}' is not a Word document Remote AI can read")
        return xmlText(body, setOf("t"), setOf("p", "br", "tr"), setOf("tc", "tab")).toString()
    }

    private fun slides(node: Node): String {
        // The prefix takes ppt/slides/slide*.xml but leaves out the relationship parts kept under
        // ppt/slides/_rels/.
        val found = entries(node) { it.startsWith("ppt/slides/slide") && it.endsWith(".xml") }
        if (found.isEmpty()) fail("'${node.name}' is not a presentation Remote AI can read")
        val output = StringBuilder()
        // numbered sorts by every digit in the name, so slide2 comes before slide10, and a name
        // with no digits counts as 0. The label printed is the position after sorting, not the
        // number in the file name.
        numbered(found.keys).forEachIndexed { index, name ->
            output.append("--- Slide ").append(index + 1).append(" ---\n")
            xmlText(found[name]!!, setOf("t"), setOf("p"), into = output).append('\n')
        }
        return output.toString()
    }

    private fun sheets(node: Node): String {
        // Cell text is stored once in sharedStrings and referenced by number,
        // so that part has to be read before any sheet can be written out.
        val parts = entries(node) {
            it == "xl/sharedStrings.xml" || it.startsWith("xl/worksheets/sheet") && it.endsWith(".xml")
        }
        // Only worksheet parts are sheets. The sharedStrings part is used for lookups alone.
        val sheetNames = numbered(parts.keys.filter { it.startsWith("xl/worksheets/") })
        if (sheetNames.isEmpty()) fail("'${node.name}' is not a spreadsheet Remote AI can read")

        val shared = ArrayList<String>()
        // Each si adds exactly one entry, with empty text as "", so a cell's number indexes this
        // list directly. Runs of one item are joined into a single string.
        parts["xl/sharedStrings.xml"]?.let { xml ->
            val parser = reader(xml)
            var item: StringBuilder? = null
            var collecting = false
            while (true) {
                when (parser.next()) {
                    XmlPullParser.END_DOCUMENT -> break
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "si" -> item = StringBuilder()
                        "t" -> collecting = true
                    }
                    XmlPullParser.END_TAG -> when (parser.name) {
                        "t" -> collecting = false
                        "si" -> { shared.add(item?.toString() ?: ""); item = null }
                    }
                    XmlPullParser.TEXT -> if (collecting) item?.append(parser.text)
                }
            }
        }

        val output = StringBuilder()
        sheetNames.forEachIndexed { index, name ->
            output.append("--- Sheet ").append(index + 1).append(" ---\n")
            val parser = reader(parts[name]!!)
            var row = ArrayList<String>()
            var cell = StringBuilder()
            var type = ""
            var collecting = false
            // Reading stops once output reaches TEXT_CAP. Any later sheet then gets only its
            // header line.
            while (output.length < TEXT_CAP) {
                when (parser.next()) {
                    XmlPullParser.END_DOCUMENT -> break
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "row" -> row = ArrayList()
                        "c" -> {
                            // "C7" gives letters "C", column 3, so the row is padded to two
                            // entries before the cell is added. "AB12" gives 1×26+2 = 28. A cell
                            // with no reference gets no padding.
                            type = parser.getAttributeValue(null, "t") ?: ""; cell = StringBuilder()
                            // A cell's reference (C7) gives its column; empty cells are left out of
                            // the file, so the row is filled up to it.
                            parser.getAttributeValue(null, "r")?.takeWhile { it.isLetter() }
                                ?.fold(0) { n, letter -> n * 26 + (letter.uppercaseChar() - 'A' + 1) }
                                ?.let { while (row.size < it - 1) row.add("") }
                        }
                        "t", "v" -> collecting = true
                    }
                    XmlPullParser.END_TAG -> when (parser.name) {
                        "t", "v" -> collecting = false
                        "c" -> {
                            // Type "s" means the text is a shared-string index, and an index that
                            // is not a number or is out of range gives "". Other cells keep their
                            // own t or v text, so a formula cell shows its stored result.
                            val value = if (type == "s") {
                                shared.getOrNull(cell.toString().trim().toIntOrNull() ?: -1) ?: ""
                            } else cell.toString()
                            // Each row is joined by tabs and trimmed at the end, so trailing empty
                            // cells do not show.
                            row.add(value)
                        }
                        "row" -> output.append(row.joinToString("\t").trimEnd()).append('\n')
                    }
                    XmlPullParser.TEXT -> if (collecting) cell.append(parser.text)
                }
            }
            output.append('\n')
        }
        return output.toString()
    }

    /** OpenDocument keeps everything in one content.xml, whatever the app. */
    private fun openDocument(node: Node): String {
        val body = entries(node) { it == "content.xml" }["content.xml"]
            ?: fail("'${node.name}' is not an OpenDocument file Remote AI can read")
        val parser = reader(body)
        val output = StringBuilder()
        // A nesting counter, not a flag. Text counts only inside some p or h, and a newline is
        // written only when the outermost one closes, so a paragraph nested in another does not
        // break the line.
        var paragraphs = 0
        while (output.length < TEXT_CAP) {
            when (parser.next()) {
                XmlPullParser.END_DOCUMENT -> break
                XmlPullParser.START_TAG -> when (parser.name) {
                    "p", "h" -> paragraphs++
                    "tab" -> output.append('\t')
                    "line-break" -> output.append('\n')
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "p", "h" -> { paragraphs--; if (paragraphs == 0) output.append('\n') }
                    "table-cell" -> { if (output.endsWith("\n")) output.setLength(output.length - 1); output.append('\t') }
                    "table-row" -> output.append('\n')
                }
                XmlPullParser.TEXT -> if (paragraphs > 0) output.append(parser.text)
            }
        }
        return output.toString()
    }

    // -----------------------------------------------------------------
    // RTF, which is a control-word stream rather than Office XML
    // -----------------------------------------------------------------

    private fun richText(raw: String): String {
        val out = StringBuilder()
        // A stack of saved skip states, one per open group. Closing a group restores the state of
        // the group around it.
        val depth = ArrayList<Int>()
        var skipUntil = 0 // non-zero while the current group's text is not shown
        var i = 0
        val skipGroups = setOf(
            "fonttbl", "colortbl", "stylesheet", "info", "pict", "object",
            "header", "footer", "generator", "*",
        )
        while (i < raw.length && out.length < TEXT_CAP) {
            val c = raw[i]
            // "{\fonttbl{\f0 Arial;}}" shows how skipping works. The first brace saves 0, \fonttbl
            // sets skipping, the inner brace saves that state and its closing brace restores it,
            // and the last brace restores 0. Raw CR and LF are never text here, since line breaks
            // come from \par.
            when {
                c == '{' -> { depth.add(skipUntil) }
                c == '}' -> skipUntil = if (depth.isEmpty()) 0 else depth.removeAt(depth.size - 1)
                c == '\\' && i + 1 < raw.length -> {
                    val next = raw[i + 1]
                    when {
                        // \'hh is one byte in windows-1252, so \'e9 gives é. The caller decoded
                        // the file as ISO-8859-1, so every byte reached here as a single char.
                        next == '\'' && i + 3 < raw.length -> {
                            val code = raw.substring(i + 2, i + 4).toIntOrNull(16)
                            if (skipUntil == 0 && code != null) {
                                out.append(String(byteArrayOf(code.toByte()),
                                    charset("windows-1252")))
                            }
                            i += 4
                            continue
                        }
                        // A control word is letters, then an optional number that may be negative,
                        // then one space that belongs to it. "\fs24 " gives name "fs" and value
                        // "24".
                        next.isLetter() -> {
                            var j = i + 1
                            while (j < raw.length && raw[j].isLetter()) j++
                            val name = raw.substring(i + 1, j)
                            if (j < raw.length && (raw[j] == '-' || raw[j].isDigit())) {
                                var k = j + 1
                                while (k < raw.length && raw[k].isDigit()) k++
                                j = k
                            }
                            val value = raw.substring(i + 1 + name.length, j)
                            if (j < raw.length && raw[j] == ' ') j++
                            if (name in skipGroups) skipUntil = depth.size + 1
                            if (skipUntil == 0) when (name) {
                                "par", "line", "row" -> out.append('\n')
                                "tab", "cell" -> out.append('\t')
                                "u" -> value.toIntOrNull()?.let { v ->
                                    out.append((if (v < 0) v + 65536 else v).toChar())
                                    // The character after \uN is a fallback for readers without
                                    // Unicode, so it is skipped: a plain character or one \'hh.
                                    if (raw.startsWith("\\'", j)) j += 4
                                    else if (j < raw.length && raw[j] !in "\\{}") j++
                                }
                            }
                            i = j
                            continue
                        }
                        else -> {
                            // Control symbols \\, \{ and \} are literal characters. \* marks a
                            // destination whose group is skipped, and any other symbol, such as
                            // \~, is dropped.
                            if (skipUntil == 0 && next in "\\{}") out.append(next)
                            if (next == '*') skipUntil = depth.size + 1
                            i += 2
                            continue
                        }
                    }
                }
                else -> if (skipUntil == 0 && c != '\r' && c != '\n') out.append(c)
            }
            i++
        }
        return out.toString()
    }

    // -----------------------------------------------------------------
    // Reading, dispatched by the file's extension
    // -----------------------------------------------------------------

    fun extractText(path: String, offset: Int): JSONObject {
        val node = files.existingFile(path)
        // Old binary Office files are refused with the format to save them in. PDFs contribute
        // only their first 200 pages here.
        val text = when (extension(node.name)) {
            "doc" -> fail("'${node.name}' is in the old Office format, which Remote AI cannot read on a phone. Save it as .docx first")
            "xls" -> fail("'${node.name}' is in the old Office format, which Remote AI cannot read on a phone. Save it as .xlsx first")
            "ppt" -> fail("'${node.name}' is in the old Office format, which Remote AI cannot read on a phone. Save it as .pptx first")
            "docx", "docm" -> word(node)
            "xlsx", "xlsm" -> sheets(node)
            "pptx", "pptm" -> slides(node)
            "odt", "ods", "odp" -> openDocument(node)
            "rtf" -> richText(String(plain(node), Charsets.ISO_8859_1))
            "pdf" -> pdfText(node, 1, 200).first
            "htm", "html" -> Html.fromHtml(String(plain(node), Charsets.UTF_8), 0).toString()
            else -> {
                // Anything else is read as text when it is text, and refused
                // when it is not, naming what Remote AI can make sense of.
                val bytes = plain(node)
                // A zero byte in the first 8000 bytes is taken as a sign of a binary file.
                // Anything else is decoded as UTF-8, where bad bytes become replacement
                // characters.
                val sample = bytes.take(8000)
                if (sample.any { it == 0.toByte() }) {
                    fail("'${node.name}' is not a document Remote AI can read. It reads docx, xlsx, pptx, odt, ods, odp, rtf, html, pdf and text files")
                }
                String(bytes, Charsets.UTF_8)
            }
        }
        // Runs of four or more line breaks are cut down to three.
        val cleaned = text.replace(Regex("\n{4,}"), "\n\n\n").take(TEXT_CAP)
        // The text is capped at TEXT_CAP and runs of line breaks are shortened before it is paged.
        // kind is the lower-case extension.
        return page(cleaned, offset, path)
            .put("kind", extension(node.name))
    }

    private fun plain(node: Node): ByteArray {
        // Read whole into memory, so the limit here is 8 MiB rather than FILE_LIMIT.
        if (node.size > 8L * 1024 * 1024) fail("'${node.name}' is too large to read as text")
        return files.open(node).use { it.readBytes() }
    }

    // -----------------------------------------------------------------
    // Pictures, turned upright by their orientation tag
    // -----------------------------------------------------------------

    /** The image as it appears on a screen, with the orientation tag applied, and its original size. */
    private fun upright(node: Node, limit: Int): Triple<Bitmap, Int, Int> {
        if (node.size > FILE_LIMIT) fail("'${node.name}' is larger than 50 MB")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The first pass decodes only the bounds, to learn the size without allocating pixels.
        files.open(node).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            fail("'${node.name}' is not a picture Remote AI can open")
        }
        // Decoded at a power-of-two step, so a large photo is never decoded
        // in full.
        var sample = 1
        // With limit 3400, an 8000-pixel side halves once to 4000 and stops, since 2000 is below
        // 3400. A side under twice the limit is decoded at full size.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= limit) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val source = files.open(node).use { BitmapFactory.decodeStream(it, null, options) }
            ?: fail("'${node.name}' is not a picture Remote AI can open")
        // The stream is opened a third time for EXIF. Flip and transpose values, or any failure
        // reading it, leave the picture unturned.
        val turn = try {
            files.open(node).use { stream ->
                when (ExifInterface(stream).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
                )) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            }
        } catch (e: Exception) { 0f }
        // The original size is reported as it looks once turned, so a 4000×3000 photo tagged 90
        // reports 3000×4000.
        val straight = if (turn == 90f || turn == 270f) bounds.outHeight to bounds.outWidth
            else bounds.outWidth to bounds.outHeight
        val turned = if (turn == 0f) source else {
            val rotated = Bitmap.createBitmap(source, 0, 0, source.width, source.height,
                Matrix().apply { postRotate(turn) }, true)
            // createBitmap may return the source itself, so the source is recycled only when a new
            // bitmap was made.
            if (rotated !== source) source.recycle()
            rotated
        }
        return Triple(turned, straight.first, straight.second)
    }

    private fun fit(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        // Never enlarges. A 4000×3000 bitmap into 1700×1700 scales by 0.425 to 1700×1275. The
        // argument is recycled once a copy exists, so callers must use only the returned bitmap.
        val scale = min(1f, min(
            maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height,
        ))
        if (scale >= 1f) return bitmap
        val scaled = Bitmap.createScaledBitmap(
            bitmap, max(1, (bitmap.width * scale).toInt()),
            max(1, (bitmap.height * scale).toInt()), true,
        )
        if (scaled !== bitmap) bitmap.recycle()
        return scaled
    }

    private fun pdfPage(node: Node, page: Int): Triple<Bitmap, Int, Int> {
        // Android renders a PDF from a file descriptor, so it reads from a
        // working copy that is removed afterwards.
        val copy = files.workingCopy(node, FILE_LIMIT)
        try {
            // Pages count from 1 for the caller but from 0 in openPage. Returning inside use
            // closes the page, renderer and descriptor, and then the finally deletes the copy.
            ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                val renderer = try { PdfRenderer(fd) } catch (e: Exception) {
                    fail("'${node.name}' is not a PDF Android can show, or is protected with a password")
                }
                renderer.use { r ->
                    if (page !in 1..r.pageCount) fail("'${node.name}' has ${r.pageCount} pages")
                    r.openPage(page - 1).use { p ->
                        // Up to three times the page's own size, with the
                        // longer side at most 1700 pixels.
                        val scale = min(3f, 1700f / max(p.width, p.height))
                        val bitmap = Bitmap.createBitmap(
                            (p.width * scale).toInt(), (p.height * scale).toInt(), Bitmap.Config.ARGB_8888,
                        )
                        // White first, so a page with no background of its own is not left
                        // transparent, which JPEG cannot show.
                        bitmap.eraseColor(Color.WHITE)
                        p.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        return Triple(bitmap, r.pageCount, page)
                    }
                }
            }
        } finally { copy.delete() }
    }

    fun readImage(path: String, pageNumber: Int): JSONObject {
        val node = files.existingFile(path)
        val json = JSONObject().put("path", files.clean(path))
        val bitmap = if (extension(node.name) == "pdf") {
            // Page numbers below 1 become 1. A number past the end is refused inside pdfPage.
            val (rendered, total, used) = pdfPage(node, pageNumber.coerceAtLeast(1))
            json.put("pdf_page", used).put("pdf_pages_total", total)
            rendered
        } else {
            val (shown, w, h) = upright(node, 3400)
            json.put("original_width", w).put("original_height", h)
            shown
        }
        val scaled = fit(bitmap, 1700, 1700)
        // Lower quality first, then a smaller size, until it is small enough
        // to send.
        var quality = 82
        var encoded = ByteArray(0)
        var working = scaled
        // Quality steps 82, 70, 58, 46. After that each pass shrinks the bitmap to three quarters,
        // with fit recycling the previous one. The loop ends when the JPEG fits or the quality is
        // at most 50 with the width at most 600.
        while (true) {
            val out = ByteArrayOutputStream()
            working.compress(CompressFormat.JPEG, quality, out)
            encoded = out.toByteArray()
            if (encoded.size <= PICTURE_BYTES || quality <= 50 && working.width <= 600) break
            if (quality > 50) quality -= 12
            else working = fit(working, working.width * 3 / 4, working.height * 3 / 4)
        }
        json.put("width", working.width).put("height", working.height)
            .put("mime_type", "image/jpeg").put("bytes", encoded.size)
        working.recycle()
        // Checked after the loop, because it can end at its smallest size while still over the
        // byte limit.
        if (encoded.size > PICTURE_BYTES) fail("That picture is too large to send")
        // The limit applies to the JPEG bytes. Base64 makes the text about a third larger.
        return json.put("base64", Base64.encodeToString(encoded, Base64.NO_WRAP))
    }

    /**
     * WEBP_LOSSY exists from API 30, and older versions fall back to plain WEBP. Any other name
     * gives null, which callers turn into a default or a refusal.
     */
    private fun format(name: String): Pair<CompressFormat, String>? =
        when (name.lowercase()) {
            "jpg", "jpeg" -> CompressFormat.JPEG to "jpg"
            "png" -> CompressFormat.PNG to "png"
            "webp" -> (if (Build.VERSION.SDK_INT >= 30) CompressFormat.WEBP_LOSSY else CompressFormat.WEBP) to "webp"
            else -> null
        }

    private fun save(bitmap: Bitmap, path: String, format: Pair<CompressFormat, String>, quality: Int): JSONObject {
        val (output, node) = files.newFile(path)
        try {
            // Quality is clamped to 30..100. PNG ignores it. A failed compress or write discards
            // the new file and rethrows.
            files.output(node).use { stream ->
                if (!bitmap.compress(format.first, quality.coerceIn(30, 100), stream)) {
                    fail("Android could not write that picture")
                }
            }
        } catch (e: Exception) { files.discard(node); throw e }
        val json = JSONObject().put("path", output).put("width", bitmap.width)
            .put("height", bitmap.height).put("format", format.second).put("created", true)
        // Width and height are read into the answer before the bitmap is recycled.
        bitmap.recycle()
        return json
    }

    /** The path beside the original, with a suffix and a new extension. */
    private fun beside(path: String, suffix: String, extension: String): String {
        val clean = files.clean(path)
        // "Photos/cat.png" with "-800x600" and "jpg" gives "Photos/cat-800x600.jpg". A path with
        // no dot keeps the whole path and adds the suffix and extension.
        return clean.substringBeforeLast('.', clean) + suffix + "." + extension
    }

    fun resizeImage(path: String, maxWidth: Int, maxHeight: Int, toPath: String): JSONObject {
        // A bound under 16 counts as not given and becomes 8000. At least one must be given.
        if (maxWidth < 16 && maxHeight < 16) fail("Give max_width, max_height or both, in pixels")
        val width = if (maxWidth >= 16) maxWidth.coerceAtMost(8000) else 8000
        val height = if (maxHeight >= 16) maxHeight.coerceAtMost(8000) else 8000
        val node = files.existingFile(path)
        // A 4000×3000 photo with max_width 800 has bounds 800 and 8000 and limit 8000, so it is
        // decoded whole. fit then takes min(0.2, 2.67) and gives 800×600.
        val (source, originalWidth, originalHeight) = upright(node, max(width, height).coerceAtMost(8000))
        val scaled = fit(source, width, height)
        // The format comes from toPath's extension, or failing that the source's, and defaults to
        // JPEG.
        val kind = format(extension(toPath.ifBlank { node.name })) ?: (CompressFormat.JPEG to "jpg")
        val out = toPath.ifBlank { beside(path, "-${scaled.width}x${scaled.height}", kind.second) }
        return save(scaled, out, kind, 88)
            .put("from", files.clean(path))
            .put("original_width", originalWidth).put("original_height", originalHeight)
    }

    fun convertImage(path: String, wanted: String, quality: Int, toPath: String): JSONObject {
        val chosen = format(wanted.trim().trimStart('.'))
            ?: fail("Pictures can be converted to jpg, png or webp")
        val (source, _, _) = upright(files.existingFile(path), 8000)
        // JPEG has no transparency, so it is laid on white rather than
        // turning its empty background black.
        val flat = if (chosen.second == "jpg" && source.hasAlpha()) {
            val base = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
            Canvas(base).apply { drawColor(Color.WHITE); drawBitmap(source, 0f, 0f, null) }
            source.recycle()
            base
        } else source
        val out = toPath.ifBlank { beside(path, "", chosen.second) }
        // A quality outside 30..100 becomes 88 rather than being clamped.
        return save(flat, out, chosen, quality.takeIf { it in 30..100 } ?: 88).put("from", files.clean(path))
    }

    companion object {
        /**
         * 50 MiB. It is the per-file limit for working copies, zipped Office files and pictures,
         * and four times it bounds a merge.
         */
        const val FILE_LIMIT = 50L * 1024 * 1024
        /** The most text read out of one document. */
        const val TEXT_CAP = 2_000_000
        /**
         * Bytes of the encoded JPEG readImage returns, measured before Base64.
         */
        const val PICTURE_BYTES = 1_000_000
    }
}
