/*
 * Command-line demo that ties the key manager, the record buffer and the export check together. It
 * loads a key store file and collects the sorted public-key algorithms of its key entries. For
 * each algorithm it prints the alias the key manager picks and that alias's first subject. It then
 * reads records from standard input until EOF, printing each one's type, version and data length,
 * and last runs the export check on the default socket factory.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.File;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.SSLSocketFactory;

/**
 * Example: java com.ibm.jsse2.Example STORE PASSWORD < RECORDS
 * prints the server alias for each key type in the store, the records read
 * from standard input, and the export check of the default socket factory.
 */
final class Example {
    public static void main(String[] args) throws Exception {
        // args[0] is the store file and args[1] its password.
        char[] password = args[1].toCharArray();
        // This KeyStore.getInstance overload finds out the store type from the file itself.
        KeyStore store = KeyStore.getInstance(new File(args[0]), password);
        KeyStoreKeyManager keyManager = new KeyStoreKeyManager(store, password);
        Set<String> keyTypes = new TreeSet<String>();
        for (String alias : Collections.list(store.aliases())) {
            if (store.isKeyEntry(alias)) {
                keyTypes.add(store.getCertificate(alias).getPublicKey().getAlgorithm());
            }
        }
        for (String keyType : keyTypes) {
            String alias = keyManager.chooseServerAlias(keyType, null, null);
            System.out.println("key type " + keyType + ": alias " + alias + ", "
                    + keyManager.getCertificateChain(alias)[0].getSubjectX500Principal());
        }

        TlsRecordBuffer records = new TlsRecordBuffer();
        // The sink only reports how many bytes each flush hands on.
        records.setSink((buf, offset, length) -> System.out.println("  handed on " + length + " bytes"));
        while (true) {
            try {
                // readRecord signals the end of input by throwing EOFException, which ends the
                // loop.
                records.readRecord(System.in, System.out);
            } catch (EOFException end) {
                break;
            }
            records.reset(); // back to the header, kept before the record's data
            // The five header bytes are type, major, minor and a two-byte length, so indices 1 and
            // 2 hold the version.
            byte[] header = records.readNBytes(5);
            System.out.println("record type " + records.getContentType() + ", version "
                    + ProtocolVersion.valueOf(header[1], header[2]) + ", length " + records.available());
            // Consumes the rest of the data before the flush.
            records.skip(records.available());
            records.flushPending();
        }

        try {
            ExportControl.checkCipherSuites((SSLSocketFactory) SSLSocketFactory.getDefault());
            System.out.println("export check of the default socket factory: passed");
        } catch (RuntimeException refused) {
            System.out.println("export check of the default socket factory: refused");
        }
    }
}
