/*
 * Tests for an extension by OID: getExtensionValue returns null when the certificate lacks it, so
 * non-null means present, critical or not.
 */
package com.ibm.jsse2.util;

import java.security.cert.X509Certificate;

/** Looks at certificate extensions. */
final class CertificateExtensionUtil {
    private CertificateExtensionUtil() {
    }

    /** Tells whether the certificate carries the extension with that OID. */
    static boolean hasExtension(X509Certificate certificate, String oid) {
        return certificate.getExtensionValue(oid) != null;
    }
}
