package com.evvorio.pdfalat

import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Helpers that patch the AcroForm and annotation entries of a PDF, read indirect objects and
// trailers, and build the byte-range marker, signature field name and visible date and signer text.
object PdfCardSigner {
    /**
     * When /Fields is an indirect array, that array object is returned separately with the new
     * field appended, and the catalog only gains /SigFlags. Otherwise the second value is null.
     */
    private fun upsertAcroFields(catalogSource: String, fieldRef: ObjRef, fullSource: String): Pair<String, PdfObject?> {
        var source = catalogSource
        val referenced = Regex("""/Fields\s+(\d+)\s+(\d+)\s+R""").find(source)
        if (referenced != null) {
            val acroRef = ObjRef(referenced.groupValues[1].toInt(), referenced.groupValues[2].toInt())
            val acro = getObject(fullSource, acroRef) ?: throw IllegalStateException("AcroForm /Fields objekat nije dostupan.")
            val updated = appendArrayItem(acro.source, "${fieldRef.num} 0 R")
            if (!Regex("""/SigFlags\s+3""").containsMatchIn(source)) {
                // /SigFlags 3 sets both the signatures-exist and append-only bits of the AcroForm.
                // It is inserted before the final >> only when absent.
                source = source.replaceFirst(Regex(""">>\s*$"""), "/SigFlags 3 >>")
            }
            return Pair(source, PdfObject(acroRef, updated))
        }

        val direct = Regex("""/Fields\s*\[([^]]*)]""").find(source)
        if (direct != null) {
            source = source.replaceRange(direct.range, "/Fields [${direct.groupValues[1].trim()} ${fieldRef.num} 0 R]")
        } else {
            source = source.replaceFirst(Regex(""">>\s*$"""), "/Fields [${fieldRef.num} 0 R] >>")
        }
        if (!Regex("""/SigFlags\s+3""").containsMatchIn(source)) {
            source = source.replaceFirst(Regex(""">>\s*$"""), "/SigFlags 3 >>")
        }
        return Pair(source, null)
    }

    private fun upsertIndirectReference(source: String, key: String, ref: ObjRef): String {
        val existing = Regex("$key\\s+(\\d+)\\s+(\\d+)\\s+R")
        if (existing.containsMatchIn(source)) {
            // Every existing reference under this key is repointed to the new object.
            return existing.replace(source, "$key ${ref.num} ${ref.gen} R")
        }
        // An inline dictionary value is swapped for the indirect reference
        val inline = extractInlineDict(source, key)
        if (inline != null) {
            return source.replace(inline, "${ref.num} ${ref.gen} R")
        }
        return source.replaceFirst(Regex(""">>\s*$"""), "$key ${ref.num} ${ref.gen} R >>")
    }

    private fun upsertAnnots(pageSource: String, fieldRef: ObjRef, fullSource: String): Pair<String, PdfObject?> {
        // An inline /Annots array is checked before an indirect one. With neither present, a new
        // one-item array is added before the final >>.
        val direct = Regex("""/Annots\s*\[([^]]*)]""").find(pageSource)
        if (direct != null) {
            return Pair(
                pageSource.replaceRange(direct.range, "/Annots [${direct.groupValues[1].trim()} ${fieldRef.num} 0 R]"),
                null,
            )
        }
        val referenced = Regex("""/Annots\s+(\d+)\s+(\d+)\s+R""").find(pageSource)
        if (referenced != null) {
            val annotsRef = ObjRef(referenced.groupValues[1].toInt(), referenced.groupValues[2].toInt())
            val annots = getObject(fullSource, annotsRef) ?: throw IllegalStateException("Page /Annots objekat nije dostupan.")
            return Pair(pageSource, PdfObject(annotsRef, appendArrayItem(annots.source, "${fieldRef.num} 0 R")))
        }
        return Pair(
            pageSource.replaceFirst(Regex(""">>\s*$"""), "/Annots [${fieldRef.num} 0 R] >>"),
            null,
        )
    }

    private fun appendArrayItem(array: String, item: String): String {
        val match = Regex("""\[([^]]*)]""").find(array)
            ?: throw IllegalStateException("Očekivao sam PDF niz.")
        return array.replaceRange(match.range, "[${match.groupValues[1].trim()} $item]")
    }

    private fun uniqueFieldName(source: String): String {
        // Counting existing signature fields gives the next name. With two /FT /Sig entries
        // present the result ends in 3.
        val count = Regex("""/FT\s*/Sig\b""").findAll(source).count() + 1
        return "EvvoRioMUPSignature$count"
    }

    private fun buildByteRangeMarker(): ByteArray {
        return "[${"0".repeat(12)} ${"0".repeat(12)} ${"0".repeat(12)} ${"0".repeat(12)}]"
            .toByteArray(StandardCharsets.US_ASCII)
    }

    /**
     * The two ranges cover every byte except the contents placeholder. For a 10000-byte file with
     * contents at 840 until 9040, the result is [0, 840, 9040, 960].
     */
    private fun computeByteRange(pdf: ByteArray, contentsStart: Int, contentsEndExclusive: Int): LongArray {
        return longArrayOf(
            0L,
            contentsStart.toLong(),
            contentsEndExclusive.toLong(),
            (pdf.size - contentsEndExclusive).toLong(),
        )
    }

    // Overwrites the zero-filled marker in place with the real, equally long byte range
    private fun writeFixedByteRange(pdf: ByteArray, marker: ByteArray, range: LongArray) {
        val markerStart = indexOf(pdf, marker)
        if (markerStart < 0) throw IllegalStateException("ByteRange marker nije pronađen.")
        // Each offset is zero-padded to 12 digits, so the text stays 53 bytes, as long as the
        // marker: two brackets, 48 digits and 3 spaces. An offset with more than 12 digits makes
        // the require below fail rather than shift the file.
        val replacement = "[${range.joinToString(" ") { it.toString().padStart(12, '0') } }]"
        require(replacement.length == marker.size)
        System.arraycopy(replacement.toByteArray(StandardCharsets.US_ASCII), 0, pdf, markerStart, marker.size)
    }

    /**
     * The first range is copied from index 0, whatever range[0] holds. For [0, 840, 9040, 960] the
     * result is 1800 bytes long.
     */
    private fun concatCovered(pdf: ByteArray, range: LongArray): ByteArray {
        val first = range[1].toInt()
        val secondStart = range[2].toInt()
        val secondLength = range[3].toInt()
        val result = ByteArray(first + secondLength)
        System.arraycopy(pdf, 0, result, 0, first)
        System.arraycopy(pdf, secondStart, result, first, secondLength)
        return result
    }

    private fun lastTrailer(source: String): String {
        val trailerStart = source.lastIndexOf("trailer")
        if (trailerStart < 0) throw IllegalStateException("PDF nema trailer.")
        val dictStart = source.indexOf("<<", trailerStart)
        val dictEnd = source.indexOf(">>", dictStart)
        if (dictStart < 0 || dictEnd < 0) throw IllegalStateException("Neispravan PDF trailer.")
        return source.substring(dictStart, dictEnd + 2)
    }

    private fun lastStartXref(source: String): Long {
        return Regex("""startxref\s*(\d+)""", RegexOption.MULTILINE).findAll(source)
            .lastOrNull()
            ?.groupValues
            ?.get(1)
            ?.toLongOrNull()
            ?: throw IllegalStateException("PDF nema startxref.")
    }

    private fun getObject(source: String, ref: ObjRef): PdfObject? {
        // The last match wins because incremental updates append newer copies of the same object.
        // Anchoring at a line start keeps "12 0 obj" from matching inside "112 0 obj".
        val regex = Regex("""(?s)(?:^|\n)${ref.num}\s+${ref.gen}\s+obj\s*(.*?)\s*endobj""")
        return regex.findAll(source).lastOrNull()?.let { PdfObject(ref, it.groupValues[1].trim()) }
    }

    private fun findRootRef(source: String): ObjRef {
        val root = Regex("""/Root\s+(\d+)\s+(\d+)\s+R""").find(lastTrailer(source))
            ?: throw IllegalStateException("PDF trailer nema /Root.")
        return ObjRef(root.groupValues[1].toInt(), root.groupValues[2].toInt())
    }

    private fun regexGroup(source: String, pattern: String): Pair<Int, Int>? {
        val match = Regex(pattern).find(source) ?: return null
        return Pair(match.groupValues[1].toInt(), match.groupValues[2].toInt())
    }

    // Returns the balanced << ... >> dictionary that follows the key, or null
    private fun extractInlineDict(source: String, key: String): String? {
        val keyIndex = source.indexOf(key)
        if (keyIndex < 0) return null
        val start = source.indexOf("<<", keyIndex)
        if (start < 0) return null
        var depth = 0
        var i = start
        // Nested << >> pairs are tracked by depth. An unbalanced dictionary returns null.
        while (i + 1 < source.length) {
            if (source.startsWith("<<", i)) {
                depth++
                i += 2
                continue
            }
            if (source.startsWith(">>", i)) {
                depth--
                if (depth == 0) return source.substring(start, i + 2)
                i += 2
                continue
            }
            i++
        }
        return null
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray): Int {
        // An empty needle is reported as not found.
        if (needle.isEmpty() || haystack.size < needle.size) return -1
        val last = haystack.size - needle.size
        for (i in 0..last) {
            var match = true
            for (j in needle.indices) {
                if (haystack[i + j] != needle[j]) {
                    match = false
                    break
                }
            }
            if (match) return i
        }
        return -1
    }

    private fun isPdf(data: ByteArray): Boolean {
        return data.size >= 5 && String(data, 0, 5, StandardCharsets.US_ASCII) == "%PDF-"
    }

    private fun toHex(data: ByteArray): String {
        return data.joinToString("") { "%02X".format(Locale.US, it.toInt() and 0xff) }
    }

    private fun hexToBytes(hex: String): ByteArray {
        // An odd-length string loses its last digit. For example, "ABC" gives the single byte
        // 0xAB.
        val clean = if (hex.trim().length % 2 == 0) hex.trim() else hex.trim().dropLast(1)
        return ByteArray(clean.length / 2) { index ->
            val pair = clean.substring(index * 2, index * 2 + 2)
            pair.toInt(16).toByte()
        }
    }

    private fun dropTrailingZeros(bytes: ByteArray): ByteArray {
        var end = bytes.size
        // An all-zero array yields an empty array.
        while (end > 0 && bytes[end - 1].toInt() == 0) end--
        return bytes.copyOf(end)
    }

    private fun escapePdfString(value: String): String {
        return value
            .replace("\\", "\\\\")
            .replace("(", "\\(")
            .replace(")", "\\)")
            .replace("\r", " ")
            .replace("\n", " ")
    }

    private fun pdfDate(date: Date): String {
        val formatter = SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US)
        formatter.timeZone = TimeZone.getDefault()
        val value = formatter.format(date)
        // The Z pattern yields an offset such as +0130, which is rewritten in the PDF form +01'30'
        // after the 14 date and time digits.
        return "D:${value.dropLast(5)}${value.takeLast(5).take(3)}'${value.takeLast(2)}'"
    }

    private fun formatVisibleDate(pdfDate: String): String {
        return try {
            // Only the 14 date and time digits are kept, so the offset is dropped and the time is
            // shown as written. Any parse failure gives an empty string.
            val plain = pdfDate.removePrefix("D:").replace("'", "").take(14)
            val parsed = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(plain) ?: Date()
            SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(parsed)
        } catch (_: Throwable) {
            ""
        }
    }

    private fun visibleSignerName(subject: String): String {
        val cleaned = subject.trim()
        val cn = Regex("""(?:^|,)CN=([^,]+)""", RegexOption.IGNORE_CASE)
            .find(cleaned)
            ?.groupValues
            ?.get(1)
            ?.trim()
            ?: cleaned
        // A trailing " Sign" is removed from the common name. Without a CN entry the whole subject
        // is used.
        return cn.removeSuffix(" Sign").trim()
    }

    private fun asciiDisplay(value: String): String {
        val map = mapOf(
            'А' to "A", 'Б' to "B", 'В' to "V", 'Г' to "G", 'Д' to "D", 'Ђ' to "DJ",
            'Е' to "E", 'Ж' to "Z", 'З' to "Z", 'И' to "I", 'Ј' to "J", 'К' to "K",
            'Л' to "L", 'Љ' to "LJ", 'М' to "M", 'Н' to "N", 'Њ' to "NJ", 'О' to "O",
            'П' to "P", 'Р' to "R", 'С' to "S", 'Т' to "T", 'Ћ' to "C", 'У' to "U",
            'Ф' to "F", 'Х' to "H", 'Ц' to "C", 'Ч' to "C", 'Џ' to "DZ", 'Ш' to "S",
            'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'ђ' to "dj",
            'е' to "e", 'ж' to "z", 'з' to "z", 'и' to "i", 'ј' to "j", 'к' to "k",
            'л' to "l", 'љ' to "lj", 'м' to "m", 'н' to "n", 'њ' to "nj", 'о' to "o",
            'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'ћ' to "c", 'у' to "u",
            'ф' to "f", 'х' to "h", 'ц' to "c", 'ч' to "c", 'џ' to "dz", 'ш' to "s",
            'Ć' to "C", 'Č' to "C", 'Đ' to "D", 'Š' to "S", 'Ž' to "Z", 'ć' to "c",
            'č' to "c", 'đ' to "d", 'š' to "s", 'ž' to "z",
        )
        return buildString {
            // Cyrillic and Latin diacritics map to ASCII, for example Љ to LJ. Any other non-ASCII
            // character becomes '?'.
            value.forEach { ch -> append(map[ch] ?: if (ch.code < 128) ch else '?') }
        }
    }
}
