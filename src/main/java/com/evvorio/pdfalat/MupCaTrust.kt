/*
 * Validates a signer X.509 certificate against a pinned two-level CA chain (signer →
 * MUPGradjaniCA4 → MUPRootCA4), then checks online whether it has been revoked. validate loads
 * both CA certificates from a cache under filesDir or downloads them, and accepts only bytes whose
 * SHA-1 matches a hard-coded fingerprint. It then checks validity dates, critical extensions,
 * issuer/subject links, basicConstraints, key usage and signatures before calling checkRevocation.
 * checkRevocation runs the OCSP and CRL lookups in parallel on two threads under one shared
 * elapsedRealtime deadline and merges their (status, revoked, answered) triples. Every outcome,
 * including exceptions, is folded into a Result instead of being thrown to the caller.
 */
package com.evvorio.pdfalat

import android.content.Context
import android.os.SystemClock
import java.io.ByteArrayInputStream
import java.io.File
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.security.Security
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509CRL
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.security.auth.x500.X500Principal
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.DERIA5String
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.ocsp.CertID
import org.bouncycastle.asn1.x509.AuthorityInformationAccess
import org.bouncycastle.asn1.x509.CRLDistPoint
import org.bouncycastle.asn1.x509.DistributionPointName
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder
import org.bouncycastle.cert.ocsp.BasicOCSPResp
import org.bouncycastle.cert.ocsp.CertificateID
import org.bouncycastle.cert.ocsp.OCSPReqBuilder
import org.bouncycastle.cert.ocsp.OCSPResp
import org.bouncycastle.cert.ocsp.RevokedStatus
import org.bouncycastle.cert.ocsp.UnknownStatus
import org.bouncycastle.crypto.digests.SHA1Digest
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder

object MupCaTrust {
    private const val ROOT_URL = "https://crl.mup.gov.rs/MUPRootCA4.crt"
    private const val CITIZENS_URL = "https://crl.mup.gov.rs/MUPGradjaniCA4.crt"

    /**
     * Uppercase hex with no separators. loadPinnedCertificate compares these to sha1() output as
     * plain strings, so the format must match exactly.
     */
    private const val ROOT_SHA1 = "0F5E0337A9909A39F46EDA6BE87D9CCD382860BF"
    private const val CITIZENS_SHA1 = "F6AB70E435CAB7ED765A3AD61CA152A7EBEA5D02"

    /**
     * Dotted-decimal OID strings, the same form returned by criticalExtensionOIDs and accepted by
     * getExtensionValue.
     */
    private const val OID_CRLDP = "2.5.29.31"
    private const val OID_AIA = "1.3.6.1.5.5.7.1.1"
    private const val OID_AD_OCSP = "1.3.6.1.5.5.7.48.1"
    private const val OID_QC = "1.3.6.1.5.5.7.1.3"
    private const val OID_KP_OCSP_SIGNING = "1.3.6.1.5.5.7.3.9"

    /**
     * Used only when the signer certificate has no usable AIA OCSP URI or CRL distribution point
     * URI.
     */
    private const val FALLBACK_OCSP_URL = "http://ocsp.mup.gov.rs/MUPGradjaniCAocsp"
    private const val FALLBACK_CRL_URL = "http://ca.mup.gov.rs/MUPGradjaniCA4.crl"

    /**
     * checked=false means the chain could not be evaluated at all. checked=true with valid=false
     * is a definite rejection. valid reflects the chain checks only: a revoked certificate still
     * comes back with valid=true, and the revocation outcome is carried separately in revoked,
     * revocationChecked and the status strings.
     */
    data class Result(
        val checked: Boolean,
        val valid: Boolean,
        val status: String,
        val chain: String = "",
        val detail: String = "",
        val ocspStatus: String = "NIJE PROVEREN",
        val crlStatus: String = "NIJE PROVEREN",
        val revocationChecked: Boolean = false,
        val revoked: Boolean = false,
        val internetStatus: String = "NIJE PROVEREN"
    )

    /**
     * Internal merge of the two revocation lookups. anyChecked becomes true once either status
     * differs from both "NIJE PROVEREN" and "NIJE MOGAO BITI PROVEREN".
     */
    private data class RevocationResult(
        val ocspStatus: String = "NIJE PROVEREN",
        val crlStatus: String = "NIJE PROVEREN",
        val revoked: Boolean = false,
        val anyChecked: Boolean = false,
        val internetStatus: String = "NIJE PROVEREN",
        val detail: String = ""
    )

    /**
     * onlineDeadlineMs is an absolute SystemClock.elapsedRealtime timestamp, not a duration. When
     * it is null, each HTTP request gets a fixed 3500 ms timeout and the revocation wait gets 8 s
     * from the moment it starts.
     */
    fun validate(
        context: Context,
        signerCert: X509Certificate,
        onlineDeadlineMs: Long? = null
    ): Result {
        return try {
            // Security.addProvider does nothing if a provider with the same name is already
            // installed, so repeated calls do not stack. The "BC" provider name used in
            // verifyOcspSignature depends on this registration.
            Security.addProvider(BouncyCastleProvider())
            val now = Date()
            val cacheDir = File(context.filesDir, "mup_ca4").also { it.mkdirs() }

            // Both CA loads happen before any check and are called without the deadline, so their
            // downloads use the fixed 3500 ms timeout. A network or fingerprint failure throws and
            // lands in the final Throwable catch as checked=false.
            val root = loadPinnedCertificate(
                context = context,
                cacheDir = cacheDir,
                fileName = "MUPRootCA4.crt",
                url = ROOT_URL,
                expectedSha1 = ROOT_SHA1
            )
            val citizens = loadPinnedCertificate(
                context = context,
                cacheDir = cacheDir,
                fileName = "MUPGradjaniCA4.crt",
                url = CITIZENS_URL,
                expectedSha1 = CITIZENS_SHA1
            )

            // Expired or not-yet-valid certificates throw the specific subclasses caught below,
            // which produce a NEVALIDAN result with checked=true. The signer is checked first,
            // then the intermediate, then the root.
            signerCert.checkValidity(now)
            citizens.checkValidity(now)
            root.checkValidity(now)

            // Throws SecurityException on any unrecognised critical extension, which ends as
            // checked=false. Otherwise returns a qcStatements summary, or "" when there is none.
            val signerQc = recognizeCriticalExtensions(signerCert)
            val citizensQc = recognizeCriticalExtensions(citizens)

            // Names are linked by exact DER bytes via samePrincipal, so an equivalent name encoded
            // differently is rejected here.
            if (!samePrincipal(signerCert.issuerX500Principal, citizens.subjectX500Principal)) {
                return Result(true, false, "NEVALIDAN", chainText(), "Izdavalac sertifikata potpisnika ne odgovara sertifikatu MUPGradjaniCA4.")
            }
            if (!samePrincipal(citizens.issuerX500Principal, root.subjectX500Principal)) {
                return Result(true, false, "NEVALIDAN", chainText(), "MUPGradjaniCA4 nije izdat od MUPRootCA4.")
            }

            // basicConstraints returns -1 for a non-CA certificate and the path length (0 or more)
            // for a CA. The signer must therefore be -1, and both CA certificates must be 0 or
            // more.
            if (signerCert.basicConstraints >= 0) {
                return Result(true, false, "NEVALIDAN", chainText(), "Sertifikat potpisnika je označen kao CA sertifikat.")
            }
            if (citizens.basicConstraints < 0 || root.basicConstraints < 0) {
                return Result(true, false, "NEVALIDAN", chainText(), "CA4 lanac nema očekivane CA basicConstraints.")
            }

            // Signer needs digitalSignature (bit 0) or nonRepudiation (bit 1)
            val signerKU = signerCert.keyUsage
            // The check applies only when keyUsage is present and non-empty, and getOrElse
            // tolerates arrays shorter than 2. For example, [false, false, true] is rejected,
            // while [false, true] passes on nonRepudiation.
            if (signerKU != null && signerKU.isNotEmpty() && !signerKU.getOrElse(0) { false } && !signerKU.getOrElse(1) { false }) {
                return Result(true, false, "NEVALIDAN", chainText(), "Sertifikat potpisnika nema odgovarajuću upotrebu ključa za potpis.")
            }

            // Bit 5 is keyCertSign
            val caKU = citizens.keyUsage
            // Only arrays with at least 6 entries are inspected. A shorter keyUsage array passes
            // without a keyCertSign check.
            if (caKU != null && caKU.size > 5 && !caKU[5]) {
                return Result(true, false, "NEVALIDAN", chainText(), "MUPGradjaniCA4 nema keyCertSign dozvolu.")
            }
            val rootKU = root.keyUsage
            if (rootKU != null && rootKU.size > 5 && !rootKU[5]) {
                return Result(true, false, "NEVALIDAN", chainText(), "MUPRootCA4 nema keyCertSign dozvolu.")
            }

            // A bad signature throws SignatureException, which is not a CertificateException, so
            // it ends in the Throwable catch as checked=false rather than NEVALIDAN.
            signerCert.verify(citizens.publicKey)
            citizens.verify(root.publicKey)

            // Revocation is consulted only after every chain check has passed. Its outcome changes
            // the status fields and detail text but never the valid flag.
            val rev = checkRevocation(signerCert, citizens, onlineDeadlineMs)
            val detail = buildString {
                append("CA4 lanac je kriptografski potvrđen. ")
                append("MUPRootCA4 i MUPGradjaniCA4 odgovaraju zvaničnim SHA-1 otiscima. ")
                // The qcStatements sentence is added only when at least one of the two
                // certificates returned a non-blank summary from recognizeCriticalExtensions.
                if (signerQc.isNotBlank() || citizensQc.isNotBlank()) {
                    append("ETSI qcStatements kritično proširenje je prepoznato")
                    if (signerQc.isNotBlank()) append(" (potpisnik: $signerQc")
                    if (citizensQc.isNotBlank()) append("; CA: $citizensQc")
                    if (signerQc.isNotBlank()) append(")")
                    append(". ")
                }
                append("OCSP: ${rev.ocspStatus}. ")
                append("CRL: ${rev.crlStatus}. ")
                if (rev.detail.isNotBlank()) append(rev.detail)
            }

            Result(
                checked = true,
                valid = true,
                status = "VALIDAN",
                chain = chainText(),
                detail = detail,
                ocspStatus = rev.ocspStatus,
                crlStatus = rev.crlStatus,
                revocationChecked = rev.anyChecked,
                revoked = rev.revoked,
                internetStatus = rev.internetStatus
            )
        } catch (e: CertificateExpiredException) {
            // Expired and NotYetValid are subclasses of CertificateException, so these two catches
            // must stay ahead of the generic CertificateException catch or they would never run.
            Result(true, false, "NEVALIDAN", chainText(), "Jedan sertifikat u lancu je istekao.")
        } catch (e: CertificateNotYetValidException) {
            Result(true, false, "NEVALIDAN", chainText(), "Jedan sertifikat u lancu još nije važeći.")
        } catch (e: CertificateException) {
            // A parse failure or any other exception yields checked=false with "NIJE PROVEREN".
            // The message comes from the exception when it has one.
            Result(false, false, "NIJE PROVEREN", chainText(), e.message ?: "X.509 sertifikat nije moguće obraditi.")
        } catch (e: Throwable) {
            Result(false, false, "NIJE PROVEREN", chainText(), e.message ?: "Lanac sertifikata nije moguće proveriti.")
        }
    }

    private fun chainText(): String = "Potpisnik → MUPGradjaniCA4 → MUPRootCA4"

    private fun checkRevocation(
        cert: X509Certificate,
        issuer: X509Certificate,
        onlineDeadlineMs: Long?
    ): RevocationResult {
        // URLs are taken from the signer certificate's own extensions, with the fixed fallbacks
        // used when extraction returns null.
        val ocspUrl = extractOcspUrl(cert) ?: FALLBACK_OCSP_URL
        val crlUrl = extractCrlUrl(cert) ?: FALLBACK_CRL_URL
        // Daemon threads keep a hung network call from keeping the process alive. The pool is shut
        // down with shutdownNow in the finally block below, which interrupts workers still
        // running.
        val executor = Executors.newFixedThreadPool(2) { runnable ->
            Thread(runnable, "Sampleco-Revocation").apply { isDaemon = true }
        }
        // Each task catches its own failures and returns a not-checked triple. As a result, a
        // protocol or network error inside the task adds no note; notes come only from
        // awaitFuture's timeout or get() failures.
        val ocspFuture = executor.submit(Callable {
            try {
                checkOcsp(cert, issuer, ocspUrl, onlineDeadlineMs)
            } catch (e: Throwable) {
                Triple("NIJE MOGAO BITI PROVEREN", false, false)
            }
        })
        val crlFuture = executor.submit(Callable {
            try {
                checkCrl(cert, issuer, crlUrl, onlineDeadlineMs)
            } catch (e: Throwable) {
                Triple("NIJE MOGAO BITI PROVEREN", false, false)
            }
        })

        val notes = mutableListOf<String>()
        var ocspStatus = "NIJE PROVEREN"
        var crlStatus = "NIJE PROVEREN"
        var revoked = false
        var anyChecked = false
        var ocspAnswered = false
        var crlAnswered = false
        // One deadline is shared by both waits. OCSP is awaited first and CRL gets whatever time
        // remains, but both tasks have been running in parallel since submission. Example: with an
        // 8000 ms budget and an OCSP call taking 5000 ms, the CRL future may wait at most 3000 ms
        // more.
        val overallDeadline = onlineDeadlineMs ?: (SystemClock.elapsedRealtime() + 8_000L)

        // Triple layout used throughout: first is the status text, second is true when the
        // certificate is revoked, third is true when a server answer was fully parsed and
        // verified.
        fun awaitFuture(name: String, future: Future<Triple<String, Boolean, Boolean>>): Triple<String, Boolean, Boolean> {
            val remaining = overallDeadline - SystemClock.elapsedRealtime()
            // If the deadline has already passed, this returns without cancelling or adding a
            // note. The still-running task is interrupted later by shutdownNow.
            if (remaining <= 0) return Triple("NIJE MOGAO BITI PROVEREN", false, false)
            return try {
                future.get(remaining, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                future.cancel(true)
                notes += "$name: dostignuto vremensko ograničenje."
                Triple("NIJE MOGAO BITI PROVEREN", false, false)
            } catch (t: Throwable) {
                future.cancel(true)
                notes += "$name: ${shortNetworkError(t)}"
                Triple("NIJE MOGAO BITI PROVEREN", false, false)
            }
        }

        try {
            val ocspResult = awaitFuture("OCSP", ocspFuture)
            ocspStatus = ocspResult.first
            ocspAnswered = ocspResult.third
            revoked = revoked || ocspResult.second
            // && binds tighter than ||, so this reads as anyChecked || (status is neither of the
            // two not-checked strings).
            anyChecked = anyChecked || ocspStatus != "NIJE PROVEREN" && ocspStatus != "NIJE MOGAO BITI PROVEREN"

            val crlResult = awaitFuture("CRL", crlFuture)
            crlStatus = crlResult.first
            crlAnswered = crlResult.third
            revoked = revoked || crlResult.second
            anyChecked = anyChecked || crlStatus != "NIJE PROVEREN" && crlStatus != "NIJE MOGAO BITI PROVEREN"

            // Revocation notes are appended after both waits, so any timeout or error notes appear
            // before them in the detail text.
            if (ocspResult.second) notes += "OCSP je sertifikat označio kao OPOZVAN."
            if (crlResult.second) notes += "CRL je sertifikat označio kao OPOZVAN."
        } finally {
            executor.shutdownNow()
        }

        // Based only on the answered flags. Example: OCSP verified and CRL timed out gives
        // "DELIMIČNO"; both failing gives "SERVIS NEDOSTUPAN".
        val internetStatus = when {
            ocspAnswered && crlAnswered -> "POTVRĐENA"
            ocspAnswered || crlAnswered -> "DELIMIČNO"
            else -> "SERVIS NEDOSTUPAN"
        }

        // Priority order: revoked wins over anyChecked, which wins over the not-completed message.
        val base = when {
            revoked -> "Online provera je završena: sertifikat je opozvan."
            anyChecked -> "Online provera je izvršena; rezultat treba posmatrati zajedno sa OCSP/CRL statusima."
            else -> "Online OCSP/CRL provera nije mogla da bude završena."
        }
        val detail = buildString {
            append(base)
            if (notes.isNotEmpty()) append(" ").append(notes.joinToString(" "))
        }

        return RevocationResult(ocspStatus, crlStatus, revoked, anyChecked, internetStatus, detail)
    }

    private fun checkOcsp(
        cert: X509Certificate,
        issuer: X509Certificate,
        ocspUrl: String,
        onlineDeadlineMs: Long?
    ): Triple<String, Boolean, Boolean> {
        // The CertID hashes the issuer's name and key with SHA-1 and takes the serial number from
        // the signer certificate.
        val certId = buildOcspCertificateId(issuer, cert.serialNumber)

        val req = OCSPReqBuilder().apply {
            addRequest(certId)
        }.build()

        val responseBytes = postBytes(
            urlString = ocspUrl,
            body = req.encoded,
            contentType = "application/ocsp-request",
            accept = "application/ocsp-response",
            onlineDeadlineMs = onlineDeadlineMs
        )

        // Anything other than OCSPResp.SUCCESSFUL throws, and the Callable wrapper turns it into
        // "NIJE MOGAO BITI PROVEREN".
        val ocspResp = OCSPResp(responseBytes)
        if (ocspResp.status != OCSPResp.SUCCESSFUL) {
            throw IllegalStateException("OCSP server je vratio status ${ocspResp.status}.")
        }

        val basic = ocspResp.responseObject as? BasicOCSPResp
            ?: throw IllegalStateException("OCSP odgovor ne sadrži BasicOCSPResp.")
        // Matching compares the hash algorithm too, so a response that identifies the certificate
        // with a different hash algorithm is treated as not containing it.
        val single = basic.responses.firstOrNull { resp -> sameCertId(resp.certID, certId) }
            ?: throw IllegalStateException("OCSP odgovor ne sadrži status za traženi sertifikat.")
        // A signature that cannot be verified throws rather than returning a status, so the result
        // never reaches the answered=true paths below.
        if (!verifyOcspSignature(basic, issuer)) {
            throw SecurityException("OCSP potpis odgovora nije mogao biti potvrđen.")
        }
        val now = Date()
        // thisUpdate must not be in the future. A missing nextUpdate places no upper bound on the
        // response's freshness.
        if (now.before(single.thisUpdate)) throw SecurityException("OCSP odgovor još nije važeći.")
        val nextUpdate = single.nextUpdate
        if (nextUpdate != null && now.after(nextUpdate)) throw SecurityException("OCSP odgovor je istekao.")

        // A null status means GOOD
        val certStatus = single.certStatus ?: return Triple("NIJE OPOZVAN", false, true)
        // Only RevokedStatus sets the revoked flag. Every other non-null status is reported as
        // "NEPOZNAT STATUS" with revoked=false but answered=true.
        return when (certStatus) {
            is RevokedStatus -> Triple("OPOZVAN", true, true)
            is UnknownStatus -> Triple("NEPOZNAT STATUS", false, true)
            else -> Triple("NEPOZNAT STATUS", false, true)
        }
    }

    /**
     * Per the OCSP CertID rules, the key hash covers only the subjectPublicKey BIT STRING
     * contents, not the algorithm identifier, and the name hash covers the issuer's DER-encoded
     * subject name.
     */
    private fun buildOcspCertificateId(issuer: X509Certificate, serial: BigInteger): CertificateID {
        val issuerHolder = JcaX509CertificateHolder(issuer)
        val certId = CertID(
            CertificateID.HASH_SHA1,
            DEROctetString(sha1Lightweight(issuerHolder.subject.getEncoded("DER"))),
            DEROctetString(sha1Lightweight(issuerHolder.subjectPublicKeyInfo.publicKeyData.bytes)),
            ASN1Integer(serial)
        )
        return CertificateID(certId)
    }

    /**
     * Uses the Bouncy Castle lightweight digest directly, so it does not depend on which JCA
     * providers are registered.
     */
    private fun sha1Lightweight(bytes: ByteArray): ByteArray {
        val d = SHA1Digest()
        d.update(bytes, 0, bytes.size)
        return ByteArray(d.digestSize).also { d.doFinal(it, 0) }
    }

    /**
     * Tries the issuer key directly first, then falls back to delegated responder certificates
     * embedded in the response. Exceptions in either stage are swallowed, so every failure path
     * returns false.
     */
    private fun verifyOcspSignature(basic: BasicOCSPResp, issuer: X509Certificate): Boolean {
        val providerBuilder = JcaContentVerifierProviderBuilder()
        try {
            if (basic.isSignatureValid(providerBuilder.build(issuer.publicKey))) return true
        } catch (e: Throwable) {
        }

        // Otherwise accept a delegated responder certificate issued by the CA for OCSP signing
        val converter = JcaX509CertificateConverter().apply { setProvider("BC") }
        // return@forEach skips to the next candidate, while return true exits verifyOcspSignature
        // immediately because forEach is inline. A responder must be issued and signed by the
        // issuer, be currently valid, have keyUsage bit 0 set when that array is non-empty, and
        // list OCSP signing in its extended key usage.
        basic.certs?.forEach { holder ->
            try {
                val responder = converter.getCertificate(holder)
                if (!samePrincipal(responder.issuerX500Principal, issuer.subjectX500Principal)) return@forEach
                responder.checkValidity(Date())
                responder.verify(issuer.publicKey)
                val responderKu = responder.keyUsage
                if (responderKu != null && responderKu.size > 0 && !responderKu[0]) return@forEach
                val responderEku = responder.extendedKeyUsage
                if (responderEku == null || !responderEku.contains(OID_KP_OCSP_SIGNING)) return@forEach
                if (basic.isSignatureValid(providerBuilder.build(responder.publicKey))) return true
            } catch (e: Throwable) {
            }
        }
        return false
    }

    /**
     * The hash byte arrays are compared with contentEquals because == on arrays compares
     * references.
     */
    private fun sameCertId(a: CertificateID, b: CertificateID): Boolean {
        return a.serialNumber == b.serialNumber &&
            a.hashAlgOID == b.hashAlgOID &&
            a.issuerNameHash.contentEquals(b.issuerNameHash) &&
            a.issuerKeyHash.contentEquals(b.issuerKeyHash)
    }

    private fun checkCrl(
        cert: X509Certificate,
        issuer: X509Certificate,
        crlUrl: String,
        onlineDeadlineMs: Long?
    ): Triple<String, Boolean, Boolean> {
        val cf = CertificateFactory.getInstance("X.509")
        val crlBytes = download(crlUrl, "application/pkix-crl, application/octet-stream", onlineDeadlineMs)
        // A non-X509CRL result throws ClassCastException, which the Callable wrapper absorbs.
        val crl = cf.generateCRL(ByteArrayInputStream(crlBytes)) as X509CRL

        // The CRL must name the same issuer and verify against the issuer's key, so a CRL from any
        // other signer is rejected.
        if (!samePrincipal(crl.issuerX500Principal, issuer.subjectX500Principal)) {
            throw SecurityException("CRL izdavalac ne odgovara MUPGradjaniCA4.")
        }
        crl.verify(issuer.publicKey)

        val now = Date()
        if (now.before(crl.thisUpdate)) throw SecurityException("CRL još nije važeća.")
        val nextUpdate = crl.nextUpdate
        if (nextUpdate != null && now.after(nextUpdate)) throw SecurityException("CRL je istekla.")

        // A lookup by serial number alone. Any entry marks the certificate revoked, whatever its
        // reason or revocation date.
        val revokedEntry = crl.getRevokedCertificate(cert.serialNumber)
        return if (revokedEntry != null) Triple("OPOZVAN", true, true) else Triple("NIJE OPOZVAN", false, true)
    }

    /**
     * Only the first OCSP access description is used. If its location is not a URI, this returns
     * null and the fallback URL applies, even if a later entry has a URI.
     */
    private fun extractOcspUrl(cert: X509Certificate): String? {
        val raw = cert.getExtensionValue(OID_AIA) ?: return null
        val aia = AuthorityInformationAccess.getInstance(ASN1Primitive.fromByteArray(unwrapOctets(raw)))
        val location = aia.accessDescriptions
            .firstOrNull { it.accessMethod?.id == OID_AD_OCSP }
            ?.accessLocation
            ?.takeIf { it.tagNo == GeneralName.uniformResourceIdentifier }
            ?: return null
        return DERIA5String.getInstance(location.name).string
    }

    /**
     * Returns the first URI found in the first full-name distribution point. Relative-name points
     * and non-URI names are skipped, and null is returned when nothing matches.
     */
    private fun extractCrlUrl(cert: X509Certificate): String? {
        val raw = cert.getExtensionValue(OID_CRLDP) ?: return null
        val crlDp = CRLDistPoint.getInstance(ASN1Primitive.fromByteArray(unwrapOctets(raw)))
        for (dp in crlDp.distributionPoints) {
            val nameHolder: DistributionPointName = dp.distributionPoint ?: continue
            if (nameHolder.type != DistributionPointName.FULL_NAME) continue
            val names = GeneralNames.getInstance(nameHolder.name)
            for (gn in names.names) {
                if (gn.tagNo == GeneralName.uniformResourceIdentifier) {
                    return DERIA5String.getInstance(gn.name).string
                }
            }
        }
        return null
    }

    // getExtensionValue returns the extension wrapped in an extra OCTET STRING
    private fun unwrapOctets(raw: ByteArray): ByteArray {
        // The cast throws ClassCastException if the outer object is not an OCTET STRING. That
        // exception propagates to the URL-extraction caller.
        ASN1InputStream(ByteArrayInputStream(raw)).use { input ->
            val octets = input.readObject() as ASN1OctetString
            return octets.octets
        }
    }

    /**
     * Returns "" when there are no critical extensions, or when qcStatements is present but not
     * marked critical. Any critical OID outside the recognised set throws, which makes validate
     * report checked=false.
     */
    private fun recognizeCriticalExtensions(cert: X509Certificate): String {
        val critical: Set<String> = cert.criticalExtensionOIDs ?: emptySet()
        if (critical.isEmpty()) return ""

        // A fixed allow-list of dotted OIDs that includes this file's CRLDP, AIA and QC constants.
        // Adding an OID here means the chain is accepted when that extension is critical.
        val recognized = setOf(
            "2.5.29.15",
            "2.5.29.19",
            "2.5.29.30",
            "2.5.29.32",
            "2.5.29.33",
            "2.5.29.36",
            "2.5.29.54",
            "2.5.29.14",
            "2.5.29.35",
            OID_CRLDP,
            "2.5.29.46",
            "2.5.29.37",
            OID_AIA,
            "2.5.29.17",
            "2.5.29.18",
            OID_QC
        )
        val unknown = critical.filterNot { recognized.contains(it) }
        if (unknown.isNotEmpty()) {
            throw SecurityException("Neprepoznato kritično X.509 proširenje: ${unknown.joinToString(", ")}")
        }
        if (!critical.contains(OID_QC)) return ""

        val raw = cert.getExtensionValue(OID_QC) ?: throw SecurityException("qcStatements vrednost nedostaje.")
        return parseQcStatements(raw)
    }

    /**
     * The raw value is an OCTET STRING wrapping a SEQUENCE of statements. Each statement must be a
     * SEQUENCE that starts with an OID, and any statement info after it is ignored. For example,
     * two statements give "OID: a, b"; an empty SEQUENCE gives the "bez statement OID-a" text.
     */
    private fun parseQcStatements(extensionValue: ByteArray): String {
        ASN1InputStream(ByteArrayInputStream(extensionValue)).use { outerIn ->
            val outer = outerIn.readObject() as? ASN1OctetString
                ?: throw SecurityException("qcStatements nije validan OCTET STRING.")
            ASN1InputStream(ByteArrayInputStream(outer.octets)).use { innerIn ->
                val seq = innerIn.readObject() as? ASN1Sequence
                    ?: throw SecurityException("qcStatements nije validna SEQUENCE.")
                val oids = mutableListOf<String>()
                for (i in 0 until seq.size()) {
                    val statement = seq.getObjectAt(i) as? ASN1Sequence
                        ?: throw SecurityException("qcStatements sadrži nevalidan statement.")
                    // Rejecting an empty statement here avoids getObjectAt(0) failing on an empty
                    // sequence.
                    if (statement.size() < 1) throw SecurityException("qcStatements statement je prazan.")
                    val oid = statement.getObjectAt(0) as? ASN1ObjectIdentifier
                        ?: throw SecurityException("qcStatements statement nema OID.")
                    oids += oid.id
                }
                return if (oids.isEmpty()) "prepoznato, bez statement OID-a" else "OID: ${oids.joinToString(", ")}"
            }
        }
    }

    /**
     * Byte-exact DER comparison. Names that differ only in string type or case are treated as
     * different.
     */
    private fun samePrincipal(a: X500Principal, b: X500Principal): Boolean =
        a.encoded.contentEquals(b.encoded)

    /**
     * A cached file is returned only when its fingerprint matches. An unparsable or mismatched
     * cache file is deleted and the certificate is downloaded again. A download is written to the
     * cache only after its fingerprint matches, so the cache never holds a certificate that failed
     * the pin.
     */
    private fun loadPinnedCertificate(
        context: Context,
        cacheDir: File,
        fileName: String,
        url: String,
        expectedSha1: String,
        onlineDeadlineMs: Long? = null
    ): X509Certificate {
        val cf = CertificateFactory.getInstance("X.509")
        val cacheFile = File(cacheDir, fileName)

        if (cacheFile.isFile) {
            try {
                // Parse failures are swallowed on purpose so the code falls through to deleting
                // the cache file and downloading again.
                val cached = parseCertificate(cf, cacheFile.readBytes())
                if (sha1(cached.encoded) == expectedSha1) return cached
            } catch (e: Throwable) {
            }
            cacheFile.delete()
        }

        val downloaded = download(
            urlString = url,
            accept = "application/x-x509-ca-cert, application/pkix-cert, application/octet-stream",
            onlineDeadlineMs = onlineDeadlineMs
        )
        val cert = try {
            parseCertificate(cf, downloaded)
        } catch (e: Throwable) {
            throw SecurityException("MUP CA sertifikat $fileName nije prepoznat kao X.509 sertifikat.", e)
        }

        val actualSha1 = sha1(cert.encoded)
        if (actualSha1 != expectedSha1) {
            throw SecurityException(
                "MUP CA sertifikat $fileName ne odgovara zvaničnom SHA-1 otisku. " +
                    "Dobijeno: $actualSha1; očekivano: $expectedSha1."
            )
        }

        // Stores the DER encoding, overwriting any previous file. A write failure propagates to
        // validate.
        cacheFile.writeBytes(cert.encoded)
        return cert
    }

    private fun parseCertificate(cf: CertificateFactory, bytes: ByteArray): X509Certificate =
        cf.generateCertificate(ByteArrayInputStream(bytes)) as X509Certificate

    /**
     * Clamps the time left before the deadline to the range 250–3500 ms. Examples: 10 s left gives
     * 3500, 100 ms left gives 250, and a past deadline throws SocketTimeoutException. Connect and
     * read timeouts each get this value separately.
     */
    private fun remainingTimeoutMs(onlineDeadlineMs: Long?): Int {
        if (onlineDeadlineMs == null) return 3_500
        val remaining = onlineDeadlineMs - SystemClock.elapsedRealtime()
        if (remaining <= 0) throw SocketTimeoutException("Online provera je dostigla vremensko ograničenje.")
        return remaining.coerceAtMost(3_500L).coerceAtLeast(250L).toInt()
    }

    /**
     * Any non-2xx response throws "HTTP <code>". The connection is always disconnected in finally,
     * even after a failure.
     */
    private fun download(urlString: String, accept: String, onlineDeadlineMs: Long?): ByteArray {
        val timeout = remainingTimeoutMs(onlineDeadlineMs)
        val url = URL(urlString)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = timeout
            readTimeout = timeout
            useCaches = false
            setRequestProperty("Accept", accept)
            setRequestProperty("User-Agent", "Sampleco-PDF-Alat-Android-V39-FIX17")
            instanceFollowRedirects = true
        }
        return try {
            val code = conn.responseCode
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * The body is written before responseCode is read, because reading the code sends the request.
     * Non-2xx responses throw just as in download.
     */
    private fun postBytes(urlString: String, body: ByteArray, contentType: String, accept: String, onlineDeadlineMs: Long?): ByteArray {
        val timeout = remainingTimeoutMs(onlineDeadlineMs)
        val url = URL(urlString)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = timeout
            readTimeout = timeout
            useCaches = false
            doOutput = true
            setRequestProperty("Content-Type", contentType)
            setRequestProperty("Accept", accept)
            setRequestProperty("User-Agent", "Sampleco-PDF-Alat-Android-V39-FIX17")
        }
        return try {
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Collapses any whitespace run into one space and keeps at most 140 characters, so a
     * multi-line message fits on a single note line.
     */
    private fun shortNetworkError(t: Throwable): String {
        val raw = t.message ?: t.javaClass.simpleName
        return raw.replace("\\s+".toRegex(), " ").take(140)
    }

    /**
     * Produces 40 uppercase hex characters, two per byte with a leading zero kept, to match the
     * format of ROOT_SHA1 and CITIZENS_SHA1.
     */
    private fun sha1(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(bytes)
        return digest.joinToString("") { "%02X".format(it) }
    }
}
