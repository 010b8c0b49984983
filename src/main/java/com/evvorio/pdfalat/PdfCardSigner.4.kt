package com.evvorio.pdfalat

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.Date
import java.util.Locale

/**
 * Native PDF signer that builds a true incremental update in pure Kotlin.
 *
 * preparePdf() parses the existing PDF, locates the requested page and
 * appends a placeholder signature dict + widget + appearance stream via a
 * fresh xref/trailer block, leaving a zero-filled /Contents slot to be
 * filled in later.
 */
object PdfCardSigner {

    /**
     * Lays down the incremental-update scaffolding without yet filling /Contents.
     *
     * Algorithm:
     * 1. Parse trailer + root catalog, locate the target /Page object.
     * 2. Reject encrypted PDFs and page numbers beyond the page count.
     * 3. Reserve indirect object refs for:
     *      sigRef  — /Sig dict (the placeholder)
     *      fieldRef— /Widget annotation linking the signature to the page
     *      appRef  — visible appearance stream (Form XObject with Helvetica)
     *      acroRef — new /AcroForm object if the catalog has none or only an inline one
     * 4. Emit all new objects + a fresh xref/trailer via rebuildWithXref().
     * 5. Check that the /ByteRange marker is present and locate the
     *    32768-digit hex-zero /Contents slot so it can be filled in later.
     *
     * Throws IllegalStateException for: encrypted PDFs, missing Root/Pages,
     * out-of-range page numbers, dangling indirect references.
     */
    private fun preparePdf(original: ByteArray, options: Options): Prepared {
        // Decoding as ISO-8859-1 maps each byte to exactly one char, so string positions match
        // byte offsets and binary stream data survives unchanged.
        val pdfText = String(original, StandardCharsets.ISO_8859_1)
        val trailer = lastTrailer(pdfText)
        if (trailer.contains("/Encrypt")) throw IllegalStateException("Šifrovani PDF nije podržan.")

        val rootRef = regexGroup(trailer, """/Root\s+(\d+)\s+(\d+)\s+R""")
            ?.let { ObjRef(it.first, it.second) }
            ?: throw IllegalStateException("PDF trailer nema /Root.")
        val catalogObj = getObject(pdfText, rootRef) ?: throw IllegalStateException("Root objekat nije dostupan.")
        val pagesRef = regexGroup(catalogObj.source, """/Pages\s+(\d+)\s+(\d+)\s+R""")
            ?.let { ObjRef(it.first, it.second) }
            ?: throw IllegalStateException("PDF Catalog nema /Pages stablo.")

        val pages = findAllPages(pdfText, pagesRef)
        if (options.pageNumber > pages.size) throw IllegalStateException("PDF ima ${pages.size} strana. Izabrana je strana ${options.pageNumber}.")
        // Page numbers are 1-based.
        val page = pages[options.pageNumber - 1]

        val size = Regex("""/Size\s+(\d+)""").find(trailer)?.groupValues?.get(1)?.toIntOrNull()
            ?: throw IllegalStateException("PDF trailer nema /Size.")
        // Existing objects use numbers 0 to Size-1, so new refs start at Size. For example, Size
        // 12 gives sig 12, field 13, appearance 14 and AcroForm 15, and nextObj ends at 16, the
        // new /Size.
        var nextObj = size
        val sigRef = ObjRef(nextObj++, 0)
        val fieldRef = ObjRef(nextObj++, 0)
        val appRef = ObjRef(nextObj++, 0)

        val sigRect = signatureBox(page.width, page.height, options.position, options.size)
        val fieldName = uniqueFieldName(pdfText)
        val now = pdfDate(Date())
        val byteRangeMarker = buildByteRangeMarker()
        // 32768 hex digits reserve 16384 bytes for the signature. The same digits are searched for
        // again after the rebuild.
        val zeroCms = "0".repeat(32768)
        val signerName = escapePdfString(options.signerName.ifBlank { "Demo Smart Card" })
        val reason = if (options.reason.isNotBlank()) " /Reason (${escapePdfString(options.reason)})" else ""
        val location = if (options.location.isNotBlank()) " /Location (${escapePdfString(options.location)})" else ""
        val sigDict = "<< /Type /Sig /Filter /Adobe.PPKLite /SubFilter /adbe.pkcs7.detached /ByteRange ${String(byteRangeMarker, StandardCharsets.US_ASCII)} /Contents <$zeroCms> /M ($now) /Name ($signerName)$reason$location >>"
        val appearance = buildAppearanceObject(appRef, sigRect.width(), sigRect.height(), options, now)
        // /F 4 is the annotation Print flag. /V ties the widget to the /Sig dict, and /P ties it
        // back to its page.
        val widget = "<< /FT /Sig /Type /Annot /Subtype /Widget /Rect [${fmt(sigRect.left)} ${fmt(sigRect.bottom)} ${fmt(sigRect.right)} ${fmt(sigRect.top)}] /F 4 /Border [0 0 0] /BS << /W 0 >> /T (${escapePdfString(fieldName)}) /V ${sigRef.num} 0 R /P ${page.ref.num} ${page.ref.gen} R /AP << /N ${appRef.num} 0 R >> >>"

        var acroRef: ObjRef
        var acroSource: String
        val rootAcro = Regex("""/AcroForm\s+(\d+)\s+(\d+)\s+R""").find(catalogObj.source)
        val changed = mutableListOf<PdfObject>()
        if (rootAcro != null) {
            acroRef = ObjRef(rootAcro.groupValues[1].toInt(), rootAcro.groupValues[2].toInt())
            acroSource = getObject(pdfText, acroRef)?.source ?: throw IllegalStateException("AcroForm objekat nije dostupan.")
        } else {
            if (Regex("""/AcroForm\s*<<""", RegexOption.DOT_MATCHES_ALL).containsMatchIn(catalogObj.source)) {
                acroRef = ObjRef(nextObj++, 0)
                val inline = extractInlineDict(catalogObj.source, "/AcroForm") ?: throw IllegalStateException("Ne mogu izdvojiti inline /AcroForm.")
                // The inline dictionary becomes a new indirect object, and the catalog entry is
                // replaced by a reference to it.
                acroSource = "<< ${inline.removePrefix("<<").removeSuffix(">>").trim()} >>"
            } else {
                acroRef = ObjRef(nextObj++, 0)
                // In the PDF flags, bits 1 and 2 are SignaturesExist and AppendOnly.
                acroSource = "<< /SigFlags 3 >>"
            }
        }

        changed.add(PdfObject(sigRef, sigDict))
        changed.add(PdfObject(fieldRef, widget))
        changed.add(appearance)
        // When the second value is not null, it is another object that must also be rewritten.
        val (newAcro, acroFieldsChanged) = upsertAcroFields(acroSource, fieldRef, pdfText)
        changed.add(PdfObject(acroRef, newAcro))
        acroFieldsChanged?.let { changed.add(it) }
        // The catalog and page are re-emitted under their old refs, and the copy in the appended
        // section is the one readers use.
        val newRoot = upsertIndirectReference(catalogObj.source, "/AcroForm", acroRef)
        changed.add(PdfObject(rootRef, newRoot))

        val (newPage, pageAnnotsChanged) = upsertAnnots(page.source, fieldRef, pdfText)
        changed.add(PdfObject(page.ref, newPage))
        pageAnnotsChanged?.let { changed.add(it) }

        val prev = lastStartXref(pdfText)
        val rebuilt = rebuildWithXref(original, prev, nextObj, changed)
        // The offsets are only known in the rebuilt bytes, so they are searched for after the
        // rebuild. indexOf returns the first match.
        val byteRangeStart = indexOf(rebuilt, byteRangeMarker)
        if (byteRangeStart < 0) throw IllegalStateException("ByteRange marker nije pronađen.")
        val contentsToken = "<$zeroCms>".toByteArray(StandardCharsets.US_ASCII)
        val contentsStart = indexOf(rebuilt, contentsToken)
        if (contentsStart < 0) throw IllegalStateException("/Contents placeholder nije pronađen.")
        // The range includes both angle brackets. For example, the end minus the start is always
        // 32770.
        return Prepared(rebuilt, contentsStart, contentsStart + contentsToken.size)
    }

    /**
     * Builds the /AP /N Form XObject (visible signature appearance).
     *
     * The stream is a minimal PDF content program — three text lines drawn
     * through a semi-transparent multiply graphics state — sized to the widget
     * dimensions (at least 80 × 36). The /Resources block names a Helvetica
     * font (/F1) so the appearance is self-contained; /Length is the raw
     * byte count of the stream.
     */
    private fun buildAppearanceObject(ref: ObjRef, width: Double, height: Double, options: Options, now: String): PdfObject {
        // The floors match the ones in signatureBox, so the BBox is never smaller than the widget
        // rect.
        val w = width.coerceAtLeast(80.0)
        val h = height.coerceAtLeast(36.0)
        val name = asciiDisplay(visibleSignerName(options.signerName.ifBlank { "Demo Smart Card" }))
        val date = formatVisibleDate(now)
        val content = buildString {
            append("q\n/GS1 gs\n")
            // Text starts 12 pt below the top, and each following line is 11 pt lower. At the
            // minimum height of 36 the baselines sit at 24, 13 and 2.
            append("BT\n/F1 8 Tf\n0.10 0.20 0.30 rg\n10 ${fmt(h - 12)} Td\n")
            append("(${escapePdfString("ELEKTRONSKI POTPIS")}) Tj\n")
            append("0 -11 Td\n(${escapePdfString(name.take(80))}) Tj\n")
            append("0 -11 Td\n(${escapePdfString(date)}) Tj\n")
            append("ET\nQ\n")
        }
        // /Length must equal the byte count. ISO-8859-1 gives one byte per char, matching how the
        // object is written out.
        val bytes = content.toByteArray(StandardCharsets.ISO_8859_1)
        val source = "<< /Type /XObject /Subtype /Form /FormType 1 /BBox [0 0 ${fmt(w)} ${fmt(h)}] /Resources << /ProcSet [/PDF /Text] /ExtGState << /GS1 << /Type /ExtGState /ca 0.55 /CA 0.55 /BM /Multiply >> >> /Font << /F1 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >> /Length ${bytes.size} >>\nstream\n${String(bytes, StandardCharsets.ISO_8859_1)}endstream"
        return PdfObject(ref, source)
    }

    /**
     * Picks the widget /Rect placed inside the selected page's size.
     *
     * Size buckets (points): Small 150×40, Large 230×60, otherwise 190×50.
     * Horizontal placement follows "levo"/"desno" in the position string
     * (centered otherwise), vertical placement a "Gore"/"Dole" prefix
     * (centered otherwise), with a 32 pt margin from the page edge.
     */
    private fun signatureBox(pageWidth: Double, pageHeight: Double, position: String, size: String): Rect {
        val (targetW, targetH) = when (size) {
            "Small" -> 150.0 to 40.0
            "Large" -> 230.0 to 60.0
            else -> 190.0 to 50.0
        }
        // For example, Large on a 200 pt wide page gives 230, capped to 160. On a 100 pt page the
        // cap is 60, which is raised back to 80.
        val w = targetW.coerceAtMost(pageWidth - 40).coerceAtLeast(80.0)
        val h = targetH.coerceAtMost(pageHeight - 40).coerceAtLeast(36.0)
        val margin = 32.0
        val x = when {
            position.contains("levo", ignoreCase = true) -> margin
            // On A4, 595 - 190 - 32 = 373.
            position.contains("desno", ignoreCase = true) -> pageWidth - w - margin
            else -> (pageWidth - w) / 2
        }.coerceIn(0.0, (pageWidth - w).coerceAtLeast(0.0))
        val y = when {
            // Vertical placement only checks the prefix, so a value like "Gore desno" sets both
            // axes.
            position.startsWith("Gore", ignoreCase = true) -> pageHeight - h - margin
            position.startsWith("Dole", ignoreCase = true) -> margin
            else -> (pageHeight - h) / 2
        }.coerceIn(0.0, (pageHeight - h).coerceAtLeast(0.0))
        return Rect(x, y, x + w, y + h)
    }

    /**
     * Collects every leaf page from the page tree in document order via
     * walkPageTree(). Throws if the tree holds no page at all.
     */
    private fun findAllPages(pdfText: String, pagesRef: ObjRef): List<PageInfo> {
        val result = mutableListOf<PageInfo>()
        walkPageTree(linkedSetOf(), pdfText, result, pagesRef, null)
        if (result.isEmpty()) throw IllegalStateException("PDF /Pages stablo ne sadrži nijednu stranu.")
        return result
    }

    /** Width and height of a page or page-tree node, in points. */
    private data class PageSize(val width: Double, val height: Double)

    /**
     * Reads the page MediaBox, falling back to the inherited value
     * (from the parent /Pages node) or A4 portrait (595 × 842 pt).
     *
     * PDF MediaBox arrays carry four numbers (x0 y0 x1 y1) that may describe
     * lower-left and upper-right in any order. We compute absolute width and
     * height from the |Δx| / |Δy| rather than trusting the array layout.
     */
    private fun mediaSize(pageSource: String, parent: PageSize?): PageSize {
        val match = Regex("""/MediaBox\s*\[\s*([-+0-9.]+)\s+([-+0-9.]+)\s+([-+0-9.]+)\s+([-+0-9.]+)\s*\]""").find(pageSource)
        if (match != null) {
            return PageSize(abs(match.groupValues[3].toDouble() - match.groupValues[1].toDouble()), abs(match.groupValues[4].toDouble() - match.groupValues[2].toDouble()))
        }
        return parent ?: PageSize(595.0, 842.0)
    }

    /** Returns every `num gen R` ref wrapped inside the bracketed value of `key`. */
    private fun refsFromArray(source: String, key: String): List<ObjRef> {
        val block = Regex("""$key\s*\[([^]]*)\]""").find(source)?.groupValues?.get(1) ?: return emptyList()
        return Regex("""(\d+)\s+(\d+)\s+R""").findAll(block).map { ObjRef(it.groupValues[1].toInt(), it.groupValues[2].toInt()) }.toList()
    }

    /**
     * Depth-first traversal of the page tree.
     *
     * Inherits MediaBox from any /Pages ancestor that lacks a local one.
     * Tracks the refs on the current path to detect cycles — a defensive
     * measure against malformed PDFs whose /Kids would otherwise loop forever.
     * Throws on cyclic structure or missing /Kids in a /Pages node.
     */
    private fun walkPageTree(visiting: MutableSet<ObjRef>, pdfText: String, result: MutableList<PageInfo>, ref: ObjRef, inherited: PageSize?) {
        // Only refs on the current path are tracked. A node reached twice through separate
        // branches is not treated as a cycle.
        if (!visiting.add(ref)) throw IllegalStateException("Ciklična PDF /Pages struktura.")
        val obj = getObject(pdfText, ref) ?: throw IllegalStateException("PDF page objekat ${ref.num} ${ref.gen} R nije dostupan.")
        val source = obj.source
        // Intermediate nodes also resolve a size, which their kids inherit when they have no
        // /MediaBox of their own.
        val size = mediaSize(source, inherited)
        // "/Pages" does not match here because "s" follows "Page" without a word boundary. Nodes
        // of neither type are skipped silently.
        if (Regex("""/Type\s*/Page(?:\b|\s)""").containsMatchIn(source)) {
            result.add(PageInfo(ref, source, size.width, size.height))
        } else if (Regex("""/Type\s*/Pages(?:\b|\s)""").containsMatchIn(source)) {
            val kids = refsFromArray(source, "/Kids")
            if (kids.isEmpty()) throw IllegalStateException("PDF /Pages objekat ${ref.num} nema /Kids.")
            kids.forEach { walkPageTree(visiting, pdfText, result, it, size) }
        }
        visiting.remove(ref)
    }

    /**
     * Appends the changed objects followed by a fresh xref section and a
     * trailer that points back to the previous one via /Prev.
     *
     * The xref uses the classic table form: besides the free entry 0, each
     * new object gets its own one-row subsection with a 10-digit offset.
     */
    private fun rebuildWithXref(input: ByteArray, prevXref: Long, size: Int, objects: List<PdfObject>): ByteArray {
        val out = ByteArrayOutputStream(input.size + objects.sumOf { it.source.length + 64 } + 1024)
        out.write(input)
        // This makes sure the first appended object header starts on its own line.
        if (!input.endsWithByteLf()) out.write(10)
        val offsets = linkedMapOf<Int, Long>()
        objects.forEach { o ->
            offsets[o.ref.num] = out.size().toLong()
            val body = buildString { append(o.ref.num).append(" ").append(o.ref.gen).append(" obj\n").append(o.source).append("\nendobj\n") }
            out.write(body.toByteArray(StandardCharsets.ISO_8859_1))
        }
        val xref = out.size().toLong()
        out.write("xref\n".toByteArray(StandardCharsets.US_ASCII))
        // Each xref row must be exactly 20 bytes, so the line ends with a space plus LF. Entry 0
        // is the head of the free list with generation 65535.
        out.write("0 1\n0000000000 65535 f \n".toByteArray(StandardCharsets.US_ASCII))
        // Changed objects keep their old numbers while new ones continue from /Size, so the
        // numbers are not contiguous. Each one gets its own one-row subsection.
        offsets.keys.sorted().forEach { objNum ->
            out.write("$objNum 1\n".toByteArray(StandardCharsets.US_ASCII))
            // Locale.US keeps the digits ASCII.
            out.write(String.format(Locale.US, "%010d 00000 n \n", offsets[objNum]).toByteArray(StandardCharsets.US_ASCII))
        }
        val root = findRootRef(String(input, StandardCharsets.ISO_8859_1))
        // /Prev chains this section to the previous xref, and /Size is one past the highest object
        // number used.
        out.write("trailer\n<< /Size $size /Root ${root.num} ${root.gen} R /Prev $prevXref >>\nstartxref\n$xref\n%%EOF\n".toByteArray(StandardCharsets.US_ASCII))
        return out.toByteArray()
    }
}
