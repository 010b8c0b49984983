package com.evvorio.pdfalat

import android.content.Context
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date

object PdfCardSigner {

    /**
     * Walks the signature objects of the PDF, checks ByteRange, CMS and timestamp data,
     * and builds the overall result.
     */
    fun verifyPdf(
        pdf: ByteArray,
        context: Context? = null,
        onlineDeadlineMs: Long? = null
    ): VerifyResult {
        try {
            if (!isPdf(pdf)) {
                throw IllegalArgumentException("Fajl nije PDF (%PDF header nedostaje).")
            }

            val pdfText = String(pdf, Charsets.ISO_8859_1)

            val objectRegex = Regex(
                pattern = """(?s)(?:^|\n)(\d+)\s+(\d+)\s+obj\s*(.*?)\s*endobj(?:\s*)"""
            )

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

            val objectMatches = objectRegex.findAll(pdfText)

            for (objectMatch in objectMatches) {
                val objectBody = objectMatch.groupValues[3]

                if (!Regex("""/Type\s*/Sig\b""").containsMatchIn(objectBody)) {
                    continue
                }

                val byteRangeMatch = Regex("""/ByteRange\s*\[([^]]+)\]""")
                    .find(objectBody)
                    ?: continue

                val parsedRange = byteRangeMatch.groupValues[1]
                    .trim()
                    .split(Regex("\\s+"))
                    .mapNotNull { it.toLongOrNull() }

                val ranges = LongArray(parsedRange.size) { index ->
                    parsedRange[index]
                }

                var byteRangeValid = false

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

                val contentsMatch = Regex(
                    pattern = """/Contents\s*<([0-9A-Fa-f]+)>""",
                    options = setOf(RegexOption.DOT_MATCHES_ALL)
                ).find(objectBody) ?: continue

                val contentsHex = contentsMatch.groupValues[1]
                val contentsBytes = hexToBytes(contentsHex)
                val cmsBytes = extractFirstAsn1(contentsBytes)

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
                            signedAtText = signedDate?.let { formatVisibleDate(it) } ?: "",
                            byteRangeValid = byteRangeValid,
                            cmsValid = false
                        )
                    )

                    continue
                }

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
                val signerLabel = signedDateStr?.let { formatVisibleDate(it) } ?: ""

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
                var trustDetail: String? = ""
                var ocspStatus = "NIJE PROVEREN"
                var crlStatus = "NIJE PROVEREN"
                var revocationChecked = false
                var revoked = false
                var internetStatus = "NIJE PROVEREN"
                var timestampCheck = TimestampCheck(present = false, valid = false)

                try {
                    val cms = CMSSignedData(CMSProcessableByteArray(signedContent), cmsBytes)

                    val signers = cms.signerInfos.signers
                    val signer = signers.iterator().next()

                    val certificates: Collection<X509CertificateHolder> =
                        cms.certificates.getMatches(null)

                    val certificateHolder: X509CertificateHolder? =
                        certificates.firstOrNull()

                    if (certificateHolder != null) {
                        val certFactory = CertificateFactory.getInstance("X.509")

                        val cert = certFactory.generateCertificate(
                            ByteArrayInputStream(certificateHolder.encoded)
                        ) as X509Certificate

                        signerName = cert.subjectX500Principal.name
                        certSubject = cert.subjectX500Principal.name
                        certIssuer = cert.issuerX500Principal.name
                        certSerial = cert.serialNumber.toString(16).uppercase()
                        certValidFrom = formatCertificateDate(cert.notBefore)
                        certValidTo = formatCertificateDate(cert.notAfter)
                        algorithm = cert.publicKey.algorithm
                        certificateCurrentlyValid = runCatching {
                            cert.checkValidity(Date())
                            true
                        }.getOrDefault(false)

                        cmsValid = signer.verify(
                            JcaSimpleSignerInfoVerifierBuilder().build(cert)
                        )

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
                    timestampCheck = verifySignatureTimestamp(signer)
                } catch (_: Throwable) {
                    cmsValid = false
                    timestampCheck = TimestampCheck(present = false, valid = false)
                }

                lastSignerName = signerName
                lastCertSubject = certSubject
                lastCertIssuer = certIssuer
                lastCertSerial = certSerial
                lastCertValidFrom = certValidFrom
                lastCertValidTo = certValidTo
                lastPublicKeyAlgorithm = algorithm

                if (timestampCheck.present) {
                    allTimestampsValid = allTimestampsValid && timestampCheck.valid
                }

                allCmsSignaturesValid = allCmsSignaturesValid && cmsValid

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
                        signedAtText = signerLabel,
                        byteRangeValid = byteRangeValid,
                        cmsValid = cmsValid,
                        certSubject = certSubject,
                        certIssuer = certIssuer,
                        certSerial = certSerial,
                        certValidFrom = certValidFrom,
                        certValidTo = certValidTo,
                        publicKeyAlgorithm = algorithm,
                        hasSignatureTimestamp = timestampCheck.present,
                        timestampValid = timestampCheck.valid,
                        timestampTime = timestampCheck.time,
                        timestampTsaSubject = timestampCheck.tsaSubject,
                        certificateCurrentlyValid = certificateCurrentlyValid,
                        trustChecked = trustChecked,
                        trustChainValid = trustChainValid,
                        trustStatus = trustStatus,
                        trustDetail = trustDetail,
                        ocspStatus = ocspStatus,
                        crlStatus = crlStatus,
                        revocationChecked = revocationChecked,
                        revoked = revoked,
                        internetStatus = internetStatus
                    )
                )
            }

            if (signatureCount == 0) {
                return VerifyResult(
                    hasSignature = false,
                    signatureValid = false,
                    message = "PDF ne sadrži prepoznatljiv digitalni potpis."
                )
            }

            val signatureValid =
                allByteRangesValid &&
                    allCmsSignaturesValid &&
                    validSignatureCount == signatureCount &&
                    allTimestampsValid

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

            val trustCheckedCount = signatureInfos.count { it.trustChecked }
            val trustValidCount = signatureInfos.count { it.trustChainValid }
            val trustChainValid = trustCheckedCount == signatureCount && trustValidCount == signatureCount
            val ocspStatus = summarizeStatus(signatureInfos.map { it.ocspStatus })
            val crlStatus = summarizeStatus(signatureInfos.map { it.crlStatus })
            val revocationChecked = signatureInfos.any { it.revocationChecked }
            val revoked = signatureInfos.any { it.revoked }
            val internetStatus = when {
                signatureInfos.all { it.internetStatus == "POTVRĐENA" } -> "POTVRĐENA"
                signatureInfos.any { it.internetStatus == "DELIMIČNO" || it.internetStatus == "POTVRĐENA" } -> "DELIMIČNO"
                signatureInfos.any { it.internetStatus == "SERVIS NEDOSTUPAN" || it.internetStatus == "NIJE MOGAO BITI POTVRĐEN" } -> "SERVIS NEDOSTUPAN"
                revocationChecked -> "DELIMIČNO"
                else -> "NIJE PROVEREN"
            }

            return VerifyResult(
                hasSignature = true,
                signatureValid = signatureValid,
                signerName = lastSignerName,
                signatureCount = signatureCount,
                validSignatureCount = validSignatureCount,
                invalidSignatureCount = invalidSignatureCount,
                byteRangeValid = allByteRangesValid,
                cmsValid = allCmsSignaturesValid,
                certSubject = lastCertSubject,
                certIssuer = lastCertIssuer,
                certSerial = lastCertSerial,
                certValidFrom = lastCertValidFrom,
                certValidTo = lastCertValidTo,
                publicKeyAlgorithm = lastPublicKeyAlgorithm,
                signerInfo = signatureInfos,
                trustChecked = trustCheckedCount == signatureCount,
                trustChainValid = trustChainValid,
                ocspStatus = ocspStatus,
                crlStatus = crlStatus,
                revocationChecked = revocationChecked,
                revoked = revoked,
                internetStatus = internetStatus,
                message = message
            )

        } catch (t: Throwable) {
            return VerifyResult(
                hasSignature = false,
                signatureValid = false,
                message = "Provera nije završena: ${t.message ?: "greška"}"
            )
        }
    }

}
