/*
 * Decides per option name whether debug output is on, from javax.net.debug read once when the
 * class loads. getInstance hands out an instance only when the option is on, so callers keep the
 * result and test it for null before printing.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;

/** Debug output, switched on by options named in the javax.net.debug property. */
final class Debug {
    /**
     * Read once at class load, so setting the property later has no effect; when the property is
     * unset, the empty default turns everything off.
     */
    private static final String options = System.getProperty("javax.net.debug", "");

    private Debug() {
    }

    /** Returns an instance when the option is on, otherwise null. */
    static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    /** Tells whether the property names the option, or all. */
    static boolean isOn(String option) {
        // Plain substring tests: "all" anywhere turns on every option, and an option also matches
        // inside a longer word, so option "ssl" is on for "sslctx".
        return !options.isEmpty()
                && (options.contains("all") || options.contains(option));
    }

    /** Prints the label, then a hex dump of the bytes. */
    static void printBytes(PrintStream out, String label, byte[] bytes)
            throws IOException {
        out.println(label);
        new HexDumpEncoder().encodeBuffer(new ByteArrayInputStream(bytes), out);
    }
}
