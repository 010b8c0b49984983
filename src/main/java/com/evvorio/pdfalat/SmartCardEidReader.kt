/*
 * Reads identity fields and a portrait from an eID card through a USB smart-card reader with a
 * CCID interface, and reports the outcome to a caller on the UI thread. read finds a reader and
 * asks for USB permission if needed, using a broadcast receiver for the answer. readDevice then
 * runs the whole session on a new thread: slot status, power on, applet select, and four file
 * reads. Every card command is an APDU that ccidTransfer wraps in a CCID bulk message and
 * extractDataBlock unwraps; transmitApduSmart handles the 61xx and 6Cxx status words. finish
 * clears the callback after invoking it and unregisters the receiver, so each read registers it
 * again.
 */
package com.evvorio.pdfalat

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import java.util.Locale

class SmartCardEidReader(private val activity: ToolActivity) {
    /**
     * values maps labels to decoded text in the order they were first read. portraitJpeg is null
     * when file 0F06 holds no complete JPEG. atr is the answer-to-reset as space-separated
     * uppercase hex.
     */
    data class Result(
        val values: LinkedHashMap<String, String>,
        val portraitJpeg: ByteArray?,
        val atr: String
    )

    private val usb = activity.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Holds the caller's handler from read until finish. It is cleared after one invocation, so a
     * later finish for the same read does nothing.
     */
    private var callback: ((Result?, String?) -> Unit)? = null
    /**
     * Prevents registering the receiver twice and unregistering it when it is not registered.
     */
    private var receiverRegistered = false
    /**
     * Sequence counter for CCID messages. It is reset at the start of each session and written
     * modulo 256.
     */
    private var sequence = 0

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != ACTION) return
            // Only the permission PendingIntent built in requestPermission carries this action;
            // the system adds the device and the grant flag as extras.
            val device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                readDevice(device)
            } else {
                // A missing device extra is reported the same way as a denied permission.
                finish(null, "USB dozvola za CCID čitač nije odobrena.")
            }
        }
    }

    /**
     * Picks the first attached device that has a CCID-class interface and ignores any other
     * readers. The result arrives through done on the UI thread, as either a Result with null or
     * null with a message.
     */
    fun read(done: (Result?, String?) -> Unit) {
        callback = done
        ensureReceiver()
        val ccid = usb.deviceList.values.firstOrNull { findCcid(it) != null }
        if (ccid == null) {
            finish(
                null,
                "Nije pronađen CCID čitač. Povežite CT40 preko USB-OTG adaptera."
            )
            return
        }
        if (usb.hasPermission(ccid)) readDevice(ccid) else requestPermission(ccid)
    }

    /**
     * Only unregisters the receiver; a session already running on the worker thread continues.
     * runCatching absorbs the exception thrown if the receiver is already gone.
     */
    fun close() {
        if (receiverRegistered) {
            runCatching { activity.unregisterReceiver(receiver) }
            receiverRegistered = false
        }
    }

    private fun ensureReceiver() {
        if (receiverRegistered) return
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action.
        ContextCompat.registerReceiver(activity, receiver, IntentFilter(ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
        receiverRegistered = true
    }

    private fun requestPermission(device: UsbDevice) {
        // FLAG_MUTABLE lets the USB service add the device and grant extras to the broadcast.
        // setPackage keeps the broadcast inside this app.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        val pending = PendingIntent.getBroadcast(activity, 17, Intent(ACTION).setPackage(activity.packageName), flags)
        usb.requestPermission(device, pending)
    }

    /**
     * Runs the blocking bulk transfers off the UI thread. Every exit goes through finish, and the
     * finally block releases the interface before closing the connection.
     */
    private fun readDevice(device: UsbDevice) {
        Thread {
            var connection: UsbDeviceConnection? = null
            var iface: UsbInterface? = null
            try {
                iface = findCcid(device) ?: error("CCID interfejs nije pronađen.")
                connection = usb.openDevice(device) ?: error("Ne mogu da otvorim CT40.")
                // force=true detaches any kernel driver bound to the interface.
                check(connection.claimInterface(iface, true)) { "Ne mogu da preuzmem CCID interfejs." }
                val bulkIn = findBulkEndpoint(iface, UsbConstants.USB_DIR_IN) ?: error("Nema BULK IN endpointa.")
                val bulkOut = findBulkEndpoint(iface, UsbConstants.USB_DIR_OUT) ?: error("Nema BULK OUT endpointa.")
                sequence = 0

                // Timeouts are milliseconds for each bulk transfer.
                val status = ccidTransfer(connection, bulkIn, bulkOut, GET_STATUS, byteArrayOf(), 1500)
                    ?: error("Nema odgovora od CT40.")
                // Low two bits of bStatus: 2 means no card in the reader
                check(status.size >= 8 && (status[7].toInt() and 0x03) != 0x02) {
                    "Lična karta nije detektovana u čitaču."
                }
                // The data block of the power-on reply is the ATR.
                val atrFrame = ccidTransfer(connection, bulkIn, bulkOut, POWER_ON, byteArrayOf(), 2500)
                    ?: error("Power On nije uspeo.")
                val atr = extractDataBlock(atrFrame) ?: error("ATR nije pronađen.")

                // SELECT by application identifier: P1 is 0x04, and Lc is the byte count of the
                // hex AID, followed by the AID bytes.
                val selectEid = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, (EID_AID.length / 2).toByte()) + hexToBytes(EID_AID)
                val eidSelect = transmitApduSmart(connection, bulkIn, bulkOut, selectEid, 2500)
                check(eidSelect != null && is9000(eidSelect)) { "Kartica nema eID aplikaciju." }

                // Files 0F02, 0F03 and 0F04 add labelled text to values; 0F06 yields only the
                // portrait. A failure in any file aborts the whole read through the catch.
                val values = linkedMapOf<String, String>()
                readFile(connection, bulkIn, bulkOut, "0F02", photo = false, values)
                readFile(connection, bulkIn, bulkOut, "0F03", photo = false, values)
                readFile(connection, bulkIn, bulkOut, "0F04", photo = false, values)
                val portrait = readFile(connection, bulkIn, bulkOut, "0F06", photo = true, values)
                // Passes as long as at least one known tag with non-blank text was found.
                check(values.isNotEmpty()) { "eLK podaci nisu pročitani." }
                finish(Result(values, portrait, atr.toHex()), null)
            } catch (error: Throwable) {
                // Messages from error and check become the text shown to the user; an exception
                // without a message falls back to its class name.
                finish(null, error.message ?: error.javaClass.simpleName)
            } finally {
                val currentConnection = connection
                val currentIface = iface
                if (currentConnection != null && currentIface != null) {
                    runCatching { currentConnection.releaseInterface(currentIface) }
                }
                if (currentConnection != null) runCatching { currentConnection.close() }
            }
        }.start()
    }

    /**
     * Selects a file by its two-byte identifier and reads a 4-byte header whose bytes 2 and 3 give
     * the payload length, little-endian. It then reads the payload in chunks of at most 255 bytes.
     */
    private fun readFile(
        c: UsbDeviceConnection,
        bin: UsbEndpoint,
        bout: UsbEndpoint,
        fileId: String,
        photo: Boolean,
        values: MutableMap<String, String>
    ): ByteArray? {
        val fid = hexToBytes(fileId)
        // P1 0x08 selects by path from the master file, here a single 2-byte identifier.
        val selectFile = byteArrayOf(0x00, 0xA4.toByte(), 0x08, 0x00, 0x02, fid[0], fid[1])
        val selected = transmitApduSmart(c, bin, bout, selectFile, 2500)
            ?: error("SELECT $fileId nije uspeo.")
        check(is9000(selected)) { "SELECT $fileId" }

        val headerApdu = byteArrayOf(0x00, 0xB0.toByte(), 0x00, 0x00, 0x04)
        val headerResponse = transmitApduSmart(c, bin, bout, headerApdu, 2500)
            ?: error("READ HEADER $fileId nije uspeo.")
        check(is9000(headerResponse)) { "READ HEADER $fileId" }
        val header = headerResponse.copyOfRange(0, headerResponse.size - 2)
        check(header.size >= 4) { "HEADER $fileId je neispravan." }
        // Example: header bytes 2 and 3 of 0x10 and 0x02 give 0x0210, which is 528 bytes of
        // payload.
        val totalSize = (header[2].toInt() and 0xFF) or ((header[3].toInt() and 0xFF) shl 8)
        check(totalSize in 0..200_000) { "Neispravna dužina fajla $fileId: $totalSize" }

        // raw mirrors the file from offset 0, so the loop offset equals the READ BINARY offset.
        // The header already fills the first 4 bytes.
        val raw = ByteArray(totalSize + 4)
        header.copyInto(raw)
        var offset = 4
        while (offset < raw.size) {
            // For 528 bytes, raw is 532 long and the reads are 255 bytes at offset 4, 255 at 259,
            // then 18 at 514.
            val chunk = minOf(0xFF, raw.size - offset)
            // P1 and P2 carry the offset's high and low bytes; offset 259 becomes P1 0x01, P2
            // 0x03.
            val readApdu = byteArrayOf(
                0x00,
                0xB0.toByte(),
                ((offset shr 8) and 0xFF).toByte(),
                (offset and 0xFF).toByte(),
                chunk.toByte()
            )
            val response = transmitApduSmart(c, bin, bout, readApdu, 3000)
                ?: error("READ $fileId @ $offset nije uspeo.")
            check(is9000(response)) {
                "READ $fileId @ $offset" + response.statusSuffix()
            }
            val data = response.copyOfRange(0, response.size - 2)
            check(data.isNotEmpty()) { "READ $fileId @ $offset vratio 0 B." }
            data.copyInto(raw, offset)
            // Advancing by the bytes actually returned lets the card answer with fewer bytes than
            // asked. An empty answer is rejected so the loop cannot spin.
            offset += data.size
        }

        val payload = raw.copyOfRange(4, raw.size)
        if (photo) {
            // Portrait is the JPEG between the SOI (FFD8) and EOI (FFD9) markers
            var start = -1
            var end = -1
            // Takes the first SOI and the first EOI after it. If either marker is missing, the
            // portrait is null rather than an error.
            for (index in 0 until payload.size - 1) {
                val current = payload[index].toInt() and 0xFF
                val next = payload[index + 1].toInt() and 0xFF
                if (start < 0 && current == 0xFF && next == 0xD8) start = index
                if (start >= 0 && current == 0xFF && next == 0xD9) {
                    end = index + 2
                    break
                }
            }
            return if (start >= 0 && end > start) payload.copyOfRange(start, end) else null
        }
        // Non-photo files return null; their content only lands in values.
        extractTags(payload, values)
        return null
    }

    // Records are a little-endian 2-byte tag, a 2-byte length and the value
    private fun extractTags(payload: ByteArray, values: MutableMap<String, String>) {
        // Parsing stops at the first record whose length runs past the end, keeping what was
        // already collected. Example: bytes 0A 06 03 00 followed by three bytes form tag 1546 with
        // a 3-byte value.
        var position = 0
        while (position + 4 <= payload.size) {
            val tag = (payload[position].toInt() and 0xFF) or ((payload[position + 1].toInt() and 0xFF) shl 8)
            val length = (payload[position + 2].toInt() and 0xFF) or ((payload[position + 3].toInt() and 0xFF) shl 8)
            position += 4
            if (length < 0 || position + length > payload.size) break
            val value = payload.copyOfRange(position, position + length)
            // Tags not listed are skipped. If a tag repeats, the later value replaces the earlier
            // one, but the map keeps the first position.
            val label = when (tag) {
                1546 -> "Broj dokumenta"
                1549 -> "Datum izdavanja"
                1550 -> "Datum isteka"
                1551 -> "Organ izdavanja"
                1559 -> "Prezime"
                1561 -> "Ime roditelja"
                1568 -> "Država"
                1569 -> "Opština"
                1570 -> "Mesto"
                1571 -> "Ulica"
                1572 -> "Kućni broj"
                1573 -> "Slovo"
                1574 -> "Ulaz"
                1575 -> "Sprat"
                1578 -> "Stan"
                1580 -> "Datum adrese"
                1581 -> "Vrsta adrese"
                1558 -> "JMBG"
                1560 -> "Ime"
                1562 -> "Pol"
                1565 -> "Država rođenja"
                1563 -> "Mesto rođenja"
                1564 -> "Opština rođenja"
                1566 -> "Datum rođenja"
                else -> null
            }
            if (label != null) {
                val text = String(value, Charsets.UTF_8).trimEnd(*charArrayOf())
                // Blank values are dropped, so they neither appear in the result nor count toward
                // the non-empty check in readDevice.
                if (text.isNotBlank()) values[label] = text
            }
            position += length
        }
    }

    /**
     * Runs up to 8 exchanges per command. 61xx sends GET RESPONSE for xx bytes and appends the
     * data. 6Cxx resends the command with Le set to xx and discards earlier data. Any other status
     * ends the loop and returns the data followed by that status. A failed transfer, or 8 rounds
     * without an end, gives null.
     */
    private fun transmitApduSmart(
        c: UsbDeviceConnection,
        bin: UsbEndpoint,
        bout: UsbEndpoint,
        apdu: ByteArray,
        timeout: Int
    ): ByteArray? {
        var current = apdu
        var accumulated = byteArrayOf()
        repeat(8) {
            val response = transmitApdu(c, bin, bout, current, timeout) ?: return null
            // A reply too short to hold a status word is returned as it is, without status
            // parsing.
            if (response.size < 2) return accumulated + response
            val sw1 = response[response.size - 2].toInt() and 0xFF
            val sw2 = response[response.size - 1].toInt() and 0xFF
            accumulated += response.copyOfRange(0, response.size - 2)
            when (sw1) {
                // Example: 61 20 yields 00 C0 00 00 20.
                0x61 -> current = byteArrayOf(0x00, 0xC0.toByte(), 0x00, 0x00, sw2.toByte())
                0x6C -> {
                    current = setShortLe(current, sw2)
                    accumulated = byteArrayOf()
                }
                else -> return accumulated + byteArrayOf(sw1.toByte(), sw2.toByte())
            }
        }
        return null
    }

    private fun transmitApdu(
        c: UsbDeviceConnection,
        bin: UsbEndpoint,
        bout: UsbEndpoint,
        apdu: ByteArray,
        timeout: Int
    ): ByteArray? = ccidTransfer(c, bin, bout, XFR_BLOCK, apdu, timeout)?.let(::extractDataBlock)

    /**
     * A 5-byte APDU is a header plus Le, so Le is replaced; any other length gets Le appended.
     * Example: 00 B0 00 00 04 with 6C 02 becomes 00 B0 00 00 02.
     */
    private fun setShortLe(apdu: ByteArray, le: Int): ByteArray {
        val lowLe = (le and 0xFF).toByte()
        return if (apdu.size == 5) apdu.copyOfRange(0, 4) + lowLe else apdu + lowLe
    }

    /**
     * Builds a 10-byte CCID header followed by the payload. The header holds the message type, the
     * payload length little-endian in bytes 1 to 4, slot 0, the sequence number and three zero
     * bytes. One bulk read of up to 8192 bytes follows; a short write, a timeout or an empty read
     * gives null.
     */
    private fun ccidTransfer(
        c: UsbDeviceConnection,
        bin: UsbEndpoint,
        bout: UsbEndpoint,
        type: Int,
        payload: ByteArray,
        timeout: Int
    ): ByteArray? {
        val message = ByteArray(10 + payload.size)
        message[0] = type.toByte()
        message[1] = (payload.size and 0xFF).toByte()
        message[2] = ((payload.size shr 8) and 0xFF).toByte()
        message[3] = ((payload.size shr 16) and 0xFF).toByte()
        message[4] = ((payload.size shr 24) and 0xFF).toByte()
        message[5] = 0
        message[6] = (sequence++ and 0xFF).toByte()
        if (payload.isNotEmpty()) payload.copyInto(message, 10)
        if (c.bulkTransfer(bout, message, message.size, timeout) != message.size) return null
        val buffer = ByteArray(8192)
        val read = c.bulkTransfer(bin, buffer, buffer.size, timeout)
        return if (read > 0) buffer.copyOf(read) else null
    }

    /**
     * Accepts only a DataBlock reply (type 0x80). It returns the data, cut to the declared
     * little-endian length or to what was received, whichever is shorter. Example: a declared
     * length of 2 in a 14-byte reply returns bytes 10 and 11.
     */
    private fun extractDataBlock(response: ByteArray): ByteArray? {
        if (response.size < 10 || (response[0].toInt() and 0xFF) != 0x80) return null
        val length = (response[1].toInt() and 0xFF) or
            ((response[2].toInt() and 0xFF) shl 8) or
            ((response[3].toInt() and 0xFF) shl 16) or
            ((response[4].toInt() and 0xFF) shl 24)
        val end = minOf(response.size, 10 + length)
        return if (end > 10) response.copyOfRange(10, end) else byteArrayOf()
    }

    private fun is9000(response: ByteArray): Boolean =
        response.size >= 2 &&
            (response[response.size - 2].toInt() and 0xFF) == 0x90 &&
            (response[response.size - 1].toInt() and 0xFF) == 0

    /**
     * Returns the first interface of the USB smart-card class, or null.
     */
    private fun findCcid(device: UsbDevice): UsbInterface? =
        (0 until device.interfaceCount).map(device::getInterface).firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CSCID }

    private fun findBulkEndpoint(iface: UsbInterface, direction: Int): UsbEndpoint? =
        (0 until iface.endpointCount).map(iface::getEndpoint).firstOrNull {
            it.direction == direction && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK
        }

    /**
     * Spaces are ignored and each pair of hex digits becomes a byte, so "0F02" gives 0x0F, 0x02.
     * An odd trailing digit is dropped.
     */
    private fun hexToBytes(value: String): ByteArray {
        val clean = value.replace(" ", "")
        return ByteArray(clean.length / 2) { clean.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /**
     * Appended to READ errors; a reply ending 6A 82 gives " SW=6A82", and missing bytes show as
     * "??".
     */
    private fun ByteArray.statusSuffix(): String =
        " SW=" + formatByte(getOrNull(size - 2)) + formatByte(getOrNull(size - 1))

    private fun formatByte(value: Byte?): String =
        value?.toInt()?.and(0xFF)?.let { String.format(Locale.US, "%02X", it) } ?: "??"

    /**
     * Example: 0x01, 0xAB gives "01 AB".
     */
    private fun ByteArray.toHex(): String = joinToString(" ") { String.format(Locale.US, "%02X", it.toInt() and 0xFF) }

    /**
     * Always moves to the UI thread, so the callback never runs on the worker. It also unregisters
     * the receiver, so the next read registers it again.
     */
    private fun finish(result: Result?, error: String?) {
        activity.runOnUiThread {
            callback?.invoke(result, error)
            callback = null
            close()
        }
    }

    companion object {
        private const val ACTION = "com.evvorio.pdfalat.SMARTCARD_USB_PERMISSION"
        /**
         * CCID bulk-out message types for slot status, power on and APDU transfer.
         */
        private const val GET_STATUS = 0x65
        private const val POWER_ON = 0x62
        private const val XFR_BLOCK = 0x6F
        private const val EID_AID = "F381000002534552494401"
    }
}
