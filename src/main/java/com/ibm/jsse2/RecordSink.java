/*
 * Callback that a record buffer hands consumed bytes to, as length bytes of buf starting at
 * offset. It has one method, so a lambda or method reference fits.
 */
package com.ibm.jsse2;

/** Receives the bytes a record buffer hands on. */
interface RecordSink {
    void receive(byte[] buf, int offset, int length);
}
