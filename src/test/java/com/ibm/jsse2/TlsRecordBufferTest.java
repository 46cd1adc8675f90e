/*
 * Tests TlsRecordBuffer, which reads one record from a stream and then serves its data as an input
 * stream. The read helper feeds in the given bytes and collects everything the buffer hands on.
 * The cases cover a plain record, bad headers, the conversion of an SSLv2 client hello into a TLS
 * handshake record, MAC checking and stripping, and which consumed bytes flushPending hands on.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.junit.jupiter.api.Test;

class TlsRecordBufferTest {
    private final ByteArrayOutputStream handedOn = new ByteArrayOutputStream();

    private TlsRecordBuffer read(int... bytes) throws IOException {
        byte[] record = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            record[i] = (byte) bytes[i];
        }
        TlsRecordBuffer in = new TlsRecordBuffer();
        // Every handed-on byte is appended here, and all reads in one test share it.
        in.setSink(handedOn::write);
        in.readRecord(new ByteArrayInputStream(record), null);
        return in;
    }

    @Test
    void readsOneRecord() throws IOException {
        // Header: type 23, version 3.1, length 0,3, then the 3 data bytes.
        TlsRecordBuffer in = read(23, 3, 1, 0, 3, 'a', 'b', 'c');
        assertEquals(23, in.getContentType());
        assertEquals(3, in.available());
        assertArrayEquals("abc".getBytes(), in.readAllBytes());
        // reset goes back to the header, which is kept in front of the data.
        in.reset();
        assertArrayEquals(new byte[] { 23, 3, 1, 0, 3 }, in.readNBytes(5));
    }

    @Test
    void refusesBadRecords() {
        // Version 2.0 is refused with a plain SSLException, not a subclass.
        assertSame(SSLException.class, assertThrows(SSLException.class, () -> read(23, 2, 0, 0, 1, 0)).getClass());
        // The length bytes 0x80,0 (32768) are refused with SSLProtocolException.
        assertThrows(SSLProtocolException.class, () -> read(23, 3, 1, 0x80, 0));
        // A stream that ends inside the 5-byte header gives EOFException.
        assertThrows(EOFException.class, () -> read(23, 3));
        // A stated length of 5 with one data byte is an SSLException, not EOF.
        assertThrows(SSLException.class, () -> read(23, 3, 1, 0, 5, 'a'));
    }

    @Test
    void convertsSslv2ClientHello() throws IOException {
        // 0x80,36 is the two-byte header with the top bit set and length 36. Then come type 1,
        // version 3.1, three field lengths (9, 2 and 16), the 9 bytes of three 3-byte cipher
        // specs, the 2-byte session id and the 16-byte challenge: 9 + 9 + 2 + 16 = 36.
        int[] hello = { 0x80, 36, 1, 3, 1, 0, 9, 0, 2, 0, 16,
                0, 0, 0x2f, 7, 0, 0xc0, 0, 0, 0x35, 0xaa, 0xbb,
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
        TlsRecordBuffer in = read(hello);
        // All 36 bytes after the 2-byte header are handed on.
        assertEquals(hello.length - 2, handedOn.size());
        in.reset();
        byte[] converted = in.readAllBytes();
        // A TLS handshake record (22, version 3.1, length 49) holding hello type 1 with length 45.
        // The 32-byte random is 16 zeros followed by the challenge. Next come session id length 2
        // and its bytes, then 4 bytes of suites, keeping only the specs whose first byte is 0.
        // Last is one compression method, 0: 2+32+3+6+2 = 45.
        byte[] expected = { 22, 3, 1, 0, 49, 1, 0, 0, 45, 3, 1,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
                2, (byte) 0xaa, (byte) 0xbb, 0, 4, 0, 0x2f, 0, 0x35, 1, 0 };
        assertArrayEquals(expected, converted);

        // Both short hellos are refused: each states length 9 and version 0.2 but carries only 3
        // bytes, one with type 1 and one with type 4.
        assertThrows(SSLException.class, () -> read(0x80, 9, 1, 0, 2));
        assertThrows(SSLException.class, () -> read(0x80, 9, 4, 0, 2));
    }

    @Test
    void checksAndStripsMac() throws Exception {
        byte[] secret = "record secret".getBytes();
        // MAC of "hello" as the first record, sequence 0, of type 23.
        byte[] mac = new Mac("HmacSHA1", secret, ProtocolVersion.TLS10).compute((byte) 23, "hello".getBytes(), 0, 5);
        javax.crypto.Mac hmac = javax.crypto.Mac.getInstance("HmacSHA1");
        hmac.init(new SecretKeySpec(secret, "HmacSHA1"));
        // A plain HMAC over sequence 0, type 23, version 3,1 and length 0,5 must give the same
        // value, which fixes the 13-byte header layout.
        hmac.update(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 23, 3, 1, 0, 5 });
        assertArrayEquals(hmac.doFinal("hello".getBytes()), mac);

        // A 5-byte header, 5 data bytes and the 20-byte HmacSHA1 value; the stated length is 25 =
        // 5 + 20.
        int[] record = new int[5 + 5 + mac.length];
        System.arraycopy(new int[] { 23, 3, 1, 0, 25, 'h', 'e', 'l', 'l', 'o' }, 0, record, 0, 10);
        for (int i = 0; i < mac.length; i++) {
            record[10 + i] = mac[i];
        }
        TlsRecordBuffer in = read(record);
        // A fresh Mac starts at sequence 0, like the one that made the MAC. After the strip only
        // "hello" remains, and the null cipher leaves it as it is.
        assertTrue(in.verifyAndStripMac(new Mac("HmacSHA1", secret, ProtocolVersion.TLS10)));
        in.decrypt(SymmetricCipher.nullCipher);
        assertArrayEquals("hello".getBytes(), in.readAllBytes());

        // Index 6 is the second data byte, 'e'. Flipping a bit makes the check return false rather
        // than throw.
        record[6] ^= 1;
        assertFalse(read(record).verifyAndStripMac(new Mac("HmacSHA1", secret, ProtocolVersion.TLS10)));
    }

    @Test
    void handsOnWhatWasRead() throws IOException {
        TlsRecordBuffer in = read(23, 3, 1, 0, 6, 'a', 'b', 'c', 'd', 'e', 'f');
        in.read(new byte[2]);
        in.flushPending();
        assertEquals("ab", handedOn.toString());
        // Bytes passed over with advance are never handed on: the flush after skipping 'c' adds
        // nothing.
        in.advance(1);
        in.flushPending();
        assertEquals("ab", handedOn.toString());

        TlsRecordBuffer other = read(23, 3, 1, 0, 2, 'x', 'y');
        // Moves the other buffer's unread data onto the end of this one and leaves the other
        // buffer empty; reading then gives "def" + "xy".
        in.append(other);
        assertEquals(0, other.available());
        assertArrayEquals("defxy".getBytes(), in.readAllBytes());
        in.flushPending();
        // All five bytes read since the last flush are handed on, and 'c' still is not.
        assertEquals("abdefxy", handedOn.toString());

        // After close, readRecord takes nothing: no data is available, and all 6 bytes of the next
        // record stay in the stream.
        in.close();
        ByteArrayInputStream next = new ByteArrayInputStream(new byte[] { 23, 3, 1, 0, 1, 'z' });
        in.readRecord(next, null);
        assertEquals(0, in.available());
        assertEquals(6, next.available());
    }
}
