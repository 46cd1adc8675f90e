/*
 * Adds nothing to HandshakeOutputStream, so values written here get the same two-byte length
 * prefix.
 */
package com.ibm.jsse2;

import java.io.OutputStream;

/** Writes encoded values the way a handshake stream does. */
final class DerOutputStream extends HandshakeOutputStream {
    DerOutputStream(OutputStream out) {
        super(out);
    }
}
