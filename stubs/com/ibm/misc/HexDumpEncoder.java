/*
 * Stand-in for the runtime's com.ibm.misc.HexDumpEncoder, which this JDK does
 * not have: only the members this project calls, formatting through the JDK's
 * java.util.HexFormat.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public class HexDumpEncoder {
    private static final HexFormat HEX = HexFormat.ofDelimiter(" ");

    /** Writes a hex dump of all bytes left in the stream. */
    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        encodeBuffer(ByteBuffer.wrap(in.readAllBytes()), out);
    }

    /** Writes a hex dump of the buffer's remaining bytes: offset, then 16 bytes a line. */
    public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
        StringBuilder dump = new StringBuilder();
        byte[] line = new byte[16];
        for (int offset = 0; buffer.hasRemaining(); offset += line.length) {
            int length = Math.min(line.length, buffer.remaining());
            buffer.get(line, 0, length);
            dump.append(HexFormat.of().toHexDigits(offset)).append(": ")
                    .append(HEX.formatHex(line, 0, length)).append(System.lineSeparator());
        }
        out.write(dump.toString().getBytes(StandardCharsets.US_ASCII));
    }
}
