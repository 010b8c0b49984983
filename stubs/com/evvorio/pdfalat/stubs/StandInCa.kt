// Stand-in certificate authority, not MUP's: it makes the RSA keys and X.509 certificates of the
// stand-in card and the stand-in timestamp server, valid from yesterday for a year.
package com.evvorio.pdfalat.stubs

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

object StandInCa {
    private const val DAY_MS = 24L * 60 * 60 * 1000
    val name = X500Name("CN=Stand-in Test CA,O=Stand-in,C=RS")
    val keys: KeyPair = rsaKeys()

    fun rsaKeys(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    fun issue(
        subject: String,
        publicKey: PublicKey,
        vararg extensions: Extension,
        issuer: X500Name = name,
        issuerKey: PrivateKey = keys.private
    ): X509Certificate {
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(
            issuer, BigInteger(64, SecureRandom()), Date(now - DAY_MS), Date(now + 365 * DAY_MS), X500Name(subject), publicKey
        )
        extensions.forEach { builder.addExtension(it) }
        return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)))
    }
}
