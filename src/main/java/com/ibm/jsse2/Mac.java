/*
 * Wraps a JCE HMAC for one direction of records. The constructor keys it once. Each compute call
 * MACs a 13-byte header and then the record data, using the sequence number and then incrementing
 * it. Calls must therefore follow record order: a missed or extra call shifts every later MAC.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.SecretKeySpec;

/** Computes the MAC of the records of one direction, counting their sequence numbers. */
final class Mac {
    private final javax.crypto.Mac mac;
    private final ProtocolVersion version;
    /**
     * Starts at 0, goes up by one per compute and is never reset.
     */
    private long sequenceNumber;

    /** Makes a record MAC from a JCE HMAC algorithm name and its secret. */
    Mac(String algorithm, byte[] secret, ProtocolVersion version)
            throws NoSuchAlgorithmException, InvalidKeyException {
        this.mac = javax.crypto.Mac.getInstance(algorithm);
        this.mac.init(new SecretKeySpec(secret, algorithm));
        this.version = version;
    }

    int size() {
        return mac.getMacLength();
    }

    /** MAC over the sequence number, type, version, length and data of the next record. */
    byte[] compute(byte type, byte[] buf, int offset, int len) {
        // 13 bytes = 8 of sequence number + 1 of type + 2 of version + 2 of length. For the first
        // 5-byte record of type 23 under TLS 1.0 this is eight zeros, 23, 3, 1, 0, 5. The length
        // is cast to short, so only its low 16 bits count.
        ByteBuffer header = ByteBuffer.allocate(13).putLong(sequenceNumber++).put(type)
                .put((byte) version.major).put((byte) version.minor).putShort((short) len);
        mac.update(header.array());
        mac.update(buf, offset, len);
        // doFinal also resets the JCE Mac, so it is ready for the next record under the same key.
        return mac.doFinal();
    }
}
