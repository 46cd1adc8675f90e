/*
 * Names the bulk cipher types as shared CipherType constants, each built with its own name as
 * description and marked supported. The tests expect SymmetricCipher.newSymmetricCipher to turn
 * NULL_CIPHER into SymmetricCipher.nullCipher and to raise NoSuchAlgorithmException for every
 * other type.
 */
package com.ibm.jsse2;

/** A record layer's bulk cipher, and the types it is made from. */
interface BulkCipher {
    /**
     * Interface fields are implicitly public static final. CipherType has no equals, so a type
     * matches only the very constant it was taken from.
     */
    CipherSuite.CipherType NULL_CIPHER = new CipherSuite.CipherType("NULL_CIPHER");
    CipherSuite.CipherType FIRST_FAMILY_SHORT_KEY = new CipherSuite.CipherType("FIRST_FAMILY_SHORT_KEY");
    CipherSuite.CipherType FIRST_FAMILY_LONG_KEY = new CipherSuite.CipherType("FIRST_FAMILY_LONG_KEY");
    CipherSuite.CipherType SECOND_FAMILY_SHORT_KEY = new CipherSuite.CipherType("SECOND_FAMILY_SHORT_KEY");
    CipherSuite.CipherType SECOND_FAMILY_LONG_KEY = new CipherSuite.CipherType("SECOND_FAMILY_LONG_KEY");
    CipherSuite.CipherType THIRD_FAMILY_SHORT_KEY = new CipherSuite.CipherType("THIRD_FAMILY_SHORT_KEY");
    CipherSuite.CipherType THIRD_FAMILY_LONG_KEY = new CipherSuite.CipherType("THIRD_FAMILY_LONG_KEY");
    CipherSuite.CipherType FOURTH_FAMILY = new CipherSuite.CipherType("FOURTH_FAMILY");
    CipherSuite.CipherType FIFTH_FAMILY = new CipherSuite.CipherType("FIFTH_FAMILY");
}
