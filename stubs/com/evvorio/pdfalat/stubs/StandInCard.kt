// Stand-in for the smart card in the stand-in reader, a device that can't be had here. Its signing
// application has the PKCS#15 AID, the signing certificate in EF 7103 (length, 01 00, plain length,
// zlib-deflated DER), the PIN that it is given (reference 80, null-padded to 8 bytes), MSE SET of key
// 60 19 and PSO COMPUTE DIGITAL SIGNATURE: PKCS#1 v1.5 over the DigestInfo with an RSA-2048 key made
// at start, answered as a T=0 card does (61 00, then GET RESPONSE).
package com.evvorio.pdfalat.stubs

import java.io.ByteArrayOutputStream
import java.security.Signature
import java.util.zip.DeflaterOutputStream

class StandInCard(private val pin: String, givenName: String, surname: String) {
    val keys = StandInCa.rsaKeys()
    val certificate = StandInCa.issue("CN=$givenName $surname Sign,C=RS", keys.public)
    private val applications = mapOf(SIGNING_AID to mapOf(0x7103 to certificateFile()))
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

    private fun le16(value: Int) = byteArrayOf(value.toByte(), (value shr 8).toByte())

    private fun sw(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it.toInt() and 0xff) }

    companion object {
        private const val SIGNING_AID = "A000000063504B43532D3135"
        private val SIGNING_KEY = byteArrayOf(0x84.toByte(), 0x02, 0x60, 0x19)
        private val ATR = byteArrayOf(0x3B, 0x88.toByte(), 0x80.toByte(), 0x01) + "STAND-IN".toByteArray() + byteArrayOf(0x00)
    }
}
