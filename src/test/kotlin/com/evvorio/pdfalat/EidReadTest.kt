package com.evvorio.pdfalat

import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.usb.UsbManager
import com.evvorio.pdfalat.stubs.StandInCard
import com.evvorio.pdfalat.stubs.StandInCcidReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
    fun readsOnceTheUserAllowsTheReader() {
        StandInCcidReader.attach(activity, StandInCard("1234", StartToolActivity.CARD_PERSON))
        val usb = activity.getSystemService(UsbManager::class.java)!!
        val device = usb.deviceList.values.single()
        // Revoking the grant makes the reader ask for permission before it can read.
        shadowOf(usb).revokePermission(device, activity.packageName)
        val (result, error) = awaitCallback<SmartCardEidReader.Result> { done ->
            SmartCardEidReader(activity).read(done)
            // As the system does when the user allows the reader: it fills in the device and the grant.
            val intent = Intent("com.evvorio.pdfalat.SMARTCARD_USB_PERMISSION").setPackage(activity.packageName)
            // Finds the PendingIntent the reader registered for its permission request.
            // FLAG_NO_CREATE returns only an existing one, so both mutability flags are tried, and
            // the request code 17 and the action must match the reader's.
            val asked = listOf(PendingIntent.FLAG_MUTABLE, PendingIntent.FLAG_IMMUTABLE).firstNotNullOf {
                PendingIntent.getBroadcast(activity, 17, intent, PendingIntent.FLAG_NO_CREATE or it)
            }
            // Grants the permission in the shadow UsbManager before the broadcast arrives, as the
            // system would.
            shadowOf(usb).addOrUpdateUsbDevice(device, true)
            // Fires the pending broadcast with the device and the granted flag as extras, which
            // lets the reader continue and complete the callback.
            asked.send(activity, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        }
        assertEquals(null, error)
        assertEquals(StartToolActivity.CARD_PERSON.jmbg, result!!.values["JMBG"])
    }

    @Test
    fun noReaderAndAReaderWithNoCard() {
        assertEquals("Nije pronađen CCID čitač. Povežite CT40 preko USB-OTG adaptera.", read().second)
        // A reader is attached but holds no card.
        StandInCcidReader.attach(activity, null)
        assertEquals("Lična karta nije detektovana u čitaču.", read().second)
    }
}
