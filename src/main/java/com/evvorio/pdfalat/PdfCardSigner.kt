/*
 * Signs a PDF through an incremental update and checks the signatures already in a PDF. Signing
 * runs preparePdf to append a /Sig dictionary, a widget, an appearance stream, AcroForm and page
 * changes, and a new xref. It then fills in the /ByteRange, has the caller's digest-signing
 * function sign a detached CMS over the covered bytes, optionally adds a TSA signature timestamp,
 * and writes the CMS as hex into the zero-filled /Contents slot. Verification reads the file as
 * ISO-8859-1 text, finds /Sig dictionaries by regex, rebuilds each covered range and checks CMS,
 * certificate, timestamp and, when a Context is given, trust data. After preparePdf returns, later
 * steps only overwrite bytes of equal length, so its offsets stay valid.
 */
package com.evvorio.pdfalat

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.cmp.PKIStatus
import org.bouncycastle.asn1.cms.Attribute
import org.bouncycastle.asn1.cms.AttributeTable
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.SignerInformation
import org.bouncycastle.cms.SignerInformationStore
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.bouncycastle.tsp.TSPAlgorithms
import org.bouncycastle.tsp.TimeStampRequestGenerator
import org.bouncycastle.tsp.TimeStampResponse
import org.bouncycastle.tsp.TimeStampToken

// Signs a PDF with a detached CMS signature and an optional timestamp.
object PdfCardSigner {
    /**
     * Largest DER CMS accepted. It matches the 32768 hex zeros reserved in preparePdf: two hex
     * digits per byte means exactly 16384 bytes fill the slot.
     */
    private const val PLACEHOLDER_BYTES = 16384
    /**
     * Digits per /ByteRange number. Each value is zero-padded to this width, so the marker and its
     * replacement are both 4 × 12 digits plus 3 spaces and 2 brackets, 53 bytes. Values up to
     * twelve digits fit.
     */
    private const val BYTE_RANGE_WIDTH = 12
    /**
     * Used when the caller's tsaUrl is blank after trimming, and as the Options default.
     */
    private const val DEFAULT_TSA_URL = "https://freetsa.org/tsr"

    /**
     * signSha256Digest receives a 32-byte SHA-256 digest of the CMS signed attributes and must
     * return the sha256WithRSAEncryption signature bytes for the certificate's key. The call
     * throws on a non-PDF, a page number out of range, encrypted input, a failed local CMS check,
     * a TSA failure or an oversized CMS, and returns no partial result.
     */
    fun signPdf(
        original: ByteArray,
        certificate: X509Certificate,
        options: Options,
        signSha256Digest: (ByteArray) -> ByteArray
    ): Result {
        require(isPdf(original)) { "Izabrani fajl nije PDF (%PDF header nedostaje)." }
        // Only the lower bound is checked here; preparePdf rejects a page number beyond the page
        // count.
        require(options.pageNumber >= 1) { "Broj strane mora biti najmanje 1." }

        // basePdf already holds the new objects, the all-zero /ByteRange marker and the zero
        // /Contents slot. contentsStart and contentsEndExclusive include the < and > delimiters.
        val prepared = preparePdf(original, options)
        val basePdf = prepared.basePdf
        // The excluded gap is exactly the hex slot with its brackets. For example, a slot starting
        // at 1000 with 32770 bytes in a 40000-byte file gives [0 1000 33770 6230].
        val byteRange = computeByteRange(basePdf, prepared.contentsStart, prepared.contentsEndExclusive)

        // A copy, so basePdf keeps the zero marker while this array receives the real values.
        val pdf = basePdf.copyOf()
        val originalMarker = buildByteRangeMarker()
        // The overwrite keeps the length, so the offsets just computed stay valid. It must run
        // before concatCovered so that the signed bytes contain the real /ByteRange rather than
        // zeros.
        writeFixedByteRange(pdf, originalMarker, byteRange)
        // The covered bytes are everything except the /Contents slot. That slot is the only region
        // written after this point, so the signature remains valid over the final file.
        val coveredPdf = concatCovered(pdf, byteRange)

        var timestampAdded = false
        var timestampTime = ""
        // The trimmed or default URL is also returned in Result, so the caller sees which service
        // was asked.
        val tsaUrl = options.tsaUrl.trim().ifBlank { DEFAULT_TSA_URL }
        // The CMS is signed before timestamping because the timestamp is taken over this CMS's
        // signature value.
        var cms = buildDetachedCms(coveredPdf, certificate, signSha256Digest)

        // A TSA failure propagates as an exception; no result without a timestamp is returned in
        // that case.
        if (options.addTimestamp) {
            val tsaResult = addSignatureTimestamp(cms, tsaUrl)
            // The timestamp travels as an unsigned attribute, so the signature over the signed
            // attributes is unchanged by this replacement.
            cms = tsaResult.cms
            timestampAdded = true
            timestampTime = tsaResult.time
        }
        // With PLACEHOLDER_BYTES at 16384, this check and the hex check below bound the same size,
        // since 16384 bytes become 32768 hex digits.
        require(cms.size <= PLACEHOLDER_BYTES) {
            "CMS potpis je prevelik: ${cms.size} B, rezervisano=$PLACEHOLDER_BYTES B"
        }

        // The Contents are written into a fresh copy, so pdf stays the exact array that coveredPdf
        // was cut from.
        val finalPdf = pdf.copyOf()
        val cmsHex = toHex(cms)
        // Subtracting 2 leaves out the < and > delimiters; for example, a 32770-byte token holds
        // 32768 hex digits.
        val hexCapacity = prepared.contentsEndExclusive - prepared.contentsStart - 2
        require(cmsHex.length <= hexCapacity) { "CMS ne staje u /Contents." }
        val hexBytes = cmsHex.toByteArray(StandardCharsets.US_ASCII)
        // Offset +1 skips the opening < so the hex digits start right after it.
        System.arraycopy(hexBytes, 0, finalPdf, prepared.contentsStart + 1, hexBytes.size)
        // Pad the rest of the /Contents placeholder with '0' hex digits.
        finalPdf.fill(
            '0'.code.toByte(),
            prepared.contentsStart + 1 + hexBytes.size,
            prepared.contentsStart + 1 + hexCapacity
        )

        // Checks the final CMS, timestamp included, against the same covered bytes and the given
        // certificate. A failure is reported as false in Result rather than thrown.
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

    /**
     * signatureBox matches position and size as text ("levo"/"desno" and "Gore"/"Dole";
     * "Small"/"Large"). reason and location enter the /Sig dictionary only when not blank, and a
     * blank signerName is replaced by a fixed display name.
     */
    data class Options(
        val pageNumber: Int = 1,
        val position: String = "Dole desno",
        val size: String = "Medium",
        val reason: String = "",
        val location: String = "",
        val signerName: String = "",
        val addTimestamp: Boolean = false,
        val tsaUrl: String = DEFAULT_TSA_URL
    )

    /**
     * signatureVerified comes from the local check at the end of signPdf. timestampTime is the TSA
     * time, formatted like certificate dates, and stays empty when no timestamp was requested.
     */
    data class Result(
        val signedPdf: ByteArray,
        val cmsSize: Int,
        val signatureVerified: Boolean,
        val pageNumber: Int,
        val timestampAdded: Boolean = false,
        val timestampTime: String = "",
        val tsaUrl: String = ""
    )

    /**
     * source holds the object's text between "obj" and "endobj", trimmed, or the replacement text
     * to write under ref.
     */
    private data class PdfObject(
        val ref: ObjRef,
        val source: String
    )

    /**
     * source is the page dictionary text that upsertAnnots patches. width and height come from the
     * page's own MediaBox or an inherited one.
     */
    private data class PageInfo(
        val ref: ObjRef,
        val source: String,
        val width: Double,
        val height: Double
    )

    /**
     * A rectangle in PDF user space, in points, with left and bottom as the lower-left corner.
     */
    private data class Rect(
        val left: Double,
        val bottom: Double,
        val right: Double,
        val top: Double
    ) {
        fun width(): Double = right - left
        fun height(): Double = top - bottom
    }

    /**
     * contentsStart is the offset of the "<" that opens the /Contents hex string.
     * contentsEndExclusive is the offset just past its ">" in basePdf.
     */
    private data class Prepared(
        val basePdf: ByteArray,
        val contentsStart: Int,
        val contentsEndExclusive: Int
    )

    /**
     * An indirect object number and generation, as written in "12 0 R".
     */
    private data class ObjRef(val num: Int, val gen: Int)

    // Two decimals, with trailing zeros and a dangling dot removed
    private fun fmt(v: Double): String = String.format(Locale.US, "%.2f", v).trimEnd('0').trimEnd('.')

    /**
     * Used by rebuildWithXref so that each appended object header starts on a new line.
     */
    private fun ByteArray.endsWithByteLf(): Boolean = isNotEmpty() && this[lastIndex].toInt() and 0xff == 10

    /**
     * A SignatureInfo built from only index and valid reports every other check as false, empty or the
     * shared default status string. Callers must set each field they actually checked. The default
     * status is the same for trust chain, OCSP, CRL and internet.
     */
    // Result of verifying one signature in a PDF document.
    data class SignatureInfo(
        val index: Int,
        val valid: Boolean,
        val signerName: String = "",
        val signingTime: String = "",
        val byteRangeValid: Boolean = false,
        val cmsValid: Boolean = false,
        val certificateSubject: String = "",
        val certificateIssuer: String = "",
        val certificateSerial: String = "",
        val certificateValidFrom: String = "",
        val certificateValidTo: String = "",
        val certificatePublicKeyAlgorithm: String = "",
        val timestampPresent: Boolean = false,
        val timestampValid: Boolean = false,
        val timestampTime: String = "",
        val timestampTsaSubject: String = "",
        val certificateCurrentlyValid: Boolean = false,
        val trustChainChecked: Boolean = false,
        val trustChainValid: Boolean = false,
        val trustChainStatus: String = "NIJE PROVEREN",
        val trustChainDetail: String = "",
        val ocspStatus: String = "NIJE PROVEREN",
        val crlStatus: String = "NIJE PROVEREN",
        val revocationChecked: Boolean = false,
        val revoked: Boolean = false,
        val internetStatus: String = "NIJE PROVEREN"
    )

    // CMS data with an added timestamp and the timestamp's time.
    private data class TimestampAdded(
        val cms: ByteArray,
        val time: String
    )

    /**
     * A singleton, so these types need no instance. Every VerifyResult field but found and valid has a
     * default, so a failed check can return just those two; the OCSP, CRL and internet statuses then
     * share one unchecked default.
     */
    // Outcome of checking a signature's timestamp and the TSA that issued it.
    private data class TimestampCheck(
        val present: Boolean,
        val valid: Boolean,
        val time: String = "",
        val tsaSubject: String = ""
    )

    // Overall result of verifying the signatures in a document.
    data class VerifyResult(
        val found: Boolean,
        val valid: Boolean,
        val signerName: String = "",
        val signatureCount: Int = 0,
        val validSignatureCount: Int = 0,
        val invalidSignatureCount: Int = 0,
        val byteRangeValid: Boolean = false,
        val cmsValid: Boolean = false,
        val certificateSubject: String = "",
        val certificateIssuer: String = "",
        val certificateSerial: String = "",
        val certificateValidFrom: String = "",
        val certificateValidTo: String = "",
        val certificatePublicKeyAlgorithm: String = "",
        val signatures: List<SignatureInfo> = emptyList(),
        val trustChainChecked: Boolean = false,
        val trustChainValid: Boolean = false,
        val ocspStatus: String = "NIJE PROVEREN",
        val crlStatus: String = "NIJE PROVEREN",
        val revocationChecked: Boolean = false,
        val revoked: Boolean = false,
        val internetStatus: String = "NIJE PROVEREN",
        val message: String = ""
    )

    /**
     * Walks the signature objects of the PDF, checks ByteRange, CMS and timestamp data,
     * and builds the overall result.
     */
    fun verifyPdf(
        pdf: ByteArray,
        context: Context? = null,
        onlineDeadlineMs: Long? = null
    ): VerifyResult {
        // Any exception that escapes the loop ends in a result with found = false and the
        // exception message, even if some signatures were already examined.
        try {
            if (!isPdf(pdf)) {
                throw IllegalArgumentException("Fajl nije PDF (%PDF header nedostaje).")
            }

            // ISO-8859-1 maps each byte to one char, so match positions equal byte offsets and
            // binary stream data cannot fail to decode.
            val pdfText = String(pdf, Charsets.ISO_8859_1)

            // Matches each "num gen obj ... endobj" at the start of the input or after a newline.
            // Group 3 is the body, cut at the first endobj that follows.
            val objectRegex = Regex(
                pattern = """(?s)(?:^|\n)(\d+)\s+(\d+)\s+obj\s*(.*?)\s*endobj(?:\s*)"""
            )

            // After the loop these counters and flags combine into the overall verdict. Each flag
            // starts true and is only ever cleared.
            var signatureCount = 0
            var validSignatureCount = 0
            var invalidSignatureCount = 0
            var allByteRangesValid = true
            var allCmsSignaturesValid = true
            var allTimestampsValid = true

            // Certificate details of the last signature that reached the CMS check
            var lastSignerName = ""
            var lastCertSubject = ""
            var lastCertIssuer = ""
            var lastCertSerial = ""
            var lastCertValidFrom = ""
            var lastCertValidTo = ""
            var lastPublicKeyAlgorithm = ""

            val signatureInfos = mutableListOf<SignatureInfo>()

            // Every object definition in the file is visited, including older copies that later
            // incremental updates replaced.
            val objectMatches = objectRegex.findAll(pdfText)

            for (objectMatch in objectMatches) {
                val objectBody = objectMatch.groupValues[3]

                // The \b stops a longer name that begins with /Sig from matching.
                if (!Regex("""/Type\s*/Sig\b""").containsMatchIn(objectBody)) {
                    continue
                }

                // A /Sig object without /ByteRange is skipped and is not counted at all.
                val byteRangeMatch = Regex("""/ByteRange\s*\[([^]]+)\]""")
                    .find(objectBody)
                    ?: continue

                // Non-numeric tokens are dropped, so a list containing odd entries comes out
                // shorter than four and fails the size check below.
                val parsedRange = byteRangeMatch.groupValues[1]
                    .trim()
                    .split(Regex("\\s+"))
                    .mapNotNull { it.toLongOrNull() }

                val ranges = LongArray(parsedRange.size) { index ->
                    parsedRange[index]
                }

                var byteRangeValid = false

                // Requires four non-negative values starting at 0, a second segment that starts at
                // or after the end of the first, and a second segment that ends within the file.
                // For example, [0 1000 33770 6230] passes for a 40000-byte file.
                if (
                    ranges.size == 4 &&
                    ranges[0] == 0L &&
                    ranges.all { it >= 0L } &&
                    ranges[1] <= pdf.size &&
                    ranges[2] >= 0L &&
                    ranges[2] <= pdf.size &&
                    ranges[3] >= 0L &&
                    ranges[2] + ranges[3] <= pdf.size &&
                    ranges[1] <= ranges[2] &&
                    ranges[1] + ranges[0] <= pdf.size &&
                    ranges[2] + ranges[3] <= pdf.size
                ) {
                    byteRangeValid = true
                }

                // Only an unbroken run of hex digits between the brackets matches. Whitespace
                // inside them makes the match fail, and the object is then skipped without being
                // counted.
                val contentsMatch = Regex(
                    pattern = """/Contents\s*<([0-9A-Fa-f]+)>""",
                    options = setOf(RegexOption.DOT_MATCHES_ALL)
                ).find(objectBody) ?: continue

                val contentsHex = contentsMatch.groupValues[1]
                val contentsBytes = hexToBytes(contentsHex)
                // /Contents is zero-padded after the DER CMS, so only the first ASN.1 object is
                // kept. null means the bytes did not parse.
                val cmsBytes = extractFirstAsn1(contentsBytes)

                // Such a signature is counted and listed as invalid, carrying only its /M time and
                // the byte-range result.
                if (cmsBytes == null || !byteRangeValid) {
                    signatureCount++
                    invalidSignatureCount++
                    allByteRangesValid = allByteRangesValid && byteRangeValid
                    allCmsSignaturesValid = false

                    val signedDate = Regex("""/M\s*\(([^)]*)\)""")
                        .find(objectBody)
                        ?.groupValues
                        ?.get(1)

                    signatureInfos.add(
                        SignatureInfo(
                            index = signatureCount,
                            valid = false,
                            signingTime = signedDate?.let { formatVisibleDate(it) } ?: "",
                            byteRangeValid = byteRangeValid,
                            cmsValid = false
                        )
                    )

                    continue
                }

                // If building the covered bytes throws, the signature is counted as invalid and no
                // SignatureInfo entry is added for it.
                val signedContent = try {
                    concatCovered(
                        pdf = pdf,
                        range = ranges
                    )
                } catch (_: Throwable) {
                    signatureCount++
                    invalidSignatureCount++
                    allByteRangesValid = false
                    allCmsSignaturesValid = false
                    continue
                }

                signatureCount++
                allByteRangesValid = allByteRangesValid && byteRangeValid

                val signedDateStr = Regex("""/M\s*\(([^)]*)\)""")
                    .find(objectBody)
                    ?.groupValues
                    ?.get(1)
                val signingTime = signedDateStr?.let { formatVisibleDate(it) } ?: ""

                // These defaults are what a SignatureInfo reports when the CMS cannot be parsed or
                // carries no certificate.
                var signerName = ""
                var certSubject = ""
                var certIssuer = ""
                var certSerial = ""
                var certValidFrom = ""
                var certValidTo = ""
                var algorithm = ""
                var certificateCurrentlyValid = false
                var cmsValid = false
                var trustChecked = false
                var trustChainValid = false
                var trustStatus = "NIJE PROVEREN"
                var trustDetail = ""
                var ocspStatus = "NIJE PROVEREN"
                var crlStatus = "NIJE PROVEREN"
                var revocationChecked = false
                var revoked = false
                var internetStatus = "NIJE PROVEREN"
                var timestampCheck = TimestampCheck(present = false, valid = false)

                try {
                    // The covered bytes are supplied as the detached content, so the signer check
                    // below also compares the signed messageDigest against them.
                    val cms = CMSSignedData(CMSProcessableByteArray(signedContent), cmsBytes)

                    val signers = cms.signerInfos.signers
                    // Only the first SignerInfo is checked. An empty signer set throws, which
                    // lands in the catch below.
                    val signer = signers.iterator().next()

                    val certificates: Collection<X509CertificateHolder> =
                        cms.certificates.getMatches(null)

                    // The first certificate embedded in the CMS is the one used for all
                    // certificate fields and for the signature check.
                    val certificateHolder: X509CertificateHolder? =
                        certificates.firstOrNull()

                    // Without any certificate, cmsValid stays false and only the timestamp is
                    // still checked.
                    if (certificateHolder != null) {
                        val certFactory = CertificateFactory.getInstance("X.509")

                        val cert = certFactory.generateCertificate(
                            ByteArrayInputStream(certificateHolder.encoded)
                        ) as X509Certificate

                        // signerName and certSubject both hold the X500Principal's default string
                        // form of the subject.
                        signerName = cert.subjectX500Principal.name
                        certSubject = cert.subjectX500Principal.name
                        certIssuer = cert.issuerX500Principal.name
                        // The serial is shown as uppercase hexadecimal.
                        certSerial = cert.serialNumber.toString(16).uppercase()
                        certValidFrom = formatCertificateDate(cert.notBefore)
                        certValidTo = formatCertificateDate(cert.notAfter)
                        algorithm = cert.publicKey.algorithm
                        // Validity is checked against the current time, not against the signing or
                        // timestamp time.
                        certificateCurrentlyValid = runCatching {
                            cert.checkValidity(Date())
                            true
                        }.getOrDefault(false)

                        cmsValid = signer.verify(
                            JcaSimpleSignerInfoVerifierBuilder().build(cert)
                        )

                        // Trust, OCSP, CRL and internet fields are filled only when a Context is
                        // passed; otherwise they keep the defaults set above.
                        context?.let {
                            MupCaTrust.validate(
                                it,
                                cert,
                                onlineDeadlineMs
                            ).also { trust ->
                                trustChecked = trust.checked
                                trustChainValid = trust.valid
                                trustStatus = trust.status
                                trustDetail = trust.detail
                                ocspStatus = trust.ocspStatus
                                crlStatus = trust.crlStatus
                                revocationChecked = trust.revocationChecked
                                revoked = trust.revoked
                                internetStatus = trust.internetStatus
                            }
                        }
                    }
                    // Runs for every parsed CMS, whether or not a certificate was found.
                    timestampCheck = verifySignatureTimestamp(signer)
                } catch (_: Throwable) {
                    // A parse or verification exception marks this signature's CMS as invalid, but
                    // the signature is still counted and listed below.
                    cmsValid = false
                    timestampCheck = TimestampCheck(present = false, valid = false)
                }

                // These are overwritten for every signature that reaches this point. The top-level
                // certificate fields therefore describe the last such signature in file order, and
                // can be empty if that signature had no certificate.
                lastSignerName = signerName
                lastCertSubject = certSubject
                lastCertIssuer = certIssuer
                lastCertSerial = certSerial
                lastCertValidFrom = certValidFrom
                lastCertValidTo = certValidTo
                lastPublicKeyAlgorithm = algorithm

                // A missing timestamp leaves allTimestampsValid untouched; only a timestamp that
                // is present but invalid clears it.
                if (timestampCheck.present) {
                    allTimestampsValid = allTimestampsValid && timestampCheck.valid
                }

                allCmsSignaturesValid = allCmsSignaturesValid && cmsValid

                // A valid CMS and byte range with no timestamp counts as valid. The same signature
                // with a timestamp whose imprint does not match counts as invalid.
                val timestampAccepted = !timestampCheck.present || timestampCheck.valid

                if (cmsValid && byteRangeValid && timestampAccepted) {
                    validSignatureCount++
                } else {
                    invalidSignatureCount++
                }

                signatureInfos.add(
                    SignatureInfo(
                        index = signatureCount,
                        valid = byteRangeValid && cmsValid && timestampAccepted,
                        signerName = signerName,
                        signingTime = signingTime,
                        byteRangeValid = byteRangeValid,
                        cmsValid = cmsValid,
                        certificateSubject = certSubject,
                        certificateIssuer = certIssuer,
                        certificateSerial = certSerial,
                        certificateValidFrom = certValidFrom,
                        certificateValidTo = certValidTo,
                        certificatePublicKeyAlgorithm = algorithm,
                        timestampPresent = timestampCheck.present,
                        timestampValid = timestampCheck.valid,
                        timestampTime = timestampCheck.time,
                        timestampTsaSubject = timestampCheck.tsaSubject,
                        certificateCurrentlyValid = certificateCurrentlyValid,
                        trustChainChecked = trustChecked,
                        trustChainValid = trustChainValid,
                        trustChainStatus = trustStatus,
                        trustChainDetail = trustDetail,
                        ocspStatus = ocspStatus,
                        crlStatus = crlStatus,
                        revocationChecked = revocationChecked,
                        revoked = revoked,
                        internetStatus = internetStatus
                    )
                )
            }

            // Reached when no /Sig object with both /ByteRange and hex /Contents was found, as in
            // a plain unsigned PDF.
            if (signatureCount == 0) {
                return VerifyResult(
                    found = false,
                    valid = false,
                    message = "PDF ne sadrži prepoznatljiv digitalni potpis."
                )
            }

            // Every counted signature must be individually valid; the flags record which kind of
            // check failed, for choosing the message.
            val signatureValid =
                allByteRangesValid &&
                    allCmsSignaturesValid &&
                    validSignatureCount == signatureCount &&
                    allTimestampsValid

            // The first matching case wins, so a byte-range failure is reported even when a
            // timestamp also failed.
            val message = when {
                signatureValid ->
                    "PDF potpis je pronađen. ByteRange je ispravan, CMS/RSA potpis je validan i sadržaj PDF-a odgovara potpisanom opsegu."

                !allByteRangesValid ->
                    "PDF sadrži potpis, ali ByteRange nije validan; integritet dokumenta nije potvrđen."

                !allTimestampsValid ->
                    "PDF potpis je pronađen, ali vremenski žig (TSA) nije validan."

                validSignatureCount > 0 && invalidSignatureCount > 0 ->
                    "PDF sadrži više potpisa; nisu svi kriptografski validni."

                signatureCount > 1 ->
                    "PDF sadrži više elektronskih potpisa; svi pronađeni potpisi su validni."

                else ->
                    "PDF sadrži potpis, ali kriptografska provera nije prošla."
            }

            // The chain counts as valid only when every counted signature has a checked and valid
            // chain. With no Context none are checked, so the result is false.
            val trustCheckedCount = signatureInfos.count { it.trustChainChecked }
            val trustValidCount = signatureInfos.count { it.trustChainValid }
            val trustChainValid = trustCheckedCount == signatureCount && trustValidCount == signatureCount
            // Each list holds one status per listed signature and is reduced by summarizeStatus.
            val ocspStatus = summarizeStatus(signatureInfos.map { it.ocspStatus })
            val crlStatus = summarizeStatus(signatureInfos.map { it.crlStatus })
            val revocationChecked = signatureInfos.any { it.revocationChecked }
            val revoked = signatureInfos.any { it.revoked }
            // "POTVRĐENA" requires every listed signature to agree; any partial or confirmed entry
            // yields "DELIMIČNO"; an unavailable service comes next; a revocation check without
            // internet confirmation still reports "DELIMIČNO".
            val internetStatus = when {
                signatureInfos.all { it.internetStatus == "POTVRĐENA" } -> "POTVRĐENA"
                signatureInfos.any { it.internetStatus == "DELIMIČNO" || it.internetStatus == "POTVRĐENA" } -> "DELIMIČNO"
                signatureInfos.any { it.internetStatus == "SERVIS NEDOSTUPAN" || it.internetStatus == "NIJE MOGAO BITI POTVRĐEN" } -> "SERVIS NEDOSTUPAN"
                revocationChecked -> "DELIMIČNO"
                else -> "NIJE PROVEREN"
            }

            return VerifyResult(
                found = true,
                valid = signatureValid,
                signerName = lastSignerName,
                signatureCount = signatureCount,
                validSignatureCount = validSignatureCount,
                invalidSignatureCount = invalidSignatureCount,
                byteRangeValid = allByteRangesValid,
                cmsValid = allCmsSignaturesValid,
                certificateSubject = lastCertSubject,
                certificateIssuer = lastCertIssuer,
                certificateSerial = lastCertSerial,
                certificateValidFrom = lastCertValidFrom,
                certificateValidTo = lastCertValidTo,
                certificatePublicKeyAlgorithm = lastPublicKeyAlgorithm,
                signatures = signatureInfos,
                trustChainChecked = trustCheckedCount == signatureCount,
                trustChainValid = trustChainValid,
                ocspStatus = ocspStatus,
                crlStatus = crlStatus,
                revocationChecked = revocationChecked,
                revoked = revoked,
                internetStatus = internetStatus,
                message = message
            )

        } catch (t: Throwable) {
            // Also reached for a non-PDF input, through the exception thrown above.
            return VerifyResult(
                found = false,
                valid = false,
                message = "Provera nije završena: ${t.message ?: "greška"}"
            )
        }
    }

    // The most severe status present wins, in the order checked below.
    private fun summarizeStatus(values: List<String>): String = when {
        // An empty list means no signature was listed, so nothing was checked.
        values.isEmpty() -> "NIJE PROVEREN"
        // For example, ["NIJE PROVEREN", "NIJE OPOZVAN", "OPOZVAN"] gives "OPOZVAN", and ["NIJE
        // PROVEREN", "NIJE OPOZVAN"] gives "NIJE OPOZVAN".
        values.any { it == "OPOZVAN" } -> "OPOZVAN"
        values.any { it == "NIJE OPOZVAN" } -> "NIJE OPOZVAN"
        values.any { it == "NEPOZNAT STATUS" } -> "NEPOZNAT STATUS"
        // When none of these four appears, the first signature's status is returned, such as the
        // unchecked default.
        values.any { it == "NIJE MOGAO BITI PROVEREN" } -> "NIJE MOGAO BITI PROVEREN"
        else -> values.first()
    }

    /**
     * Formats in the device's default time zone, so the same instant reads differently on devices
     * set to different zones.
     */
    private fun formatCertificateDate(date: Date): String {
        val formatter = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US)
        return formatter.format(date)
    }

    /**
     * Any parse error yields null. Re-encoding as DER keeps only the first object, so trailing
     * padding is dropped.
     */
    private fun extractFirstAsn1(raw: ByteArray): ByteArray? = runCatching {
        ASN1InputStream(ByteArrayInputStream(raw)).use { it.readObject()?.getEncoded("DER") }
    }.getOrNull()

    private fun buildDetachedCms(
        coveredPdf: ByteArray,
        certificate: X509Certificate,
        signSha256Digest: (ByteArray) -> ByteArray
    ): ByteArray {
        // Declares RSA with SHA-256 as the signature algorithm. The key behind signSha256Digest
        // must match the certificate, or the local check below throws.
        val rsaSha256 = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption)
        // Receives the DER-encoded signed attributes written by the signer-info generator. A new
        // buffer per call keeps separate signings apart.
        val digestOutput = ByteArrayOutputStream()
        // Collects the signed attributes and lets the card sign their SHA-256 digest.
        val contentSigner = object : ContentSigner {
            override fun getAlgorithmIdentifier(): AlgorithmIdentifier = rsaSha256

            override fun getOutputStream(): OutputStream = digestOutput

            // Hashes the collected attributes and hands only the digest to the callback, so the
            // card never sees the PDF bytes.
            override fun getSignature(): ByteArray =
                signSha256Digest(MessageDigest.getInstance("SHA-256").digest(digestOutput.toByteArray()))
        }
        // The digest calculator provider computes the SHA-256 messageDigest of coveredPdf that
        // goes into the signed attributes.
        val signerInfoGenerator = JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build())
            .build(contentSigner, certificate)

        val generator = CMSSignedDataGenerator()
        generator.addSignerInfoGenerator(signerInfoGenerator)
        // Embeds the signer certificate; verifyPdf later reads the first embedded certificate.
        generator.addCertificates(JcaCertStore(listOf(certificate)))
        // false requests a detached signature: coveredPdf is digested but not embedded, which
        // keeps the CMS small enough for the /Contents slot.
        val cmsBytes = generator.generate(CMSProcessableByteArray(coveredPdf), false).toASN1Structure().getEncoded("DER")

        // Re-parses the CMS and verifies it against the same bytes before returning. A wrong key
        // or a bad callback result throws SecurityException here instead of producing a PDF.
        val cms = CMSSignedData(CMSProcessableByteArray(coveredPdf), cmsBytes)
        val signerInfo = cms.signerInfos.signers.first()
        val locallyValid = signerInfo.verify(JcaSimpleSignerInfoVerifierBuilder().build(certificate))
        if (!locallyValid) throw SecurityException("Lokalna CMS provera nije uspešna.")
        return cmsBytes
    }

    /**
     * Any exception while parsing or verifying counts as false.
     */
    private fun verifyCms(coveredPdf: ByteArray, cms: ByteArray, certificate: X509Certificate): Boolean = runCatching {
        val cmsData = CMSSignedData(CMSProcessableByteArray(coveredPdf), cms)
        cmsData.signerInfos.signers.first().verify(JcaSimpleSignerInfoVerifierBuilder().build(certificate))
    }.getOrDefault(false)

    private fun addSignatureTimestamp(cms: ByteArray, tsaUrl: String): TimestampAdded {
        // Parsed without content, since only the SignerInfo and its signature value are needed.
        val cmsData = CMSSignedData(cms)
        val signer = cmsData.signerInfos.signers.first()
        val signature = signer.signature
        if (signature.isEmpty()) throw IllegalArgumentException("CMS nema signatureValue za vremenski žig.")

        // The imprint is SHA-256 of the signature value, which binds the token to this signature
        // rather than to the document bytes.
        val messageImprint = MessageDigest.getInstance("SHA-256").digest(signature)
        // Asks the TSA to include its certificate, which validateTimestampToken needs.
        val requestGenerator = TimeStampRequestGenerator().apply { setCertReq(true) }
        // The random 64-bit nonce is compared with the response by the validate call below.
        val tsRequest = requestGenerator.generate(TSPAlgorithms.SHA256, messageImprint, BigInteger(64, SecureRandom()))
        val responseBytes = postTimestampRequest(tsaUrl, tsRequest.encoded)

        val tsResponse = TimeStampResponse(responseBytes)
        // Throws when the response does not match the request.
        tsResponse.validate(tsRequest)
        // Only granted responses, with or without modifications, are accepted. The TSA's status
        // text is appended to the message when present.
        if (tsResponse.status != PKIStatus.GRANTED && tsResponse.status != PKIStatus.GRANTED_WITH_MODS) {
            throw IllegalStateException("TSA nije odobrio zahtev: status=${tsResponse.status}${tsResponse.statusString?.let { ": $it" }.orEmpty()}")
        }

        val token = tsResponse.timeStampToken ?: throw IllegalStateException("TSA odgovor ne sadrži TimeStampToken.")
        val tokenInfo = token.timeStampInfo
        // A second, explicit check that the token covers this signature, using a constant-time
        // comparison.
        if (!MessageDigest.isEqual(messageImprint, tokenInfo.messageImprintDigest)) {
            throw SecurityException("TSA token ima pogrešan messageImprint za potpis.")
        }
        validateTimestampToken(token)

        // Keeps any existing unsigned attributes and adds the timestamp token attribute next to
        // them.
        val unsigned = signer.unsignedAttributes?.toASN1EncodableVector() ?: ASN1EncodableVector()
        unsigned.add(Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, DERSet(ASN1Primitive.fromByteArray(token.encoded))))
        // Replacing the unsigned attributes leaves the signed attributes and the signature value
        // intact.
        val newSigner = SignerInformation.replaceUnsignedAttributes(signer, AttributeTable(unsigned))
        val newCms = CMSSignedData.replaceSigners(cmsData, SignerInformationStore(newSigner))
        // Returns the re-encoded CMS together with the TSA generation time.
        return TimestampAdded(newCms.toASN1Structure().getEncoded("DER"), formatCertificateDate(tokenInfo.genTime))
    }

    private fun postTimestampRequest(tsaUrl: String, body: ByteArray): ByteArray {
        val url = URL(tsaUrl)
        // Rejects any non-HTTP scheme before a connection is opened.
        if (!url.protocol.equals("http", true) && !url.protocol.equals("https", true)) {
            throw IllegalArgumentException("TSA URL mora koristiti HTTP ili HTTPS.")
        }
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            // Timeouts are in milliseconds: 15 s to connect and 20 s per read.
            connectTimeout = 15000
            readTimeout = 20000
            useCaches = false
            setRequestProperty("Content-Type", "application/timestamp-query")
            setRequestProperty("Accept", "application/timestamp-reply")
            setRequestProperty("User-Agent", "EvvoRio-PDF-Alat-Android-V39")
            // Fixed-length streaming sends Content-Length and writes the body without buffering
            // it.
            setFixedLengthStreamingMode(body.size)
        }
        try {
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            // For a non-2xx code the error stream is read for the message; a missing error body
            // throws at once.
            val stream = if (code in 200..299) connection.inputStream
            else connection.errorStream ?: throw IllegalStateException("TSA je vratio HTTP $code bez odgovora.")
            val response = stream.use { it.readBytes() }
            // At most 300 characters of the error body go into the exception message.
            if (code !in 200..299) throw IllegalStateException("TSA HTTP greška $code: ${response.toString(StandardCharsets.UTF_8).take(300)}")
            return response
        } finally {
            // Runs on success and failure alike.
            connection.disconnect()
        }
    }

    private fun validateTimestampToken(token: TimeStampToken) {
        val tsCms = token.toCMSSignedData()
        // The first certificate in the token is taken as the TSA certificate; a token without one
        // is rejected.
        val certHolder = tsCms.certificates.getMatches(null).firstOrNull()
            ?: throw SecurityException("TSA token ne sadrži sertifikat potpisnika.")
        val tsaCertificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(certHolder.encoded)) as X509Certificate
        // Throws if the token's signature or its certificate binding does not check out; returns
        // nothing on success.
        token.validate(JcaSimpleSignerInfoVerifierBuilder().build(tsaCertificate))
    }

    private fun verifySignatureTimestamp(signer: SignerInformation): TimestampCheck {
        return try {
            // No unsigned attributes, or no timestamp attribute, means no timestamp. verifyPdf
            // does not count that against the signature.
            val unsigned = signer.unsignedAttributes ?: return TimestampCheck(false, false)
            val attr = unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) ?: return TimestampCheck(false, false)
            // Only the first value of the attribute is read.
            val token = TimeStampToken(ContentInfo.getInstance(attr.attrValues.getObjectAt(0)))
            val expected = MessageDigest.getInstance("SHA-256").digest(signer.signature)
            // On a mismatch the token counts as present but invalid, and its time is still
            // reported.
            if (!MessageDigest.isEqual(expected, token.timeStampInfo.messageImprintDigest)) {
                return TimestampCheck(true, false, formatCertificateDate(token.timeStampInfo.genTime), "")
            }
            validateTimestampToken(token)
            val tsaSubject = token.toCMSSignedData().certificates.getMatches(null).firstOrNull()?.let { holder ->
                val c = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(holder.encoded)) as X509Certificate
                c.subjectX500Principal.name
            }.orEmpty()
            // The TSA subject is empty when the token carries no certificate.
            TimestampCheck(true, true, formatCertificateDate(token.timeStampInfo.genTime), tsaSubject)
        } catch (_: Throwable) {
            // Any exception reports a present but invalid timestamp, with no time or subject.
            TimestampCheck(true, false)
        }
    }

    /**
     * Native PDF signer that builds a true incremental update in pure Kotlin.
     *
     * preparePdf() parses the existing PDF, locates the requested page and
     * appends a placeholder signature dict + widget + appearance stream via a
     * fresh xref/trailer block, leaving a zero-filled /Contents slot to be
     * filled in later.
     */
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
        // ISO-8859-1 keeps one char per byte, so the text can be searched without altering binary
        // data.
        val pdfText = String(original, StandardCharsets.ISO_8859_1)
        // Only the last "trailer" dictionary is read, which belongs to the most recent update. A
        // file with no "trailer" keyword throws here.
        val trailer = lastTrailer(pdfText)
        if (trailer.contains("/Encrypt")) throw IllegalStateException("Šifrovani PDF nije podržan.")

        val rootRef = regexGroup(trailer, """/Root\s+(\d+)\s+(\d+)\s+R""")
            ?.let { ObjRef(it.first, it.second) }
            ?: throw IllegalStateException("PDF trailer nema /Root.")
        // getObject returns the last definition of the catalog, so changes from earlier updates
        // are kept.
        val catalogObj = getObject(pdfText, rootRef) ?: throw IllegalStateException("Root objekat nije dostupan.")
        val pagesRef = regexGroup(catalogObj.source, """/Pages\s+(\d+)\s+(\d+)\s+R""")
            ?.let { ObjRef(it.first, it.second) }
            ?: throw IllegalStateException("PDF Catalog nema /Pages stablo.")

        val pages = findAllPages(pdfText, pagesRef)
        // For example, page 3 of a 2-page file throws; signPdf has already checked pageNumber >=
        // 1.
        if (options.pageNumber > pages.size) throw IllegalStateException("PDF ima ${pages.size} strana. Izabrana je strana ${options.pageNumber}.")
        val page = pages[options.pageNumber - 1]

        // New object numbers start at /Size. For example, /Size 20 gives sig 20, widget 21 and
        // appearance 22, plus AcroForm 23 when one is created. nextObj then becomes the new
        // trailer /Size.
        val size = Regex("""/Size\s+(\d+)""").find(trailer)?.groupValues?.get(1)?.toIntOrNull()
            ?: throw IllegalStateException("PDF trailer nema /Size.")
        var nextObj = size
        val sigRef = ObjRef(nextObj++, 0)
        val fieldRef = ObjRef(nextObj++, 0)
        val appRef = ObjRef(nextObj++, 0)

        val sigRect = signatureBox(page.width, page.height, options.position, options.size)
        // The name counts existing signature fields, so it differs from the names this code gave
        // earlier signatures.
        val fieldName = uniqueFieldName(pdfText)
        val now = pdfDate(Date())
        val byteRangeMarker = buildByteRangeMarker()
        // 32768 hex zeros reserve 16384 bytes for the CMS, matching PLACEHOLDER_BYTES.
        val zeroCms = "0".repeat(32768)
        val signerName = escapePdfString(options.signerName.ifBlank { "Demo Smart Card" })
        val reason = if (options.reason.isNotBlank()) " /Reason (${escapePdfString(options.reason)})" else ""
        val location = if (options.location.isNotBlank()) " /Location (${escapePdfString(options.location)})" else ""
        // The marker and the zero slot are located later by byte search, so the literal text here
        // must match what writeFixedByteRange and signPdf look for.
        val sigDict = "<< /Type /Sig /Filter /Adobe.PPKLite /SubFilter /adbe.pkcs7.detached /ByteRange ${String(byteRangeMarker, StandardCharsets.US_ASCII)} /Contents <$zeroCms> /M ($now) /Name ($signerName)$reason$location >>"
        val appearance = buildAppearanceObject(appRef, sigRect.width(), sigRect.height(), options, now)
        // The widget also serves as the signature field. /V points to the /Sig dictionary, /P to
        // the page and /AP /N to the appearance stream, and /Rect is in page coordinates.
        val widget = "<< /FT /Sig /Type /Annot /Subtype /Widget /Rect [${fmt(sigRect.left)} ${fmt(sigRect.bottom)} ${fmt(sigRect.right)} ${fmt(sigRect.top)}] /F 4 /Border [0 0 0] /BS << /W 0 >> /T (${escapePdfString(fieldName)}) /V ${sigRef.num} 0 R /P ${page.ref.num} ${page.ref.gen} R /AP << /N ${appRef.num} 0 R >> >>"

        var acroRef: ObjRef
        var acroSource: String
        val rootAcro = Regex("""/AcroForm\s+(\d+)\s+(\d+)\s+R""").find(catalogObj.source)
        val changed = mutableListOf<PdfObject>()
        // Three cases. An indirect AcroForm is rewritten under its own number. An inline one is
        // copied into a new object. When there is none, a new object is created.
        if (rootAcro != null) {
            acroRef = ObjRef(rootAcro.groupValues[1].toInt(), rootAcro.groupValues[2].toInt())
            acroSource = getObject(pdfText, acroRef)?.source ?: throw IllegalStateException("AcroForm objekat nije dostupan.")
        } else {
            if (Regex("""/AcroForm\s*<<""", RegexOption.DOT_MATCHES_ALL).containsMatchIn(catalogObj.source)) {
                acroRef = ObjRef(nextObj++, 0)
                val inline = extractInlineDict(catalogObj.source, "/AcroForm") ?: throw IllegalStateException("Ne mogu izdvojiti inline /AcroForm.")
                // Re-wraps the inner text so that the new object holds a plain dictionary.
                acroSource = "<< ${inline.removePrefix("<<").removeSuffix(">>").trim()} >>"
            } else {
                acroRef = ObjRef(nextObj++, 0)
                acroSource = "<< /SigFlags 3 >>"
            }
        }

        // This order is the write order in the update; the xref is sorted by object number
        // separately.
        changed.add(PdfObject(sigRef, sigDict))
        changed.add(PdfObject(fieldRef, widget))
        changed.add(appearance)
        // When /Fields is an indirect array, that array object is returned as well and rewritten.
        val (newAcro, acroFieldsChanged) = upsertAcroFields(acroSource, fieldRef, pdfText)
        changed.add(PdfObject(acroRef, newAcro))
        acroFieldsChanged?.let { changed.add(it) }
        // Points the catalog at acroRef, replacing an inline dictionary if one is present.
        val newRoot = upsertIndirectReference(catalogObj.source, "/AcroForm", acroRef)
        changed.add(PdfObject(rootRef, newRoot))

        // page.source is the last definition of the page object, so changes from earlier updates
        // are kept.
        val (newPage, pageAnnotsChanged) = upsertAnnots(page.source, fieldRef, pdfText)
        changed.add(PdfObject(page.ref, newPage))
        pageAnnotsChanged?.let { changed.add(it) }

        // The previous xref offset becomes /Prev in the new trailer.
        val prev = lastStartXref(pdfText)
        val rebuilt = rebuildWithXref(original, prev, nextObj, changed)
        // Searched in the rebuilt bytes because the offsets include everything appended; the first
        // occurrence is taken.
        val byteRangeStart = indexOf(rebuilt, byteRangeMarker)
        if (byteRangeStart < 0) throw IllegalStateException("ByteRange marker nije pronađen.")
        val contentsToken = "<$zeroCms>".toByteArray(StandardCharsets.US_ASCII)
        val contentsStart = indexOf(rebuilt, contentsToken)
        if (contentsStart < 0) throw IllegalStateException("/Contents placeholder nije pronađen.")
        // The offsets point at the "<", so signPdf skips one byte before writing the hex digits.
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
        // Floors of 80 × 36 points, the same as in signatureBox.
        val w = width.coerceAtLeast(80.0)
        val h = height.coerceAtLeast(36.0)
        // The name is transliterated to ASCII because the content is written as ISO-8859-1 for a
        // Helvetica font with no explicit /Encoding; any other character becomes '?'.
        val name = asciiDisplay(visibleSignerName(options.signerName.ifBlank { "Demo Smart Card" }))
        val date = formatVisibleDate(now)
        val content = buildString {
            append("q\n/GS1 gs\n")
            // The first baseline sits 12 points below the top and 10 points from the left, drawn
            // in the given RGB fill.
            append("BT\n/F1 8 Tf\n0.10 0.20 0.30 rg\n10 ${fmt(h - 12)} Td\n")
            append("(${escapePdfString("ELEKTRONSKI POTPIS")}) Tj\n")
            // Each Td moves 11 points down, and the name is cut to 80 characters. For example, h =
            // 50 gives baselines at 38, 27 and 16.
            append("0 -11 Td\n(${escapePdfString(name.take(80))}) Tj\n")
            append("0 -11 Td\n(${escapePdfString(date)}) Tj\n")
            append("ET\nQ\n")
        }
        val bytes = content.toByteArray(StandardCharsets.ISO_8859_1)
        // /Length is the ISO-8859-1 byte count of the content, which ends with the "\n" placed
        // just before endstream.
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
        // Any other size string falls back to the middle size.
        val (targetW, targetH) = when (size) {
            "Small" -> 150.0 to 40.0
            "Large" -> 230.0 to 60.0
            else -> 190.0 to 50.0
        }
        // The box keeps 20 points per side on small pages but never drops below 80 × 36. For
        // example, a 100-point-wide page caps the width at 60, which is then raised back to 80.
        val w = targetW.coerceAtMost(pageWidth - 40).coerceAtLeast(80.0)
        val h = targetH.coerceAtMost(pageHeight - 40).coerceAtLeast(36.0)
        val margin = 32.0
        // "levo" is tested before "desno", so a string containing both goes to the left.
        val x = when {
            position.contains("levo", ignoreCase = true) -> margin
            position.contains("desno", ignoreCase = true) -> pageWidth - w - margin
            else -> (pageWidth - w) / 2
        }.coerceIn(0.0, (pageWidth - w).coerceAtLeast(0.0))
        // Only the start of the string decides the vertical placement.
        val y = when {
            position.startsWith("Gore", ignoreCase = true) -> pageHeight - h - margin
            position.startsWith("Dole", ignoreCase = true) -> margin
            else -> (pageHeight - h) / 2
        }.coerceIn(0.0, (pageHeight - h).coerceAtLeast(0.0))
        // Example: an A4 page of 595 × 842 with "Dole desno" and Medium gives w 190 and h 50, x =
        // 595 − 190 − 32 = 373 and y = 32, so the box is [373 32 563 82].
        return Rect(x, y, x + w, y + h)
    }

    /**
     * Collects every leaf page from the page tree in document order via
     * walkPageTree(). Throws if the tree holds no page at all.
     */
    private fun findAllPages(pdfText: String, pagesRef: ObjRef): List<PageInfo> {
        val result = mutableListOf<PageInfo>()
        // The linked set tracks only the current path from the root and starts empty; the root
        // node has no inherited size.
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
        /**
         * Only literal numbers match. A MediaBox given by reference is not read, and the inherited
         * or default size is used instead.
         */
        val match = Regex("""/MediaBox\s*\[\s*([-+0-9.]+)\s+([-+0-9.]+)\s+([-+0-9.]+)\s+([-+0-9.]+)\s*\]""").find(pageSource)
        if (match != null) {
            // For example, [0 0 612 792] and [612 792 0 0] both give 612 × 792.
            return PageSize(abs(match.groupValues[3].toDouble() - match.groupValues[1].toDouble()), abs(match.groupValues[4].toDouble() - match.groupValues[2].toDouble()))
        }
        return parent ?: PageSize(595.0, 842.0)
    }

    /** Returns every `num gen R` ref wrapped inside the bracketed value of `key`. */
    private fun refsFromArray(source: String, key: String): List<ObjRef> {
        // The value must be a direct array. A key given as an indirect reference yields an empty
        // list.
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
        // A node reached again through another branch is allowed; only a node that is its own
        // ancestor throws.
        if (!visiting.add(ref)) throw IllegalStateException("Ciklična PDF /Pages struktura.")
        val obj = getObject(pdfText, ref) ?: throw IllegalStateException("PDF page objekat ${ref.num} ${ref.gen} R nije dostupan.")
        val source = obj.source
        val size = mediaSize(source, inherited)
        // The "(?:\b|\s)" tail does not match /Pages, because "s" directly follows, which tells
        // leaf pages from tree nodes. Objects of neither type are skipped.
        if (Regex("""/Type\s*/Page(?:\b|\s)""").containsMatchIn(source)) {
            result.add(PageInfo(ref, source, size.width, size.height))
        } else if (Regex("""/Type\s*/Pages(?:\b|\s)""").containsMatchIn(source)) {
            val kids = refsFromArray(source, "/Kids")
            if (kids.isEmpty()) throw IllegalStateException("PDF /Pages objekat ${ref.num} nema /Kids.")
            // Children receive this node's size as the inherited one.
            kids.forEach { walkPageTree(visiting, pdfText, result, it, size) }
        }
        // Removed on the way out, so the set holds only the ancestors of the next node visited.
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
        // The initial capacity is only an estimate; the stream grows as needed.
        val out = ByteArrayOutputStream(input.size + objects.sumOf { it.source.length + 64 } + 1024)
        out.write(input)
        // Ensures the first "num gen obj" header starts a line, as getObject's pattern requires
        // when the file is read later.
        if (!input.endsWithByteLf()) out.write(10)
        val offsets = linkedMapOf<Int, Long>()
        objects.forEach { o ->
            offsets[o.ref.num] = out.size().toLong()
            val body = buildString { append(o.ref.num).append(" ").append(o.ref.gen).append(" obj\n").append(o.source).append("\nendobj\n") }
            out.write(body.toByteArray(StandardCharsets.ISO_8859_1))
        }
        val xref = out.size().toLong()
        out.write("xref\n".toByteArray(StandardCharsets.US_ASCII))
        // The head entry of the free list for object 0.
        out.write("0 1\n0000000000 65535 f \n".toByteArray(StandardCharsets.US_ASCII))
        // For example, objects 20 and 22 give subsections "20 1" and "22 1", each followed by one
        // 20-byte entry line.
        offsets.keys.sorted().forEach { objNum ->
            out.write("$objNum 1\n".toByteArray(StandardCharsets.US_ASCII))
            out.write(String.format(Locale.US, "%010d 00000 n \n", offsets[objNum]).toByteArray(StandardCharsets.US_ASCII))
        }
        // The root is read from the input's last trailer; the catalog keeps its number and only
        // its content is replaced.
        val root = findRootRef(String(input, StandardCharsets.ISO_8859_1))
        // startxref gives the offset of the "xref" keyword written above.
        out.write("trailer\n<< /Size $size /Root ${root.num} ${root.gen} R /Prev $prevXref >>\nstartxref\n$xref\n%%EOF\n".toByteArray(StandardCharsets.US_ASCII))
        return out.toByteArray()
    }

    // Helpers that patch the AcroForm and annotation entries of a PDF, read indirect objects and
    // trailers, and build the byte-range marker, signature field name and visible date and signer text.
    private fun upsertAcroFields(catalogSource: String, fieldRef: ObjRef, fullSource: String): Pair<String, PdfObject?> {
        var source = catalogSource
        // catalogSource holds the AcroForm dictionary text that preparePdf passes in.
        val referenced = Regex("""/Fields\s+(\d+)\s+(\d+)\s+R""").find(source)
        if (referenced != null) {
            val acroRef = ObjRef(referenced.groupValues[1].toInt(), referenced.groupValues[2].toInt())
            val acro = getObject(fullSource, acroRef) ?: throw IllegalStateException("AcroForm /Fields objekat nije dostupan.")
            // For example, "[5 0 R]" becomes "[5 0 R 21 0 R]" for fieldRef 21.
            val updated = appendArrayItem(acro.source, "${fieldRef.num} 0 R")
            if (!Regex("""/SigFlags\s+3""").containsMatchIn(source)) {
                // When "/SigFlags 3" is not found, the key is inserted before the final >>; the
                // regex needs the text to end with >>.
                source = source.replaceFirst(Regex(""">>\s*$"""), "/SigFlags 3 >>")
            }
            return Pair(source, PdfObject(acroRef, updated))
        }

        val direct = Regex("""/Fields\s*\[([^]]*)]""").find(source)
        if (direct != null) {
            // An existing direct array gets the reference appended in place.
            source = source.replaceRange(direct.range, "/Fields [${direct.groupValues[1].trim()} ${fieldRef.num} 0 R]")
        } else {
            // Without /Fields, a new one-element array is added before the final >>.
            source = source.replaceFirst(Regex(""">>\s*$"""), "/Fields [${fieldRef.num} 0 R] >>")
        }
        if (!Regex("""/SigFlags\s+3""").containsMatchIn(source)) {
            source = source.replaceFirst(Regex(""">>\s*$"""), "/SigFlags 3 >>")
        }
        // null tells the caller that no separate object changed.
        return Pair(source, null)
    }

    private fun upsertIndirectReference(source: String, key: String, ref: ObjRef): String {
        val existing = Regex("$key\\s+(\\d+)\\s+(\\d+)\\s+R")
        if (existing.containsMatchIn(source)) {
            // Every matching reference in the text is replaced.
            return existing.replace(source, "$key ${ref.num} ${ref.gen} R")
        }
        // An inline dictionary value is swapped for the indirect reference
        val inline = extractInlineDict(source, key)
        if (inline != null) {
            // The dictionary text is swapped for the reference while the key stays in place.
            return source.replace(inline, "${ref.num} ${ref.gen} R")
        }
        // Otherwise the key is appended before the final >>.
        return source.replaceFirst(Regex(""">>\s*$"""), "$key ${ref.num} ${ref.gen} R >>")
    }

    private fun upsertAnnots(pageSource: String, fieldRef: ObjRef, fullSource: String): Pair<String, PdfObject?> {
        // A direct array is checked before an indirect one.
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
            // The page itself is unchanged here; the array object is returned so it is rewritten
            // with the new entry.
            return Pair(pageSource, PdfObject(annotsRef, appendArrayItem(annots.source, "${fieldRef.num} 0 R")))
        }
        // A page without /Annots gets a new one-element array.
        return Pair(
            pageSource.replaceFirst(Regex(""">>\s*$"""), "/Annots [${fieldRef.num} 0 R] >>"),
            null,
        )
    }

    private fun appendArrayItem(array: String, item: String): String {
        val match = Regex("""\[([^]]*)]""").find(array)
            ?: throw IllegalStateException("Očekivao sam PDF niz.")
        // For example, "[]" becomes "[ 21 0 R]" and "[5 0 R]" becomes "[5 0 R 21 0 R]".
        return array.replaceRange(match.range, "[${match.groupValues[1].trim()} $item]")
    }

    private fun uniqueFieldName(source: String): String {
        // Counts every /FT /Sig in the file, older copies included. For example, one existing
        // field gives the suffix 2.
        val count = Regex("""/FT\s*/Sig\b""").findAll(source).count() + 1
        return "EvvoRioMUPSignature$count"
    }

    private fun buildByteRangeMarker(): ByteArray {
        // The same 53 bytes are built in preparePdf and signPdf, so the byte searches find each
        // other's marker.
        return "[${"0".repeat(BYTE_RANGE_WIDTH)} ${"0".repeat(BYTE_RANGE_WIDTH)} ${"0".repeat(BYTE_RANGE_WIDTH)} ${"0".repeat(BYTE_RANGE_WIDTH)}]"
            .toByteArray(StandardCharsets.US_ASCII)
    }

    private fun computeByteRange(pdf: ByteArray, contentsStart: Int, contentsEndExclusive: Int): LongArray {
        // The second segment runs from just after ">" to the end of the file.
        return longArrayOf(
            0L,
            contentsStart.toLong(),
            contentsEndExclusive.toLong(),
            (pdf.size - contentsEndExclusive).toLong(),
        )
    }

    // Overwrites the zero-filled marker in place with the real, equally long byte range
    private fun writeFixedByteRange(pdf: ByteArray, marker: ByteArray, range: LongArray) {
        // The first occurrence in the file is the one replaced.
        val markerStart = indexOf(pdf, marker)
        if (markerStart < 0) throw IllegalStateException("ByteRange marker nije pronađen.")
        // For example, [0 1000 33770 6230] becomes "[000000000000 000000001000 000000033770
        // 000000006230]".
        val replacement = "[${range.joinToString(" ") { it.toString().padStart(BYTE_RANGE_WIDTH, '0') } }]"
        // A value longer than 12 digits would make the text longer and fail here, rather than
        // shift any offset.
        require(replacement.length == marker.size)
        System.arraycopy(replacement.toByteArray(StandardCharsets.US_ASCII), 0, pdf, markerStart, marker.size)
    }

    private fun concatCovered(pdf: ByteArray, range: LongArray): ByteArray {
        // range[0] is not read; the first segment is always taken from offset 0 with length
        // range[1].
        val first = range[1].toInt()
        val secondStart = range[2].toInt()
        val secondLength = range[3].toInt()
        // For example, [0 1000 33770 6230] gives 1000 + 6230 = 7230 bytes.
        val result = ByteArray(first + secondLength)
        System.arraycopy(pdf, 0, result, 0, first)
        // Throws IndexOutOfBoundsException when the second segment runs past the end of the array.
        System.arraycopy(pdf, secondStart, result, first, secondLength)
        return result
    }

    private fun lastTrailer(source: String): String {
        // The last "trailer" keyword belongs to the most recent update.
        val trailerStart = source.lastIndexOf("trailer")
        if (trailerStart < 0) throw IllegalStateException("PDF nema trailer.")
        val dictStart = source.indexOf("<<", trailerStart)
        val dictEnd = source.indexOf(">>", dictStart)
        if (dictStart < 0 || dictEnd < 0) throw IllegalStateException("Neispravan PDF trailer.")
        // Returns the text from the first << after that keyword to the first >> after it,
        // inclusive.
        return source.substring(dictStart, dictEnd + 2)
    }

    private fun lastStartXref(source: String): Long {
        // The last match is the offset of the latest update's xref.
        return Regex("""startxref\s*(\d+)""", RegexOption.MULTILINE).findAll(source)
            .lastOrNull()
            ?.groupValues
            ?.get(1)
            ?.toLongOrNull()
            ?: throw IllegalStateException("PDF nema startxref.")
    }

    private fun getObject(source: String, ref: ObjRef): PdfObject? {
        // The lazy match stops at the first endobj after the header, at the start of the input or
        // after a newline.
        val regex = Regex("""(?s)(?:^|\n)${ref.num}\s+${ref.gen}\s+obj\s*(.*?)\s*endobj""")
        // The last definition wins, because in an incremental update later objects replace earlier
        // ones.
        return regex.findAll(source).lastOrNull()?.let { PdfObject(ref, it.groupValues[1].trim()) }
    }

    private fun findRootRef(source: String): ObjRef {
        // Uses the same last trailer as preparePdf, so the root written into the new trailer
        // matches the catalog that was patched.
        val root = Regex("""/Root\s+(\d+)\s+(\d+)\s+R""").find(lastTrailer(source))
            ?: throw IllegalStateException("PDF trailer nema /Root.")
        return ObjRef(root.groupValues[1].toInt(), root.groupValues[2].toInt())
    }

    private fun regexGroup(source: String, pattern: String): Pair<Int, Int>? {
        // The pattern must capture two integer groups; toInt throws otherwise.
        val match = Regex(pattern).find(source) ?: return null
        return Pair(match.groupValues[1].toInt(), match.groupValues[2].toInt())
    }

    // Returns the balanced << ... >> dictionary that follows the key, or null
    private fun extractInlineDict(source: String, key: String): String? {
        // The first occurrence of the key is used.
        val keyIndex = source.indexOf(key)
        if (keyIndex < 0) return null
        // The first << after the key is taken, wherever it lies.
        val start = source.indexOf("<<", keyIndex)
        if (start < 0) return null
        var depth = 0
        var i = start
        // Counts nesting depth. For example, "<< /A << /B 1 >> >>" is returned whole, and the scan
        // stops when depth returns to zero.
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
        // null when the dictionary never closes.
        return null
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray): Int {
        // An empty needle, or one longer than the haystack, gives -1.
        if (needle.isEmpty() || haystack.size < needle.size) return -1
        val last = haystack.size - needle.size
        // A plain scan that returns the first match.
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
        // Only the first five bytes are checked.
        return data.size >= 5 && String(data, 0, 5, StandardCharsets.US_ASCII) == "%PDF-"
    }

    private fun toHex(data: ByteArray): String {
        // Two uppercase hex digits per byte.
        return data.joinToString("") { "%02X".format(Locale.US, it.toInt() and 0xff) }
    }

    internal fun hexToBytes(hex: String): ByteArray {
        // An odd length drops the last digit, so "ABC" gives the single byte 0xAB. A non-hex pair
        // throws NumberFormatException.
        val clean = if (hex.trim().length % 2 == 0) hex.trim() else hex.trim().dropLast(1)
        return ByteArray(clean.length / 2) { index ->
            val pair = clean.substring(index * 2, index * 2 + 2)
            pair.toInt(16).toByte()
        }
    }

    private fun escapePdfString(value: String): String {
        // Backslashes are escaped first so that the escapes added next are not doubled.
        return value
            .replace("\\", "\\\\")
            .replace("(", "\\(")
            .replace(")", "\\)")
            .replace("\r", " ")
            .replace("\n", " ")
    }

    private fun pdfDate(date: Date): String {
        // The Z pattern appends the zone as five characters, such as "+0100".
        val formatter = SimpleDateFormat("yyyyMMddHHmmssZ", Locale.US)
        formatter.timeZone = TimeZone.getDefault()
        val value = formatter.format(date)
        // The zone moves into PDF form, so "+0100" becomes "+01'00'", after "D:" and the fourteen
        // date-time digits.
        return "D:${value.dropLast(5)}${value.takeLast(5).take(3)}'${value.takeLast(2)}'"
    }

    private fun formatVisibleDate(pdfDate: String): String {
        return try {
            // Keeps the first 14 characters after "D:". The zone is dropped, so the time is read
            // in the device's zone.
            val plain = pdfDate.removePrefix("D:").replace("'", "").take(14)
            // A null parse result falls back to the current time; a parse exception gives "".
            val parsed = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(plain) ?: Date()
            SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(parsed)
        } catch (_: Throwable) {
            ""
        }
    }

    private fun visibleSignerName(subject: String): String {
        val cleaned = subject.trim()
        // For example, "CN=Example User Sign,C=RS" gives "Example User". Without CN= the whole
        // trimmed text is used.
        val cn = Regex("""(?:^|,)CN=([^,]+)""", RegexOption.IGNORE_CASE)
            .find(cleaned)
            ?.groupValues
            ?.get(1)
            ?.trim()
            ?: cleaned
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
            // For example, "Шума" gives "Suma". Any non-ASCII character missing from the map, such
            // as "ü", becomes '?'.
            value.forEach { ch -> append(map[ch] ?: if (ch.code < 128) ch else '?') }
        }
    }
}
