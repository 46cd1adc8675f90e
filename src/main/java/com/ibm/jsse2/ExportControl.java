/*
 * Checks whether an SSL socket factory, server socket factory or engine supports only cipher
 * suites found in a fixed set of permitted names, and throws a RuntimeException if it does not.
 * Each checkCipherSuites overload fetches the supported suite names and passes them to
 * isExportable, which looks each name up in exportableSuites and remembers the verdict per suite
 * list in resultCache. Every message, the debug key and the permitted names are held as encoded
 * literals and passed through decodeChars and then decodeString while the class is initialized.
 * Static fields initialize in textual order, so resultCache and encodedStrings exist before the
 * static block assigns debug and exportableSuites.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class ExportControl {

    /**
     * Writes to standard output only when a Debug instance was obtained and its isOn check against
     * the first decoded message succeeds; otherwise the message is dropped.
     */
    private static void logMessage(String s) {
        if (debug != null && Debug.isOn(encodedStrings[0]))
            System.out.println(s);
    }

    /**
     * Returns true when every name is in exportableSuites. A null or empty array counts as
     * exportable and returns before the cache is read or written.
     */
    private static final boolean isExportable(String suites[]) {
        boolean exportable = true;
        logMessage(encodedStrings[5]);
        if (suites == null || suites.length == 0)
            return true;
        // The list view compares and hashes by its elements, so another array with the same names
        // in the same order hits the same cache entry, while a reordered array is a separate key.
        List list = Arrays.asList(suites);
        Boolean cached = (Boolean)resultCache.get(list);
        if (cached == null) {
            logMessage(encodedStrings[1]);
            // The loop does not stop at the first failure, so every name outside the set is
            // logged. Each name is uppercased with the default locale before lookup, so it only
            // matches set entries stored in that form.
            for (int i = 0; i < suites.length; i++)
                if (!exportableSuites.contains(suites[i].toUpperCase())) {
                    logMessage(encodedStrings[6] + suites[i]);
                    exportable = false;
                }

            // The miss check and the put are separate steps, so two threads that miss at the same
            // moment both scan the names and both store the same verdict.
            synchronized (com.ibm.jsse2.ExportControl.class) {
                resultCache.put(list, exportable ? Boolean.TRUE : Boolean.FALSE);
            }
            // The message part at index 3 is inserted only for a negative verdict, both here and
            // on the cached path below.
            logMessage(encodedStrings[2] + (exportable ? "" : encodedStrings[3]) + encodedStrings[7]);
        } else {
            // A cache hit skips the scan entirely and returns the stored verdict.
            exportable = cached.booleanValue();
            logMessage(encodedStrings[4] + (exportable ? "" : encodedStrings[3]) + encodedStrings[8]);
        }
        return exportable;
    }

    /**
     * Only the suites the factory supports are checked, not the enabled ones. A failure throws
     * with the message at index 10.
     */
    public static final void checkCipherSuites(SSLSocketFactory sslsocketfactory) {
        String suites[] = sslsocketfactory.getSupportedCipherSuites();
        if (!isExportable(suites))
            throw new RuntimeException(encodedStrings[10]);
    }

    /**
     * Same check for server sockets; a failure throws with the message at index 11.
     */
    public static final void checkCipherSuites(SSLServerSocketFactory sslserversocketfactory) {
        String suites[] = sslserversocketfactory.getSupportedCipherSuites();
        if (!isExportable(suites))
            throw new RuntimeException(encodedStrings[11]);
    }

    /**
     * Same check for an engine; a failure throws with the message at index 9.
     */
    public static final void checkCipherSuites(SSLEngine sslengine) {
        String suites[] = sslengine.getSupportedCipherSuites();
        if (!isExportable(suites))
            throw new RuntimeException(encodedStrings[9]);
    }

    // First decoding step: single-character strings get their only char XORed with 0x45.
    private static char[] decodeChars(String s) {
        // The loop body runs once. Any length other than 1 returns the array unchanged, and at
        // length 1 the loop condition is false, so control falls through to the XOR.
        char ac[] = s.toCharArray();
        int length;
        do {
            length = ac.length;
            if (length != 1)
                return ac;
        } while (length == 0);
        // For example, a lone char 0x41 becomes 0x41 ^ 0x45 = 0x04.
        ac[0] ^= 0x45;
        return ac;
    }

    // Second decoding step: XORs every char with a key chosen by its position modulo 5.
    private static String decodeString(char ac[]) {
        // The key repeats every five positions: position 5 uses 123 again, and position 7 gives 7
        // % 5 = 2, so it uses 72. The array from decodeChars is changed in place.
        int i = 0;
        while (i < ac.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 123;
                    break;

                case 1:
                    key = 4;
                    break;

                case 2:
                    key = 72;
                    break;

                case 3:
                    key = 70;
                    break;

                default:
                    key = 69;
                    break;
            }
            ac[i] ^= key;
            i++;
        }
        // Interning makes equal decoded strings share one instance.
        return (new String(ac)).intern();
    }

    /**
     * Assigned in the static block after encodedStrings exists. logMessage tolerates null here.
     */
    private static final Debug debug;
    /**
     * Permitted suite names; isExportable looks up uppercased names against these entries. It is
     * built once in the static block and never changed afterwards.
     */
    private static final HashSet exportableSuites;
    /**
     * Maps a List of suite names to a Boolean verdict. It starts with capacity 5, grows without
     * bound and has no entries removed.
     */
    private static Hashtable resultCache = new Hashtable(5);
    /**
     * Decoded log and exception texts, selected by index in logMessage callers and
     * checkCipherSuites. Index 0 also serves as the argument to Debug.isOn.
     */
    private static String[] encodedStrings = {
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
    };

    static {
        // The debug key goes through the same two decoding steps as every other literal.
        debug = Debug.getInstance(decodeString(decodeChars("")));
        // Each permitted name is decoded before being added, so the set holds the decoded strings.
        exportableSuites = new HashSet(Arrays.asList(new String[] {
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
        }));
    }


}
