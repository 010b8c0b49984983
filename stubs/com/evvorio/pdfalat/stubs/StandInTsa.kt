// Stand-in RFC 3161 timestamp server, for the TSA that can't be reached here: HTTP on 127.0.0.1
// (the JDK's com.sun.net.httpserver), its answers made by BouncyCastle's TimeStampResponseGenerator
// with a TSA certificate from StandInCa that carries a critical extended key usage id-kp-timeStamping.
// The token holds that certificate when the request asks for it (certReq).
package com.evvorio.pdfalat.stubs

import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.net.InetSocketAddress
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.bouncycastle.tsp.TSPAlgorithms
import org.bouncycastle.tsp.TimeStampRequest
import org.bouncycastle.tsp.TimeStampResponseGenerator
import org.bouncycastle.tsp.TimeStampTokenGenerator

/**
 * Runs a loopback HTTP server on a free port, whose /tsr context reads each request body as a
 * timestamp request, whatever the HTTP method, and answers with a token signed by a newly issued
 * key. Serials count up from 1, and a lock on the response generator lets one request at a time
 * generate its response. Call start() first, read url for the port, and call stop() to end it.
 */
class StandInTsa private constructor(private val server: HttpServer) {
    val url: String get() = "http://127.0.0.1:${server.address.port}/tsr"

    fun stop() = server.stop(0)

    companion object {
        fun start(): StandInTsa {
            val keys = StandInCa.rsaKeys()
            val eku = Extension(Extension.extendedKeyUsage, true, ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).encoded)
            val certificate = StandInCa.issue("CN=Stand-in TSA,O=Stand-in,C=RS", keys.public, eku)
            val tokens = TimeStampTokenGenerator(
                JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.private, certificate),
                JcaDigestCalculatorProviderBuilder().build().get(AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1")
            ).apply { addCertificates(JcaCertStore(listOf(certificate))) }
            val responses = TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
            val serial = AtomicLong(1)
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/tsr") { exchange ->
                val request = TimeStampRequest(exchange.requestBody.readBytes())
                val body = synchronized(responses) {
                    responses.generate(request, BigInteger.valueOf(serial.getAndIncrement()), Date()).encoded
                }
                exchange.responseHeaders.add("Content-Type", "application/timestamp-reply")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            server.start()
            return StandInTsa(server)
        }
    }
}
