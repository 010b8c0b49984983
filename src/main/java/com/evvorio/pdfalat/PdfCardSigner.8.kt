package com.evvorio.pdfalat

/**
 * A singleton, so these types need no instance. Every VerifyResult field but found and valid has a
 * default, so a failed check can return just those two; the OCSP, CRL and internet statuses then
 * share one unchecked default.
 */
object PdfCardSigner {
    // Outcome of checking a signature's timestamp and the TSA that issued it.
    private data class TimestampCheck(
        val present: Boolean,
        val valid: Boolean,
        val time: String = "",
        val tsaSubject: String = ""
    )

    // Overall result of verifying the signatures in a document.
    data class VerifyResult(
        val found: Boolean,
        val valid: Boolean,
        val signerName: String = "",
        val signatureCount: Int = 0,
        val validSignatureCount: Int = 0,
        val invalidSignatureCount: Int = 0,
        val byteRangeValid: Boolean = false,
        val cmsValid: Boolean = false,
        val certificateSubject: String = "",
        val certificateIssuer: String = "",
        val certificateSerial: String = "",
        val certificateValidFrom: String = "",
        val certificateValidTo: String = "",
        val certificatePublicKeyAlgorithm: String = "",
        val signatures: List<SignatureInfo> = emptyList(),
        val trustChainChecked: Boolean = false,
        val trustChainValid: Boolean = false,
        val ocspStatus: String = "NIJE PROVEREN",
        val crlStatus: String = "NIJE PROVEREN",
        val revocationChecked: Boolean = false,
        val revoked: Boolean = false,
        val internetStatus: String = "NIJE PROVEREN",
        val message: String = ""
    )

}
