/*
 * Encrypts and decrypts TLS record data in place with a javax.crypto Cipher chosen from a cipher
 * suite's cipher type. newSymmetricCipher maps the type to a transformation, builds the Cipher
 * through CipherFactory and initialises it once for either encryption or decryption. Block ciphers
 * get TLS-style padding: encrypt pads before calling update, and decrypt calls update and then
 * checks and strips the padding, with a stricter check from TLS 1.0 on. Each of encrypt and
 * decrypt has a byte-array and a ByteBuffer form with the same rules. A single shared instance
 * with no Cipher passes data through unchanged.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SymmetricCipher implements BulkCipher {
    /**
     * Shared pass-through instance returned for NULL_CIPHER; its cipher field is null, which the
     * encrypt and decrypt methods test to return the length unchanged.
     */
    static final SymmetricCipher nullCipher;
    private static final Debug debug;
    private final ProtocolVersion protocolVersion;
    private final String transformation;
    private final Cipher cipher;
    /**
     * Cipher block size in bytes, or 0 for stream ciphers; zero turns padding off in encrypt,
     * decrypt and getOutputSize.
     */
    private int blockSize;
    /**
     * Fixed text pieces used as debug option names, log lines, exception messages and cipher
     * transformations, picked by index.
     */
    private static String[] messages;

    static {
        nullCipher = new SymmetricCipher();
        debug = Debug.getInstance(decodeString(toXorChars("")));
        messages = new String[]{decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")), decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")), decodeString(toXorChars("")),
                decodeString(toXorChars("")), decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")), decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")), decodeString(toXorChars("")),};
    }

    /**
     * Only used for nullCipher: no transformation and no Cipher, with the default protocol
     * version, which no padding path reads because blockSize stays 0.
     */
    private SymmetricCipher() {

        this.protocolVersion = ProtocolVersion.DEFAULT;
        this.transformation = null;
        this.cipher = null;
    }

    /**
     * Only creates the Cipher; init must run before the instance can process data.
     */
    private SymmetricCipher(ProtocolVersion paramProtocolVersion, String transformation)
            throws NoSuchAlgorithmException {
        this.protocolVersion = paramProtocolVersion;
        this.transformation = transformation;
        this.cipher = CipherFactory.getCipher(transformation);
    }

    static SymmetricCipher newSymmetricCipher(ProtocolVersion paramProtocolVersion, CipherSuite.CipherType paramCipherType, byte[] keyBytes, byte[] iv, boolean forEncryption) throws NoSuchAlgorithmException {
        // The supported flag is checked first, so an unsupported type fails even if it is the null
        // cipher.
        if (!(paramCipherType.supported)) {
            throw new NoSuchAlgorithmException(messages[16] + paramCipherType);
        }
        String transformation = null;

        // The null type returns the shared instance without using the key or IV.
        if (paramCipherType == NULL_CIPHER) {
            return nullCipher;
        }
        // Both key lengths of a family share one transformation, since the key length comes from
        // keyBytes at init time.
        if (paramCipherType == FIRST_FAMILY_SHORT_KEY) {
            transformation = messages[20];
        } else if (paramCipherType == FOURTH_FAMILY) {
            transformation = messages[17];
        } else if (paramCipherType == SECOND_FAMILY_SHORT_KEY) {
            transformation = messages[14];
        } else if (paramCipherType == SECOND_FAMILY_LONG_KEY) {
            transformation = messages[14];
        } else if (paramCipherType == FIFTH_FAMILY) {
            transformation = messages[18];
        } else if (paramCipherType == FIRST_FAMILY_LONG_KEY) {
            transformation = messages[20];
        } else if ((paramCipherType == THIRD_FAMILY_SHORT_KEY) || (paramCipherType == THIRD_FAMILY_LONG_KEY)) {
            transformation = messages[15];
        }

        // A type that is supported but not listed above has no transformation and is rejected
        // here.
        if (transformation == null) {
            throw new NoSuchAlgorithmException(messages[16]
                    + paramCipherType);
        }
        try {
            SymmetricCipher localSymmetricCipher = new SymmetricCipher(paramProtocolVersion, transformation);

            localSymmetricCipher.init(keyBytes, iv, forEncryption);
            return localSymmetricCipher;
        } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
            throw localNoSuchAlgorithmException;
        } catch (Exception localException) {
            throw ((NoSuchAlgorithmException) new NoSuchAlgorithmException(messages[19] + paramCipherType.description).initCause(localException));
        } catch (ExceptionInInitializerError localExceptionInInitializerError) {
            throw ((NoSuchAlgorithmException) new NoSuchAlgorithmException(messages[19] + paramCipherType.description).initCause(localExceptionInInitializerError));
        }
    }

    /**
     * The key algorithm is the part of the transformation before the first '/', or the whole
     * string when there is none, e.g. "AES/CBC/NoPadding" gives "AES".
     */
    private void init(byte[] keyBytes, byte[] iv, boolean forEncryption) throws InvalidKeyException, InvalidAlgorithmParameterException {
        int i = this.transformation.indexOf('/');
        if (i == -1) {
            i = this.transformation.length();
        }
        String algorithm = this.transformation.substring(0, i);

        SecretKeySpec localKey = new SecretKeySpec(keyBytes, algorithm);

        AlgorithmParameterSpec localAlgorithmParameterSpec = null;
        // Without an IV the Cipher is initialised with no parameters; for the algorithm named in
        // messages[10] the IV goes into an RC2ParameterSpec whose effective key bits equal the key
        // length, e.g. 16 key bytes give 128.
        if (iv != null) {
            if (algorithm.equalsIgnoreCase(messages[10]))
                localAlgorithmParameterSpec = new RC2ParameterSpec(keyBytes.length * 8, iv);
            else {
                localAlgorithmParameterSpec = new IvParameterSpec(iv);
            }
        }
        int mode = forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;

        // Mode is fixed here; one instance only ever encrypts or only ever decrypts.
        this.cipher.init(mode, localKey, localAlgorithmParameterSpec);
        if ((debug != null) && (Debug.isOn(messages[12]))) {
            System.out.println(messages[11] + this.transformation + messages[13]
                    + this.cipher.getProvider());
        }
        // A reported block size of 1 is treated like 0, so that cipher gets no padding.
        this.blockSize = this.cipher.getBlockSize();
        if (this.blockSize == 1)
            this.blockSize = 0;
    }

    /**
     * Pads and encrypts buf[offset, offset+len) in place and returns the new length; buf must have
     * room after the data for up to blockSize padding bytes, or addPadding throws.
     */
    int encrypt(byte[] buf, int offset, int len) {
        try {
            if (this.cipher == null) {
                return len;
            }
            if (this.blockSize != 0) {
                len = addPadding(buf, offset, len, this.blockSize);
            }
            // Debug only: hex-dumps the padded plaintext before it is encrypted.
            if ((debug != null) && (Debug.isOn(messages[4]))) {
                try {
                    HexDumpEncoder localHexDumpEncoder = new HexDumpEncoder();

                    System.out.println(messages[8] + len);
	
                    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
	
                    localHexDumpEncoder
                            .encodeBuffer(new ByteArrayInputStream(
                                            buf, offset, len),
                                    localByteArrayOutputStream);
                    System.out.println(localByteArrayOutputStream
                            .toString(messages[5]));
                } catch (IOException localIOException) {
                }
            }
            // Input and output are the same region; the output count must equal the padded input
            // length, so a Cipher that buffers any bytes raises a RuntimeException naming the
            // provider.
            int i = this.cipher.update(buf, offset, len,
                    buf, offset);
	    
            if (i != len) {
                throw new RuntimeException(messages[6]
                        + this.cipher.getProvider().getName());
            }
            len = i;
        } catch (ShortBufferException localShortBufferException) {
            throw new ArrayIndexOutOfBoundsException(localShortBufferException
                    .toString());

        }

        return len;
    }

    /**
     * Encrypts the bytes between position and limit in place and returns the padded length; on
     * return the position and limit both sit at the end of the encrypted data.
     */
    int encrypt(ByteBuffer paramByteBuffer) {
        int i = paramByteBuffer.remaining();
        try {
            // Pass-through: position moves to limit so the buffer looks consumed, as it would
            // after a real encryption.
            if (this.cipher == null) {
                paramByteBuffer.position(paramByteBuffer.limit());
                return i;
            }
            int j = paramByteBuffer.position();
            // addPadding leaves position at the end of the padding, so it is moved back to j to
            // make the padded record the cipher's input.
            if (this.blockSize != 0) {
                i = addPadding(paramByteBuffer, this.blockSize);
                paramByteBuffer.position(j);
            }
            if ((debug != null) && (Debug.isOn(messages[4]))) {
                try {
                    HexDumpEncoder localHexDumpEncoder = new HexDumpEncoder();

                    System.out.println(messages[8] + i);
	
                    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
	
                    localHexDumpEncoder.encodeBuffer(paramByteBuffer,
                            localByteArrayOutputStream);
                    System.out.println(localByteArrayOutputStream
                            .toString(messages[5]));
                } catch (IOException localIOException) {
                }
                // The hex dump reads through the buffer, so its position is restored before
                // encrypting.
                paramByteBuffer.position(j);
            }
            // The duplicate shares content but has its own position, so the same bytes are read
            // through it and written through the original; both positions must then agree, or
            // input and output got out of step.
            ByteBuffer localByteBuffer = paramByteBuffer.duplicate();
            int k = this.cipher.update(localByteBuffer, paramByteBuffer);
            if (paramByteBuffer.position() != localByteBuffer.position()) {
                throw new RuntimeException(messages[7]);
            }
            if (k != i) {
                throw new RuntimeException(messages[6]
                        + this.cipher.getProvider().getName());
            }
            i = k;
        } catch (ShortBufferException localShortBufferException) {
            RuntimeException localRuntimeException = new RuntimeException(
                    localShortBufferException.toString());

            localRuntimeException.initCause(localShortBufferException);
            throw localRuntimeException;
        }
        return i;
    }

    /**
     * Decrypts buf[offset, offset+len) in place and returns the plaintext length with padding
     * removed; the padding is checked only after the full record has been decrypted.
     */
    int decrypt(byte[] buf, int offset, int len)
            throws BadPaddingException {
        try {
            // Pass-through for the null cipher: data and length are unchanged.
            if (this.cipher == null) {
                return len;
            }
            // Output count must equal input count; a Cipher holding back bytes would leave the
            // padding check looking at the wrong data.
            int i = this.cipher.update(buf, offset, len,
                    buf, offset);
	    
            if (i != len) {
                throw new RuntimeException(messages[6]
                        + this.cipher.getProvider().getName());
            }
            if ((debug != null) && (Debug.isOn(messages[4]))) {
                try {
                    HexDumpEncoder localHexDumpEncoder = new HexDumpEncoder();

                    System.out.println(messages[3] + i);
	
                    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
	
                    localHexDumpEncoder
                            .encodeBuffer(new ByteArrayInputStream(
                                            buf, offset, i),
                                    localByteArrayOutputStream);
                    System.out.println(localByteArrayOutputStream
                            .toString(messages[5]));
                } catch (IOException localIOException) {
                }
            }
            // Stream ciphers have blockSize 0 and skip this, so the decrypted length is returned
            // as it stands.
            if (this.blockSize != 0) {
                i = removePadding(buf, offset, i, this.blockSize,
                        this.protocolVersion);
            }
            len = i;
        } catch (ShortBufferException localShortBufferException) {
            throw new ArrayIndexOutOfBoundsException(localShortBufferException
                    .toString());

        }

        return len;
    }

    /**
     * Decrypts between position and limit in place; after padding removal, position and limit both
     * mark the end of the plaintext and the plaintext length is returned.
     */
    int decrypt(ByteBuffer paramByteBuffer) throws BadPaddingException {
        int i = paramByteBuffer.remaining();
        try {
            if (this.cipher == null) {
                paramByteBuffer.position(paramByteBuffer.limit());
                return i;
            }
            int j = paramByteBuffer.position();
            // Same in-place pattern as encrypt: the duplicate is read, the original written, so
            // the original's position advances over the output.
            ByteBuffer localByteBuffer = paramByteBuffer.duplicate();
            int k = this.cipher.update(localByteBuffer, paramByteBuffer);
            if (k != i) {
                throw new RuntimeException(messages[6]
                        + this.cipher.getProvider().getName());
            }
            // The dump starts at j; removePadding below resets position again, but with no padding
            // the position is left where the dump ended.
            if ((debug != null) && (Debug.isOn(messages[4]))) {
                paramByteBuffer.position(j);
                try {
                    HexDumpEncoder localHexDumpEncoder = new HexDumpEncoder();

                    System.out.println(messages[3] + k);
	
                    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
	
                    localHexDumpEncoder.encodeBuffer(paramByteBuffer,
                            localByteArrayOutputStream);
                    System.out.println(localByteArrayOutputStream
                            .toString(messages[5]));
                } catch (IOException localIOException) {
                }
            }
            if (this.blockSize != 0) {
                paramByteBuffer.position(j);
                i = removePadding(paramByteBuffer, this.blockSize, this.protocolVersion);
            } else {
                i = k;
            }
        } catch (ShortBufferException localShortBufferException) {
            RuntimeException localRuntimeException = new RuntimeException(
                    localShortBufferException.toString());

            localRuntimeException.initCause(localShortBufferException);
            throw localRuntimeException;
        }
        return i;
    }

    /**
     * Rounds len+1 up to a multiple of blockSize and fills the extra bytes, each holding the pad
     * count minus one; e.g. len 13, block 8: 14 rounds to 16, so 3 bytes of value 2 go at
     * offset+13..15 and 16 is returned.
     */
    static int addPadding(byte[] buf, int offset, int len,
                          int blockSize) {
        // The +1 makes at least one padding byte; e.g. len 16, block 16 gives 17, rounded to 32,
        // so a full block of 16 bytes of value 15 is added.
        int i = len + 1;

        if (i % blockSize != 0) {
            i += blockSize - 1;
            i -= i % blockSize;
        }
        // Pad count fits a byte only while blockSize is at most 256; the byte cast would truncate
        // larger counts.
        byte b1 = (byte) (i - len);

        // Checked before any write, so a buffer that is too short is left unchanged.
        if (buf.length < offset + i) {
            throw new IllegalArgumentException(messages[9]);
        }

        int k = offset + len;

        for (int m = 0; m < b1; ++m) {
            buf[(k++)] = (byte) (b1 - 1);
        }
        return i;
    }

    /**
     * Same rounding as the array form, but writes past the current limit: the limit is first
     * raised to cover the padding, which requires enough capacity, and the method returns with
     * position and limit at the end of the padding.
     */
    private static int addPadding(ByteBuffer paramByteBuffer, int blockSize) {
        int i = paramByteBuffer.remaining();
        int j = paramByteBuffer.position();

        int k = i + 1;
        if (k % blockSize != 0) {
            k += blockSize - 1;
            k -= k % blockSize;
        }
        byte b2 = (byte) (k - i);

        paramByteBuffer.limit(j + k);
        int m = j + i;
        for (int n = 0; n < b2; ++n) {
            paramByteBuffer.put(m++, (byte) (b2 - 1));
        }
        paramByteBuffer.position(m);
        paramByteBuffer.limit(m);
        return k;
    }

    /**
     * Gives the length encrypt would produce for len bytes of plaintext, e.g. len 20 with block
     * 16: 21 rounds up to 32; with blockSize 0 the length is unchanged.
     */
    int getOutputSize(int len) {
        if (this.blockSize != 0) {
            len += 1;
            if (len % this.blockSize != 0) {
                len += this.blockSize - 1;
                len -= len % this.blockSize;
            }
        }
        return len;
    }

    // From the threshold version on, every padding byte is checked; before it only the padding length.
    private static int removePadding(byte[] buf, int offset,
                                     int len, int blockSize, ProtocolVersion paramProtocolVersion)
            throws BadPaddingException {
        int i = offset + len - 1;
        // The last byte is the padding length j, so the record ends in j+1 padding bytes; e.g. len
        // 16 ending in 2 leaves 13 bytes of data.
        int j = buf[i] & 0xFF;
        int k = len - (j + 1);
        // Padding longer than the record, e.g. len 4 ending in 9, is rejected before any other
        // byte is read.
        if (k < 0) {
            throw new BadPaddingException(messages[0] + j);
        }
        // From TLS 1.0 on, each of the j bytes before the last must also equal j; earlier versions
        // only require j not to exceed blockSize.
        if (paramProtocolVersion.value >= ProtocolVersion.TLS10.value) {
            for (int m = 1; m <= j; ++m) {
                int n = buf[(i - m)] & 0xFF;
                if (n != j) {
                    throw new BadPaddingException(messages[2] + n);
                }
            }
        } else if (j > blockSize) {
            throw new BadPaddingException(messages[1] + j);
        }
        return k;
    }

    /**
     * Same checks as the array form on the bytes from position to limit, except that the length
     * byte is set to zero before checking; on success position and limit both mark the end of the
     * data.
     */
    private static int removePadding(ByteBuffer paramByteBuffer, int blockSize,
                                     ProtocolVersion paramProtocolVersion)
            throws BadPaddingException {
        int i = paramByteBuffer.remaining();
        int j = paramByteBuffer.position();

        int k = j + i - 1;
        int m = paramByteBuffer.get(k) & 0xFF;
        int n = i - (m + 1);
        if (n < 0) {
            throw new BadPaddingException(messages[0] + m);
        }
        if (paramProtocolVersion.value >= ProtocolVersion.TLS10.value) {
            paramByteBuffer.put(k, (byte) 0);
            for (int i1 = 1; i1 <= m; ++i1) {
                int i2 = paramByteBuffer.get(k - i1) & 0xFF;
                if (i2 != m) {
                    throw new BadPaddingException(messages[2] + i2);
                }
            }
        } else if (m > blockSize) {
            throw new BadPaddingException(messages[1] + m);
        }
        // Position and limit both move to the end of the data, so the plaintext now ends where the
        // padding began.
        paramByteBuffer.position(j + n);
        paramByteBuffer.limit(j + n);
        return n;
    }

    // First decoding pass: only single-character strings are changed here.
    private static char[] toXorChars(String enc) {
        // Strings of two or more characters pass through unchanged; toCharArray returns a new
        // array, so the change below does not touch the argument string.
        char[] carr = enc.toCharArray();
        int len = carr.length;
        if (len < 2) {
            if (len == 0)
                return carr;
            char[] tmp = carr;
            tmp[0] = (char) (tmp[0] ^ '0');
            return tmp;
        }
        return carr;
    }

    // Second decoding pass: XOR with a repeating five-value key.
    private static String decodeString(char[] carr) {
        // flip aliases the array from toXorChars, so each character is changed in place without a
        // copy.
        char[] flip = carr;
        int len = carr.length;
        for (int m = 0; m < len; m++) {
            int key;
            switch (m % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 48;
                    break;
            }
            flip[m] = (char) (flip[m] ^ key);
        }

        // intern returns the canonical String instance, so equal decoded strings share one object.
        return new String(flip).intern();
    }
}
