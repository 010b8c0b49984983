package com.evvorio.pdfalat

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

import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.cmp.PKIStatus
import org.bouncycastle.asn1.cms.Attribute
import org.bouncycastle.asn1.cms.AttributeTable
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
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

class PdfCardSigner {

    // The most severe status present wins, in the order checked below.
    private fun summarizeStatus(values: List<String>): String = when {
        values.isEmpty() -> "NIJE PROVEREN"
        values.any { it == "OPOZVAN" } -> "OPOZVAN"
        values.any { it == "NIJE OPOZVAN" } -> "NIJE OPOZVAN"
        values.any { it == "NEPOZNAT STATUS" } -> "NEPOZNAT STATUS"
        values.any { it == "NIJE MOGAO BITI PROVEREN" } -> "NIJE MOGAO BITI PROVEREN"
        else -> values.first()
    }

    private fun formatCertificateDate(date: Date): String {
        val formatter = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US)
        return formatter.format(date)
    }

    private fun extractFirstAsn1(raw: ByteArray): ByteArray? = runCatching {
        ASN1InputStream(ByteArrayInputStream(raw)).use { it.readObject()?.getEncoded("DER") }
    }.getOrNull()

    private fun buildDetachedCms(
        coveredPdf: ByteArray,
        certificate: X509Certificate,
        signSha256Digest: (ByteArray) -> ByteArray
    ): ByteArray {
        val rsaSha256 = AlgorithmIdentifier(ASN1ObjectIdentifier("1.2.840.113549.1.1.11"))
        val digestOutput = ByteArrayOutputStream()
        // Collects the signed attributes and lets the card sign their SHA-256 digest.
        val contentSigner = object : ContentSigner {
            override fun getAlgorithmIdentifier(): AlgorithmIdentifier = rsaSha256

            override fun getOutputStream(): OutputStream = digestOutput

            override fun getSignature(): ByteArray =
                signSha256Digest(MessageDigest.getInstance("SHA-256").digest(digestOutput.toByteArray()))
        }
        val signerInfoGenerator = JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build())
            .build(contentSigner, certificate)

        val generator = CMSSignedDataGenerator()
        generator.addSignerInfoGenerator(signerInfoGenerator)
        generator.addCertificates(JcaCertStore(listOf(certificate)))
        val cmsBytes = generator.generate(CMSProcessableByteArray(coveredPdf), false).toASN1Structure().getEncoded("DER")

        val cms = CMSSignedData(CMSProcessableByteArray(coveredPdf), cmsBytes)
        val signerInfo = cms.signerInfos.signers.first()
        val locallyValid = signerInfo.verify(JcaSimpleSignerInfoVerifierBuilder().build(certificate))
        if (!locallyValid) throw SecurityException("Lokalna CMS provera nije uspešna.")
        return cmsBytes
    }

    private fun verifyCms(coveredPdf: ByteArray, cms: ByteArray, certificate: X509Certificate): Boolean = runCatching {
        val cmsData = CMSSignedData(CMSProcessableByteArray(coveredPdf), cms)
        cmsData.signerInfos.signers.first().verify(JcaSimpleSignerInfoVerifierBuilder().build(certificate))
    }.getOrDefault(false)

    private fun addSignatureTimestamp(cms: ByteArray, tsaUrl: String): TimestampAdded {
        val cmsData = CMSSignedData(cms)
        val signer = cmsData.signerInfos.signers.first()
        val signature = signer.signature
        if (signature.isEmpty()) throw IllegalArgumentException("CMS nema signatureValue za vremenski žig.")

        val messageImprint = MessageDigest.getInstance("SHA-256").digest(signature)
        val requestGenerator = TimeStampRequestGenerator().apply { setCertReq(true) }
        val tsRequest = requestGenerator.generate(TSPAlgorithms.SHA256, messageImprint, BigInteger(64, SecureRandom()))
        val responseBytes = postTimestampRequest(tsaUrl, tsRequest.encoded)

        val tsResponse = TimeStampResponse(responseBytes)
        tsResponse.validate(tsRequest)
        if (tsResponse.status != PKIStatus.GRANTED && tsResponse.status != PKIStatus.GRANTED_WITH_MODS) {
            throw IllegalStateException("TSA nije odobrio zahtev: status=${tsResponse.status}${tsResponse.statusString?.let { ": $it" }.orEmpty()}")
        }

        val token = tsResponse.timeStampToken ?: throw IllegalStateException("TSA odgovor ne sadrži TimeStampToken.")
        val genTime = token.timeStampInfo
        if (!MessageDigest.isEqual(messageImprint, genTime.messageImprintDigest)) {
            throw SecurityException("TSA token ima pogrešan messageImprint za potpis.")
        }
        validateTimestampToken(token)

        val unsigned = signer.unsignedAttributes?.toASN1EncodableVector() ?: ASN1EncodableVector()
        unsigned.add(Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, DERSet(ASN1Primitive.fromByteArray(token.encoded) as ASN1Encodable)))
        val newSigner = SignerInformation.replaceUnsignedAttributes(signer, AttributeTable(unsigned))
        val newCms = CMSSignedData.replaceSigners(cmsData, SignerInformationStore(newSigner))
        return TimestampAdded(newCms.toASN1Structure().getEncoded("DER"), formatCertificateDate(genTime.genTime))
    }

    private fun postTimestampRequest(tsaUrl: String, body: ByteArray): ByteArray {
        val url = URL(tsaUrl)
        if (!url.protocol.equals("http", true) && !url.protocol.equals("https", true)) {
            throw IllegalArgumentException("TSA URL mora koristiti HTTP ili HTTPS.")
        }
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15000
            readTimeout = 20000
            useCaches = false
            setRequestProperty("Content-Type", "application/timestamp-query")
            setRequestProperty("Accept", "application/timestamp-reply")
            setRequestProperty("User-Agent", "EvvoRio-PDF-Alat-Android-V39")
            setFixedLengthStreamingMode(body.size)
        }
        try {
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream
            else connection.errorStream ?: throw IllegalStateException("TSA je vratio HTTP $code bez odgovora.")
            val response = stream.use { it.readBytes() }
            if (code !in 200..299) throw IllegalStateException("TSA HTTP greška $code: ${response.toString(StandardCharsets.UTF_8).take(300)}")
            return response
        } finally {
            connection.disconnect()
        }
    }

    private fun validateTimestampToken(token: TimeStampToken) {
        val tsCms = token.toCMSSignedData()
        val certHolder = tsCms.certificates.getMatches(null).firstOrNull()
            ?: throw SecurityException("TSA token ne sadrži sertifikat potpisnika.")
        val tsaCertificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(certHolder.encoded)) as X509Certificate
        token.validate(JcaSimpleSignerInfoVerifierBuilder().build(tsaCertificate))
    }

    private fun verifySignatureTimestamp(signer: SignerInformation): TimestampCheck {
        return try {
            val unsigned = signer.unsignedAttributes ?: return TimestampCheck(false, false)
            val attr = unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) ?: return TimestampCheck(false, false)
            val token = TimeStampToken(ContentInfo.getInstance(attr.attrValues.getObjectAt(0)))
            val expected = MessageDigest.getInstance("SHA-256").digest(signer.signature)
            if (!MessageDigest.isEqual(expected, token.timeStampInfo.messageImprintDigest)) {
                return TimestampCheck(true, false, formatCertificateDate(token.timeStampInfo.genTime), "")
            }
            validateTimestampToken(token)
            val tsaSubject = token.toCMSSignedData().certificates.getMatches(null).firstOrNull()?.let { holder ->
                val c = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(holder.encoded)) as X509Certificate
                c.subjectX500Principal.name
            }.orEmpty()
            TimestampCheck(true, true, formatCertificateDate(token.timeStampInfo.genTime), tsaSubject)
        } catch (_: Throwable) {
            TimestampCheck(true, false)
        }
    }

}
