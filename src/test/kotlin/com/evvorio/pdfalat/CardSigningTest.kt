package com.evvorio.pdfalat

import com.evvorio.pdfalat.stubs.StandInCard
import com.evvorio.pdfalat.stubs.StandInCcidReader
import com.evvorio.pdfalat.stubs.StandInTsa
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardSigningTest {
    private val activity = Robolectric.buildActivity(ToolActivity::class.java).setup().get()
    private val card = CardEdgeSmartCard(activity)

    /**
     * Connect has to finish before sign. first!! fails the test if connect reported an error
     * instead of info.
     */
    private fun connected(): CardEdgeSmartCard.CardInfo {
        StandInCcidReader.attach(activity, StandInCard("1234", StartToolActivity.CARD_PERSON))
        return awaitCallback<CardEdgeSmartCard.CardInfo> { card.connect(it) }.first!!
    }

    private fun sign(pdf: ByteArray, pin: String, options: PdfCardSigner.Options = PdfCardSigner.Options()) =
        awaitCallback<PdfCardSigner.Result> { card.sign(pdf, pin, options, it) }

    @Test
    fun connectShowsTheSignerNameWithoutSign() {
        assertEquals("Đorđe Petrović", connected().signerName)
    }

    @Test
    fun signingTwiceGivesTwoValidSignatures() {
        val info = connected()
        val once = sign(plainPdf(), "1234", PdfCardSigner.Options(signerName = info.signerName)).first!!
        assertTrue(once.signatureVerified)
        val first = PdfCardSigner.verifyPdf(once.signedPdf)
        assertTrue(first.message, first.valid)
        assertEquals(1, first.signatureCount)

        // Signing the already signed output again adds a second signature, and both must then
        // verify.
        val twice = PdfCardSigner.verifyPdf(sign(once.signedPdf, "1234").first!!.signedPdf)
        assertTrue(twice.message, twice.valid)
        assertEquals(2, twice.validSignatureCount)
    }

    @Test
    fun wrongPinEndsInThePinVerifyError() {
        connected()
        val (result, error) = sign(plainPdf(), "9999")
        assertNull(result)
        assertEquals("PIN VERIFY nije uspeo. SW=63C2", error)
    }

    @Test
    fun timestampFromTheTsaUrlIsAddedAndVerified() {
        connected()
        val tsa = StandInTsa.start()
        try {
            val result = sign(plainPdf(), "1234", PdfCardSigner.Options(addTimestamp = true, tsaUrl = tsa.url)).first!!
            assertTrue(result.timestampAdded)
            val info = PdfCardSigner.verifyPdf(result.signedPdf).signatures.single()
            assertTrue(info.timestampPresent)
            assertTrue(info.timestampValid)
        } finally {
            tsa.stop()
        }
    }

    /**
     * Nothing is attached here, so no reader is found, and sign without a completed connect
     * returns the not-connected text.
     */
    @Test
    fun noReaderAndNoConnection() {
        assertEquals("Nijedan CCID USB smart-card čitač nije pronađen.", awaitCallback<CardEdgeSmartCard.CardInfo> { card.connect(it) }.second)
        assertEquals("Kartica nije povezana.", sign(plainPdf(), "1234").second)
    }
}
