package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

class TlsRecordBuffer extends ByteArrayInputStream implements RecordSource {
	private RecordSink sink;
	private int flushed;
	boolean started;
	private boolean closed;
	private boolean enabled;
	private ProtocolVersion version;

	private static String[] strings = { unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")) };

	final static Debug debug = Debug.getInstance(
			unscrambleString(unscrambleChars("")));

	/** Maximum amount of data that can be read */
	private final static int MAX_LEN = 32767; // [2^15-1]

	/** Initial buffer size, including the 5 header bytes. */
	private final static int BUF_LEN = 16665;

	private final static byte[] EMPTY = new byte[] {};

	/** Creates a new input buffer. */
	TlsRecordBuffer() {
		super(new byte[BUF_LEN]);
		setVersion(ProtocolVersion.DEFAULT);

		// Reserve space for the header in a record we read in.
		pos = 5;
		count = 5;
		flushed = count;
	}

	/** Sets the protocol version for version negotiation. */
	void setVersion(ProtocolVersion revised) {
		version = revised;
	}

	ProtocolVersion getVersion() {
		return version;
	}

	void resetStarted() {
		started = false;
	}

	/**
	 * Returns true when this buffer is in the enabled state. The buffer's
	 * initial state is disabled.
	 */
	boolean isEnabled() {
		return enabled;
	}

	void setEnabled(boolean state) {
		enabled = state;
	}

	/** Returns the byte: message type. */
	byte getContentType() {
		return buf[0];
	}

	void setSink(RecordSink output) {
		sink = output;
	}

	RecordSink getSink() {
		return sink;
	}

	/**
	 * Checks the MAC at the end of the record data. If it is valid, it is
	 * stripped from the buffer and true is returned.
	 */
	boolean verifyAndStripMac(Mac mac) {
		int len = mac.size();
		if (len == 0) { // no MAC
			return true;
		}
		int msgLen = count - len;
		if (msgLen < 5) { // record too short
			// this record does not have a valid MAC, return false
			return false;
		}
		byte[] myMac = mac.compute(getContentType(), buf, 5, msgLen - 5);
		if (len != myMac.length) { // programming error
			throw new RuntimeException(strings[24]);
		}
		if (!MessageDigest.isEqual(Arrays.copyOfRange(buf, msgLen, count), myMac)) {
			// this record does not have a valid MAC, return false
			return false;
		}
		// Remove the MAC.
		count -= len;
		return true;
	}

	void decrypt(SymmetricCipher cipher) throws BadPaddingException {
		int headerLen = 5; // header length
		int msgLen = count - headerLen;
		count = headerLen + cipher.decrypt(buf, headerLen, msgLen);
	}

	/** Skips a number of bytes that were read externally. */
	void advance(int amount) {
		if (amount > 0) {
			// Skip past the given number of bytes.
			pos += amount;

			// Keep pos and flushed in sync after skipping bytes from the
			// buffer.
			flushed = pos;
		}
	}

	/** Delivers all buffered data to the sink and marks it as flushed. */
	void flushPending() {
		int len = pos - flushed;
		if (len > 0) {
			deliver(buf, flushed, len);
			flushed = pos;
		}
	}

	/** Writes data from the given buffer to the sink object. */
	private void deliver(byte[] buf, int offset, int length) {
		if (debug != null && Debug.isOn(strings[27])) {
			try {
				final HexDumpEncoder encoder = new HexDumpEncoder();

				System.out.println(strings[26] + length);

				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				encoder.encodeBuffer(new ByteArrayInputStream(buf, offset, length), baos);
				System.out.println(baos.toString(strings[17]));
			} catch (IOException ioe) {
				/* Just drop the debug data */
			}
		}

		sink.receive(buf, offset, length);
	}

	/** Appends data from another TLS input buffer to this buffer. */
	void append(TlsRecordBuffer in) throws IOException {
		// Deliver pending data of this buffer first.
		flushPending();

		// Remove any bytes "behind" the current position, reclaiming buffer
		// space while keeping the 5 byte header area.
		if (pos > 5) {
			// Number of bytes remaining after the current position.
			int from = count - pos;

			if (from != 0) {
				System.arraycopy(buf, pos, buf, 5, from);
			}

			pos = 5;
			// Keep pos and flushed in sync after shifting the current
			// buffer contents in this record.
			flushed = pos;

			count = 5 + from;
		}

		// Make sure the buffer is big enough to accept the flushed data.
		int arrLen = count + in.available();
		if (buf.length < arrLen) {
			// Will have to grow the input buffer: copy the current contents.
			byte[] tmp = new byte[arrLen];
			System.arraycopy(buf, 0, tmp, 0, count);
			buf = tmp;
		}

		// Move any remaining data to this buffer.
		System.arraycopy(in.buf, in.pos, buf, count, arrLen - count);
		count = arrLen;

		// Increment this record's flushed field if the record being
		// appended to it has some data that has been flushed.
		int inFlushed = in.flushed - in.pos;

		if (pos == 5) {
			flushed += inFlushed;
			// Mark the appended buffer as fully consumed.
			in.pos = in.count;
		} else {
			throw new SSLProtocolException(strings[0]);
		}
	}

	/** Frees resources used by this input buffer. */
	@Override
	public void close() {
		enabled = false;
		closed = true;

		// Mark the buffer state as empty.
		mark = 0;
		pos = 0;
		count = 0;
	}

	/**
	 * Reads a number of bytes from an input stream, blocking until all bytes
	 * have been read. It returns the total number of bytes read. If the end of
	 * the stream is reached, the negative value returned by the stream is
	 * returned.
	 */
	private static int readFully(InputStream is, byte[] buf, int offset, int len)
			throws IOException {
		int total = 0;
		int result = 0;

		while (total < len) {
			result = is.read(buf, offset + total, len - total);
			if (result < 0) {
				// There's no more data but we depend on a larger number of
				// bytes.
				return result;
			}

			if (debug != null && Debug.isOn(strings[18])) {

				try {
					final HexDumpEncoder encoder = new HexDumpEncoder();
					final ByteBuffer bb = ByteBuffer.wrap(buf, offset + total,
							result);
					System.out.println(strings[16] + bb.remaining());

					final ByteArrayOutputStream baos = new ByteArrayOutputStream();
					encoder.encodeBuffer(bb, baos);
					System.out.println(baos.toString(strings[17]));
				} catch (IOException ioe) {
					/* Just drop the debug data */
				}
			}

			// Add the number of bytes read to the total.
			total += result;
		}

		return total;
	}

	/**
	 * Reads a whole record from input stream <code>is</code>.
	 */
	void readRecord(InputStream is, OutputStream os) throws IOException {
		if (closed)
			return;

		// Read the record header first.
		int res = readFully(is, buf, 0, 5);
		if (res == -1) {
			// It's really not an exception but end of file.
			throw new EOFException(strings[1]);
		} else if (res == -2) {
			throw (SSLException) new SSLException("")
					.initCause(new BufferUnderflowException());
		} else if (res != 5) {
			throw new SSLProtocolException(strings[25] + res);
		}

		pos = 5;
		// Keep pos and flushed in sync when fresh input is pushed into the
		// current record.
		flushed = pos;

		if (started) {
			// We no longer need to check if we are talking SSL or TLS
			readTlsRecord(is, os);
		} else {
			// This is the first record
			started = true;
			// The first record may be SSLv2 or TLS
			if (buf[0] >= 20 && buf[0] <= 23) {
				// SSLv3 or TLS
				readTlsRecord(is, os);
			} else {
				readSslv2Record(is, os);
			}
		}
	}

	private void readTlsRecord(InputStream is, OutputStream os)
			throws IOException {
		ProtocolVersion recVer = ProtocolVersion.valueOf(buf[1], // major
				buf[2]); // minor

		if (recVer.value >= ProtocolVersion.MIN.value
				&& recVer.major <= ProtocolVersion.MAX.major) {
			count = ((buf[3] & 0xFF) << 8) + (buf[4] & 0xFF);
		} else {
			throw new SSLException(strings[5] + recVer);
		}

		if (count < 0 || count > MAX_LEN) {
			throw new SSLProtocolException(strings[2] + count
					+ strings[6] + buf.length);
		}

		// Expand the buffer if necessary
		if (count > buf.length - 5) {
			byte[] tmp = new byte[count + 5];
			System.arraycopy(buf, 0, tmp, 0, 5);
			buf = tmp;
		}

		// Read exactly len bytes into record
		int res = readFully(is, buf, 5, count);
		if (res != count) {
			SSLException se1 = new SSLException(strings[1]);
			if (res < count) {
				throw (SSLException) se1.initCause(
						new BufferUnderflowException());
			} else {
				throw se1;
			}
		}

		// Account for the 5 header bytes at the beginning of buf
		count += 5;

		if (debug != null && Debug.isOn(strings[3])) {
			if (count < 0 || count > 16660) { // too large
				System.out.println(Thread.currentThread().getName()
						+ strings[7]
						+ strings[4] + count);
			}
			System.out.println(Thread.currentThread().getName()
					+ strings[8] + recVer
					+ " " + contentTypeName(getContentType()) //$NON-NLS-1$
					+ strings[9] + this.available());
		}
	}

	private void readSslv2Record(InputStream is, OutputStream os)
			throws IOException {
		if (((buf[0] & 0x80) != 0) && (buf[2] == 1)) { // v2ClientHello
			if (ProtocolVersion.valueOf(buf[3], buf[4]) == ProtocolVersion.SSL20_HELLO) {
				try {
					os.write(EMPTY);
					os.flush();
				} catch (Exception ex) {
					/* ignore */ }
				throw new SSLException(strings[13]);
			}

			int len = ((buf[0] & 0x7f) << 8) + (buf[1] & 0xff);
			int msgLen = len - 3;
			if (msgLen < 6) {
				throw new SSLProtocolException(strings[10]);
			}

			byte[] v2Msg = new byte[msgLen];

			int res = readFully(is, v2Msg, 0, msgLen);
			if (res == -1) {
				// Stop reading the record: there's no more data.
				throw new EOFException(strings[1]);
			} else if (res == -2) {
				// Stop reading the record: there's no more data.
				throw (SSLException) new SSLException("").initCause(
						new BufferUnderflowException());
			} else if (res != msgLen) {
				throw new SSLProtocolException(strings[10]);
			}

			// Pass the message type and length bytes, then the message body,
			// to the handshake layer.
			deliver(buf, 2, 3);
			deliver(v2Msg, 0, msgLen);

			convertV2Hello(v2Msg);

			// Set that we've read all the v2 hello bytes.
			flushed = count;

			if (debug != null && Debug.isOn(strings[3])) {
				System.out.println(Thread.currentThread().getName()
						+ strings[14]
						+ contentTypeName(this.getContentType())
						+ strings[11] + this.available());
			}
		} else if (((buf[0] & 0x80) != 0) && buf[2] == 4) {
			throw new SSLException(strings[15]);
		} else {
			// A buffer that differs from EMPTY fails with one message,
			// otherwise this is not an SSLv2 connection.
			for (int i = 0; i < EMPTY.length; ++i) {
				if (buf[i] != EMPTY[i]) {
					throw new SSLException(strings[12]);
				}
			}

			throw new SSLException(strings[15]);
		}
	}

	private void convertV2Hello(byte[] msg) throws SSLException {
		if (msg.length < 6) {
			throw new SSLProtocolException(strings[10]);
		}
		final int specLen = ((msg[0] & 0xFF) << 8) + (msg[1] & 0xFF);
		final int idLen = ((msg[2] & 0xFF) << 8) + (msg[3] & 0xFF);
		final int challLen = ((msg[4] & 0xFF) << 8) + (msg[5] & 0xFF);
		if (6 + specLen + idLen + challLen > msg.length) {
			throw new SSLProtocolException(strings[10]);
		}
		// header, random, session ID, cipher suites and compression
		final int required = 11 + 32 + 1 + idLen + 2 + (specLen / 3) * 2 + 2;
		if (buf.length < required) {
			byte[] tmp = new byte[required];
			System.arraycopy(buf, 0, tmp, 0, 5);
			buf = tmp;
		}

		// handshake content type
		buf[0] = 22;

		// set version
		buf[1] = buf[3];
		buf[2] = buf[4];

		buf[5] = 1; // CLIENT_HELLO
		buf[9] = buf[1];
		buf[10] = buf[2]; // Version

		// offset in the buf[], the index where the next value is filled
		count = 11;

		// length of the certain field of SSLv2ClientHello
		final int cipherSpecFieldLen = ((msg[0] & 0xFF) << 8)
				+ (msg[1] & 0xFF);
		final int sessionIdFieldLen = ((msg[2] & 0xFF) << 8)
				+ (msg[3] & 0xFF);
		final int challengeFieldLen = ((msg[4] & 0xFF) << 8)
				+ (msg[5] & 0xFF);

		// This is where the message really starts
		final int cipherSpecFieldOffset = 6;

		final int sessionIdFieldOffset = cipherSpecFieldOffset + cipherSpecFieldLen;
		final int challengeFieldOffset = sessionIdFieldOffset + sessionIdFieldLen;

		// The random has 32 bytes: pad a shorter challenge at the front
		if (challengeFieldLen < 32) {
			for (int i = 0; i < (32 - challengeFieldLen); i++) { // Anchor on
																	// the end
				buf[count++] = 0;
			}
			System.arraycopy(msg, challengeFieldOffset, buf, count,
					challengeFieldLen);
			count += challengeFieldLen;
		} else { // Truncate
			System.arraycopy(msg, challengeFieldOffset + (challengeFieldLen - 32),
					buf, count, 32);
			count += 32;
		}

		// Position the source from which the session ID will be copied.
		final int oldpos = challengeFieldOffset - sessionIdFieldLen;
		buf[count++] = (byte) sessionIdFieldLen;

		System.arraycopy(msg, oldpos, buf, count, sessionIdFieldLen);
		count += sessionIdFieldLen;
		// CipherSuite

		// the initial start position
		int initialStart = oldpos - cipherSpecFieldLen;
		// keep the initial position of the cipher_suites_length field
		final int keepOfPos = count;
		count += 2;
		for (int i = 0; i + 3 <= cipherSpecFieldLen; i += 3) {
			// only the v2 cipher specs whose first byte is 0 are kept
			if (msg[initialStart + i] == 0) {
				buf[count++] = msg[initialStart + i + 1];
				buf[count++] = msg[initialStart + i + 2];
			}
		}

		// Now we have cipherSuite field: fill in its length.
		int up = (count - keepOfPos - 2) >>> 8;
		buf[keepOfPos] = (byte) up;
		buf[keepOfPos + 1] = (byte) (count - keepOfPos - 2);

		buf[count++] = 0x01;
		buf[count++] = 0x00; // NULL compression

		buf[3] = (byte) ((count - 5) >>> 8);
		buf[4] = (byte) (count - 5);

		buf[6] = 0x00;
		buf[7] = (byte) ((count - 5 - 4) >>> 8);
		buf[8] = (byte) (count - 5 - 4);
		pos = 5;
	}

	static String contentTypeName(int type) {
		switch (type) {
		case 20:
			return strings[21];
		case 21:
			return strings[19];
		case 22:
			return strings[22];
		case 23:
			return strings[20];
		default:
			return strings[23] + type;
		}
	}

	/**
	 * Returns true if the record data without the MAC is longer than the
	 * given size and the size is below 16384.
	 */
	boolean hasRoomFor(int blockSize, Mac mac) {
		int len = count - 5; // subtract record header length
		int macLen = mac.size();
		return (len - macLen) > blockSize && blockSize < 16384;
	}

	// Decodes the obfuscated string constants (first step).
	private static char[] unscrambleChars(String str) {
		char[] buf = str.toCharArray();
		int len;
		do {
			len = buf.length;
			if (len != 1)
				return buf;
		} while (len == 0);
		buf[0] ^= 0x77;
		return buf;
	}

	// Decodes the obfuscated string constants (second step).
	private static String unscrambleString(char[] buf) {
		int len = buf.length;
		int idx = 0;
		while (idx < len) {
			int x;
			switch (idx % 5) {
			case 0:
				x = 72;
				break;
			case 1:
				x = 116;
				break;
			case 2:
				x = 35;
				break;
			case 3:
				x = 93;
				break;
			default:
				x = 119;
				break;
			}

			buf[idx] ^= x;
			++idx;
		}
		return new String(buf).intern();
	}
}
