/*
 * Tests CertificatePolicyChecker.create with the RSA certificate from keys.p12. The checker made
 * from two blank strings is expected to pass it when given a null second argument. The checker
 * made with "server" as its second argument is expected to refuse it for "server" with a
 * CertificateException.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class CertificatePolicyCheckerTest {
    @Test
    void blankTypeAcceptsAndOtherTypesAreRefused() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/keys.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        X509Certificate certificate = (X509Certificate) store.getCertificate("rsa");
        CertificatePolicyChecker.create("", "").check(certificate, null);
        assertThrows(CertificateException.class,
                () -> CertificatePolicyChecker.create("", "server").check(certificate, "server"));
    }
}
