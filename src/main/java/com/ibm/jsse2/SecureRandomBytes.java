/*
 * Fills a 32-byte array once, in the constructor, from the given SecureRandom.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;

/** Fresh random bytes. */
final class SecureRandomBytes {
    final byte[] bytes = new byte[32];

    SecureRandomBytes(SecureRandom random) {
        random.nextBytes(bytes);
    }
}
