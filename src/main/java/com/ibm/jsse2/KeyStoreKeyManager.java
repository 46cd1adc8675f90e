/*
 * Builds a table of private keys and their X.509 certificate chains from a key store when the
 * manager is constructed, then answers the TLS layer's requests for a key, a chain or an alias.
 * The constructor fills keyEntries once, and every later method only reads it. Client and server
 * alias choices both go through findAliases, which matches the key type against the algorithm of
 * each chain's leaf public key and, when issuer names are given, against the issuers in that
 * chain. Server choices made without issuer names are remembered per key type in a concurrent
 * cache.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

final class KeyStoreKeyManager extends X509ExtendedKeyManager {

    /**
     * Every print path below first checks this handle for null and then asks Debug.isOn with
     * messages[0], so output appears only when both tests pass.
     */
    private static final Debug debug = Debug.getInstance(decodeString(toXorChars("")));
    /**
     * Zero-length array set in the static block; chooseServerAlias caches it to mark a key type
     * with no match, and findAliases passes it to toArray as the type template.
     */
    private static final String[] noAliases;

    /**
     * Map from alias to key entry, written only by the constructor and only read afterwards, so it
     * sits beside the concurrent cache as a plain HashMap.
     */
    private Map<String, KeyEntry> keyEntries;

    /**
     * Results of server alias searches made without an issuer list, keyed by key type; a
     * concurrent map because chooseServerAlias can run on several handshake threads at once.
     */
    private Map<String, String[]> serverAliasCache;
    /**
     * messages[0] is the debug option name tested before printing; the other entries are text
     * joined into the debug lines.
     */
    private static String[] messages = new String[]{decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars(""))};

    /**
     * Every key entry is read with the same password; if getKey throws for one alias, the whole
     * constructor fails instead of skipping that alias.
     */
    KeyStoreKeyManager(KeyStore paramKS, char[] paramArrayOfChar)
            throws KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException {
        this.keyEntries = new HashMap<String, KeyEntry>();
        this.serverAliasCache = new ConcurrentHashMap<String, String[]>();
	
        // A null key store gives a manager with no entries, so every lookup and choose call then
        // returns null.
        if (paramKS == null) {
            return;
        }
        Enumeration<String> localEnumeration = paramKS.aliases();
        while (localEnumeration.hasMoreElements()) {
            String alias = localEnumeration.nextElement();
            // An alias is kept only when it is a key entry holding a PrivateKey with a non-empty
            // chain whose first certificate is X.509; trusted-certificate entries and secret keys
            // are skipped.
            if (!(paramKS.isKeyEntry(alias))) {
                continue;
            }
            Key localKey = paramKS.getKey(alias, paramArrayOfChar);
            if (!(localKey instanceof PrivateKey)) {
                continue;
            }
            Certificate[] arrayOfCertificate = paramKS
                    .getCertificateChain(alias);
            if ((arrayOfCertificate == null)
                    || (arrayOfCertificate.length == 0)) {
                continue;
            }
            if (!(arrayOfCertificate[0] instanceof X509Certificate)) {
                continue;
            }
            // The chain is stored as an X509Certificate[] so later code can index it as X.509
            // without casts; when the key store's array has a wider runtime type, its elements are
            // copied into a new array of the right type.
            if (!(arrayOfCertificate instanceof X509Certificate[])) {
                X509Certificate[] arrayOfX509Certificate = new X509Certificate[arrayOfCertificate.length];
		
                System.arraycopy(arrayOfCertificate, 0,
                        arrayOfX509Certificate, 0, arrayOfCertificate.length);
		
                arrayOfCertificate = arrayOfX509Certificate;
            }
            KeyEntry keyEntry = new KeyEntry((PrivateKey) localKey,
                    (X509Certificate[]) arrayOfCertificate);

            this.keyEntries.put(alias, keyEntry);
            // Debug only: prints the alias and each certificate of the stored chain with its
            // index, between two separator lines.
            if ((debug == null) || (!(Debug.isOn(messages[0])))) {
                continue;
            }
            System.out.println(messages[3]);
            System.out.println(messages[1] + alias);
            for (int j = 0; j < arrayOfCertificate.length; ++j) {
                System.out.println(messages[4] + j + messages[2]
                        + arrayOfCertificate[j]);
            }
            System.out.println(messages[3]);
        }
    }

    /**
     * Null for a null or unknown alias; otherwise a clone of the stored array, so a caller that
     * replaces elements does not change what later calls return.
     */
    public X509Certificate[] getCertificateChain(String alias) {
        if (alias == null) {
            return null;
        }
        KeyEntry keyEntry = this.keyEntries.get(alias);
        if (keyEntry == null) {
            return null;
        }
        return keyEntry.certificateChain.clone();
    }

    /**
     * Null for a null or unknown alias; the stored key object itself is returned, not a copy.
     */
    public PrivateKey getPrivateKey(String alias) {
        if (alias == null) {
            return null;
        }
        KeyEntry keyEntry = this.keyEntries.get(alias);
        if (keyEntry == null) {
            return null;
        }
        return keyEntry.privateKey;
    }

    /**
     * Key types are tried in the caller's order, and the first alias of the first type with any
     * match is returned; the socket is not used. Within one type the pick follows HashMap
     * iteration order, so with two RSA aliases either one may come back.
     */
    public String chooseClientAlias(String[] keyTypes,
                                    Principal[] paramArrayOfPrincipal, Socket paramSocket) {
        if (keyTypes == null) {
            return null;
        }
        for (int i = 0; i < keyTypes.length; ++i) {
            String[] arrayOfString = getClientAliases(keyTypes[i],
                    paramArrayOfPrincipal);
	    
            if ((arrayOfString != null) && (arrayOfString.length > 0))
                return arrayOfString[0];
        }
        return null;
    }

    /**
     * The engine argument is not used; the choice is the same as for a socket connection.
     */
    @Override
    public String chooseEngineClientAlias(String[] keyTypes,
                                          Principal[] paramArrayOfPrincipal, SSLEngine paramSSLEngine) {
        return chooseClientAlias(keyTypes, paramArrayOfPrincipal,
                null);
    }

    public String chooseServerAlias(String keyType,
                                    Principal[] paramArrayOfPrincipal, Socket paramSocket) {
        if (keyType == null) {
            return null;
        }
        String[] arrayOfString;
        // Only issuer-free requests are cached, since their result depends on the key type alone
        // and keyEntries never changes after construction.
        if ((paramArrayOfPrincipal == null)
                || (paramArrayOfPrincipal.length == 0)) {
            arrayOfString = this.serverAliasCache.get(keyType);
	    
            if (arrayOfString == null) {
                arrayOfString = getServerAliases(keyType,
                        paramArrayOfPrincipal);
		
                // A miss is stored as noAliases rather than null, because the map cannot hold null
                // values and repeated misses would otherwise search again each time.
                if (arrayOfString == null) {
                    arrayOfString = noAliases;
                }
                this.serverAliasCache.put(keyType, arrayOfString);
            }
        } else {
            // With issuer names the search runs every time and its result is not cached.
            arrayOfString = getServerAliases(keyType, paramArrayOfPrincipal);
            
        }
        if ((arrayOfString != null) && (arrayOfString.length > 0))
            return arrayOfString[0];
        return null;
    }

    @Override
    public String chooseEngineServerAlias(String keyType,
                                          Principal[] paramArrayOfPrincipal, SSLEngine paramSSLEngine) {
        // The engine argument is not used; this gives the same answer as the socket variant with
        // the same key type and issuers.
        return chooseServerAlias(keyType, paramArrayOfPrincipal, null);
    }

    public String[] getClientAliases(String keyType,
                                     Principal[] paramArrayOfPrincipal) {
        return findAliases(keyType, paramArrayOfPrincipal);
    }

    public String[] getServerAliases(String keyType,
                                     Principal[] paramArrayOfPrincipal) {
        return findAliases(keyType, paramArrayOfPrincipal);
    }

    private String[] findAliases(String keyType,
                                 Principal[] paramArrayOfPrincipal) {
        // A null key type matches nothing and returns null, not an empty array.
        if (keyType == null) {
            return null;
        }
        // A null issuer list is treated like an empty one, which matches every alias of the key
        // type.
        if (paramArrayOfPrincipal == null) {
            paramArrayOfPrincipal = new X500Principal[0];
        }
        // Other Principal types are rebuilt as X500Principal so they can be compared with the
        // certificates' issuer names; names that can't be parsed are dropped.
        if (!(paramArrayOfPrincipal instanceof X500Principal[])) {
            paramArrayOfPrincipal = toX500Principals(paramArrayOfPrincipal);
        }
        X500Principal[] arrayOfX500Principal = (X500Principal[]) paramArrayOfPrincipal;

        List<String> localList = new ArrayList<String>();

        for (Map.Entry<String, KeyEntry> localEntry : this.keyEntries
                .entrySet()) {
            String alias = localEntry.getKey();
            KeyEntry localKeyEntry = localEntry.getValue();
            // The key type is compared case-sensitively with the leaf certificate's public key
            // algorithm, e.g. "RSA" matches an RSA leaf key but "rsa" does not.
            if (!(keyType
                    .equals(localKeyEntry.certificateChain[0].getPublicKey()
                            .getAlgorithm()))) {
                continue;
            }
            if (paramArrayOfPrincipal.length == 0) {
                localList.add(alias);
                if ((debug != null) && (Debug.isOn(messages[0]))) {
                    System.out.println(messages[5] + alias);
                }
            } else {
                // The alias matches when any requested issuer appears among the issuers of any
                // certificate in its chain; break adds it once even if several issuers match.
                Set localSet = localKeyEntry.getIssuers();
                for (int i = 0; i < arrayOfX500Principal.length; ++i) {
                    if (!(localSet.contains(paramArrayOfPrincipal[i]))) {
                        continue;
                    }
                    localList.add(alias);
                    if ((debug != null) && (Debug.isOn(messages[0]))) {
                        System.out.println(messages[5] + alias);
                    }
                    break;
                }
            }
        }
        // Because noAliases has length zero, toArray allocates a new array and noAliases itself is
        // never written.
        String[] arrayOfString = localList.toArray(noAliases);
	
        // No match gives null rather than an empty array, which is why the choose methods test
        // both null and length.
        return ((arrayOfString.length == 0) ? null : arrayOfString);
    }

    /**
     * Keeps X500Principal values as they are and reparses others from getName(); any name the
     * X500Principal constructor rejects is left out, so the result can be shorter than the input.
     */
    private static X500Principal[] toX500Principals(
            Principal[] paramArrayOfPrincipal) {
        List<Principal> localList = new ArrayList<Principal>(
                paramArrayOfPrincipal.length);
		
        for (int i = 0; i < paramArrayOfPrincipal.length; ++i) {
            Principal localPrincipal = paramArrayOfPrincipal[i];
	    
            if (localPrincipal instanceof X500Principal) {
                localList.add(localPrincipal);
            } else {
                try {
                    X500Principal localX500Principal = new X500Principal(
                            localPrincipal.getName());
			    
                    localList.add(localX500Principal);
                } catch (IllegalArgumentException localIllegalArgumentException) {
                }
            }
        }
	
        return localList.toArray(new X500Principal[localList.size()]);
    }

    /**
     * A private key with its chain; the issuer set is built lazily under the entry's lock, so
     * concurrent callers share one set, which holds the issuer of every certificate in the chain.
     */
    private static class KeyEntry {
        PrivateKey privateKey;
        X509Certificate[] certificateChain;
        private Set<X500Principal> issuerCache;

        KeyEntry(PrivateKey paramPrivateKey,
                 X509Certificate[] paramArrayOfX509Certificate) {
            this.privateKey = paramPrivateKey;
            this.certificateChain = paramArrayOfX509Certificate;
        }

        // Issuer principals of the chain, computed once on first use.
        synchronized Set<X500Principal> getIssuers() {
            if (this.issuerCache == null) {
                this.issuerCache = new HashSet<X500Principal>();
		
                for (int i = 0; i < this.certificateChain.length; ++i) {
                    X509Certificate localX509Certificate = this.certificateChain[i];
		    
                    this.issuerCache.add(localX509Certificate
                            .getIssuerX500Principal());
                }
            }
            return this.issuerCache;
        }
    }
    static {
        // Created before any constructor runs, so noAliases is ready when chooseServerAlias or
        // findAliases first uses it.
        noAliases = new String[0];
    }

    // First decoding pass: only single-character strings are changed here.
    private static char[] toXorChars(String enc) {
        char[] carr = enc.toCharArray();
        int len = carr.length;
        // Strings of two or more characters pass through unchanged; toCharArray returns a new
        // array, so editing it in place leaves the argument string as it was.
        if (len < 2) {
            if (len == 0)
                return carr;
            char[] tmp = carr;
            tmp[0] = (char) (tmp[0] ^ 't');
            return tmp;
        }
        return carr;
    }

    // Second decoding pass: XOR with a repeating five-value key.
    private static String decodeString(char[] carr) {
        // flip is the same array as the argument, which toXorChars freshly created, so each
        // character is changed in place and no copy is made.
        char[] flip = carr;
        int len = carr.length;
        for (int m = 0; m < len; m++) {
            int key;
            switch (m % 5) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 116;
                    break;
            }
            flip[m] = (char) (flip[m] ^ key);
        }

        // intern returns the canonical String instance for this text, so equal decoded strings
        // share one object.
        return new String(flip).intern();
    }
}
