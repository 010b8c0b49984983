package com.evvorio.pdfalat

import java.nio.charset.StandardCharsets
import java.security.cert.X509Certificate

// Signs a PDF with a detached CMS signature and an optional timestamp.
object PdfCardSigner {
    private const val PLACEHOLDER_BYTES = 16384
    private const val BYTE_RANGE_WIDTH = 12
    private const val DEFAULT_TSA_URL = "https://freetsa.org/tsr"

    fun signPdf(
        original: ByteArray,
        certificate: X509Certificate,
        options: Options,
        signSha256Digest: (ByteArray) -> ByteArray
    ): Result {
        require(isPdf(original)) { "Izabrani fajl nije PDF (%PDF header nedostaje)." }
        require(options.pageNumber >= 1) { "Broj strane mora biti najmanje 1." }

        val prepared = preparePdf(original, options)
        val basePdf = prepared.basePdf
        val byteRange = computeByteRange(basePdf, prepared.contentsStart, prepared.contentsEndExclusive)

        val pdf = basePdf.copyOf()
        val originalMarker = buildByteRangeMarker()
        writeFixedByteRange(pdf, originalMarker, byteRange)
        // The ByteRange values are written before this, so the signed bytes include them. Anything
        // changed after this point must stay inside /Contents.
        val coveredPdf = concatCovered(pdf, byteRange)

        var timestampAdded = false
        var timestampTime = ""
        // A blank URL falls back to the default TSA.
        val tsaUrl = options.tsaUrl.trim().ifBlank { DEFAULT_TSA_URL }
        var cms = buildDetachedCms(coveredPdf, certificate, signSha256Digest)

        if (options.addTimestamp) {
            val tsaResult = addSignatureTimestamp(cms, tsaUrl)
            cms = tsaResult.cms
            timestampAdded = true
            timestampTime = tsaResult.time
        }
        // Each CMS byte becomes two hex digits in /Contents.
        require(cms.size <= PLACEHOLDER_BYTES) {
            "CMS potpis je prevelik: ${cms.size} B, rezervisano=$PLACEHOLDER_BYTES B"
        }

        val finalPdf = pdf.copyOf()
        val cmsHex = toHex(cms)
        // The two bytes subtracted are the '<' and '>' around the hex string, so digits start at
        // contentsStart + 1. For example, a 32770-byte span holds 32768 hex digits, enough for
        // 16384 CMS bytes.
        val hexCapacity = prepared.contentsEndExclusive - prepared.contentsStart - 2
        require(cmsHex.length <= hexCapacity) { "CMS ne staje u /Contents." }
        val hexBytes = cmsHex.toByteArray(StandardCharsets.US_ASCII)
        System.arraycopy(hexBytes, 0, finalPdf, prepared.contentsStart + 1, hexBytes.size)
        // Pad the rest of the /Contents placeholder with '0' hex digits.
        finalPdf.fill(
            '0'.code.toByte(),
            prepared.contentsStart + 1 + hexBytes.size,
            prepared.contentsStart + 1 + hexCapacity
        )

        // Checked against coveredPdf because finalPdf differs from it only inside /Contents.
        val localVerified = verifyCms(coveredPdf, cms, certificate)
        return Result(
            finalPdf,
            cms.size,
            localVerified,
            options.pageNumber,
            timestampAdded,
            timestampTime,
            tsaUrl
        )
    }

}
