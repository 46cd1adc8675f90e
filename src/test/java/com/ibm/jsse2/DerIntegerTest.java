/*
 * Tests DerInteger: writing to both stream kinds, reading back, and refusing a truncated stream.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class DerIntegerTest {
    @Test
    void roundTripsThroughBothStreams() throws IOException {
        BigInteger value = new BigInteger("80ff", 16);
        DerInteger integer = new DerInteger(value);
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        integer.writeTo(new DerOutputStream(der));
        // Expected: the length 0,2, then 80 ff with no leading sign byte. That is four bytes in
        // all, which encodedLength must also report.
        assertArrayEquals(new byte[] { 0, 2, (byte) 0x80, (byte) 0xff }, der.toByteArray());
        assertEquals(integer.encodedLength(), der.size());
        ByteArrayInputStream in = new ByteArrayInputStream(der.toByteArray());
        assertEquals(value, new DerInteger(new DerInputStream(in)).toBigInteger());

        ByteArrayOutputStream handshake = new ByteArrayOutputStream();
        integer.writeTo(new HandshakeOutputStream(handshake));
        // Both stream kinds must produce identical bytes.
        assertArrayEquals(der.toByteArray(), handshake.toByteArray());

        // A DerInteger made with no argument is expected to encode to nothing.
        assertEquals(0, new DerInteger().encodedLength());
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        integer.print(new PrintStream(printed));
        // Only checks that printing writes something.
        assertTrue(printed.size() > 0);
    }

    @Test
    void shortStreamIsRefused() {
        // The stated length is 3, but only one byte follows, so construction must fail with
        // IOException.
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[] { 0, 3, 1 });
        assertThrows(IOException.class, () -> new DerInteger(new DerInputStream(in)));
    }
}
