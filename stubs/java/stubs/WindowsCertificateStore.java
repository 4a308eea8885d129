/*
 * Stand-in for the Windows certificate store, not part of the program: a security provider
 * that serves the KeyStore type "Windows-MY" (as SunMSCAPI does on Windows) from a PKCS12 file.
 * Its path and password come from the system properties windows.my.file and windows.my.password;
 * the key password that the caller gives is not needed. Registered through stubs/java.security.
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public final class WindowsCertificateStore extends Provider {

    public WindowsCertificateStore() {
        super("WindowsCertificateStoreStandIn", "1.0", "Windows-MY key store read from a PKCS12 file");
        put("KeyStore.Windows-MY", Store.class.getName());
    }

    public static final class Store extends KeyStoreSpi {

        private final Map<String, KeyStore.PrivateKeyEntry> entries = new LinkedHashMap<>();

        @Override
        public void engineLoad(InputStream stream, char[] ignored) throws IOException {
            char[] password = System.getProperty("windows.my.password", "").toCharArray();
            try (InputStream file = new FileInputStream(System.getProperty("windows.my.file"))) {
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(file, password);
                for (String alias : Collections.list(store.aliases())) {
                    entries.put(alias, (KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection(password)));
                }
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
        /**
         * The KeyStore contract, which the real Windows-MY store follows, returns null for an
         * alias it does not hold. This stub instead throws NullPointerException for an unknown
         * alias, and so do the two certificate getters below.
         */
        @Override public Key engineGetKey(String alias, char[] ignored) { return entries.get(alias).getPrivateKey(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return entries.get(alias).getCertificateChain(); }
        @Override public Certificate engineGetCertificate(String alias) { return entries.get(alias).getCertificate(); }
        @Override public int engineSize() { return entries.size(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }

        // The program only reads the store
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
