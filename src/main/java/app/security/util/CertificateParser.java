/*
 * Turns a PEM string or DER bytes into an X509Certificate, returning null rather than throwing for
 * empty input, missing markers or parse failures. fromPem takes the first BEGIN/END CERTIFICATE
 * block, strips whitespace and Base64-decodes it. It then passes the bytes through DerNormalizer
 * and on to fromDer.
 */
package app.security.util;

import com.cardinalcommerce.dependencies.internal.nimbusds.jose.util.Base64;

import crypto.DerNormalizer;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateParser {
    public static X509Certificate fromPem(String pem) {
        if (pem == null || pem.isEmpty()) {
            return null;
        }

        final String beginToken = "-----BEGIN CERTIFICATE-----";
        int begin = pem.indexOf(beginToken);
        if (begin < 0) {
            return null;
        }
        // Text after the first BEGIN marker is kept and then cut at the next END marker, so any
        // later certificates in the string are ignored.
        pem = pem.substring(begin + beginToken.length());

        String endToken = "-----END CERTIFICATE-----";
        int end = pem.indexOf(endToken);
        if (end < 0) {
            return null;
        }
        pem = pem.substring(0, end);

        // Remove white space.
        pem = pem.replaceAll("\\s", "");
        // Whitespace has to go before decoding because the PEM body's line breaks are not part of
        // the Base64 text.
        Base64 b64 = new Base64(pem);

        // Normalize
        byte[] der = DerNormalizer.normalize(b64.a);
        return fromDer(der);
    }

    public static X509Certificate fromDer(byte[] certificate) {
        if (certificate == null || certificate.length == 0) {
            return null;
        }

        try {
            // Uses the platform's X.509 CertificateFactory, and generateCertificate parses only
            // the first certificate in the bytes.
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate x509Certificate = null;
            Certificate cert = certificateFactory.generateCertificate(new ByteArrayInputStream(certificate));
            if (cert instanceof X509Certificate) {
                x509Certificate = (X509Certificate) cert;
            } else {
                // A non-X.509 result is raised as a CertificateException so that it lands in the
                // same catch and yields null.
                throw new CertificateException("Not a X.509 certificate: " + cert.getType());
            }

            return x509Certificate;
        } catch (CertificateException e) {
        }

        return null;
    }
}
