package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

/** Holds a big integer value as unsigned bytes. */
final class DerInteger extends DerValue {
	private byte[] bytes;

	private static String[] strings;

	static {
		strings = new String[] { unscrambleString("".toCharArray()),
				unscrambleString("".toCharArray()),
				unscrambleString("".toCharArray()) };
	}

	@Override
	protected int getTag() {
		return 16;
	}

	/** Returns the BigInteger representing the value. */
	public BigInteger toBigInteger() {
		return new BigInteger(1, bytes);
	}

	/** Constructs an instance from a BigInteger. */
	DerInteger(BigInteger num) {
		bytes = toBytes(num);
	}

	/** Constructs an instance without a value. */
	DerInteger() {
		bytes = null;
	}

	/** Constructs an instance from an input stream. */
	DerInteger(DerInputStream in) throws IOException {
		bytes = in.readBytes();
	}

	/** Returns the encoded length. */
	@Override
	protected int encodedLength() {
		if (bytes == null) { // no value set
			return 0;
		} else {
			return 2 + bytes.length;
		}
	}

	/** Writes the encoded value. */
	@Override
	protected void writeTo(DerOutputStream out) throws IOException {
		out.writeBytes(bytes);
	}

	/** Writes the value to a TLS output stream. */
	@Override
	protected void writeTo(HandshakeOutputStream out) throws IOException {
		out.writeBytes(bytes);
	}

	/** Prints the value. */
	@Override
	void print(PrintStream out) throws IOException {
		out.println(strings[2]);
		if (debug != null && Debug.isOn(strings[1])) {
			Debug.printBytes(out, strings[0], bytes);
		}
	}

	// Decodes the obfuscated string constants.
	private static String unscrambleString(char ac[]) {
		int length = ac.length;
		int i = 0;
		while (i < length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 79;
				break;
			case 1:
				key = 77;
				break;
			case 2:
				key = 80;
				break;
			case 3:
				key = 67;
				break;
			default:
				key = 78;
				break;
			}
			ac[i] ^= key;
			i++;
		}
		return new String(ac).intern();
	}
}
