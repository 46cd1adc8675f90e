/*
 * Base of handshake values that write themselves to both stream kinds, report their encoded length
 * and print themselves. debug is non-null only when "handshake" or "all" appears in
 * javax.net.debug.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.Arrays;

/** A value of a handshake message that is written to DER and TLS streams. */
abstract class DerValue {
    static final Debug debug = Debug.getInstance("handshake");

    protected abstract int getTag();

    protected abstract int encodedLength();

    protected abstract void writeTo(DerOutputStream out) throws IOException;

    protected abstract void writeTo(HandshakeOutputStream out) throws IOException;

    abstract void print(PrintStream out) throws IOException;

    /** Returns the value as unsigned bytes, without the sign byte BigInteger adds. */
    static byte[] toBytes(BigInteger value) {
        // toByteArray gives two's complement, so a positive value with its top bit set gets a
        // leading zero: 0x80ff becomes 00 80 ff, trimmed here to 80 ff. Zero stays one 0 byte
        // because the length must exceed 1.
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            return Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return bytes;
    }
}
