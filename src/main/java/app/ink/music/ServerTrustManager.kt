/*
 * Server TLS checks look only at the first certificate in the chain and ignore the rest. Client
 * checks always throw, and no issuers are advertised.
 */
package app.ink.music

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class ServerTrustManager : X509TrustManager {
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        val server = chain.firstOrNull() ?: throw CertificateException("no certificate")
        // Throws CertificateExpiredException or CertificateNotYetValidException when the current
        // time falls outside the certificate's dates.
        server.checkValidity()
        // Accepts any currently valid certificate that is signed by its own key.
        server.verify(server.publicKey)
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
        throw CertificateException("not a server")

    override fun getAcceptedIssuers() = emptyArray<X509Certificate>()
}
