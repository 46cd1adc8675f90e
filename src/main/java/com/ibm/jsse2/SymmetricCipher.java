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
    static final SymmetricCipher nullCipher;
    private static final Debug debug;
    private final ProtocolVersion protocolVersion;
    private final String transformation;
    private final Cipher cipher;
    private int blockSize;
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

    private SymmetricCipher() {

        this.protocolVersion = ProtocolVersion.DEFAULT;
        this.transformation = null;
        this.cipher = null;
    }

    private SymmetricCipher(ProtocolVersion paramProtocolVersion, String paramString)
            throws NoSuchAlgorithmException {
        this.protocolVersion = paramProtocolVersion;
        this.transformation = paramString;
        this.cipher = CipherFactory.getCipher(paramString);
    }

    static SymmetricCipher newSymmetricCipher(ProtocolVersion paramProtocolVersion, CipherSuite.CipherType paramCipherType, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, boolean paramBoolean) throws NoSuchAlgorithmException {
        if (!(paramCipherType.supported)) {
            throw new NoSuchAlgorithmException(messages[16] + paramCipherType);
        }
        String str = null;

        if (paramCipherType == NULL_CIPHER) {
            return nullCipher;
        }
        if (paramCipherType == FIRST_FAMILY_SHORT_KEY) {
            str = messages[20];
        } else if (paramCipherType == FOURTH_FAMILY) {
            str = messages[17];
        } else if (paramCipherType == SECOND_FAMILY_SHORT_KEY) {
            str = messages[14];
        } else if (paramCipherType == SECOND_FAMILY_LONG_KEY) {
            str = messages[14];
        } else if (paramCipherType == FIFTH_FAMILY) {
            str = messages[18];
        } else if (paramCipherType == FIRST_FAMILY_LONG_KEY) {
            str = messages[20];
        } else if ((paramCipherType == SymmetricCipher.THIRD_FAMILY_SHORT_KEY) || (paramCipherType == THIRD_FAMILY_LONG_KEY)) {
            str = messages[15];
        }

        if (str == null) {
            throw new NoSuchAlgorithmException(messages[16]
                    + paramCipherType);
        }
        try {
            SymmetricCipher localSymmetricCipher = new SymmetricCipher(paramProtocolVersion, str);

            localSymmetricCipher.init(paramArrayOfByte1, paramArrayOfByte2, paramBoolean);
            return localSymmetricCipher;
        } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
            throw localNoSuchAlgorithmException;
        } catch (Exception localException) {
            throw ((NoSuchAlgorithmException) new NoSuchAlgorithmException(messages[19] + paramCipherType.description).initCause(localException));
        } catch (ExceptionInInitializerError localExceptionInInitializerError) {
            throw ((NoSuchAlgorithmException) new NoSuchAlgorithmException(messages[19] + paramCipherType.description).initCause(localExceptionInInitializerError));
        }
    }

    private void init(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, boolean paramBoolean) throws InvalidKeyException, InvalidAlgorithmParameterException {
        int i = this.transformation.indexOf('/');
        if (i == -1) {
            i = this.transformation.length();
        }
        String str1 = this.transformation.substring(0, i);

        SecretKeySpec localKey = new SecretKeySpec(paramArrayOfByte1, str1);

        AlgorithmParameterSpec localAlgorithmParameterSpec = null;
        if (paramArrayOfByte2 != null) {
            if (str1.equalsIgnoreCase(messages[10]))
                localAlgorithmParameterSpec = new RC2ParameterSpec(paramArrayOfByte1.length * 8, paramArrayOfByte2);
            else {
                localAlgorithmParameterSpec = new IvParameterSpec(paramArrayOfByte2);
            }
        }
        // 1 = Cipher.ENCRYPT_MODE, 2 = Cipher.DECRYPT_MODE
        int j = paramBoolean ? 1 : 2;

        this.cipher.init(j, localKey, localAlgorithmParameterSpec);
        if ((debug != null) && (Debug.isOn(messages[12]))) {
            System.out.println(messages[11] + this.transformation + messages[13]
                    + this.cipher.getProvider());
        }
        this.blockSize = this.cipher.getBlockSize();
        if (this.blockSize == 1)
            this.blockSize = 0;
    }

    int encrypt(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
        try {
            if (this.cipher == null) {
                return paramInt2;
            }
            if (this.blockSize != 0) {
                paramInt2 = addPadding(paramArrayOfByte, paramInt1, paramInt2, this.blockSize);
            }
            if ((debug != null) && (Debug.isOn(messages[4]))) {
                try {
                    HexDumpEncoder localHexDumpEncoder = new HexDumpEncoder();

                    System.out.println(messages[8] + paramInt2);
	
                    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
	
                    localHexDumpEncoder
                            .encodeBuffer(new ByteArrayInputStream(
                                            paramArrayOfByte, paramInt1, paramInt2),
                                    localByteArrayOutputStream);
                    System.out.println(localByteArrayOutputStream
                            .toString(messages[5]));
                } catch (IOException localIOException) {
                }
            }
            int i = this.cipher.update(paramArrayOfByte, paramInt1, paramInt2,
                    paramArrayOfByte, paramInt1);
	    
            if (i != paramInt2) {
                throw new RuntimeException(messages[6]
                        + this.cipher.getProvider().getName());
            }
            paramInt2 = i;
        } catch (ShortBufferException localShortBufferException) {
            throw new ArrayIndexOutOfBoundsException(localShortBufferException
                    .toString());

        }

        return paramInt2;
    }

    int encrypt(ByteBuffer paramByteBuffer) {
        int i = paramByteBuffer.remaining();
        try {
            if (this.cipher == null) {
                paramByteBuffer.position(paramByteBuffer.limit());
                return i;
            }
            int j = paramByteBuffer.position();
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
                paramByteBuffer.position(j);
            }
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

    int decrypt(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
            throws BadPaddingException {
        try {
            if (this.cipher == null) {
                return paramInt2;
            }
            int i = this.cipher.update(paramArrayOfByte, paramInt1, paramInt2,
                    paramArrayOfByte, paramInt1);
	    
            if (i != paramInt2) {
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
                                            paramArrayOfByte, paramInt1, i),
                                    localByteArrayOutputStream);
                    System.out.println(localByteArrayOutputStream
                            .toString(messages[5]));
                } catch (IOException localIOException) {
                }
            }
            if (this.blockSize != 0) {
                i = removePadding(paramArrayOfByte, paramInt1, i, this.blockSize,
                        this.protocolVersion);
            }
            paramInt2 = i;
        } catch (ShortBufferException localShortBufferException) {
            throw new ArrayIndexOutOfBoundsException(localShortBufferException
                    .toString());

        }

        return paramInt2;
    }

    int decrypt(ByteBuffer paramByteBuffer) throws BadPaddingException {
        int i = paramByteBuffer.remaining();
        try {
            if (this.cipher == null) {
                paramByteBuffer.position(paramByteBuffer.limit());
                return i;
            }
            int j = paramByteBuffer.position();
            ByteBuffer localByteBuffer = paramByteBuffer.duplicate();
            int k = this.cipher.update(localByteBuffer, paramByteBuffer);
            if (k != i) {
                throw new RuntimeException(messages[6]
                        + this.cipher.getProvider().getName());
            }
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

    static int addPadding(byte[] paramArrayOfByte, int paramInt1, int paramInt2,
                          int paramInt3) {
        int i = paramInt2 + 1;

        if (i % paramInt3 != 0) {
            i += paramInt3 - 1;
            i -= i % paramInt3;
        }
        byte b1 = (byte) (i - paramInt2);

        if (paramArrayOfByte.length < paramInt1 + i) {
            throw new IllegalArgumentException(messages[9]);
        }

        int k = paramInt1 + paramInt2;

        for (int m = 0; m < b1; ++m) {
            paramArrayOfByte[(k++)] = (byte) (b1 - 1);
        }
        return i;
    }

    private static int addPadding(ByteBuffer paramByteBuffer, int paramInt) {
        int i = paramByteBuffer.remaining();
        int j = paramByteBuffer.position();

        int k = i + 1;
        if (k % paramInt != 0) {
            k += paramInt - 1;
            k -= k % paramInt;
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

    int getOutputSize(int paramInt) {
        if (this.blockSize != 0) {
            paramInt += 1;
            if (paramInt % this.blockSize != 0) {
                paramInt += this.blockSize - 1;
                paramInt -= paramInt % this.blockSize;
            }
        }
        return paramInt;
    }

    // From the threshold version on, every padding byte is checked; before it only the padding length.
    private static int removePadding(byte[] paramArrayOfByte, int paramInt1,
                                     int paramInt2, int paramInt3, ProtocolVersion paramProtocolVersion)
            throws BadPaddingException {
        int i = paramInt1 + paramInt2 - 1;
        int j = paramArrayOfByte[i] & 0xFF;
        int k = paramInt2 - (j + 1);
        if (k < 0) {
            throw new BadPaddingException(messages[0] + j);
        }
        if (paramProtocolVersion.value >= ProtocolVersion.TLS10.value) {
            for (int m = 1; m <= j; ++m) {
                int n = paramArrayOfByte[(i - m)] & 0xFF;
                if (n != j) {
                    throw new BadPaddingException(messages[2] + n);
                }
            }
        } else if (j > paramInt3) {
            throw new BadPaddingException(messages[1] + j);
        }
        return k;
    }

    private static int removePadding(ByteBuffer paramByteBuffer, int paramInt,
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
        } else if (m > paramInt) {
            throw new BadPaddingException(messages[1] + m);
        }
        paramByteBuffer.position(j + n);
        paramByteBuffer.limit(j + n);
        return n;
    }

    // First decoding pass: only single-character strings are changed here.
    private static char[] toXorChars(String enc) {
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

        return new String(flip).intern();
    }
}
