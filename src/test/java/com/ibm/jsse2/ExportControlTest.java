/*
 * Tests ExportControl.checkCipherSuites. The platform's default socket factory, server socket
 * factory and SSL engine are all expected to be refused with a RuntimeException. Factories built
 * here with chosen suite lists are expected to pass.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

class ExportControlTest {
    /** A factory that supports the given suites and makes no sockets. */
    private static SSLServerSocketFactory supporting(String... suites) {
        // The default and supported lists are the same array. Making any socket throws, so the
        // check can rely only on the suite names.
        return new SSLServerSocketFactory() {
            public String[] getDefaultCipherSuites() {
                return suites;
            }

            public String[] getSupportedCipherSuites() {
                return suites;
            }

            public ServerSocket createServerSocket(int port) {
                throw new UnsupportedOperationException();
            }

            public ServerSocket createServerSocket(int port, int backlog) {
                throw new UnsupportedOperationException();
            }

            public ServerSocket createServerSocket(int port, int backlog, InetAddress address) {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Test
    void refusesSuitesOffTheList() {
        // The cast is needed because getDefault is declared to return a SocketFactory. Overloads
        // take socket factories, server factories and engines.
        assertThrows(RuntimeException.class,
                () -> ExportControl.checkCipherSuites((SSLSocketFactory) SSLSocketFactory.getDefault()));
        assertThrows(RuntimeException.class,
                () -> ExportControl.checkCipherSuites((SSLServerSocketFactory) SSLServerSocketFactory.getDefault()));
        assertThrows(RuntimeException.class,
                () -> ExportControl.checkCipherSuites(SSLContext.getDefault().createSSLEngine()));
    }

    @Test
    void passesSuitesOnTheList() {
        // A factory with no suites at all passes.
        ExportControl.checkCipherSuites(supporting());
        // the list's names are hidden strings, so the one name on it is blank
        ExportControl.checkCipherSuites(supporting(""));
    }
}
