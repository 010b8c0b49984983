// Stand-in for the smart card in the stand-in reader, a device that can't be had here. Its signing
// application has the PKCS#15 AID, the signing certificate in EF 7103 (length, 01 00, plain length,
// zlib-deflated DER), the PIN that it is given (reference 80, null-padded to 8 bytes), MSE SET of key
// 60 19 and PSO COMPUTE DIGITAL SIGNATURE: PKCS#1 v1.5 over the DigestInfo with an RSA-2048 key made
// at start, answered as a T=0 card does (61 00, then GET RESPONSE). Its eID application has the
// document (0F02), personal (0F03) and address (0F04) files built from the values that it is given,
// and the portrait file (0F06) with a small solid JPEG made at start; each file is a 4-byte header
// with the little-endian length of the rest, then records of tag, length and UTF-8 value.
package com.evvorio.pdfalat.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.Signature
import java.util.zip.DeflaterOutputStream
import javax.imageio.ImageIO

class StandInCard(private val pin: String, person: EidValues) {
    // The values that the eID application holds, as printed on the card.
    data class EidValues(
        val documentNumber: String,
        val issueDate: String,
        val expiryDate: String,
        val issuingAuthority: String,
        val jmbg: String,
        val surname: String,
        val givenName: String,
        val parentName: String,
        val sex: String,
        val placeOfBirth: String,
        val municipalityOfBirth: String,
        val stateOfBirth: String,
        val dateOfBirth: String,
        val state: String,
        val municipality: String,
        val place: String,
        val street: String,
        val houseNumber: String,
        val addressDate: String
    )

    val keys = StandInCa.rsaKeys()
    val certificate = StandInCa.issue("CN=${person.givenName} ${person.surname} Sign,C=RS", keys.public)
    val portraitJpeg: ByteArray = ByteArrayOutputStream().also { out ->
        val picture = BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().apply { color = Color(70, 110, 160); fillRect(0, 0, 60, 80) }
        ImageIO.write(picture, "jpg", out)
    }.toByteArray()
    private val applications = mapOf(
        SIGNING_AID to mapOf(0x7103 to certificateFile()),
        EID_AID to with(person) {
            mapOf(
                0x0F02 to eidFile(1546 to documentNumber, 1549 to issueDate, 1550 to expiryDate, 1551 to issuingAuthority),
                0x0F03 to eidFile(
                    1558 to jmbg, 1559 to surname, 1560 to givenName, 1561 to parentName, 1562 to sex,
                    1563 to placeOfBirth, 1564 to municipalityOfBirth, 1565 to stateOfBirth, 1566 to dateOfBirth
                ),
                0x0F04 to eidFile(
                    1568 to state, 1569 to municipality, 1570 to place, 1571 to street, 1572 to houseNumber, 1580 to addressDate
                ),
                0x0F06 to withHeader(byteArrayOf(0x01, 0x02, 0x03, 0x04) + portraitJpeg + byteArrayOf(0x00, 0x00))
            )
        }
    )
    private var files: Map<Int, ByteArray>? = null
    private var file: ByteArray? = null
    private var pinVerified = false
    private var triesLeft = 3
    private var keySelected = false
    private var response = ByteArray(0)

    fun powerOn(): ByteArray {
        files = null
        file = null
        pinVerified = false
        keySelected = false
        return ATR
    }

    fun transmit(apdu: ByteArray): ByteArray {
        if (apdu.size < 4) return sw(0x6700)
        val p1 = apdu[2].toInt() and 0xff
        val p2 = apdu[3].toInt() and 0xff
        val lc = if (apdu.size > 5) apdu[4].toInt() and 0xff else 0
        val data = apdu.copyOfRange(minOf(5, apdu.size), minOf(5 + lc, apdu.size))
        val le = (if (apdu.size == 5) apdu[4].toInt() and 0xff else 0).let { if (it == 0) 256 else it }
        return when (apdu[1].toInt() and 0xff) {
            0xA4 -> select(p1, data)
            0xB0 -> read((p1 shl 8) or p2, le)
            0x20 -> verify(data)
            0x22 -> if (data.contentEquals(SIGNING_KEY)) sw(0x9000).also { keySelected = true } else sw(0x6A88)
            0x2A -> sign(data)
            0xC0 -> getResponse(le)
            else -> sw(0x6D00)
        }
    }

    private fun select(p1: Int, data: ByteArray): ByteArray {
        if (p1 == 0x04) {
            files = applications[hex(data)] ?: return sw(0x6A82)
            file = null
            return sw(0x9000)
        }
        if (data.size < 2) return sw(0x6A86)
        val fid = ((data[data.size - 2].toInt() and 0xff) shl 8) or (data[data.size - 1].toInt() and 0xff)
        file = files?.get(fid) ?: return sw(0x6A82)
        return sw(0x9000)
    }

    private fun read(offset: Int, le: Int): ByteArray {
        val current = file ?: return sw(0x6986)
        if (offset > current.size) return sw(0x6B00)
        return current.copyOfRange(offset, minOf(current.size, offset + le)) + sw(0x9000)
    }

    private fun verify(data: ByteArray): ByteArray {
        if (triesLeft == 0) return sw(0x6983)
        pinVerified = data.contentEquals(pin.toByteArray(Charsets.US_ASCII).copyOf(8))
        triesLeft = if (pinVerified) 3 else triesLeft - 1
        return if (pinVerified) sw(0x9000) else sw(0x63C0 or triesLeft)
    }

    private fun sign(digestInfo: ByteArray): ByteArray {
        if (!pinVerified) return sw(0x6982)
        if (!keySelected) return sw(0x6985)
        response = Signature.getInstance("NONEwithRSA").run {
            initSign(keys.private)
            update(digestInfo)
            sign()
        }
        return sw(0x6100)
    }

    private fun getResponse(le: Int): ByteArray {
        val out = response.copyOf(minOf(le, response.size))
        response = response.copyOfRange(out.size, response.size)
        return out + if (response.isEmpty()) sw(0x9000) else sw(0x6100 or minOf(response.size, 0xff))
    }

    private fun certificateFile(): ByteArray {
        val der = certificate.encoded
        val zlib = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(der) } }.toByteArray()
        return le16(4 + zlib.size) + byteArrayOf(0x01, 0x00) + le16(der.size) + zlib
    }

    private fun eidFile(vararg records: Pair<Int, String>): ByteArray = withHeader(
        records.fold(ByteArray(0)) { out, (tag, value) ->
            val bytes = value.toByteArray(Charsets.UTF_8)
            out + le16(tag) + le16(bytes.size) + bytes
        }
    )

    private fun withHeader(content: ByteArray) = byteArrayOf(0x00, 0x00) + le16(content.size) + content

    private fun le16(value: Int) = byteArrayOf(value.toByte(), (value shr 8).toByte())

    private fun sw(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it.toInt() and 0xff) }

    companion object {
        private const val SIGNING_AID = "A000000063504B43532D3135"
        private const val EID_AID = "F381000002534552494401"
        private val SIGNING_KEY = byteArrayOf(0x84.toByte(), 0x02, 0x60, 0x19)
        private val ATR = byteArrayOf(0x3B, 0x88.toByte(), 0x80.toByte(), 0x01) + "STAND-IN".toByteArray() + byteArrayOf(0x00)
    }
}
