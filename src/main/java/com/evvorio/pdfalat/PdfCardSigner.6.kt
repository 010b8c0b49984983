package com.evvorio.pdfalat

import java.util.Locale

class PdfCardSigner {

    data class Options(
        val pageNumber: Int = 1,
        val position: String = "Dole desno",
        val size: String = "Medium",
        val reason: String = "",
        val location: String = "",
        val signerName: String = "",
        val addTimestamp: Boolean = false,
        val tsaUrl: String = "https://freetsa.org/tsr"
    )

    /**
     * Generated equals and hashCode compare the ByteArray by reference, not by content, so two
     * Results with equal bytes can differ.
     */
    data class Result(
        val signedPdf: ByteArray,
        val cmsSize: Int,
        val signatureVerified: Boolean,
        val pageNumber: Int,
        val timestampAdded: Boolean = false,
        val timestampTime: String = "",
        val tsaUrl: String = ""
    )

    data class SignatureInfo(
        val index: Int,
        val valid: Boolean,
        val signerName: String,
        val signingTime: String,
        val byteRangeValid: Boolean,
        val cmsValid: Boolean,
        val certificateSubject: String,
        val certificateIssuer: String,
        val certificateSerial: String,
        val certificateValidFrom: String,
        val certificateValidTo: String,
        val certificatePublicKeyAlgorithm: String,
        val timestampPresent: Boolean,
        val timestampValid: Boolean,
        val timestampTime: String,
        val timestampTsaSubject: String,
        val certificateCurrentlyValid: Boolean,
        val trustChainChecked: Boolean,
        val trustChainValid: Boolean,
        val trustChainStatus: String,
        val trustChainDetail: String,
        val ocspStatus: String,
        val crlStatus: String,
        val revocationChecked: Boolean,
        val revoked: Boolean,
        val internetStatus: String
    )

    private data class PdfObject(
        val ref: ObjRef,
        val source: String
    )

    private data class PageInfo(
        val ref: ObjRef,
        val source: String,
        val width: Double,
        val height: Double
    )

    /**
     * Nothing orders the edges, so width() or height() is negative when right < left or top <
     * bottom.
     */
    private data class Rect(
        val left: Double,
        val bottom: Double,
        val right: Double,
        val top: Double
    ) {
        fun width(): Double = right - left
        fun height(): Double = top - bottom
    }

    /**
     * contentsStart is inclusive and contentsEndExclusive is not, so the range spans
     * contentsEndExclusive - contentsStart bytes.
     */
    private data class Prepared(
        val basePdf: ByteArray,
        val contentsStart: Int,
        val contentsEndExclusive: Int
    )

    private data class ObjRef(val num: Int, val gen: Int)

    // Two decimals, with trailing zeros and a dangling dot removed
    private fun fmt(v: Double): String = String.format(Locale.US, "%.2f", v).trimEnd('0').trimEnd('.')

    private fun abs(v: Double): Double = Math.abs(v)

    /**
     * The byte is masked to 0..255 before comparing with 10, the line-feed code. An empty array
     * gives false.
     */
    private fun ByteArray.endsWithByteLf(): Boolean = isNotEmpty() && this[lastIndex].toInt() and 0xff == 10
}
