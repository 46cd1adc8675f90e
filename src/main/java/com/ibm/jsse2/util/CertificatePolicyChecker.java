/*
 * Checks one X509 certificate against the rules chosen by the type string given to create. check
 * dispatches that type to a CA check, a purpose check driven by the caller's state string, or an
 * intermediate check; it returns at once for one type and throws for unknown types. Each check
 * tests key-usage bits and extended key usages in a fixed order and then requires a named
 * extension, so the first failing test decides which CertificateCheckException message is raised.
 * Finally each check removes the critical-extension OIDs it handles from the certificate's
 * critical set and rejects the certificate if any remain.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

class CertificatePolicyChecker {

    private static final String subjectAltNameOid;
    private static final String clientAuthUsage;
    private static final String serverAuthUsage;
    private static final String codeSigningUsage;
    private static final String anyUsage;
    private static final String emailProtectionUsage;

    private static final String timeStampingUsage;

    private static final String basicConstraintsOid;

    private static final String keyUsageOid;

    private static final String authorityKeyIdOid;

    private static final int DIGITAL_SIGNATURE_BIT = 0;

    private static final int KEY_ENCIPHERMENT_BIT = 2;

    /**
     * Four purposes for which checkPurposeCertificate requires the digital-signature bit.
     */
    private static final Collection serverOrClientPurposes;

    /**
     * The one purpose that requires the key-encipherment bit instead.
     */
    private static final Collection keyAgreementPurposes;

    private final String type;

    private final String profile;

    private static String[] strings;

    static {
        // Fills the OID fields, the 19 strings used by index below, and the two purpose lists,
        // which Arrays.asList makes fixed-size.
        String[] decoded = new String[19];
        authorityKeyIdOid = xorToString(toXorChars(""));
        emailProtectionUsage = xorToString(toXorChars(""));
        anyUsage = xorToString(toXorChars(""));
        serverAuthUsage = xorToString(toXorChars(""));
        codeSigningUsage = xorToString(toXorChars(""));
        subjectAltNameOid = xorToString(toXorChars(""));
        basicConstraintsOid = xorToString(toXorChars(""));
        clientAuthUsage = xorToString(toXorChars(""));
        keyUsageOid = xorToString(toXorChars(""));
        timeStampingUsage = xorToString(toXorChars(""));
        decoded[0] = xorToString(toXorChars(""));
        decoded[1] = xorToString(toXorChars(""));
        decoded[2] = xorToString(toXorChars(""));
        decoded[3] = xorToString(toXorChars(""));
        decoded[4] = xorToString(toXorChars(""));
        decoded[5] = xorToString(toXorChars(""));
        decoded[6] = xorToString(toXorChars(""));
        decoded[7] = xorToString(toXorChars(""));
        decoded[8] = xorToString(toXorChars(""));
        decoded[9] = xorToString(toXorChars(""));
        decoded[10] = xorToString(toXorChars(""));
        decoded[11] = xorToString(toXorChars(""));
        decoded[12] = xorToString(toXorChars(""));
        decoded[13] = xorToString(toXorChars(""));
        decoded[14] = xorToString(toXorChars(""));
        decoded[15] = xorToString(toXorChars(""));
        decoded[16] = xorToString(toXorChars(""));
        decoded[17] = xorToString(toXorChars(""));
        decoded[18] = xorToString(toXorChars(""));
        strings = decoded;
        serverOrClientPurposes = Arrays.asList(new String[] {xorToString(toXorChars("")),
                                                             xorToString(toXorChars("")),
                                                             xorToString(toXorChars("")),
                                                             xorToString(toXorChars("")) });
        keyAgreementPurposes = Arrays.asList(new String[] {xorToString(toXorChars("")) });
    }

    private CertificatePolicyChecker(String profile, String type) {
        this.profile = profile;
        this.type = type;
    }

    static CertificatePolicyChecker create(String profile, String type) {
        return new CertificatePolicyChecker(profile, type);
    }

    /**
     * state is cast to String only for the purpose type, so another object there throws
     * ClassCastException; the other types ignore it. Two types share checkIntermediate, which
     * tells them apart by type again.
     */
    void check(X509Certificate certificate, Object state) throws CertificateException {
        if (type.equals(strings[18])) {

            return;
        } else if (type.equals(strings[15])) checkPurposeCertificate(certificate, (String) state);
        else if (type.equals(strings[14])) checkCaCertificate(certificate);
        else if (type.equals(strings[16])) checkIntermediate(certificate);
        else if (type.equals(strings[12])) checkIntermediate(certificate);
        else throw new CertificateException(strings[17] + type);
    }

    private Set getCriticalExtensionOids(X509Certificate certificate) {
        Set criticalOids = certificate.getCriticalExtensionOIDs();
        // An absent critical set becomes an empty one, so callers can remove from it and test it
        // without null checks.
        if (criticalOids == null) {
            criticalOids = Collections.EMPTY_SET;
        }
        return criticalOids;
    }

    /**
     * Callers first remove the OIDs they handle; strings[0] is accepted here for every check, and
     * any OID still left is named in the exception message.
     */
    private void rejectRemainingCritical(Set criticalOids) throws CertificateException {
        criticalOids.remove(strings[0]);
        if (!criticalOids.isEmpty()) throw new CertificateException(strings[1] + criticalOids);
    }

    private boolean hasExtendedKeyUsage(X509Certificate certificate, Set criticalOids,
            String oid) throws CertificateException {
        List extendedKeyUsage = certificate.getExtendedKeyUsage();

        // A certificate with no extended key usage passes every usage test; with one, it passes
        // only if it lists oid or anyUsage.
        return extendedKeyUsage == null ? true : extendedKeyUsage.contains(oid)
                                                 || extendedKeyUsage.contains(anyUsage);
    }

    private boolean hasKeyUsage(X509Certificate certificate, int bit) throws CertificateException {
        boolean keyUsage[] = certificate.getKeyUsage();
        // Missing key usage passes; otherwise the bit must lie within the array and be set, e.g. a
        // one-element array fails for KEY_ENCIPHERMENT_BIT (2).
        return keyUsage == null ? true : keyUsage.length > bit && keyUsage[bit];
    }

    /**
     * Passes only with the digital-signature bit, the usage in serverAuthUsage, and the extension
     * CertificateExtensionUtil.hasExtension reports for basicConstraintsOid. strings[7],
     * subjectAltNameOid and strings[6] are then its accepted critical extensions.
     */
    private void checkCaCertificate(X509Certificate certificate) throws CertificateException {

        Set criticalOids = getCriticalExtensionOids(certificate);

        if (!hasKeyUsage(certificate, DIGITAL_SIGNATURE_BIT)) {
            throw new CertificateCheckException(strings[2], CertificateCheckException.INVALID_USAGE,
                                                certificate);
        }

        if (!hasExtendedKeyUsage(certificate, criticalOids, serverAuthUsage)) {
            throw new CertificateCheckException(strings[9], CertificateCheckException.INVALID_USAGE,
                                                certificate);
        }

        if (!CertificateExtensionUtil.hasExtension(certificate, basicConstraintsOid)) {
            throw new CertificateCheckException(strings[10], CertificateCheckException.INVALID_USAGE,
                                                certificate);
        }

        criticalOids.remove(strings[7]);
        criticalOids.remove(subjectAltNameOid);
        criticalOids.remove(strings[6]);

        rejectRemainingCritical(criticalOids);
    }

    private void checkPurposeCertificate(X509Certificate certificate, String purpose)
            throws CertificateException {
        Set criticalOids = getCriticalExtensionOids(certificate);

        // The purpose decides which key usage bit is needed; a purpose in neither list is
        // rejected, with the purpose in the message, before any other test.
        if (keyAgreementPurposes.contains(purpose)) {
            if (!hasKeyUsage(certificate, KEY_ENCIPHERMENT_BIT)) {
                throw new CertificateCheckException(strings[5], CertificateCheckException.INVALID_USAGE,
                                                    certificate);
            }
        } else if (serverOrClientPurposes.contains(purpose)) {
            if (!hasKeyUsage(certificate, DIGITAL_SIGNATURE_BIT)) {
                throw new CertificateCheckException(strings[2], CertificateCheckException.INVALID_USAGE,
                                                    certificate);
            }
        } else {
            throw new CertificateException(strings[4] + purpose);
        }

        // Passes if any one of the three usages is present, so a certificate without the
        // extension, or listing anyUsage, passes at the first test.
        if (!hasExtendedKeyUsage(certificate, criticalOids, clientAuthUsage)
            && !hasExtendedKeyUsage(certificate, criticalOids, timeStampingUsage)
            && !hasExtendedKeyUsage(certificate, criticalOids, emailProtectionUsage)) throw new CertificateCheckException(strings[3],
                                                                                                                          CertificateCheckException.INVALID_USAGE,
                                                                                                                          certificate);

        // This extension test runs after both usage tests, so a certificate failing those gets
        // their message rather than strings[8].
        if (!CertificateExtensionUtil.hasExtension(certificate, keyUsageOid)) {
            throw new CertificateCheckException(strings[8], CertificateCheckException.INVALID_USAGE,
                                                certificate);
        }

        criticalOids.remove(strings[7]);
        criticalOids.remove(subjectAltNameOid);
        criticalOids.remove(strings[6]);

        rejectRemainingCritical(criticalOids);
    }

    /**
     * Shared by types strings[16] and strings[12]. Both need the digital-signature bit and the
     * usage in codeSigningUsage, but only strings[16] also needs the authorityKeyIdOid extension.
     */
    private void checkIntermediate(X509Certificate certificate) throws CertificateException {
        Set criticalOids = getCriticalExtensionOids(certificate);

        if (!hasKeyUsage(certificate, DIGITAL_SIGNATURE_BIT)) {
            throw new CertificateCheckException(strings[2], CertificateCheckException.INVALID_USAGE,
                                                certificate);
        }

        if (!hasExtendedKeyUsage(certificate, criticalOids, codeSigningUsage)) {
            throw new CertificateCheckException(strings[13], CertificateCheckException.INVALID_USAGE,
                                                certificate);
        }

        if (!type.equals(strings[12])) {
            if (!CertificateExtensionUtil.hasExtension(certificate, authorityKeyIdOid)) {
                throw new CertificateCheckException(strings[11], CertificateCheckException.INVALID_USAGE,
                                                    certificate);
            }

            // Only for this type is strings[6] accepted as critical; for strings[12] it stays in
            // the set and leads to rejection.
            criticalOids.remove(strings[6]);
        }

        criticalOids.remove(strings[7]);
        criticalOids.remove(subjectAltNameOid);

        rejectRemainingCritical(criticalOids);
    }

    // Single-character literals get their only character pre-masked.
    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x58;
        }
        return chars;
    }

    // Decodes an obfuscated string literal with a repeating five-value XOR key.
    private static String xorToString(char[] chars) {
        int i = 0;
        while (i < chars.length) {
            int n;
            switch (i % 5) {
                case 0: {
                    n = 38;
                    break;
                }
                case 1: {
                    n = 65;
                    break;
                }
                case 2: {
                    n = 122;
                    break;
                }
                case 3: {
                    n = 33;
                    break;
                }
                default: {
                    n = 88;
                }
            }
            chars[i] = (char) (chars[i] ^ n);
            i++;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
