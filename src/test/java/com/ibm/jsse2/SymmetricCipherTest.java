/*
 * Tests SymmetricCipher. The null type yields the shared nullCipher, which passes data through
 * unchanged, and every other bulk type is expected to find no transformation. addPadding fills to
 * a block boundary and refuses an array that is too short.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SymmetricCipherTest {
    @Test
    void nullCipherLeavesDataAsItIs() throws Exception {
        SymmetricCipher cipher = SymmetricCipher.newSymmetricCipher(ProtocolVersion.TLS10,
                BulkCipher.NULL_CIPHER, new byte[16], null, true);
        // The same shared instance is returned, not a new one.
        assertSame(SymmetricCipher.nullCipher, cipher);
        byte[] data = { 1, 2, 3 };
        // Array calls return the data length, 3, and leave the bytes as they are.
        assertEquals(3, cipher.encrypt(data, 0, 3));
        assertEquals(3, cipher.decrypt(data, 0, 3));
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // Buffer calls consume the buffer, leaving its position at 3, hence the rewind before
        // decrypting.
        assertEquals(3, cipher.encrypt(buffer));
        assertEquals(3, buffer.position());
        buffer.rewind();
        assertEquals(3, cipher.decrypt(buffer));
        assertArrayEquals(new byte[] { 1, 2, 3 }, data);
        // No expansion: the output size equals the input size.
        assertEquals(3, cipher.getOutputSize(3));
    }

    @Test
    void otherTypesFindNoTransformation() {
        for (CipherSuite.CipherType type : new CipherSuite.CipherType[] { BulkCipher.FIRST_FAMILY_SHORT_KEY,
                BulkCipher.FIRST_FAMILY_LONG_KEY, BulkCipher.SECOND_FAMILY_SHORT_KEY,
                BulkCipher.SECOND_FAMILY_LONG_KEY, BulkCipher.THIRD_FAMILY_SHORT_KEY,
                BulkCipher.THIRD_FAMILY_LONG_KEY, BulkCipher.FOURTH_FAMILY, BulkCipher.FIFTH_FAMILY }) {
            // description is the assertion message, so a failure names the type.
            assertThrows(NoSuchAlgorithmException.class, () -> SymmetricCipher.newSymmetricCipher(
                    ProtocolVersion.TLS10, type, new byte[16], new byte[16], true), type.description);
        }
    }

    @Test
    void addPaddingFillsTheBlock() {
        byte[] data = new byte[16];
        // 10 bytes padded to block size 8 end at 16. The 6 added bytes each hold 5, the count of
        // added bytes less one.
        assertEquals(16, SymmetricCipher.addPadding(data, 0, 10, 8));
        assertArrayEquals(new byte[] { 5, 5, 5, 5, 5, 5 }, Arrays.copyOfRange(data, 10, 16));
        // A 12-byte array can't hold the 16 bytes that padding needs, so the call is refused.
        assertThrows(IllegalArgumentException.class, () -> SymmetricCipher.addPadding(new byte[12], 0, 10, 8));
    }
}
