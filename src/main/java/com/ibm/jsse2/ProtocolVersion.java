/*
 * Version values of the record layer: a few shared constants, and valueOf, which maps the two raw
 * header bytes to one. value puts major in the high byte and minor in the low byte, so versions
 * order by value. SSL30 is 0x0300 = 768 and TLS10 is 0x0301 = 769.
 */
package com.ibm.jsse2;

/** A record layer protocol version: its major and minor number. */
final class ProtocolVersion {
    /** The version bytes of an SSL 2.0 hello. */
    static final ProtocolVersion SSL20_HELLO = new ProtocolVersion(0, 2, "SSLv2Hello");
    static final ProtocolVersion SSL30 = new ProtocolVersion(3, 0, "SSLv3");
    static final ProtocolVersion TLS10 = new ProtocolVersion(3, 1, "TLSv1");

    /**
     * The range runs from SSLv3 to TLSv1, and TLSv1 is also the default.
     */
    static final ProtocolVersion MIN = SSL30;
    static final ProtocolVersion MAX = TLS10;
    static final ProtocolVersion DEFAULT = TLS10;

    /** Major and minor as one number, so that versions compare. */
    final int value;
    final int major;
    final int minor;
    private final String name;

    private ProtocolVersion(int major, int minor, String name) {
        this.value = (major << 8) | minor;
        this.major = major;
        this.minor = minor;
        this.name = name;
    }

    /** Returns the constant for a known version, otherwise a new instance. */
    static ProtocolVersion valueOf(byte major, byte minor) {
        // Masking reads both bytes unsigned, so (byte) 0x80 counts as 128 rather than -128.
        int value = ((major & 0xFF) << 8) | (minor & 0xFF);
        // A known version returns its shared constant, so it can be compared with ==.
        for (ProtocolVersion known : new ProtocolVersion[] { SSL20_HELLO, SSL30, TLS10 }) {
            if (known.value == value) {
                return known;
            }
        }
        // An unknown pair such as 3,3 gives a new instance named "Unknown-3.3", which is never ==
        // to another.
        return new ProtocolVersion(major & 0xFF, minor & 0xFF,
                "Unknown-" + (major & 0xFF) + "." + (minor & 0xFF));
    }

    @Override
    public String toString() {
        return name;
    }
}
