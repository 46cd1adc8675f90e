/*
 * Writes byte arrays with a length prefix for handshake values; DerInputStream.readBytes reads
 * them back.
 */
package com.ibm.jsse2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes the values of handshake messages. */
class HandshakeOutputStream extends DataOutputStream {
    HandshakeOutputStream(OutputStream out) {
        super(out);
    }

    /** Writes a two-byte length, then the bytes. */
    void writeBytes(byte[] bytes) throws IOException {
        // Only the low 16 bits of the length are written, big-endian, and readers take them as
        // unsigned, 0 to 65535.
        writeShort(bytes.length);
        write(bytes);
    }
}
