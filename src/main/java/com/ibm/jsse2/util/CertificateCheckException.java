/*
 * A CertificateException that also carries an int reason code and the certificate that failed, so
 * a catcher can act on both without parsing the message.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/** A certificate that failed a check, with the reason and the certificate. */
final class CertificateCheckException extends CertificateException {
    private static final long serialVersionUID = 1L;

    /** The certificate may not be used for what it is checked for. */
    static final int INVALID_USAGE = 1;

    /**
     * Holds a reason code such as INVALID_USAGE; the constructor accepts any int.
     */
    final int reason;
    final X509Certificate certificate;

    CertificateCheckException(String message, int reason, X509Certificate certificate) {
        super(message);
        this.reason = reason;
        this.certificate = certificate;
    }
}
