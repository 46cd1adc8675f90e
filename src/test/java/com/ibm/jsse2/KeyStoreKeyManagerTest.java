/*
 * Tests KeyStoreKeyManager against a PKCS12 store reloaded from the resource keys.p12 before each
 * test. By these assertions the store holds an RSA key under "rsa" and an EC key under "ec",
 * matching issuer names CN=rsa and CN=ec. It also has a "trusted" entry that yields no chain, and
 * no DSA key.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KeyStoreKeyManagerTest {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private KeyStore store;
    private KeyStoreKeyManager keys;

    @BeforeEach
    void loadStore() throws Exception {
        store = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/keys.p12")) {
            store.load(in, PASSWORD);
        }
        keys = new KeyStoreKeyManager(store, PASSWORD);
    }

    @Test
    void choosesTheAliasOfTheKeyType() {
        assertEquals("rsa", keys.chooseServerAlias("RSA", null, null));
        // No DSA key exists, so the EC type decides the client alias.
        assertEquals("ec", keys.chooseClientAlias(new String[] { "DSA", "EC" }, null, null));
        assertEquals("ec", keys.chooseEngineServerAlias("EC", null, null));
        assertEquals("rsa", keys.chooseEngineClientAlias(new String[] { "RSA" }, null, null));
        // With no key of the type, the result is null rather than an exception.
        assertNull(keys.chooseServerAlias("DSA", null, null));
    }

    @Test
    void matchesTheIssuers() {
        assertEquals("rsa", keys.chooseServerAlias("RSA", new X500Principal[] { new X500Principal("CN=rsa") }, null));
        // The first principal's name is not an X.500 name; the test expects it not to stop the
        // match, and CN=ec then selects "ec".
        Principal[] named = { () -> "not a name", () -> "CN=ec" };
        assertEquals("ec", keys.chooseClientAlias(new String[] { "EC" }, named, null));
        // Issuers that are given but don't match give null, even though an RSA key exists.
        assertNull(keys.chooseServerAlias("RSA", new Principal[] { new X500Principal("CN=ec") }, null));
    }

    @Test
    void givesTheEntrysChainAndKey() throws Exception {
        X509Certificate[] chain = keys.getCertificateChain("rsa");
        assertEquals(new X500Principal("CN=rsa"), chain[0].getSubjectX500Principal());
        // Writing into the returned array must not change what the next call returns.
        chain[0] = null;
        assertNotNull(keys.getCertificateChain("rsa")[0]);
        // Expected to equal the key the store gives for the same alias and password.
        assertEquals(store.getKey("rsa", PASSWORD), keys.getPrivateKey("rsa"));
        // An alias without a chain and an unknown alias both give null.
        assertNull(keys.getCertificateChain("trusted"));
        assertNull(keys.getPrivateKey("unknown"));
    }
}
