/*
 * Reads a byte array with a length prefix, the reverse of HandshakeOutputStream.writeBytes.
 */
package com.ibm.jsse2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads back what DerOutputStream writes. */
final class DerInputStream extends DataInputStream {
    DerInputStream(InputStream in) {
        super(in);
    }

    /** Reads a two-byte length, then that many bytes. */
    byte[] readBytes() throws IOException {
        byte[] bytes = new byte[readUnsignedShort()];
        // readFully throws EOFException if the stream ends first. A stated length of 3 with one
        // byte left therefore fails instead of giving a partial array.
        readFully(bytes);
        return bytes;
    }
}
