package com.evvorio.pdfalat

import android.os.SystemClock
import com.evvorio.pdfalat.stubs.StandInCa
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.bouncycastle.asn1.x500.X500Name
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PdfVerifyTest {
    /**
     * One key pair per test instance: its public key goes into each issued certificate, and its
     * private key makes the signatures.
     */
    private val keys = StandInCa.rsaKeys()

    private fun signedWith(cert: X509Certificate): ByteArray =
        PdfCardSigner.signPdf(plainPdf(), cert, PdfCardSigner.Options(), softwareSigner(keys.private)).signedPdf

    @Test
    fun signedPdfIsValidAndOneChangedByteMakesItInvalid() {
        val pdf = signedWith(StandInCa.issue("CN=Test Potpisnik", keys.public))
        val result = PdfCardSigner.verifyPdf(pdf)
        assertTrue(result.found)
        assertTrue(result.message, result.valid)
        assertEquals(1, result.validSignatureCount)

        // "test content" sits in the comment on plainPdf's second line, inside the bytes the
        // signature covers; its first letter is turned into 'T'.
        val at = String(pdf, Charsets.ISO_8859_1).indexOf("test content")
        pdf[at] = 'T'.code.toByte()
        val changed = PdfCardSigner.verifyPdf(pdf)
        assertTrue(changed.found)
        assertFalse(changed.valid)
        assertFalse(changed.signatures.single().cmsValid)
    }

    @Test
    fun unsignedPdfAndNonPdfBytes() {
        val unsigned = PdfCardSigner.verifyPdf(plainPdf())
        assertFalse(unsigned.found)
        assertEquals("PDF ne sadrži prepoznatljiv digitalni potpis.", unsigned.message)

        val notPdf = PdfCardSigner.verifyPdf("hello".toByteArray())
        assertFalse(notPdf.found)
        assertEquals("Provera nije završena: Fajl nije PDF (%PDF header nedostaje).", notPdf.message)
    }

    @Test
    fun trustChainRejectsForeignAndForgedIssuers() {
        val context = RuntimeEnvironment.getApplication()
        // Seeding the cache lets the trust check read both CA certificates from local files.
        seedMupCaCache(context)
        val deadline = SystemClock.elapsedRealtime() + 5_000

        val foreign = PdfCardSigner.verifyPdf(signedWith(StandInCa.issue("CN=Test Potpisnik", keys.public)), context, deadline)
        val info = foreign.signatures.single()
        // The signature itself still verifies; only the trust chain reports the wrong issuer.
        assertTrue(info.valid)
        assertEquals("NEVALIDAN", info.trustChainStatus)
        assertEquals("Izdavalac sertifikata potpisnika ne odgovara sertifikatu MUPGradjaniCA4.", info.trustChainDetail)
        assertFalse(foreign.trustChainValid)

        // Names MUP Gradjani CA 4 as its issuer but is signed by another key.
        val mupCa = javaClass.getResourceAsStream("/mup_ca4/MUPGradjaniCA4.crt")!!.use {
            CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(it.readBytes())) as X509Certificate
        }
        val forged = StandInCa.issue("CN=Test Potpisnik", keys.public, issuer = X500Name.getInstance(mupCa.subjectX500Principal.encoded))
        val forgedInfo = PdfCardSigner.verifyPdf(signedWith(forged), context, deadline).signatures.single()
        assertFalse(forgedInfo.trustChainValid)
        // A matching issuer name whose signature does not check out is reported as NIJE PROVEREN
        // rather than NEVALIDAN.
        assertEquals("NIJE PROVEREN", forgedInfo.trustChainStatus)
    }
}
