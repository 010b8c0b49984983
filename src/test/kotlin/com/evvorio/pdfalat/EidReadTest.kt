package com.evvorio.pdfalat

import android.graphics.BitmapFactory
import com.evvorio.pdfalat.stubs.StandInCard
import com.evvorio.pdfalat.stubs.StandInCcidReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EidReadTest {
    private val activity = Robolectric.buildActivity(ToolActivity::class.java).setup().get()

    private fun read() = awaitCallback<SmartCardEidReader.Result> { SmartCardEidReader(activity).read(it) }

    @Test
    fun readsEveryValueUnderItsLabelAndThePortrait() {
        StandInCcidReader.attach(activity, StandInCard("1234", StartToolActivity.CARD_PERSON))
        val result = read().first!!
        val expected = with(StartToolActivity.CARD_PERSON) {
            mapOf(
                "Broj dokumenta" to documentNumber, "Datum izdavanja" to issueDate, "Datum isteka" to expiryDate,
                "Organ izdavanja" to issuingAuthority, "JMBG" to jmbg, "Prezime" to surname, "Ime" to givenName,
                "Ime roditelja" to parentName, "Pol" to sex, "Mesto rođenja" to placeOfBirth,
                "Opština rođenja" to municipalityOfBirth, "Država rođenja" to stateOfBirth, "Datum rođenja" to dateOfBirth,
                "Država" to state, "Opština" to municipality, "Mesto" to place, "Ulica" to street,
                "Kućni broj" to houseNumber, "Datum adrese" to addressDate
            )
        }
        assertEquals(expected, result.values)
        val portrait = BitmapFactory.decodeByteArray(result.portraitJpeg, 0, result.portraitJpeg!!.size)
        assertEquals(60, portrait.width)
    }

    @Test
    fun noReaderAndAReaderWithNoCard() {
        assertEquals("Nije pronađen CCID čitač. Povežite CT40 preko USB-OTG adaptera.", read().second)
        StandInCcidReader.attach(activity, null)
        assertEquals("Lična karta nije detektovana u čitaču.", read().second)
    }
}
