// Stand-in for a USB CCID smart-card reader, a device that can't be had here. attach() lists it in
// Robolectric's UsbManager, with permission granted, as a UsbDevice with a CCID interface and a bulk
// IN and a bulk OUT endpoint; StandInUsbConnectionShadow hands it each CCID message that the app
// sends and returns its answer on the next IN transfer. Without a card it answers "no card".
package com.evvorio.pdfalat.stubs

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf

class StandInCcidReader(private val card: StandInCard?) {

    fun handle(message: ByteArray): ByteArray {
        val length = (0..3).sumOf { (message[1 + it].toInt() and 0xff) shl (8 * it) }
        val payload = message.copyOfRange(10, 10 + length)
        val sequence = message[6]
        return when (message[0].toInt() and 0xff) {
            POWER_ON -> if (card == null) answer(DATA_BLOCK, sequence, FAILED_NO_CARD) else answer(DATA_BLOCK, sequence, 0, card.powerOn())
            GET_SLOT_STATUS -> answer(SLOT_STATUS, sequence, if (card == null) NO_CARD else 0)
            XFR_BLOCK -> if (card == null) answer(DATA_BLOCK, sequence, FAILED_NO_CARD) else answer(DATA_BLOCK, sequence, 0, card.transmit(payload))
            else -> answer(SLOT_STATUS, sequence, COMMAND_FAILED or (if (card == null) NO_CARD else 0))
        }
    }

    private fun answer(type: Int, sequence: Byte, status: Int, data: ByteArray = ByteArray(0)): ByteArray =
        ByteArray(10 + data.size).also {
            it[0] = type.toByte()
            for (i in 0..3) it[1 + i] = (data.size shr (8 * i)).toByte()
            it[6] = sequence
            it[7] = status.toByte()
            data.copyInto(it, 10)
        }

    companion object {
        private const val POWER_ON = 0x62
        private const val GET_SLOT_STATUS = 0x65
        private const val XFR_BLOCK = 0x6F
        private const val DATA_BLOCK = 0x80
        private const val SLOT_STATUS = 0x81
        private const val NO_CARD = 0x02
        private const val COMMAND_FAILED = 0x40
        private const val FAILED_NO_CARD = COMMAND_FAILED or NO_CARD

        @Volatile
        var attached: StandInCcidReader? = null
            private set

        fun attach(context: Context, card: StandInCard?): StandInCcidReader {
            val reader = StandInCcidReader(card)
            attached = reader
            val ccid = UsbInterface(0, 0, "CCID", 0x0B, 0, 0).apply {
                setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x02, 2, 64, 0)))
            }
            val configuration = UsbConfiguration(1, "CCID", 0x80, 50).apply { setInterfaces(arrayOf(ccid)) }
            val device = UsbDevice.Builder(
                "/dev/bus/usb/001/002", 0x1209, 0x0001, 0, 0, 0, "Stand-in", "Stand-in CCID reader", "1.0",
                arrayOf(configuration), null, false, false, false, false, false
            ).build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = "0001"
            })
            shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
            return reader
        }
    }
}
