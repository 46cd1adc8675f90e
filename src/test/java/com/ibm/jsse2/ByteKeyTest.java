/*
 * Tests ByteKey. The (boolean, SecureRandom) constructor gives 32 random bytes when true and an
 * empty key when false. Keys compare and hash by content.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

class ByteKeyTest {
    @Test
    void serverKeysAreFreshAndClientKeysEmpty() {
        SecureRandom random = new SecureRandom();
        ByteKey server = new ByteKey(true, random);
        assertEquals(32, server.getLength());
        // Two fresh 32-byte keys are expected to differ.
        assertNotEquals(server, new ByteKey(true, random));
        assertEquals(0, new ByteKey(false, random).getLength());
    }

    @Test
    void keysOfEqualBytesAreEqual() {
        ByteKey key = new ByteKey(new byte[] { 1, 2, 3 });
        assertEquals(new ByteKey(new byte[] { 1, 2, 3 }), key);
        assertEquals(new ByteKey(new byte[] { 1, 2, 3 }).hashCode(), key.hashCode());
        assertNotEquals(new ByteKey(new byte[] { 1, 2, 4 }), key);
        // A shorter prefix of the same bytes is not equal.
        assertNotEquals(new ByteKey(new byte[] { 1, 2 }), key);
        // The test expects writes into the array that getBytes returns to leave the key itself
        // unchanged.
        key.getBytes()[0] = 9;
        assertEquals(new ByteKey(new byte[] { 1, 2, 3 }), key);
    }
}
