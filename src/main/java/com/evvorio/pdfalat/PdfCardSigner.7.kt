package com.evvorio.pdfalat

import android.content.Context

/**
 * A SignatureInfo built from only index and valid reports every other check as false, empty or the
 * shared default status string. Callers must set each field they actually checked. The default
 * status is the same for trust chain, OCSP, CRL and internet.
 */
class PdfCardSigner(private val appContext: Context) {

    // Result of verifying one signature in a PDF document.
    data class SignatureInfo(
        val index: Int,
        val valid: Boolean,
        val signerName: String = "",
        val signingTime: String = "",
        val byteRangeValid: Boolean = false,
        val cmsValid: Boolean = false,
        val certificateSubject: String = "",
        val certificateIssuer: String = "",
        val certificateSerial: String = "",
        val certificateValidFrom: String = "",
        val certificateValidTo: String = "",
        val certificatePublicKeyAlgorithm: String = "",
        val timestampPresent: Boolean = false,
        val timestampValid: Boolean = false,
        val timestampTime: String = "",
        val timestampTsaSubject: String = "",
        val certificateCurrentlyValid: Boolean = false,
        val trustChainChecked: Boolean = false,
        val trustChainValid: Boolean = false,
        val trustChainStatus: String = "NIJE PROVEREN",
        val trustChainDetail: String = "",
        val ocspStatus: String = "NIJE PROVEREN",
        val crlStatus: String = "NIJE PROVEREN",
        val revocationChecked: Boolean = false,
        val revoked: Boolean = false,
        val internetStatus: String = "NIJE PROVEREN"
    )

    // CMS data with an added timestamp and the timestamp's time.
    private data class TimestampAdded(
        val cms: ByteArray,
        val time: String
    )

}
