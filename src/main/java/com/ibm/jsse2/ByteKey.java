/*
 * Wraps a byte array as a value with content-based equality and hashing, so keys built from equal
 * bytes match. The server-side constructor fills it from SecureRandomBytes, and the other side
 * gets an empty key.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;

final class ByteKey {
    private byte bytes[];

    ByteKey(boolean isServerKey, SecureRandom random) {
        if (isServerKey) {
            this.bytes = new SecureRandomBytes(random).bytes;
        } else {
            this.bytes = new byte[0];
        }

    }

    /**
     * Keeps the caller's array itself, so later changes to that array change this key.
     */
    ByteKey(byte bytes[]) {
        this.bytes = bytes;
    }

    int getLength() {
        return bytes.length;
    }

    byte[] getBytes() {
        // Returns a copy so callers cannot alter the key's bytes.
        return bytes.clone();
    }

    public String toString() {
        // Prints each byte unsigned inside braces, e.g. bytes -1 and 1 print as 255 and 1 joined
        // by the separator.
        int len = bytes.length;
        StringBuffer buf = new StringBuffer(10 + 2 * len);
        buf.append("{");
        for (int i = 0; i < len; i++) {
            buf.append(bytes[i] & 0xFF);
            if (i != len - 1) buf.append(separator);
        }

        buf.append("}");
        return buf.toString();
    }

    /**
     * Adds the signed byte values, so {1, -1} and {} both hash to 0, while equal contents always
     * give equal sums, as equals requires.
     */
    public int hashCode() {
        int sum = 0;
        for (int i = 0; i < bytes.length; i++)
            sum += bytes[i];

        return sum;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ByteKey)) return false;
        ByteKey other = (ByteKey) o;
        byte[] otherBytes = other.getBytes();
        if (otherBytes.length != bytes.length) return false;
        for (int i = 0; i < bytes.length; i++)
            if (otherBytes[i] != bytes[i]) return false;

        return true;
    }

    private static String separator;

    static {
        char[] encoded = "".toCharArray();
        int i = 0;
        // Decode the obfuscated separator with a repeating five-value XOR key.
        while (i < encoded.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 9;
                    break;
            }
            encoded[i] = (char) (encoded[i] ^ key);
            i++;
        }
        separator = new String(encoded).intern();
    }
}
