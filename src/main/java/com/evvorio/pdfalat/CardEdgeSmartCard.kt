/*
 * Reads a signing certificate from a smart card in a USB CCID reader and uses the card to sign
 * PDFs, talking to the reader directly through Android's USB host API. connect finds a reader,
 * asks for USB permission through a broadcast if needed, then connectToDevice on a worker thread
 * opens the interface, powers the card, selects the card application, reads and parses the
 * certificate, and stores the connection state and a CardInfo. sign needs that stored state: it
 * verifies the PIN, sets the signing key, and gives PdfCardSigner a callback that sends each
 * digest to the card. Every command passes through transmitSmart, transmit and ccid, which share
 * one sequence counter. Results go to the caller on the UI thread of the Activity behind the
 * context, and close releases the device and the receiver.
 */
package com.evvorio.pdfalat

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.Security
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.zip.InflaterInputStream
import kotlin.math.min
import org.bouncycastle.jce.provider.BouncyCastleProvider

class CardEdgeSmartCard(private val context: Context) {
    /**
     * Display data gathered on connect; all values are strings, the serial number is uppercase
     * hex, the ATR is space-separated hex bytes and the dates come from Date.toString.
     */
    data class CardInfo(
        val readerName: String,
        val manufacturer: String,
        val atr: String,
        val subject: String,
        val signerName: String,
        val issuer: String,
        val serialNumber: String,
        val publicKeyAlgorithm: String,
        val validFrom: String,
        val validTo: String
    )

    companion object {
        /**
         * Action of the permission broadcast; the receiver filters on it and connect puts it in
         * the PendingIntent, so both must match.
         */
        private const val ACTION_USB_PERMISSION = "com.evvorio.pdfalat.USB_PERMISSION_CARDEDGE"
        /**
         * CCID message types: the first two are sent in byte 0 of a request, and DATA_BLOCK is the
         * only reply type that extractDataBlock accepts.
         */
        private const val POWER_ON = 0x62
        private const val XFR_BLOCK = 0x6F
        private const val DATA_BLOCK = 0x80

        private const val PKCS15_AID = "A000000063504B43532D3135"
        /**
         * Built once from the hex text; connectToDevice puts it into the SELECT command.
         */
        private val SELECT_AID = cardEdgeHex(PKCS15_AID)
    }

    private val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Set together by a successful connectToDevice and cleared by close; sign refuses to run
     * unless the connection, interface, both endpoints and the certificate are all present.
     */
    private var connectedDevice: UsbDevice? = null
    private var connectedInterface: UsbInterface? = null
    private var connection: UsbDeviceConnection? = null
    private var bulkIn: UsbEndpoint? = null
    private var bulkOut: UsbEndpoint? = null

    private var certificate: X509Certificate? = null
    private var info: CardInfo? = null
    /**
     * CCID sequence byte for each request; reset to 0 on each new connection and wrapped to 0..255
     * in ccid.
     */
    private var sequence = 0


    /**
     * Holds the caller's callback while the permission dialog is open; a second connect before the
     * answer replaces it, so only the latest caller is answered.
     */
    private var pendingConnect: ((CardInfo?, String?) -> Unit)? = null
    private var receiverRegistered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            if (intent == null || intent.action != ACTION_USB_PERMISSION) return
            val d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            // The callback is taken and cleared before branching, so it fires once even if the
            // broadcast arrives again.
            val cb = pendingConnect
            pendingConnect = null
            if (d != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                connectToDevice(d, cb)
            } else {
                cb?.invoke(null, "USB dozvola za CCID čitač nije odobrena.")
            }
        }
    }

    init {
        // Adds the BouncyCastle provider only when none is registered under "BC", so building
        // several instances registers it once.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(BouncyCastleProvider())
        }
        // The receiver is registered at construction, not exported, and stays registered until
        // close.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(ACTION_USB_PERMISSION),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        receiverRegistered = true
    }

    fun connect(done: (CardInfo?, String?) -> Unit) {
        // Picks the first attached device that has a CCID-class interface; other readers are
        // ignored.
        val device = usb.deviceList.values.firstOrNull { findCcid(it) != null }
        if (device == null) {
            done(null, "Nijedan CCID USB smart-card čitač nije pronađen.")
            return
        }
        // Without permission the flow continues in the receiver, which calls connectToDevice with
        // the saved callback or reports denial.
        if (!usb.hasPermission(device)) {
            pendingConnect = done
            val pi = PendingIntent.getBroadcast(
                context,
                0,
                Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            usb.requestPermission(device, pi)
            return
        }
        connectToDevice(device, done)
    }

    fun lastInfo(): CardInfo? = info

    fun sign(
        pdf: ByteArray,
        pin: String,
        options: PdfCardSigner.Options,
        done: (PdfCardSigner.Result?, String?) -> Unit
    ) {
        // Each missing piece of connection state gives the same "not connected" error through
        // done, on the caller's thread, before any work starts.
        val c = connection ?: return done(null, "Kartica nije povezana.")
        connectedInterface ?: return done(null, "Kartica nije povezana.")
        val inEp = bulkIn ?: return done(null, "Kartica nije povezana.")
        val outEp = bulkOut ?: return done(null, "Kartica nije povezana.")
        val cert = certificate ?: return done(null, "Kartica nije povezana.")

        Thread {
            try {
                // The PIN is sent as a fixed 8-byte field padded with zeros; for example "1234"
                // becomes 31 32 33 34 00 00 00 00.
                val pinBytes = ByteArray(8)
                val p = pin.trim().toByteArray(Charsets.US_ASCII)
                require(p.size in 1..8) { "PIN mora imati 1–8 ASCII cifara." }
                System.arraycopy(p, 0, pinBytes, 0, p.size)
                val verify = transmitSmart(c, inEp, outEp, byteArrayOf(0x00, 0x20, 0x00, 0x80.toByte(), 0x08) + pinBytes, 3000)
                // Wipes the padded PIN copy once the VERIFY exchange has returned.
                pinBytes.fill(0)
                require(is9000(verify)) { "PIN VERIFY nije uspeo. SW=${swText(verify)}" }

                // MSE SET must succeed after the PIN check and before any signing, because
                // psoComputeSha256 relies on the key chosen here.
                val mse = byteArrayOf(0x00, 0x22, 0x41, 0xB6.toByte(), 0x04, 0x84.toByte(), 0x02, 0x60, 0x19)
                val mseResp = transmitSmart(c, inEp, outEp, mse, 3000)
                require(is9000(mseResp)) { "MSE SET signing key 6019 nije uspeo. SW=${swText(mseResp)}" }

                // PdfCardSigner builds the PDF signature and calls the lambda with each 32-byte
                // digest; the card's raw signature comes back from psoComputeSha256 on this worker
                // thread.
                val result = PdfCardSigner.signPdf(
                    pdf,
                    cert,
                    options,
                    { digest -> psoComputeSha256(c, inEp, outEp, digest) }
                )
                asActivity(context)?.runOnUiThread { done(result, null) }
            } catch (e: Throwable) {
                // Any failure, including a rejected PIN or a card error, reaches done as its
                // message, or the exception's class name if there is no message.
                asActivity(context)?.runOnUiThread { done(null, e.message ?: e.javaClass.simpleName) }
            }
        }.start()
    }

    fun close() {
        // Each release step is wrapped on its own so a failure in one does not stop the rest of
        // the cleanup.
        try { connection?.releaseInterface(connectedInterface) } catch (_: Throwable) {}
        try { connection?.close() } catch (_: Throwable) {}
        connection = null
        connectedInterface = null
        connectedDevice = null
        bulkIn = null
        bulkOut = null
        certificate = null
        info = null
        // The flag keeps a second close from unregistering the receiver twice.
        if (receiverRegistered) {
            try { context.unregisterReceiver(receiver) } catch (_: Throwable) {}
            receiverRegistered = false
        }
    }

    private fun connectToDevice(device: UsbDevice, done: ((CardInfo?, String?) -> Unit)?) {
        Thread {
            var opened: UsbDeviceConnection? = null
            try {
                // All USB I/O runs on this worker thread; the callback is posted back to the UI
                // thread at the end.
                val iface = findCcid(device) ?: throw IllegalStateException("CCID interfejs nije pronađen.")
                opened = usb.openDevice(device) ?: throw IllegalStateException("Ne mogu otvoriti USB čitač.")
                // The true argument asks Android to detach a kernel driver that holds the
                // interface.
                if (!opened.claimInterface(iface, true)) throw IllegalStateException("Ne mogu preuzeti CCID interfejs.")
                val inEp = findEndpoint(iface, UsbConstants.USB_DIR_IN) ?: throw IllegalStateException("CCID BULK IN endpoint nije pronađen.")
                val outEp = findEndpoint(iface, UsbConstants.USB_DIR_OUT) ?: throw IllegalStateException("CCID BULK OUT endpoint nije pronađen.")
                connectedDevice = device
                connectedInterface = iface
                connection = opened
                bulkIn = inEp
                bulkOut = outEp
                // State is published before the card is powered, because the later commands and
                // sign use these fields.
                sequence = 0

                val power = ccid(opened, inEp, outEp, POWER_ON, byteArrayOf(), 2500) ?: throw IllegalStateException("CCID POWER ON nije uspeo.")
                // The ATR is the data of the power-on reply; when the reply is not a data block,
                // an empty ATR is shown instead of failing.
                val atr = extractDataBlock(power) ?: ByteArray(0)

                // SELECT the PKCS#15 application by AID before reading files.
                val aidApdu = ByteArray(SELECT_AID.size + 5).apply {
                    this[0] = 0x00
                    this[1] = 0xA4.toByte()
                    this[2] = 0x04
                    // P2 0x0C asks for no data back, so only the status word is checked.
                    this[3] = 0x0C
                    this[4] = SELECT_AID.size.toByte()
                    System.arraycopy(SELECT_AID, 0, this, 5, SELECT_AID.size)
                }
                val aid = transmitSmart(opened, inEp, outEp, aidApdu, 3000)
                require(is9000(aid)) { "PKCS#15 AID SELECT nije uspeo. SW=${swText(aid)}" }

                // File 0x7103 holds the certificate; readCardEdgeFile returns it with its 2-byte
                // length header still in front.
                val certRaw = readCardEdgeFile(opened, inEp, outEp, 0x7103)
                    ?: throw IllegalStateException("Ne mogu pročitati 7103 signing sertifikat.")
                val cert = parseCertificate(certRaw)
                    ?: throw IllegalStateException("7103 nije prepoznat kao X.509 sertifikat.")
                certificate = cert
                val ci = CardInfo(
                    readerName = device.productName ?: "USB SmartCard Reader",
                    manufacturer = device.manufacturerName ?: "",
                    atr = hex(atr),
                    subject = cert.subjectX500Principal.name,
                    signerName = extractSignerDisplayName(cert),
                    issuer = cert.issuerX500Principal.name,
                    serialNumber = cert.serialNumber.toString(16).uppercase(Locale.ROOT),
                    publicKeyAlgorithm = cert.publicKey.algorithm,
                    validFrom = cert.notBefore.toString(),
                    validTo = cert.notAfter.toString()
                )
                info = ci
                asActivity(context)?.runOnUiThread { done?.invoke(ci, null) }
            } catch (t: Throwable) {
                // On failure the half-opened connection is released and closed, and connection is
                // cleared so sign will not use it.
                try { opened?.releaseInterface(connectedInterface) } catch (_: Throwable) {}
                try { opened?.close() } catch (_: Throwable) {}
                connection = null
                asActivity(context)?.runOnUiThread { done?.invoke(null, t.message ?: t.javaClass.simpleName) }
            }
        }.start()
    }

    private fun extractSignerDisplayName(cert: X509Certificate): String {
        val dn = cert.subjectX500Principal.name
        // Takes the first CN value in the subject name, either at the start or after a comma; the
        // value ends at the next comma.
        val cn = Regex("""(?:^|,)CN=([^,]+)""", RegexOption.IGNORE_CASE)
            .find(dn)?.groupValues?.get(1)?.trim().orEmpty()
        if (cn.isBlank()) return ""
        return cn
            .replace(Regex("""\s+Sign$""", RegexOption.IGNORE_CASE), "")
            .replace(Regex(""), "")
            .trim()
    }

    private fun psoComputeSha256(c: UsbDeviceConnection, inEp: UsbEndpoint, outEp: UsbEndpoint, digest: ByteArray): ByteArray {
        // Only 32-byte digests are accepted; the fixed 19-byte prefix plus the digest makes 51
        // bytes of command data.
        require(digest.size == 32)
        val input = byteArrayOf(
            0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, 0x86.toByte(), 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20
        ) + digest
        // The command is header, Lc 51, the data, then a zero Le byte that asks the card for all
        // available response data.
        val sign = byteArrayOf(0x00, 0x2A, 0x9E.toByte(), 0x9A.toByte(), input.size.toByte()) + input + byteArrayOf(0x00)
        // The 256-byte signature plus status word usually comes back in pieces, which
        // transmitSmart joins through its 61xx handling.
        val resp = transmitSmart(c, inEp, outEp, sign, 5000) ?: throw IllegalStateException("Kartica nije vratila odgovor na PSO SIGN.")
        require(is9000(resp)) { "PSO COMPUTE DIGITAL SIGNATURE nije uspeo. SW=${swText(resp)}" }
        val sig = resp.copyOfRange(0, resp.size - 2)
        // Only a signature of exactly 256 bytes is accepted; any other length fails the signing.
        require(sig.size == 256) { "Potpis kartice ima neočekivanu dužinu: " + sig.size + " B." }
        return sig
    }

    private fun readCardEdgeFile(
        c: UsbDeviceConnection,
        inEp: UsbEndpoint,
        outEp: UsbEndpoint,
        fid: Int
    ): ByteArray? {
        // Selects the file by its 2-byte identifier, high byte first; a failed SELECT gives null
        // rather than an error.
        val select = byteArrayOf(0x00, 0xA4.toByte(), 0x02, 0x0C, 0x02, (fid shr 8).toByte(), fid.toByte())
        val sel = transmitSmart(c, inEp, outEp, select, 3000) ?: return null
        if (!is9000(sel)) return null

        // Read the 2-byte little-endian length header, then the whole object
        // (length + 2 bytes) in chunks of at most 255 bytes.
        val header = readBinary(c, inEp, outEp, 0, 2, 3000) ?: return null
        if (header.size < 2) return null
        // Example: header bytes 34 02 give length 0x0234 = 564, so total is 566 and the loop reads
        // 255, 255 and 56 bytes.
        val compressedLen = (header[0].toInt() and 0xff) or ((header[1].toInt() and 0xff) shl 8)
        val total = compressedLen + 2
        val out = ByteArrayOutputStream(total)
        var offset = 0
        while (offset < total) {
            val len = min(255, total - offset)
            val part = readBinary(c, inEp, outEp, offset, len, 3000) ?: return null
            // An empty chunk would never move the offset forward, so it ends the read with null
            // instead of looping.
            if (part.isEmpty()) return null
            out.write(part)
            // Advances by the bytes actually returned, so a short reply is followed by a read from
            // the new offset.
            offset += part.size
        }
        return out.toByteArray()
    }

    private fun readBinary(c: UsbDeviceConnection, inEp: UsbEndpoint, outEp: UsbEndpoint, offset: Int, length: Int, timeout: Int): ByteArray? {
        // A length of 256 is sent as Le 0, which means 256 in a short APDU; callers here pass at
        // most 255.
        val le = if (length == 256) 0 else length
        // The offset goes into P1 and P2 as 16 bits, high byte first.
        val apdu = byteArrayOf(0x00, 0xB0.toByte(), ((offset shr 8) and 0xff).toByte(), (offset and 0xff).toByte(), le.toByte())
        val resp = transmitSmart(c, inEp, outEp, apdu, timeout) ?: return null
        if (!is9000(resp)) return null
        return resp.copyOfRange(0, resp.size - 2)
    }

    private fun parseCertificate(raw: ByteArray): X509Certificate? {
        // Tries three readings of the file in order and keeps the first one that parses: zlib data
        // inflated from byte 6, the bytes after the 2-byte length header, then the raw bytes.
        val candidates = buildList<ByteArray> {
            inflateZlibTail(raw, 6)?.let { add(it) }
            if (raw.size > 2) add(raw.copyOfRange(2, raw.size))
            add(raw)
        }
        val cf = CertificateFactory.getInstance("X.509")
        for (body in candidates) {
            try {
                return cf.generateCertificate(ByteArrayInputStream(body)) as X509Certificate
            } catch (_: Throwable) {
            }
        }
        return null
    }

    /**
     * Returns null for any inflate failure, for a start at or past the end, or when output goes
     * past 128 KiB.
     */
    private fun inflateZlibTail(data: ByteArray, start: Int): ByteArray? {
        if (start >= data.size) return null
        return try {
            InflaterInputStream(ByteArrayInputStream(data, start, data.size - start)).use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    if (n > 0) out.write(buf, 0, n)
                    if (out.size() > 128 * 1024) throw IllegalStateException("Prevelik zlib objekat.")
                }
                out.toByteArray()
            }
        } catch (_: Throwable) {
            null
        }
    }

    private fun transmitSmart(c: UsbDeviceConnection, inEp: UsbEndpoint, outEp: UsbEndpoint, apdu: ByteArray, timeout: Int): ByteArray? {
        // 6Cxx: repeat the command with the suggested Le byte.
        // 61xx: send a follow-up command and keep accumulating the response
        // until a final status word arrives. At most 8 exchanges are made.
        var current = apdu.copyOf()
        var collected = ByteArray(0)
        // Example: a reply ending 61 10 sends GET RESPONSE with Le 0x10 and keeps the data so far;
        // a reply ending 6C 20 resends the command with Le 0x20 and drops the data collected so
        // far.
        repeat(8) {
            val resp = transmit(c, inEp, outEp, current, timeout) ?: return null
            // A reply shorter than a status word is passed back as is; is9000 then treats it as a
            // failure.
            if (resp.size < 2) return resp
            val sw1 = resp[resp.size - 2].toInt() and 0xff
            val sw2 = resp[resp.size - 1].toInt() and 0xff
            val body = resp.copyOfRange(0, resp.size - 2)
            if (body.isNotEmpty()) collected += body
            when (sw1) {
                0x6C -> {
                    current = apduWithLe(current, sw2)
                    collected = ByteArray(0)
                }
                0x61 -> current = byteArrayOf(0x00, 0xC0.toByte(), 0x00, 0x00, sw2.toByte())
                else -> return collected + byteArrayOf(sw1.toByte(), sw2.toByte())
            }
        }
        // Reached only if 8 exchanges end without a final status word.
        return null
    }

    private fun apduWithLe(apdu: ByteArray, le: Int): ByteArray {
        val out = apdu.copyOf()
        return when {
            // A 5-byte command has no data, so its last byte is Le and is replaced.
            out.size == 5 -> {
                out[4] = (le and 0xff).toByte()
                out
            }
            // When byte 4 equals the count of bytes after it, the last byte is overwritten with
            // the new value.
            out.size >= 6 && (out[4].toInt() and 0xff) == out.size - 5 -> {
                out[out.lastIndex] = (le and 0xff).toByte()
                out
            }
            else -> out + (le and 0xff).toByte()
        }
    }

    private fun transmit(c: UsbDeviceConnection, inEp: UsbEndpoint, outEp: UsbEndpoint, apdu: ByteArray, timeout: Int): ByteArray? {
        val response = ccid(c, inEp, outEp, XFR_BLOCK, apdu, timeout) ?: return null
        return extractDataBlock(response)
    }

    private fun ccid(c: UsbDeviceConnection, inEp: UsbEndpoint, outEp: UsbEndpoint, type: Int, payload: ByteArray, timeout: Int): ByteArray? {
        // A CCID message is a 10-byte header and then the payload; bytes 1 to 4 hold the payload
        // length, low byte first, so 7 payload bytes give 07 00 00 00 and a 17-byte message.
        val msg = ByteArray(10 + payload.size)
        msg[0] = type.toByte()
        msg[1] = (payload.size and 0xff).toByte()
        msg[2] = ((payload.size shr 8) and 0xff).toByte()
        msg[3] = ((payload.size shr 16) and 0xff).toByte()
        msg[4] = ((payload.size shr 24) and 0xff).toByte()
        msg[5] = 0 // slot
        msg[6] = (sequence++ and 0xff).toByte()
        if (payload.isNotEmpty()) System.arraycopy(payload, 0, msg, 10, payload.size)
        // A partial or failed write gives null, and so does a read that returns nothing or an
        // error.
        if (c.bulkTransfer(outEp, msg, msg.size, timeout) != msg.size) return null
        // The reply is read in one bulk transfer of up to 8192 bytes.
        val buf = ByteArray(8192)
        val n = c.bulkTransfer(inEp, buf, buf.size, timeout)
        return if (n > 0) buf.copyOf(n) else null
    }

    private fun extractDataBlock(r: ByteArray): ByteArray? {
        if (r.size < 10 || (r[0].toInt() and 0xff) != DATA_BLOCK) return null
        // The length field is clamped to the bytes actually received, so a truncated reply yields
        // a shorter body rather than an exception.
        val len = (r[1].toInt() and 0xff) or ((r[2].toInt() and 0xff) shl 8) or ((r[3].toInt() and 0xff) shl 16) or ((r[4].toInt() and 0xff) shl 24)
        val end = min(r.size, 10 + len)
        return if (end >= 12) r.copyOfRange(10, end) else ByteArray(0)
    }

    private fun findCcid(d: UsbDevice): UsbInterface? {
        for (i in 0 until d.interfaceCount) {
            val iface = d.getInterface(i)
            // Matches on the smart-card interface class only; the first such interface is used.
            if (iface.interfaceClass == UsbConstants.USB_CLASS_CSCID) return iface
        }
        return null
    }

    private fun findEndpoint(iface: UsbInterface, dir: Int): UsbEndpoint? {
        for (i in 0 until iface.endpointCount) {
            val e = iface.getEndpoint(i)
            if (e.direction == dir && e.type == UsbConstants.USB_ENDPOINT_XFER_BULK) return e
        }
        return null
    }

    /**
     * True only when the last two bytes are 90 00; null or short input is false.
     */
    private fun is9000(b: ByteArray?): Boolean = b != null && b.size >= 2 && (b[b.size - 2].toInt() and 0xff) == 0x90 && (b[b.size - 1].toInt() and 0xff) == 0x00
    /**
     * Formats the status word as four hex digits, such as 6982, or gives a no-answer text for null
     * or short input.
     */
    private fun swText(b: ByteArray?): String = if (b == null || b.size < 2) "nema odgovora" else "%02X%02X".format(Locale.US, b[b.size - 2].toInt() and 0xff, b[b.size - 1].toInt() and 0xff)
    private fun hex(b: ByteArray): String = b.joinToString(" ") { "%02X".format(Locale.US, it.toInt() and 0xff) }
}

// The Activity behind a Context, unwrapping ContextWrappers; null if there is none.
private fun asActivity(context: Context): Activity? {
    var current: Context? = context
    // Walks the chain of base contexts; an Application context stops at its non-wrapper base and
    // gives null.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

// Hex text to bytes, two digits a byte.
private fun cardEdgeHex(hex: String): ByteArray = PdfCardSigner.hexToBytes(hex)
