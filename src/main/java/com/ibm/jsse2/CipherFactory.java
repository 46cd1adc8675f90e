/*
 * Wraps Cipher.getInstance so that callers handle one checked exception. A NoSuchPaddingException
 * is rethrown as NoSuchAlgorithmException, with the transformation as message and the original as
 * cause.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/** Gets the JCE ciphers of the record layer. */
final class CipherFactory {
    private CipherFactory() {
    }

    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException {
        try {
            return Cipher.getInstance(transformation);
        } catch (NoSuchPaddingException e) {
            // initCause returns Throwable, hence the cast back to the declared type.
            throw (NoSuchAlgorithmException) new NoSuchAlgorithmException(transformation).initCause(e);
        }
    }
}
