/*
 * Inputs shared by the tests: a minimal unsigned PDF built byte by byte, and a signer that
 * produces the same kind of RSA signature as the card from a private key.
 */
package com.evvorio.pdfalat

import java.security.PrivateKey
import java.security.Signature
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.DigestInfo

// A one-page PDF with a classic xref table.
fun plainPdf(): ByteArray {
    // Object numbers are list positions plus one: the catalog is 1, the page tree 2 and the page
    // 3.
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >>"
    )
    val out = StringBuilder("%PDF-1.4\n%test content\n")
    // Each offset is read before its object is appended, so it points at that object's "n 0 obj"
    // line, as the xref table needs.
    val offsets = objects.mapIndexed { i, body ->
        out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") }
    }
    // startxref has to hold the byte offset of the xref keyword.
    val xref = out.length
    // Entry 0 is the free-list head, so "0 4" covers it plus the three objects, matching /Size 4
    // in the trailer.
    out.append("xref\n0 4\n0000000000 65535 f \n")
    offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
    out.append("trailer\n<< /Size 4 /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    // ISO-8859-1 maps each character to one byte, so the string lengths recorded above are exact
    // byte offsets.
    return out.toString().toByteArray(Charsets.ISO_8859_1)
}

// Signs as the card does: PKCS#1 v1.5 over the SHA-256 DigestInfo.
fun softwareSigner(key: PrivateKey): (ByteArray) -> ByteArray = { digest ->
    val digestInfo = DigestInfo(AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), digest)
    Signature.getInstance("NONEwithRSA").run {
        initSign(key)
        update(digestInfo.encoded)
        sign()
    }
}

