/*
 * Only a holder for the nested CipherType; the private constructor stops instances.
 */
package com.ibm.jsse2;

/** Holds the kinds of the cipher suites' parts. */
final class CipherSuite {
    private CipherSuite() {
    }

    /** A kind of bulk cipher. */
    static final class CipherType {
        final String description;
        final boolean supported;

        CipherType(String description) {
            this.description = description;
            // This constructor sets the flag to true for every type, so all BulkCipher constants
            // are supported.
            this.supported = true;
        }

        @Override
        public String toString() {
            // Printing a type gives the name it was built with, such as "NULL_CIPHER".
            return description;
        }
    }
}
